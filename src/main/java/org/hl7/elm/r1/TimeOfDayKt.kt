/*
 * Converts TimeOfDay values to and from XML element trees and JSON objects, as extension functions
 * on the class and its companion. The XML reader merges namespace declarations into a
 * prefix-to-URI map and passes it down to nested readers. The XML writer uses the caller's prefix
 * maps to turn QNames into prefixed strings. Both formats carry the same fields: three scalar
 * attributes plus annotation, resultTypeSpecifier and signature children. Nested parts are handed
 * to the CqlToElmBase and TypeSpecifier converters, always without a type marker.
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

public fun TimeOfDay.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>,
): TimeOfDay {
    // Collects this element's namespace declarations as prefix-to-URI pairs: xmlns="u" becomes ""
    // to u, the default namespace, and xmlns:x="u" becomes x to u.
    val namespaceOverrides =
        xmlElement.attributes
            .filter { (key, _) -> key == "xmlns" || key.startsWith("xmlns:") }
            .map { (key, value) -> key.substringAfter(":", missingDelimiterValue = "") to value }
            .toMap()
    // Map plus lets the right side win, so a prefix redeclared on this element replaces the
    // parent's binding for this element and for the children it is passed to.
    val namespaces = namespacesFromParent + namespaceOverrides
    val xsiNs = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
    if (xsiNs != null) xmlElement.attributes["${xsiNs}:type"]
    val result = TimeOfDay()
    xmlElement.attributes["localId"]?.let { result.localId = it }
    xmlElement.attributes["locator"]?.let { result.locator = it }
    // The attribute holds a prefixed name, so it is resolved against the merged map, not the
    // parent's map alone.
    xmlElement.attributes["resultTypeName"]?.let { result.resultTypeName = xmlAttributeValueToQName(it, namespaces = namespaces) }
    xmlElement.children.forEach { child ->
        if (child is XmlNode.Element) {
            // Tags are compared as resolved QNames, so a child written as e:signature matches
            // whenever e is bound to urn:hl7-org:elm:r1, whatever the prefix.
            val tagName = xmlAttributeValueToQName(child.tagName, namespaces = namespaces)
            // Tags with other names or namespaces fall through the when and are dropped. Repeated
            // annotation and signature children are appended in document order, while a later
            // resultTypeSpecifier replaces an earlier one.
            when (tagName) {
                QName("urn:hl7-org:elm:r1", "annotation", "") -> result.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier", "") -> result.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
                QName("urn:hl7-org:elm:r1", "signature", "") -> result.signature.add(TypeSpecifier.fromXmlElement(child, namespaces))
            }
        }
    }
    return result
}

public fun TimeOfDay.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>,
): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        // Both the xsi:type attribute name and its TimeOfDay value are written as prefixed strings
        // through the same namespace maps used for the element tag.
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type", ""), namespaces, defaultNamespaces)] =
            qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "TimeOfDay", ""), namespaces, defaultNamespaces)
    }
    localId?.let { attributes["localId"] = it }
    locator?.let { attributes["locator"] = it }
    resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
    val children = mutableListOf<XmlNode>()
    // Children are emitted as annotation, then resultTypeSpecifier, then signature, each without
    // xsi:type; a null backing list yields no child elements at all.
    _annotation?.forEach { children.add(it.toXmlElement(tagName = QName("urn:hl7-org:elm:r1", "annotation", ""), withXsiType = false, namespaces = namespaces, defaultNamespaces = defaultNamespaces)) }
    resultTypeSpecifier?.let { children.add(it.toXmlElement(tagName = QName("urn:hl7-org:elm:r1", "resultTypeSpecifier", ""), withXsiType = false, namespaces = namespaces, defaultNamespaces = defaultNamespaces)) }
    _signature?.forEach { children.add(it.toXmlElement(tagName = QName("urn:hl7-org:elm:r1", "signature", ""), withXsiType = false, namespaces = namespaces, defaultNamespaces = defaultNamespaces)) }
    return XmlNode.Element(
        tagName = qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes = attributes,
        children = children,
    )
}

public fun TimeOfDay.Companion.fromJsonObject(jsonObject: JsonObject): TimeOfDay {
    jsonObject["type"]?.let { typeElement -> if (typeElement is JsonPrimitive && typeElement.isString) typeElement.content }
    val result = TimeOfDay()
    // JsonNull is itself a JsonPrimitive, so it is excluded explicitly; numbers and booleans pass
    // the check and are stored as their text content.
    jsonObject["localId"]?.let { element ->
        if (element is JsonPrimitive && element !is JsonNull) result.localId = element.content
    }
    jsonObject["locator"]?.let { element ->
        if (element is JsonPrimitive && element !is JsonNull) result.locator = element.content
    }
    jsonObject["resultTypeName"]?.let { element ->
        if (element is JsonPrimitive && element !is JsonNull) result.resultTypeName = jsonStringToQName(element.content)
    }
    // Array entries that are not objects are skipped, and a value that is not an array leaves the
    // list untouched.
    jsonObject["annotation"]?.let { element ->
        if (element is JsonArray) element.forEach { item ->
            if (item is JsonObject) result.annotation.add(CqlToElmBase.fromJsonObject(item))
        }
    }
    jsonObject["resultTypeSpecifier"]?.let { element ->
        if (element is JsonObject) result.resultTypeSpecifier = TypeSpecifier.fromJsonObject(element)
    }
    jsonObject["signature"]?.let { element ->
        if (element is JsonArray) element.forEach { item ->
            if (item is JsonObject) result.signature.add(TypeSpecifier.fromJsonObject(item))
        }
    }
    return result
}

public fun TimeOfDay.toJsonObject(withType: Boolean): JsonObject {
    val entries = mutableMapOf<String, JsonElement>()
    if (withType) {
        entries["type"] = JsonPrimitive("TimeOfDay")
    }
    localId?.let { entries["localId"] = JsonPrimitive(it) }
    locator?.let { entries["locator"] = JsonPrimitive(it) }
    // QName.toString gives {namespaceURI}localPart, for example {urn:hl7-org:elm:r1}TimeOfDay, or
    // only the local part when the URI is empty.
    resultTypeName?.let { entries["resultTypeName"] = JsonPrimitive(it.toString()) }
    run {
        // Unlike the XML writer, both list fields are always written, as an empty array when the
        // backing list is null.
        val jsonValues = _annotation?.map { it.toJsonObject(withType = false) } ?: listOf()
        entries["annotation"] = JsonArray(jsonValues)
    }
    resultTypeSpecifier?.let { entries["resultTypeSpecifier"] = it.toJsonObject(withType = false) }
    run {
        val jsonValues = _signature?.map { it.toJsonObject(withType = false) } ?: listOf()
        entries["signature"] = JsonArray(jsonValues)
    }
    return JsonObject(entries)
}
