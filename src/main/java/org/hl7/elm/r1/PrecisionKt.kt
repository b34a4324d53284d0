/*
 * Converts Precision nodes between XML element trees and JSON objects, in both directions. The XML
 * reader merges inherited namespace declarations with those on the element. It uses the merged map
 * to resolve attribute values and child tag names into QNames, then passes each recognized child
 * to the matching type's reader. The XML writer reverses this and passes the same maps down to
 * each child. The JSON pair mirrors the XML pair with plain keys. Nested nodes are always written
 * without their own type marker.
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

public fun Precision.Companion.fromXmlElement(xmlElement: XmlNode.Element,
        namespacesFromParent: Map<String, String>): Precision {
    // Namespace declarations on this element override those inherited from the parent
    val attributes = xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
    // The prefix is the text after the colon, or empty for a bare xmlns. So xmlns:a="u" gives a to
    // u, and xmlns="v" gives the empty prefix to v.
    val namespaceOverrides = attributes.map { it.key.substringAfter(":","") to it.value }.toMap()
    // Map plus keeps the right-hand value when keys clash. A prefix redeclared on this element
    // therefore replaces the parent's binding here and, through namespaces, in every child read
    // below.
    val namespaces = namespacesFromParent + namespaceOverrides

    val xsiNamespacePrefix = namespaces.entries.find { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
    val elementType = xsiNamespacePrefix?.let { xmlElement.attributes[xsiNamespacePrefix+":type"] }

    val instance = Precision()
    xmlElement.attributes["localId"]?.let { instance.localId = it }
    xmlElement.attributes["locator"]?.let { instance.locator = it }
    // resultTypeName holds a prefixed name in XML, so it is resolved against the merged map rather
    // than stored as raw text.
    xmlElement.attributes["resultTypeName"]?.let { instance.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
    // Only element children are read, and text and other node kinds are skipped. Elements whose
    // resolved name matches none of the four branches are ignored without error.
    for (element in xmlElement.children) {
        when (element) {
            is XmlNode.Element -> {
                // Matching on resolved QNames rather than raw tag text means any prefix bound to
                // the ELM namespace is accepted.
                val name = xmlAttributeValueToQName(element.tagName, namespaces)
                when {
                    // Repeated annotation and signature elements accumulate in document order. A
                    // repeated resultTypeSpecifier or operand keeps only the last one read.
                    name == QName("urn:hl7-org:elm:r1", "annotation") -> {
                        instance.annotation.add(CqlToElmBase.fromXmlElement(element, namespaces))
                    }
                    name == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> {
                        instance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(element, namespaces)
                    }
                    name == QName("urn:hl7-org:elm:r1", "signature") -> {
                        instance.signature.add(TypeSpecifier.fromXmlElement(element, namespaces))
                    }
                    name == QName("urn:hl7-org:elm:r1", "operand") -> {
                        instance.operand = Expression.fromXmlElement(element, namespaces)
                    }
                }
            }
            else -> {
                continue
            }
        }
    }
    return instance
}

public fun Precision.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    // The xsi:type attribute is written only when the caller asks for it. Every child below is
    // written with false, so nested nodes never carry one.
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(
            QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
            namespaces,
            defaultNamespaces
        )] = qNameToXmlAttributeValue(
            QName("urn:hl7-org:elm:r1", "Precision"),
            namespaces,
            defaultNamespaces
        )
    }

    this.localId?.let { attributes["localId"] = it }
    this.locator?.let { attributes["locator"] = it }
    this.resultTypeName?.let {
        attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)
    }
    // Children are emitted in a fixed order: annotations, then resultTypeSpecifier, then
    // signatures, then operand.
    val children = mutableListOf<XmlNode>()
    // A null backing list produces no annotation children, the same as an empty one.
    this._annotation?.let {
        for (element in it) {
            children.add(element.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces,
                    defaultNamespaces))
        }
    }
    this.resultTypeSpecifier?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces,
                defaultNamespaces))
    }
    this._signature?.let {
        for (element in it) {
            children.add(element.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces,
                    defaultNamespaces))
        }
    }
    this.operand?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces))
    }
    // The element's own tag name is turned into prefixed text with the same namespace maps as its
    // attributes.
    return XmlNode.Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children
    )}

public fun Precision.Companion.fromJsonObject(jsonObject: JsonObject): Precision {
    jsonObject["type"]?.let { if (it is JsonPrimitive && it.isString) {
    } }
    val instance = Precision()
    // JsonNull is itself a JsonPrimitive, so the extra check keeps a JSON null from being read as
    // text. Objects and arrays in these keys are ignored.
    jsonObject["localId"]?.let { if (it is JsonPrimitive && it !is JsonNull) { instance.localId = it.content } }
    jsonObject["locator"]?.let { if (it is JsonPrimitive && it !is JsonNull) { instance.locator = it.content } }
    jsonObject["resultTypeName"]?.let { 
        if (it is JsonPrimitive && it !is JsonNull) { 
            instance.resultTypeName = jsonStringToQName(it.content) 
        }
    }
    // Array entries that are not objects are skipped. A value that is not an array leaves the list
    // unchanged.
    jsonObject["annotation"]?.let { if (it is JsonArray) {
        for (element in it) {
            if (element is JsonObject) {
                instance.annotation.add(CqlToElmBase.fromJsonObject(element))
            }
        }
    } }
    jsonObject["resultTypeSpecifier"]?.let { if (it is JsonObject) {
        instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
    } }
    jsonObject["signature"]?.let { if (it is JsonArray) {
        for (element in it) {
            if (element is JsonObject) {
                instance.signature.add(TypeSpecifier.fromJsonObject(element))
            }
        }
    } }
    jsonObject["operand"]?.let { if (it is JsonObject) {
        instance.operand = Expression.fromJsonObject(it)
    } }
    return instance
}

public fun Precision.toJsonObject(withType: Boolean): JsonObject {
    val entries: MutableMap<String, JsonElement> = mutableMapOf() 
    if (withType) {
        entries["type"] = JsonPrimitive("Precision")
    }

    // Null scalar fields are left out of the object entirely rather than written as JSON null.
    localId?.let { entries["localId"] = JsonPrimitive(it) }
    locator?.let { entries["locator"] = JsonPrimitive(it) }
    // QName.toString gives the {namespaceURI}localPart form, not a prefixed name.
    resultTypeName?.let { entries["resultTypeName"] = JsonPrimitive(it.toString()) }
    val annotationEntries = _annotation?.map { it.toJsonObject(false) }?: emptyList()
    // Unlike the scalars, annotation and signature are always written, as empty arrays when their
    // backing lists are null.
    entries["annotation"] = JsonArray(annotationEntries)
    resultTypeSpecifier?.let { entries["resultTypeSpecifier"] = it.toJsonObject(false) }
    val signatureEntries = _signature?.map { it.toJsonObject(false) }?: emptyList()
    entries["signature"] = JsonArray(signatureEntries)
    operand?.let { entries["operand"] = it.toJsonObject(false) }
    return JsonObject(entries)
}
