/*
 * Converts Count expression nodes to and from XML element trees and JSON objects, using extension
 * functions on Count and its companion. Reading XML merges the element's own namespace
 * declarations over those inherited from the parent, and uses that map to resolve QName attributes
 * and child tag names. Nested annotations, type specifiers and the source expression go to their
 * own types' converters, and nested writes never add a type marker. Attributes, child tags and
 * JSON keys that are not matched here are ignored.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import org.cqframework.cql.shared.serializing.jsonStringToQName
import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName
import org.cqframework.cql.shared.serializing.XmlNode
import org.hl7.cql_annotations.r1.CqlToElmBase
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement

public fun Count.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Count {
    // Collects namespace declarations as prefix to URI: "xmlns:e" gives prefix "e", and a bare
    // "xmlns" gives "" because substringAfter returns the empty default when there is no colon.
    val namespaceOverrides = xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }.map { it.key.substringAfter(":", "") to it.value }.associate { it }
    // Map addition lets a prefix declared on this element replace the same prefix from the parent.
    val namespaces = namespacesFromParent + namespaceOverrides
    // This is null when no prefix is bound to the XSI namespace, and then no type attribute is
    // looked up.
    val xsiNamespacePrefix = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
    // The xsi:type attribute is read but not used for dispatch
    val actualType = xsiNamespacePrefix?.let { xmlElement.attributes["$it:type"] }
    // Fields whose attribute or child is absent keep the defaults of a fresh Count.
    val result = Count()
    if (xmlElement.attributes.containsKey("localId")) {
        val it = xmlElement.attributes["localId"]!!
        result.localId = it
    }
    if (xmlElement.attributes.containsKey("locator")) {
        val it = xmlElement.attributes["locator"]!!
        result.locator = it
    }
    if (xmlElement.attributes.containsKey("resultTypeName")) {
        val it = xmlElement.attributes["resultTypeName"]!!
        // Resolves a prefixed value such as "t:Integer" through the merged map, so a prefix
        // declared on this element is honoured.
        result.resultTypeName = xmlAttributeValueToQName(it, namespaces)
    }
    if (xmlElement.attributes.containsKey("path")) {
        val it = xmlElement.attributes["path"]!!
        result.path = it
    }
    // Non-element children such as text are skipped. Repeated annotation or signature elements are
    // appended in document order, while a repeated resultTypeSpecifier or source keeps only the
    // last one.
    xmlElement.children.forEach {
        when (it) {
            is XmlNode.Element -> {
                val it = it
                // Matching uses the resolved QName rather than the raw tag, so "e:source" matches
                // when "e" is bound to the ELM namespace.
                when (xmlAttributeValueToQName(it.tagName, namespaces)) {
                    QName("urn:hl7-org:elm:r1", "annotation") -> {
                        // The merged namespaces are passed down so that nested elements inherit
                        // this element's declarations.
                        result.annotation.add(CqlToElmBase.fromXmlElement(it, namespaces))
                    }
                    QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> {
                        result.resultTypeSpecifier = TypeSpecifier.fromXmlElement(it, namespaces)
                    }
                    QName("urn:hl7-org:elm:r1", "signature") -> {
                        result.signature.add(TypeSpecifier.fromXmlElement(it, namespaces))
                    }
                    QName("urn:hl7-org:elm:r1", "source") -> {
                        result.source = Expression.fromXmlElement(it, namespaces)
                    }
                }
            }
            else -> {}
        }
    }
    return result
}

public fun Count.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    // The xsi:type attribute is written only when the caller asks for it, and its prefix is chosen
    // through the same namespace maps.
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Count"), namespaces, defaultNamespaces)
    }
    this.localId?.let {
        attributes["localId"] = it
    }
    this.locator?.let {
        attributes["locator"] = it
    }
    this.resultTypeName?.let {
        attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)
    }
    this.path?.let {
        attributes["path"] = it
    }
    val children = mutableListOf<XmlNode>()
    // A null backing list emits no annotation children.
    this._annotation?.forEach {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
    }
    this.resultTypeSpecifier?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
    }
    this._signature?.forEach {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces))
    }
    this.source?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "source"), false, namespaces, defaultNamespaces))
    }
    // Children always come out in the order annotation, resultTypeSpecifier, signature, source,
    // whatever order they had when read.
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

public fun Count.Companion.fromJsonObject(jsonObject: JsonObject): Count {
    // The "type" entry is read but not used for dispatch
    val actualType = jsonObject["type"]?.let { (it as? JsonPrimitive)?.takeIf { it.isString }?.content }
    val result = Count()
    jsonObject["localId"]?.let {
        // JsonNull is itself a JsonPrimitive, so it is excluded explicitly. A number or boolean
        // would be stored as its text.
        if (it is JsonPrimitive && it !is JsonNull) {
            result.localId = it.content
        }
    }
    jsonObject["locator"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            result.locator = it.content
        }
    }
    jsonObject["resultTypeName"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            // This parses the string that toJsonObject writes with QName.toString.
            result.resultTypeName = jsonStringToQName(it.content)
        }
    }
    jsonObject["path"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            result.path = it.content
        }
    }
    jsonObject["annotation"]?.let {
        // A value that is not an array is ignored, and so is any array item that is not an object.
        if (it is JsonArray) {
            it.forEach {
                if (it is JsonObject) {
                    result.annotation.add(CqlToElmBase.fromJsonObject(it))
                }
            }
        }
    }
    jsonObject["resultTypeSpecifier"]?.let {
        if (it is JsonObject) {
            result.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
        }
    }
    jsonObject["signature"]?.let {
        if (it is JsonArray) {
            it.forEach {
                if (it is JsonObject) {
                    result.signature.add(TypeSpecifier.fromJsonObject(it))
                }
            }
        }
    }
    jsonObject["source"]?.let {
        if (it is JsonObject) {
            result.source = Expression.fromJsonObject(it)
        }
    }
    return result
}

public fun Count.toJsonObject(withType: Boolean): JsonObject {
    val entries = mutableMapOf<String, JsonElement>()
    if (withType) {
        entries["type"] = JsonPrimitive("Count")
    }
    this.localId?.let {
        entries["localId"] = JsonPrimitive(it)
    }
    this.locator?.let {
        entries["locator"] = JsonPrimitive(it)
    }
    this.resultTypeName?.let {
        // QName.toString gives "{namespaceURI}localPart", or only the local part when the
        // namespace is empty.
        entries["resultTypeName"] = JsonPrimitive(it.toString())
    }
    this.path?.let {
        entries["path"] = JsonPrimitive(it)
    }
    // Lists are always written, as an empty array when null, whereas null scalar fields are left
    // out.
    entries["annotation"] = JsonArray(this._annotation?.map { it.toJsonObject(false) } ?: listOf())
    this.resultTypeSpecifier?.let {
        entries["resultTypeSpecifier"] = it.toJsonObject(false)
    }
    entries["signature"] = JsonArray(this._signature?.map { it.toJsonObject(false) } ?: listOf())
    this.source?.let {
        entries["source"] = it.toJsonObject(false)
    }
    return JsonObject(entries)
}
