/*
 * Converts MaxValue nodes between their XML and JSON forms in both directions, as extension
 * functions on MaxValue and its companion. The readers build a fresh MaxValue, copy the scalar
 * attributes, and pass nested annotation and resultTypeSpecifier content to the CqlToElmBase and
 * TypeSpecifier converters. The writers do the same in reverse. The XML reader carries a
 * prefix-to-URI map downward and merges each element's own xmlns declarations into it before
 * resolving QNames.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import org.cqframework.cql.shared.serializing.XmlNode
import org.cqframework.cql.shared.serializing.jsonStringToQName
import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName
import org.hl7.cql_annotations.r1.CqlToElmBase
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement

/**
 * Reads a MaxValue from an XML element. For the attributes xmlns="u1" and xmlns:a="u2" the
 * overrides become ""→u1 and a→u2, and because the plus keeps the right-hand entry, a prefix
 * declared on this element wins over the parent's binding.
 */
@Suppress("RemoveExplicitTypeArguments", "unused")
fun MaxValue.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): MaxValue {
    // Create additional XMLNS map:
    val namespaceOverrides = xmlElement.attributes
            .filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
            .map { it.key.substringAfter(":", "") to it.value }
            .toMap()

    // Used in interior elements.
    val namespaces = namespacesFromParent + namespaceOverrides

    // Looking up xsi:type (always attribute):
    val xsiPrefix = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
    // xsiPrefix is the first prefix bound to the XML Schema instance URI, so with xmlns:xsi bound
    // to it the attribute key looked up is "xsi:type"; when no prefix is bound there, no lookup
    // happens.
    val xsiTypeCandidate = if (xsiPrefix != null) xmlElement.attributes[xsiPrefix + ":type"] else null
    if (xsiTypeCandidate != null) {
        // TODO: If it exists, validate.
    }

    val target = MaxValue()

    xmlElement.attributes["localId"]?.let { target.localId = it }
    xmlElement.attributes["locator"]?.let { target.locator = it }
    // QName-valued attributes are resolved against the merged map, so a prefix declared on this
    // same element is honoured.
    xmlElement.attributes["resultTypeName"]?.let { target.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
    xmlElement.attributes["valueType"]?.let { target.valueType = xmlAttributeValueToQName(it, namespaces) }

    // Only element children are read; other node kinds are skipped, and an element whose resolved
    // name matches neither case below is ignored.
    for (child in xmlElement.children) {
        if (child is XmlNode.Element) {
            when (xmlAttributeValueToQName(child.tagName, namespaces)) {
                // Each annotation child is appended in document order, while a repeated
                // resultTypeSpecifier child replaces the earlier one.
                QName("urn:hl7-org:elm:r1", "annotation") ->
                    target.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") ->
                    target.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
            }
        }
    }

    return target
}


/**
 * namespaces and defaultNamespaces are passed unchanged to every QName conversion and nested
 * writer, so prefixes stay consistent across the whole tree.
 */
fun MaxValue.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()

    // The xsi:type attribute's name and its MaxValue value are both QNames turned into prefixed
    // text by the same mapping.
    if (withXsiType) {
        attributes[
                qNameToXmlAttributeValue(
                    QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
                    namespaces,
                    defaultNamespaces
                )
        ] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "MaxValue"), namespaces, defaultNamespaces)
    }

    // A null property produces no attribute, so reading the output back leaves it null.
    localId?.let { attributes["localId"] = localId!! }
    locator?.let { attributes["locator"] = locator!! }
    resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(resultTypeName!!, namespaces, defaultNamespaces) }
    valueType?.let { attributes["valueType"] = qNameToXmlAttributeValue(valueType!!, namespaces, defaultNamespaces) }

    val childElements = mutableListOf<XmlNode.Element>()

    // Nested elements are written with withXsiType false, and a null backing list writes no
    // annotation elements.
    _annotation?.let { _annotation!!.forEach {
        childElements.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) } }
    resultTypeSpecifier?.let {
        childElements.add(resultTypeSpecifier!!.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }

    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, childElements)
}

/**
 * A key that is missing or holds the wrong JSON kind is skipped rather than raising an error.
 */
fun MaxValue.Companion.fromJsonObject(jsonObject: JsonObject): MaxValue {
    (jsonObject["type"] as? JsonPrimitive)?.let { if (it.isString) { } }

    val target = MaxValue()

    (jsonObject["localId"] as? JsonPrimitive)?.let {
        // JsonNull is itself a JsonPrimitive, so it passes the cast above and has to be excluded
        // here to leave the property null.
        if (it !is JsonNull) target.localId = it.content
    }

    (jsonObject["locator"] as? JsonPrimitive)?.let {
        if (it !is JsonNull) target.locator = it.content
    }

    (jsonObject["resultTypeName"] as? JsonPrimitive)?.let {
        if (it !is JsonNull) target.resultTypeName = jsonStringToQName(it.content)
    }

    (jsonObject["valueType"] as? JsonPrimitive)?.let {
        if (it !is JsonNull) target.valueType = jsonStringToQName(it.content)
    }

    (jsonObject["annotation"] as? JsonArray)?.let { _annotation ->
        for (element in _annotation) {
            (element as? JsonObject)?.let {
                // Array entries that are not objects are dropped.
                target.annotation.add(CqlToElmBase.fromJsonObject(
                    it
                ))
            }
        }
    }

    (jsonObject["resultTypeSpecifier"] as? JsonObject)?.let {
        target.resultTypeSpecifier = TypeSpecifier.fromJsonObject(
            it
        )
    }

    return target
}

/**
 * withType adds a "type" key naming MaxValue, while nested objects are written with false and
 * carry no type key.
 */
fun MaxValue.toJsonObject(withType: Boolean): JsonObject {
    val elements = mutableMapOf<String, JsonElement>()

    if (withType) {
        elements["type"] = JsonPrimitive("MaxValue")
    }

    localId?.let { elements["localId"] = JsonPrimitive(localId!!) }
    locator?.let { elements["locator"] = JsonPrimitive(locator!!) }
    // QName.toString gives "{namespaceURI}localPart", or only the local part when there is no
    // namespace, and fromJsonObject hands this text to jsonStringToQName.
    resultTypeName?.let { elements["resultTypeName"] = JsonPrimitive(resultTypeName!!.toString()) }
    valueType?.let { elements["valueType"] = JsonPrimitive(valueType!!.toString()) }

    // Unlike the optional scalars, annotation is always emitted, as an empty array when the list
    // is null or empty.
    elements["annotation"] = JsonArray(_annotation?.map { it.toJsonObject(false) } ?: listOf())
    resultTypeSpecifier?.let { elements["resultTypeSpecifier"] = resultTypeSpecifier!!.toJsonObject(false) }

    return JsonObject(elements)
}
