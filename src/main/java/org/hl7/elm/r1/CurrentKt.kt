/*
 * Converts Current expressions, with their scope string, between XML element trees and JSON
 * objects. The XML reader merges the parent's namespace map with declarations on this element,
 * reads scope and the inherited attributes, and hands the merged map to the annotation and type
 * specifier readers. The writer reverses this and emits nested children without xsi:type. The JSON
 * pair covers the same fields, always writing an annotation array and writing the other keys only
 * when they are non-null.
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

/**
 * namespacesFromParent is the prefix map in scope at the parent; the returned instance holds only
 * what the element supplies.
 */
fun Current.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Current {
    // A key of xmlns maps to the empty prefix and xmlns:p maps to p, e.g.
    // xmlns:elm="urn:hl7-org:elm:r1" becomes elm -> urn:hl7-org:elm:r1.
    val namespaceOverridesFromTag = xmlElement.attributes.filter { (it.key == "xmlns" || it.key.startsWith("xmlns:")) }
        .map { it.key.substringAfter(":", "") to it.value }
        .toMap()
    // Entries from this element come last in the addition, so they win over a parent binding for
    // the same prefix.
    val namespaces = namespacesFromParent + namespaceOverridesFromTag
    val instanceNamespaceAlias = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
    val deterministicTypeAttribute = instanceNamespaceAlias?.let { xmlElement.attributes["${it}:type"] }
    val instance = Current()
    xmlElement.attributes["localId"]?.let { instance.localId = it }
    xmlElement.attributes["locator"]?.let { instance.locator = it }
    xmlElement.attributes["resultTypeName"]?.let { instance.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
    // scope is copied as raw text with no namespace resolution.
    xmlElement.attributes["scope"]?.let { instance.scope = it }
    // Each element child is matched by its resolved qualified name, and text nodes and other
    // elements are skipped. Annotations accumulate in order, and a later resultTypeSpecifier
    // replaces an earlier one.
    xmlElement.children.forEach { childNode ->
        if (childNode is XmlNode.Element) {
            val childNodeName = xmlAttributeValueToQName(childNode.tagName, namespaces)
            if (childNodeName == QName("urn:hl7-org:elm:r1", "annotation")) {
                instance.annotation.add(CqlToElmBase.fromXmlElement(childNode, namespaces))
            } else if (childNodeName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
                instance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(childNode, namespaces)
            } else {}
        } else {}
    }
    return instance
}

/**
 * The caller sets withXsiType when the element's concrete type must be recorded; children are
 * always written with false.
 */
fun Current.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes: MutableMap<String, String> = mutableMapOf()
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Current"), namespaces, defaultNamespaces)
    }
    localId?.let { attributes["localId"] = it }
    locator?.let { attributes["locator"] = it }
    resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
    scope?.let { attributes["scope"] = it }
    val children: MutableList<org.cqframework.cql.shared.serializing.XmlNode> = mutableListOf()
    _annotation?.forEach { child ->
        children.add(child.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
    }
    resultTypeSpecifier?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
    }
    // The tag, the attribute names and the QName values are all prefixed through the same
    // namespaces and defaultNamespaces maps.
    return XmlNode.Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes,
        children
    )
}

/**
 * A scalar key sets its property only when it holds a non-null primitive, and other shapes are
 * skipped. Non-object annotation members are dropped, and a non-object resultTypeSpecifier is
 * ignored.
 */
fun Current.Companion.fromJsonObject(jsonObject: JsonObject): Current {
    jsonObject["type"]?.let { if (it is JsonPrimitive && it.isString) {} }
    val instance = Current()
    jsonObject["localId"]?.let { if (it is JsonPrimitive && it !is JsonNull) instance.localId = it.content }
    jsonObject["locator"]?.let { if (it is JsonPrimitive && it !is JsonNull) instance.locator = it.content }
    jsonObject["resultTypeName"]?.let { if (it is JsonPrimitive && it !is JsonNull) instance.resultTypeName = jsonStringToQName(it.content) }
    jsonObject["scope"]?.let { if (it is JsonPrimitive && it !is JsonNull) instance.scope = it.content }
    jsonObject["annotation"]?.let {
        if (it is JsonArray) {
            it.forEach {
                if (it is JsonObject) {
                    instance.annotation.add(CqlToElmBase.fromJsonObject(it))
                }
            }
        }
    }
    jsonObject["resultTypeSpecifier"]?.let {
        if (it is JsonObject) {
            instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
        }
    }
    return instance
}

/**
 * mutableMapOf keeps insertion order, so keys come out as type, the scalars, annotation and then
 * resultTypeSpecifier.
 */
fun Current.toJsonObject(withType: Boolean): JsonObject {
    val entries: MutableMap<String, JsonElement> = mutableMapOf()
    if (withType) {
        entries["type"] = JsonPrimitive("Current")
    }
    localId?.let { entries["localId"] = JsonPrimitive(it) }
    locator?.let { entries["locator"] = JsonPrimitive(it) }
    resultTypeName?.let { entries["resultTypeName"] = JsonPrimitive(it.toString()) }
    scope?.let { entries["scope"] = JsonPrimitive(it) }
    // The annotation array is written even when the list is null, unlike the optional scalar keys.
    entries["annotation"] = JsonArray(_annotation?.map { it.toJsonObject(false) } ?: listOf<JsonObject>())
    resultTypeSpecifier?.let { entries["resultTypeSpecifier"] = it.toJsonObject(false) }
    return JsonObject(entries)
}
