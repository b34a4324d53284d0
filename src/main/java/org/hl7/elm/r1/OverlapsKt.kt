/*
 * Converts Overlaps nodes to and from XML element trees and JSON objects. The writers turn scalar
 * fields into attributes or primitive properties, and hand each nested annotation, type specifier,
 * signature and operand to that element's own converter with its type marker off. The readers work
 * the other way: they build an empty Overlaps and fill in only the fields they recognize. The XML
 * reader merges this element's xmlns declarations over the parent's map, so prefixed names on this
 * element and its children resolve, and it passes the merged map down. Unknown children,
 * non-object array items and values of the wrong JSON kind are skipped rather than rejected.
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
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.toXmlElement
import org.hl7.cql_annotations.r1.toJsonObject

fun Overlaps.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        // The xsi:type attribute tells a reader that expects a base element type which concrete
        // type this is. Both QNames become prefixed strings through the namespace maps.
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Overlaps"), namespaces, defaultNamespaces)
    }
    this.localId?.let { attributes["localId"] = it }
    this.locator?.let { attributes["locator"] = it }
    this.resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
    // Precision is written as its enum's value() string and read back through
    // DateTimePrecision.fromValue.
    this.precision?.let { attributes["precision"] = it.value() }
    val children = mutableListOf<XmlNode>()
    // Children are emitted in the fixed order annotation, resultTypeSpecifier, signature, operand,
    // and nested elements are written without xsi:type.
    this._annotation?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
    this.resultTypeSpecifier?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    this._signature?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces)) }
    this._operand?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces)) }
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

fun Overlaps.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Overlaps {
    // "xmlns" maps to the empty prefix because substringAfter falls back to "" when no colon is
    // present, and "xmlns:a" maps to "a". Entries on the right of + win, so with parent {a to X}
    // and xmlns:a="Y" here, the result is {a to Y}.
    val namespaces = namespacesFromParent + xmlElement.attributes.filterKeys { it == "xmlns" || it.startsWith("xmlns:") }.map { it.key.substringAfter(":", "") to it.value }
    val declaredType = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key?.let { xmlElement.attributes["$it:type"] }
    val __result = Overlaps()
    xmlElement.attributes["localId"]?.let { __result.localId = it }
    xmlElement.attributes["locator"]?.let { __result.locator = it }
    xmlElement.attributes["resultTypeName"]?.let { __result.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
    xmlElement.attributes["precision"]?.let { __result.precision = DateTimePrecision.fromValue(it) }
    xmlElement.children.forEach { child ->
        when (child) {
            is XmlNode.Element -> {
                // Tags are resolved to QNames with the merged map, so matching goes by namespace
                // URI and not by prefix. A child with any other name falls through the when and is
                // dropped.
                val childType = xmlAttributeValueToQName(child.tagName, namespaces)
                when (childType) {
                    // Repeated children append to their lists, while resultTypeSpecifier is a
                    // single value, so a later one replaces an earlier one.
                    QName("urn:hl7-org:elm:r1", "annotation") -> __result.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
                    QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> __result.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
                    QName("urn:hl7-org:elm:r1", "signature") -> __result.signature.add(TypeSpecifier.fromXmlElement(child, namespaces))
                    QName("urn:hl7-org:elm:r1", "operand") -> __result.operand.add(Expression.fromXmlElement(child, namespaces))
                }
            }
            else -> {}
        }
    }
    return __result
}

fun Overlaps.toJsonObject(withType: Boolean): JsonObject {
    val properties = mutableMapOf<String, JsonElement>()
    if (withType) {
        properties["type"] = JsonPrimitive("Overlaps")
    }
    this.localId?.let { properties["localId"] = JsonPrimitive(it) }
    this.locator?.let { properties["locator"] = JsonPrimitive(it) }
    // The QName is written with toString(), the "{uri}local" form, and read back with
    // jsonStringToQName rather than through namespace prefixes.
    this.resultTypeName?.let { properties["resultTypeName"] = JsonPrimitive(it.toString()) }
    this.precision?.let { properties["precision"] = JsonPrimitive(it.value()) }
    // The lists are always written as arrays, empty when the backing field is null, so annotation,
    // signature and operand are always present. resultTypeSpecifier is omitted when null.
    properties["annotation"] = JsonArray(this._annotation?.map { it.toJsonObject(false) } ?: emptyList())
    this.resultTypeSpecifier?.let { properties["resultTypeSpecifier"] = it.toJsonObject(false) }
    properties["signature"] = JsonArray(this._signature?.map { it.toJsonObject(false) } ?: emptyList())
    properties["operand"] = JsonArray(this._operand?.map { it.toJsonObject(false) } ?: emptyList())
    return JsonObject(properties)
}

fun Overlaps.Companion.fromJsonObject(jsonObject: JsonObject): Overlaps {
    val declaredType = (jsonObject.get("type") as? JsonPrimitive)
    if (declaredType != null && declaredType.isString) {
    }
    val __result = Overlaps()
    // JsonNull is itself a JsonPrimitive, so the extra check keeps an explicit null from setting
    // the field to its content "null".
    jsonObject["localId"]?.let { if (it is JsonPrimitive && it !is JsonNull) { __result.localId = it.content } }
    jsonObject["locator"]?.let { if (it is JsonPrimitive && it !is JsonNull) { __result.locator = it.content } }
    jsonObject["resultTypeName"]?.let { if (it is JsonPrimitive && it !is JsonNull) { __result.resultTypeName = jsonStringToQName(it.content) } }
    jsonObject["precision"]?.let { if (it is JsonPrimitive && it !is JsonNull) { __result.precision = DateTimePrecision.fromValue(it.content) } }
    // A value that is not an array is ignored, and so is any array item that is not an object.
    jsonObject["annotation"]?.let { if (it is JsonArray) { it.forEach { item -> when (item) { is JsonObject -> __result.annotation.add(CqlToElmBase.fromJsonObject(item)); else -> {}} } } }
    jsonObject["resultTypeSpecifier"]?.let { if (it is JsonObject) { __result.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it) } }
    jsonObject["signature"]?.let { if (it is JsonArray) { it.forEach { item -> when (item) { is JsonObject -> __result.signature.add(TypeSpecifier.fromJsonObject(item)); else -> {}} } } }
    jsonObject["operand"]?.let { if (it is JsonArray) { it.forEach { item -> when (item) { is JsonObject -> __result.operand.add(Expression.fromJsonObject(item)); else -> {}} } } }
    return __result
}
