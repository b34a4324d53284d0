/*
 * Provides XML and JSON conversion for Concatenate nodes. The readers create an empty Concatenate,
 * copy localId, locator and resultTypeName, then set resultTypeSpecifier and append annotations,
 * signatures and operands from recognised children or properties. The writers reproduce those
 * fields in a fixed order. Namespace context flows downward: the XML reader extends the map it
 * received with its own element's declarations and passes the result to every nested reader. Input
 * that is unrecognised or of the wrong type is ignored without error.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName
import org.cqframework.cql.shared.serializing.jsonStringToQName
import org.cqframework.cql.shared.serializing.XmlNode
import org.hl7.cql_annotations.r1.CqlToElmBase
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toXmlElement
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.toJsonObject

fun Concatenate.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Concatenate {
    // The bare "xmlns" attribute maps to the empty prefix and "xmlns:p" maps to "p". The + lets a
    // redeclaration on this element replace the inherited URI for that prefix.
    val namespaces = namespacesFromParent + xmlElement.attributes.filter { (k, _) -> k == "xmlns" || k.startsWith("xmlns:") }.map { (k, v) -> k.substringAfter(":", "") to v }.toMap()
    val xsiNamespace = namespaces.entries.firstOrNull { (_, v) -> v == "http://www.w3.org/2001/XMLSchema-instance" }?.key
    xsiNamespace?.let { xmlElement.attributes["${it}:type"] }
    val instance = Concatenate()
    xmlElement.attributes["localId"]?.let { attributeValue -> instance.localId = attributeValue }
    xmlElement.attributes["locator"]?.let { attributeValue -> instance.locator = attributeValue }
    xmlElement.attributes["resultTypeName"]?.let { attributeValue -> instance.resultTypeName = xmlAttributeValueToQName(attributeValue, namespaces) }
    for (childNode in xmlElement.children) {
        if (childNode is XmlNode.Element) {
            // Only element children whose resolved name is in the ELM namespace and has one of
            // these four local names are read.
            when (xmlAttributeValueToQName(childNode.tagName, namespaces)) {
                QName("urn:hl7-org:elm:r1", "annotation") -> instance.annotation.add(CqlToElmBase.fromXmlElement(childNode, namespaces))
                // Set rather than appended, so of several resultTypeSpecifier children only the
                // last is kept.
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> instance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(childNode, namespaces)
                QName("urn:hl7-org:elm:r1", "signature") -> instance.signature.add(TypeSpecifier.fromXmlElement(childNode, namespaces))
                // Repeated operand children accumulate in document order.
                QName("urn:hl7-org:elm:r1", "operand") -> instance.operand.add(Expression.fromXmlElement(childNode, namespaces))
            }
        }
    }
    return instance
}

fun Concatenate.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes: MutableMap<String, String> = mutableMapOf()
    if (withXsiType) {
        // The type attribute goes in first, so it appears before localId, locator and
        // resultTypeName in the insertion-ordered map.
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Concatenate"), namespaces, defaultNamespaces)
    }
    localId?.let { attributes["localId"] = it }
    locator?.let { attributes["locator"] = it }
    resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
    // Children follow a fixed sequence (annotation, resultTypeSpecifier, signature, operand).
    // Nested nodes never get xsi:type from here, and null backing lists contribute nothing.
    val children: MutableList<XmlNode> = mutableListOf()
    _annotation?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), withXsiType = false, namespaces, defaultNamespaces))}
    resultTypeSpecifier?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), withXsiType = false, namespaces, defaultNamespaces))}
    _signature?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), withXsiType = false, namespaces, defaultNamespaces))}
    _operand?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), withXsiType = false, namespaces, defaultNamespaces))}
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

fun Concatenate.Companion.fromJsonObject(jsonObject: JsonObject): Concatenate {
    jsonObject["type"]?.let { type ->
        if (type is JsonPrimitive && type.isString) {
        }
    }
    val instance = Concatenate()
    // JsonNull is a subclass of JsonPrimitive, so it must be excluded explicitly. Other primitives
    // are taken as their text, so true becomes "true".
    jsonObject["localId"]?.let { jsonElement -> if (jsonElement is JsonPrimitive && jsonElement !is JsonNull) { instance.localId = jsonElement.content } }
    jsonObject["locator"]?.let { jsonElement -> if (jsonElement is JsonPrimitive && jsonElement !is JsonNull) { instance.locator = jsonElement.content } }
    jsonObject["resultTypeName"]?.let { jsonElement -> if (jsonElement is JsonPrimitive && jsonElement !is JsonNull) { instance.resultTypeName = jsonStringToQName(jsonElement.content) } }
    jsonObject["annotation"]?.let { jsonElement -> if (jsonElement is JsonArray) { for (jsonArrayElement in jsonElement) { if (jsonArrayElement is JsonObject) { instance.annotation.add(CqlToElmBase.fromJsonObject(jsonArrayElement)) } } } }
    jsonObject["resultTypeSpecifier"]?.let { jsonElement -> if (jsonElement is JsonObject) { instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(jsonElement) } }
    jsonObject["signature"]?.let { jsonElement -> if (jsonElement is JsonArray) { for (jsonArrayElement in jsonElement) { if (jsonArrayElement is JsonObject) { instance.signature.add(TypeSpecifier.fromJsonObject(jsonArrayElement)) } } } }
    // Non-object entries and a non-array value are skipped, so a malformed operand is dropped
    // instead of raising an error.
    jsonObject["operand"]?.let { jsonElement -> if (jsonElement is JsonArray) { for (jsonArrayElement in jsonElement) { if (jsonArrayElement is JsonObject) { instance.operand.add(Expression.fromJsonObject(jsonArrayElement)) } } } }
    return instance
}

fun Concatenate.toJsonObject(withType: Boolean): JsonObject {
    val properties: MutableMap<String, JsonElement> = mutableMapOf()
    if (withType) {
        properties["type"] = JsonPrimitive("Concatenate")
    }
    localId?.let { value -> properties["localId"] = JsonPrimitive(value) }
    locator?.let { value -> properties["locator"] = JsonPrimitive(value) }
    // QName.toString() gives the "{namespaceURI}localPart" form, or only the local part when the
    // namespace is empty.
    resultTypeName?.let { value -> properties["resultTypeName"] = JsonPrimitive(value.toString()) }
    // annotation, signature and operand are always written, as [] when the list was never created,
    // while null scalars are omitted.
    properties["annotation"] = JsonArray(_annotation?.map { it.toJsonObject(false) }?: listOf())
    resultTypeSpecifier?.let { value -> properties["resultTypeSpecifier"] = value.toJsonObject(false) }
    properties["signature"] = JsonArray(_signature?.map { it.toJsonObject(false) }?: listOf())
    properties["operand"] = JsonArray(_operand?.map { it.toJsonObject(false) }?: listOf())
    return JsonObject(properties)
}
