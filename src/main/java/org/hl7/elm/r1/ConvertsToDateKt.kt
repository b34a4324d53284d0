/*
 * Converts a ConvertsToDate node to and from XML element trees and JSON objects. Both decoders
 * start from an empty node, copy the localId, locator and resultTypeName values, then fill in the
 * annotation, resultTypeSpecifier, signature and operand children, and ignore anything they do not
 * recognize. Both encoders leave out null single values and pass false for the type flag on every
 * nested node, so only the outermost element can carry a type marker.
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

fun ConvertsToDate.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): ConvertsToDate {
    // Adds this element's xmlns declarations to the parent's prefix map. "xmlns" becomes the empty
    // prefix and "xmlns:a" becomes "a". Entries on the right of + win, so a prefix declared on
    // this element overrides the same prefix from an ancestor.
    val namespaces = namespacesFromParent + xmlElement.attributes.filterKeys { it == "xmlns" || it.startsWith("xmlns:") }.toList().let{ it.map{ (key, value) -> Pair(key.substringAfter(":", ""), value) } }.toMap()
    // The xsi:type attribute is looked up but does not change the decoded type
    val nAttr = namespaces.toList().find { (_, value) -> value == "http://www.w3.org/2001/XMLSchema-instance" }?.let{ xmlElement.attributes[it.first + ":type"] }
    val result = ConvertsToDate()
    if (xmlElement.attributes["localId"] != null) {
        val attributeValue = xmlElement.attributes["localId"]!!
        result.localId = attributeValue
    }
    if (xmlElement.attributes["locator"] != null) {
        val attributeValue = xmlElement.attributes["locator"]!!
        result.locator = attributeValue
    }
    if (xmlElement.attributes["resultTypeName"] != null) {
        val attributeValue = xmlElement.attributes["resultTypeName"]!!
        // The value is resolved through the merged prefix map, so "t:Date" takes whatever URI "t"
        // is bound to at this element.
        result.resultTypeName = xmlAttributeValueToQName(attributeValue, namespaces)
    }
    // Only element children are examined, and unknown tags are dropped. Annotation and signature
    // children are appended in document order. The resultTypeSpecifier and operand fields are
    // overwritten, so a repeated one keeps the last occurrence.
    xmlElement.children.forEach {
        if (it is XmlNode.Element) {
            // Tags are compared as QNames, so only the namespace URI and local name matter, not
            // which prefix the document used.
            val nodeElementTagName = xmlAttributeValueToQName(it.tagName, namespaces)
            if (nodeElementTagName == QName("urn:hl7-org:elm:r1", "annotation")) {
                result.annotation.add(CqlToElmBase.fromXmlElement(it, namespaces))
            } else if (nodeElementTagName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
                result.resultTypeSpecifier = TypeSpecifier.fromXmlElement(it, namespaces)
            } else if (nodeElementTagName == QName("urn:hl7-org:elm:r1", "signature")) {
                result.signature.add(TypeSpecifier.fromXmlElement(it, namespaces))
            } else if (nodeElementTagName == QName("urn:hl7-org:elm:r1", "operand")) {
                result.operand = Expression.fromXmlElement(it, namespaces)
            } 
        }
    }
    return result
}

/**
 * When withXsiType is true, an xsi:type attribute naming ConvertsToDate is added, with prefixes
 * chosen through the namespace maps.
 */
fun ConvertsToDate.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val xmlElement = XmlNode.Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), buildMap {
            if (withXsiType) {
                put(qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces), qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "ConvertsToDate"), namespaces, defaultNamespaces))
            }
            localId?.let { put("localId", it) }
            locator?.let { put("locator", it) }
            resultTypeName?.let { put("resultTypeName", qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)) }
        }, buildList {
            // The backing list is nullable; when it is null, no annotation children are written.
            _annotation?.forEach { 
                add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
            }
            resultTypeSpecifier?.let { 
                add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
            }
            _signature?.forEach { 
                add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces))
            }
            operand?.let { 
                add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces))
            }
        }
    )
    return xmlElement
}

fun ConvertsToDate.Companion.fromJsonObject(jsonObject: JsonObject): ConvertsToDate {
    // The "type" field is looked up but does not change the decoded type
    val type = jsonObject["type"]
    val result = ConvertsToDate()
    if (jsonObject["localId"] != null) {
        val fieldValue = jsonObject["localId"]
        // JsonNull is itself a JsonPrimitive whose content is "null", so without the !is JsonNull
        // test a JSON null would become the literal string "null".
        if (fieldValue != null && fieldValue is JsonPrimitive && fieldValue !is JsonNull) {
            result.localId = fieldValue.content
        }
    }
    if (jsonObject["locator"] != null) {
        val fieldValue = jsonObject["locator"]
        if (fieldValue != null && fieldValue is JsonPrimitive && fieldValue !is JsonNull) {
            result.locator = fieldValue.content
        }
    }
    if (jsonObject["resultTypeName"] != null) {
        val fieldValue = jsonObject["resultTypeName"]
        if (fieldValue != null && fieldValue is JsonPrimitive && fieldValue !is JsonNull) {
            // The string is turned back into a QName by jsonStringToQName; the encoder below
            // writes the QName's toString form, such as "{urn:x}Date".
            result.resultTypeName = jsonStringToQName(fieldValue.content)
        }
    }
    if (jsonObject["annotation"] != null) {
        val fieldValue = jsonObject["annotation"]
        if (fieldValue != null && fieldValue is JsonArray) {
            // Array entries that are not JSON objects are skipped rather than rejected, so [1,
            // {...}] yields one annotation.
            result.annotation.addAll(fieldValue.mapNotNull { if (it is JsonObject) CqlToElmBase.fromJsonObject(it) else null })
        }
    }
    if (jsonObject["resultTypeSpecifier"] != null) {
        val fieldValue = jsonObject["resultTypeSpecifier"]
        if (fieldValue != null && fieldValue is JsonObject) {
            result.resultTypeSpecifier = TypeSpecifier.fromJsonObject(fieldValue)
        }
    }
    if (jsonObject["signature"] != null) {
        val fieldValue = jsonObject["signature"]
        if (fieldValue != null && fieldValue is JsonArray) {
            result.signature.addAll(fieldValue.mapNotNull { if (it is JsonObject) TypeSpecifier.fromJsonObject(it) else null })
        }
    }
    if (jsonObject["operand"] != null) {
        val fieldValue = jsonObject["operand"]
        if (fieldValue != null && fieldValue is JsonObject) {
            result.operand = Expression.fromJsonObject(fieldValue)
        }
    }
    return result
}

/**
 * When withType is true, a "type": "ConvertsToDate" field is added.
 */
fun ConvertsToDate.toJsonObject(withType: Boolean): JsonObject {
    val result = buildMap<String, JsonElement> {
        if (withType) {
            put("type", JsonPrimitive("ConvertsToDate"))
        }
        localId?.let { put("localId", JsonPrimitive(it)) }
        locator?.let { put("locator", JsonPrimitive(it)) }
        resultTypeName?.let { put("resultTypeName", JsonPrimitive(it.toString())) }
        // Unlike the single-valued fields, annotation and signature are always written, as an
        // empty array when the backing list is null.
        put("annotation", (_annotation?.map { it.toJsonObject(false) } ?: emptyList()).let { JsonArray(it) })
        resultTypeSpecifier?.let { put("resultTypeSpecifier", it.toJsonObject(false)) }
        put("signature", (_signature?.map { it.toJsonObject(false) } ?: emptyList()).let { JsonArray(it) })
        operand?.let { put("operand", it.toJsonObject(false)) }
    }
    return JsonObject(result)
}
