/*
 * Reads and writes a Meets node in two formats, XML element trees and JSON objects, with one
 * builder and one emitter for each. The two XML functions resolve prefixed names through a
 * prefix-to-URI map. The reader adds the element's own xmlns declarations to that map before it
 * reads attributes or children. Scalar properties become attributes or JSON keys. The annotation,
 * resultTypeSpecifier, signature and operand children are handed to the element types' own
 * converters, which makes the conversion recursive.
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

//
// Public API functions
//

fun Meets.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Meets {
    // Collects the xmlns declarations on this element as prefix to URI pairs. The default
    // declaration "xmlns" has no colon, so substringAfter gives the empty prefix, while "xmlns:a"
    // gives "a".
    val namespaceOverrides = xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }.map { it.key.substringAfter(":", "") to it.value }.toMap()
    // Map addition lets the right side win, so a prefix redeclared on this element shadows the
    // parent's binding for this element and everything below it.
    val namespaces = namespacesFromParent + namespaceOverrides
    val xsiNamespace = namespaces.filter { it.value == "http://www.w3.org/2001/XMLSchema-instance" }.keys.firstOrNull()
    val xsiType = xsiNamespace?.let{ xmlElement.attributes[xsiNamespace + ":type"] }
    val result = Meets()
    xmlElement.attributes["localId"]?.also { result.localId = it }
    xmlElement.attributes["locator"]?.also { result.locator = it }
    xmlElement.attributes["resultTypeName"]?.also { result.resultTypeName = xmlAttributeValueToQName(it, namespaces)}
    xmlElement.attributes["precision"]?.also { result.precision = DateTimePrecision.fromValue(it) }
    xmlElement.children.forEach { ch ->
        if (ch is XmlNode.Element) {
            // Child tag names are resolved through the merged map, so any prefix bound to the ELM
            // URI matches. A child whose name matches none of the four cases is skipped without
            // error.
            val qName = xmlAttributeValueToQName(ch.tagName, namespaces)
            when (qName) {
                // Repeated annotation, signature and operand children are appended in document
                // order, while a later resultTypeSpecifier replaces an earlier one.
                QName("urn:hl7-org:elm:r1", "annotation") -> result.annotation.add(CqlToElmBase.fromXmlElement(ch, namespaces))
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> result.resultTypeSpecifier = TypeSpecifier.fromXmlElement(ch, namespaces)
                QName("urn:hl7-org:elm:r1", "signature") -> result.signature.add(TypeSpecifier.fromXmlElement(ch, namespaces))
                QName("urn:hl7-org:elm:r1", "operand") -> result.operand.add(Expression.fromXmlElement(ch, namespaces))
            }
        }
    }
    return result
}

fun Meets.toXmlElement (tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val xmlAttributes: MutableMap<String, String> = mutableMapOf()
    if (withXsiType) {
        // Both the attribute name and its value go through the prefix mapping, so the emitted
        // prefixes depend on the namespaces passed in.
        xmlAttributes.put(qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces), qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1","Meets"), namespaces, defaultNamespaces))
    }
    localId?.also { xmlAttributes.put("localId", it) }
    locator?.also { xmlAttributes.put("locator", it) }
    resultTypeName?.also { xmlAttributes.put("resultTypeName", qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)) }
    precision?.also { xmlAttributes.put("precision", it.value()) }
    val xmlChildren: MutableList<XmlNode> = mutableListOf()
    // Children are always written in the order annotation, resultTypeSpecifier, signature,
    // operand, whatever order they were read in. Nested elements are written with withXsiType
    // false.
    _annotation?.forEach { xmlChildren.add(it.toXmlElement(QName("urn:hl7-org:elm:r1","annotation"), false, namespaces, defaultNamespaces)) }
    resultTypeSpecifier?.also { xmlChildren.add(it.toXmlElement(QName("urn:hl7-org:elm:r1","resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    _signature?.forEach { xmlChildren.add(it.toXmlElement(QName("urn:hl7-org:elm:r1","signature"), false, namespaces, defaultNamespaces)) }
    _operand?.forEach { xmlChildren.add(it.toXmlElement(QName("urn:hl7-org:elm:r1","operand"), false, namespaces, defaultNamespaces)) }
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), xmlAttributes, xmlChildren)
}

fun Meets.Companion.fromJsonObject(jsonObject: JsonObject): Meets {
    val jsonType = jsonObject["type"]
    if (jsonType is JsonPrimitive && jsonType.isString) {
    }
    val result = Meets()
    // JsonNull is itself a JsonPrimitive, so it is excluded here to leave the property unset
    // rather than storing its content. A value that is an object or array is likewise ignored.
    jsonObject["localId"]?.also { if (it is JsonPrimitive && it !is JsonNull) result.localId = it.content }
    jsonObject["locator"]?.also { if (it is JsonPrimitive && it !is JsonNull) result.locator = it.content }
    jsonObject["resultTypeName"]?.also { if (it is JsonPrimitive && it !is JsonNull) result.resultTypeName = jsonStringToQName(it.content) }
    jsonObject["precision"]?.also { if (it is JsonPrimitive && it !is JsonNull) result.precision = DateTimePrecision.fromValue(it.content) }
    jsonObject["annotation"]?.also {
        // A value that is not an array is ignored, and array elements that are not objects are
        // skipped, so malformed entries are dropped silently instead of failing.
        if (it is JsonArray) it.forEach { element ->
            if (element is JsonObject) {
                result.annotation.add(CqlToElmBase.fromJsonObject(element))
            }
        }
    }
    jsonObject["resultTypeSpecifier"]?.also { if (it is JsonObject) result.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it) }
    jsonObject["signature"]?.also {
        if (it is JsonArray) it.forEach { element ->
            if (element is JsonObject) {
                result.signature.add(TypeSpecifier.fromJsonObject(element))
            }
        }
    }
    jsonObject["operand"]?.also {
        if (it is JsonArray) it.forEach { element ->
            if (element is JsonObject) {
                result.operand.add(Expression.fromJsonObject(element))
            }
        }
    }
    return result
}

fun Meets.toJsonObject(withType: Boolean): JsonObject {
    val jsonParts: MutableMap<String, JsonElement> = mutableMapOf()
    if (withType) {
        jsonParts["type"] = JsonPrimitive("Meets")
    }
    localId?.also { jsonParts["localId"] = JsonPrimitive(it) }
    locator?.also { jsonParts["locator"] = JsonPrimitive(it) }
    // QName.toString renders the name as "{namespaceURI}localPart", or as the bare local part when
    // the namespace is empty.
    resultTypeName?.also { jsonParts["resultTypeName"] = JsonPrimitive(it.toString()) }
    precision?.also { jsonParts["precision"] = JsonPrimitive(it.value()) }
    val annotationValues = _annotation?.map { ch ->
        ch.toJsonObject(false)
    } ?: emptyList()
    // Unlike the scalar keys, which are left out when null, the three list keys are always
    // written, as an empty array when there are no items.
    jsonParts["annotation"] = JsonArray(annotationValues)
    resultTypeSpecifier?.also { jsonParts["resultTypeSpecifier"] = it.toJsonObject(false) }
    val signatureValues = _signature?.map { ch ->
        ch.toJsonObject(false)
    } ?: emptyList()
    jsonParts["signature"] = JsonArray(signatureValues)
    val operandValues = _operand?.map { ch ->
        ch.toJsonObject(false)
    } ?: emptyList()
    jsonParts["operand"] = JsonArray(operandValues)
    return JsonObject(jsonParts)
}
