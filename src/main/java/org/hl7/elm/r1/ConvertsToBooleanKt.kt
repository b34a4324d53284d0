/*
 * Converts ConvertsToBoolean nodes to and from XML element trees and JSON objects. The XML reader
 * merges this element's xmlns declarations over those inherited from the parent. It then resolves
 * child tag names and the resultTypeName attribute against that merged map and passes the same map
 * down to the nested annotation, type specifier and operand readers. The writers emit attributes
 * first and then child elements in a fixed order. The JSON pair uses the same key names as the
 * reader, so a renamed key must change on both sides.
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

fun ConvertsToBoolean.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>,
): ConvertsToBoolean {
    // Collects namespace declarations by prefix: "xmlns:a" maps to "a", and a bare "xmlns" maps to
    // the empty prefix because substringAfter returns its empty default when there is no colon.
    val namespaceOverrides = xmlElement.attributes
        .filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
        .map { it.key.substringAfter(":", "") to it.value }
        .toMap()
    // Map addition lets a declaration on this element replace a parent declaration with the same
    // prefix.
    val namespaces = namespacesFromParent + namespaceOverrides
    // Finds the first prefix bound to the XML Schema instance namespace and reads "<prefix>:type".
    // The result is null when no such prefix is bound or the attribute is absent.
    val xsiType = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
        ?.let { xmlElement.attributes["$it:type"] }

    val instance = ConvertsToBoolean()
    xmlElement.attributes["localId"]?.apply {
        instance.localId = this
    }
    xmlElement.attributes["locator"]?.apply {
        instance.locator = this
    }
    xmlElement.attributes["resultTypeName"]?.apply {
        instance.resultTypeName = xmlAttributeValueToQName(this, namespaces)
    }
    xmlElement.children.forEach { child ->
        if (child is XmlNode.Element) {
            // Matching on resolved QNames rather than raw tag text makes any prefix bound to the
            // ELM namespace work, and children with other names are ignored.
            when (xmlAttributeValueToQName(child.tagName, namespaces)) {
                // annotation and signature append, so repeated elements accumulate, while
                // resultTypeSpecifier and operand overwrite, so the last occurrence wins.
                QName("urn:hl7-org:elm:r1", "annotation") ->
                    instance.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") ->
                    instance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
                QName("urn:hl7-org:elm:r1", "signature") ->
                    instance.signature.add(TypeSpecifier.fromXmlElement(child, namespaces))
                QName("urn:hl7-org:elm:r1", "operand") ->
                    instance.operand = Expression.fromXmlElement(child, namespaces)
            }
        }
    }
    return instance
}

fun ConvertsToBoolean.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>,
): XmlNode.Element {
    val attributes = buildMap<String, String> {
        // Both the attribute name and its value go through qNameToXmlAttributeValue, so their
        // prefixes come from namespaces or defaultNamespaces.
        if (withXsiType) {
            put(
                qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces),
                qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "ConvertsToBoolean"), namespaces, defaultNamespaces)
            )
        }
        this@toXmlElement.localId?.also { put("localId", it) }
        this@toXmlElement.locator?.also { put("locator", it) }
        this@toXmlElement.resultTypeName?.also { put("resultTypeName", qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)) }
    }
    // Children are written as annotation, resultTypeSpecifier, signature, operand, and every
    // nested element is written with withXsiType false.
    val children = mutableListOf<XmlNode>().also { children ->
        this@toXmlElement._annotation?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
        this@toXmlElement.resultTypeSpecifier?.also { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
        this@toXmlElement._signature?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces)) }
        this@toXmlElement.operand?.also { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces)) }
    }
    return XmlNode.Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes,
        children
    )
}

fun ConvertsToBoolean.Companion.fromJsonObject(jsonObject: JsonObject): ConvertsToBoolean {
    // Keys with an unexpected JSON type are skipped rather than raising, and absent keys leave the
    // instance's initial values.
    val instance = ConvertsToBoolean()
    ((jsonObject["type"] as? JsonPrimitive)?.takeIf { it.isString })?.content?.also {
    }
    (jsonObject["localId"] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content?.also {
        instance.localId = it
    }
    (jsonObject["locator"] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content?.also {
        instance.locator = it
    }
    (jsonObject["resultTypeName"] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content?.also {
        instance.resultTypeName = jsonStringToQName(it)
    }
    (jsonObject["annotation"] as? JsonArray)?.forEach { child ->
        if (child is JsonObject) {
            // Array entries that are not JSON objects are skipped silently.
            instance.annotation.add(CqlToElmBase.fromJsonObject(child))
        }
    }
    (jsonObject["resultTypeSpecifier"] as? JsonObject)?.also { child ->
        instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(child)
    }
    (jsonObject["signature"] as? JsonArray)?.forEach { child ->
        if (child is JsonObject) {
            instance.signature.add(TypeSpecifier.fromJsonObject(child))
        }
    }
    (jsonObject["operand"] as? JsonObject)?.also { child ->
        instance.operand = Expression.fromJsonObject(child)
    }
    return instance
}

/**
 * withType adds "type": "ConvertsToBoolean" at this level only, because nested values are always
 * written with false.
 */
fun ConvertsToBoolean.toJsonObject(withType: Boolean): JsonObject {
    return JsonObject(
        buildMap<String, JsonElement> {
            if (withType) put("type", JsonPrimitive("ConvertsToBoolean"))
            this@toJsonObject.localId?.also { put("localId", JsonPrimitive(it)) }
            this@toJsonObject.locator?.also { put("locator", JsonPrimitive(it)) }
            // QName.toString gives "{namespace}localPart", for example
            // {urn:hl7-org:elm:r1}Boolean, which is the text fromJsonObject passes to
            // jsonStringToQName.
            this@toJsonObject.resultTypeName?.also { put("resultTypeName", JsonPrimitive(it.toString())) }
            // Unlike the scalar keys, which are omitted when null, annotation is always written,
            // as an empty array when _annotation is null.
            put(
                "annotation",
                JsonArray(
                    this@toJsonObject._annotation
                        ?.map { it.toJsonObject(false) } ?: emptyList()
                )
            )
            this@toJsonObject.resultTypeSpecifier?.also { put("resultTypeSpecifier", it.toJsonObject(false)) }
            // signature follows the same rule and appears as [] when _signature is null.
            put(
                "signature",
                JsonArray(
                    this@toJsonObject._signature
                        ?.map { it.toJsonObject(false) } ?: emptyList()
                )
            )
            this@toJsonObject.operand?.also { put("operand", it.toJsonObject(false)) }
        }
    )
}
