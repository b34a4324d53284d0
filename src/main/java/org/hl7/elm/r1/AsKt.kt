/*
 * Converts an As node to and from ELM's XML element tree and its JSON object form, with one reader
 * and one writer for each format. The XML reader merges the parent's namespace declarations with
 * this element's own. It uses the result to resolve qualified attribute values and child tag
 * names, and passes the same map down to the readers of nested nodes. Both writers emit scalar
 * fields only when they are set.
 */
@file:JvmName("AsKt")

package org.hl7.elm.r1

import javax.xml.namespace.QName
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import org.cqframework.cql.shared.serializing.XmlNode
import org.cqframework.cql.shared.serializing.jsonStringToQName
import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName
import org.hl7.cql_annotations.r1.CqlToElmBase
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement

public fun As.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): As {
    // Collects this element's namespace declarations keyed by prefix: "xmlns" has no colon, so it
    // yields the empty prefix for the default namespace, while "xmlns:x" yields "x".
    val namespaceOverrides = xmlElement.attributes
            .filterKeys { it == "xmlns" || it.startsWith("xmlns:") }
            .map { it.key.substringAfter(":", "") to it.value }
            .toMap()
    // When a prefix is declared both here and by the parent, the right-hand map wins, so local
    // declarations shadow inherited ones and also apply to this element's own attributes below.
    val namespaces = namespacesFromParent + namespaceOverrides
    val retval = As()
    xmlElement.attributes["localId"]?.let { retval.localId = it }
    xmlElement.attributes["locator"]?.let { retval.locator = it }
    xmlElement.attributes["resultTypeName"]?.let { retval.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
    xmlElement.attributes["asType"]?.let { retval.asType = xmlAttributeValueToQName(it, namespaces) }
    // Only "true", in any letter case, gives true; any other text, such as "1", gives false.
    xmlElement.attributes["strict"]?.let { retval.strict = it.toBoolean() }
    // Text and other non-element children are skipped, and child tags outside the listed ELM names
    // are ignored; a repeated single-valued child such as operand keeps the last one read.
    xmlElement.children.filterIsInstance<XmlNode.Element>().forEach { xmlChild ->
        when (xmlAttributeValueToQName(xmlChild.tagName, namespaces)) {
            QName("urn:hl7-org:elm:r1", "annotation") -> retval.annotation.add(CqlToElmBase.fromXmlElement(xmlChild, namespaces))
            QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> retval.resultTypeSpecifier = TypeSpecifier.fromXmlElement(xmlChild, namespaces)
            QName("urn:hl7-org:elm:r1", "signature") -> retval.signature.add(TypeSpecifier.fromXmlElement(xmlChild, namespaces))
            QName("urn:hl7-org:elm:r1", "operand") -> retval.operand = Expression.fromXmlElement(xmlChild, namespaces)
            QName("urn:hl7-org:elm:r1", "asTypeSpecifier") -> retval.asTypeSpecifier = TypeSpecifier.fromXmlElement(xmlChild, namespaces)
        }
    }
    return retval
}

public fun As.toXmlElement(
        tagName: QName,
        withXsiType: Boolean,
        namespaces: Map<String, String>,
        defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    // When requested, adds an xsi:type attribute naming As, with its prefix chosen through the
    // same namespace maps as every other qualified name.
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(
                QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
                namespaces, defaultNamespaces)] =
                qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "As"), namespaces, defaultNamespaces)
    }
    localId?.let { attributes["localId"] = it }
    locator?.let { attributes["locator"] = it }
    resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
    asType?.let { attributes["asType"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
    _strict?.let { attributes["strict"] = it.toString() }
    // Children are written in a fixed order: annotations, result type specifier, signatures,
    // operand, then as-type specifier; nested nodes never carry xsi:type.
    val children = mutableListOf<XmlNode>()
    _annotation?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
    resultTypeSpecifier?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    _signature?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces)) }
    operand?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces)) }
    asTypeSpecifier?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "asTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

/**
 * Missing keys, JSON null and values of the wrong JSON kind are skipped, leaving the field unset;
 * JsonNull must be checked because it is itself a JsonPrimitive. A strict value that is not a
 * boolean literal makes the boolean accessor throw.
 */
public fun As.Companion.fromJsonObject(jsonObject: JsonObject): As {
    val retval = As()
    (jsonObject["localId"] as? JsonPrimitive)?.let { if (it !is JsonNull) retval.localId = it.content }
    (jsonObject["locator"] as? JsonPrimitive)?.let { if (it !is JsonNull) retval.locator = it.content }
    (jsonObject["resultTypeName"] as? JsonPrimitive)?.let { if (it !is JsonNull) retval.resultTypeName = jsonStringToQName(it.content) }
    (jsonObject["asType"] as? JsonPrimitive)?.let { if (it !is JsonNull) retval.asType = jsonStringToQName(it.content) }
    (jsonObject["strict"] as? JsonPrimitive)?.let { if (it !is JsonNull) retval.strict = it.boolean }
    (jsonObject["annotation"] as? JsonArray)?.forEach {
        // Array items that are not objects are dropped without error.
        if (it is JsonObject) retval.annotation.add(CqlToElmBase.fromJsonObject(it))
    }
    (jsonObject["resultTypeSpecifier"] as? JsonObject)?.let { retval.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it) }
    (jsonObject["signature"] as? JsonArray)?.forEach {
        if (it is JsonObject) retval.signature.add(TypeSpecifier.fromJsonObject(it))
    }
    (jsonObject["operand"] as? JsonObject)?.let { retval.operand = Expression.fromJsonObject(it) }
    (jsonObject["asTypeSpecifier"] as? JsonObject)?.let { retval.asTypeSpecifier = TypeSpecifier.fromJsonObject(it) }
    return retval
}

public fun As.toJsonObject(withType: Boolean): JsonObject {
    val map = mutableMapOf<String, JsonElement>()
    // With withType set, the object gets "type": "As"; nested nodes are always written with false.
    if (withType) map["type"] = JsonPrimitive("As")
    localId?.let { map["localId"] = JsonPrimitive(it) }
    locator?.let { map["locator"] = JsonPrimitive(it) }
    // QName.toString gives the "{namespace}local" form, e.g. "{urn:hl7-org:elm:r1}Integer", or
    // just the local part when the namespace is empty.
    resultTypeName?.let { map["resultTypeName"] = JsonPrimitive(it.toString()) }
    asType?.let { map["asType"] = JsonPrimitive(it.toString()) }
    _strict?.let { map["strict"] = JsonPrimitive(it) }
    // Unlike the scalar fields, both lists are always present, as an empty array when unset, so
    // the output always has "annotation" and "signature" keys.
    map["annotation"] = JsonArray(_annotation?.map { it.toJsonObject(false) } ?: emptyList())
    resultTypeSpecifier?.let { map["resultTypeSpecifier"] = it.toJsonObject(false) }
    map["signature"] = JsonArray(_signature?.map { it.toJsonObject(false) } ?: emptyList())
    operand?.let { map["operand"] = it.toJsonObject(false) }
    asTypeSpecifier?.let { map["asTypeSpecifier"] = it.toJsonObject(false) }
    return JsonObject(map)
}
