/*
 * Converts an ExpandValueSet node to and from ELM XML elements and JSON objects, with one reader
 * and one writer per format. The readers build a fresh ExpandValueSet, fill its scalars from
 * attributes or primitive entries, and pass nested annotation, type specifier and operand nodes to
 * those types' own readers. The writers walk the same fields and call the nested toXmlElement or
 * toJsonObject. The XML pair passes a prefix-to-namespace map down the tree, so qualified names in
 * nested elements resolve against every declaration seen so far.
 */
package org.hl7.elm.r1

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.cqframework.cql.shared.serializing.XmlNode
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement

fun ExpandValueSet.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>,
): org.hl7.elm.r1.ExpandValueSet {
    // Adds this element's own xmlns declarations to the inherited map, keyed by prefix:
    // xmlns:a="urn:x" becomes "a" to urn:x, and a bare xmlns becomes the empty-string key. Because
    // the right-hand map wins in +, a local declaration shadows a parent one with the same prefix.
    val namespaces = namespacesFromParent + xmlElement.attributes.filterKeys { it == "xmlns" || it.startsWith("xmlns:") }.mapKeys { it.key.substringAfter(":", "") }
    val xsiPrefix = namespaces.entries.find { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
    return org.hl7.elm.r1.ExpandValueSet().also {
        it.localId = xmlElement.attributes["localId"]
        it.locator = xmlElement.attributes["locator"]
        it.resultTypeName = xmlElement.attributes["resultTypeName"]?.let {org.cqframework.cql.shared.serializing.xmlAttributeValueToQName(it, namespaces)}
        // Text and other non-element children are dropped. Element children are matched by their
        // resolved qualified name, and any name outside the four cases below is ignored without
        // error.
        xmlElement.children.filterIsInstance<XmlNode.Element>().forEach { child ->
            when (org.cqframework.cql.shared.serializing.xmlAttributeValueToQName(child.tagName, namespaces)) {
                javax.xml.namespace.QName("urn:hl7-org:elm:r1", "annotation") -> {
                    // annotation and signature may repeat and are appended in document order.
                    // resultTypeSpecifier and operand hold a single value, so if either repeats,
                    // the last occurrence wins.
                    it.annotation.add(org.hl7.cql_annotations.r1.CqlToElmBase.fromXmlElement(child, namespaces))
                }
                javax.xml.namespace.QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> {
                    it.resultTypeSpecifier = org.hl7.elm.r1.TypeSpecifier.fromXmlElement(child, namespaces)
                }
                javax.xml.namespace.QName("urn:hl7-org:elm:r1", "signature") -> {
                    it.signature.add(org.hl7.elm.r1.TypeSpecifier.fromXmlElement(child, namespaces))
                }
                javax.xml.namespace.QName("urn:hl7-org:elm:r1", "operand") -> {
                    it.operand = org.hl7.elm.r1.Expression.fromXmlElement(child, namespaces)
                }
            }
        }
    }
}

fun org.hl7.elm.r1.ExpandValueSet.toXmlElement(
    tagName: javax.xml.namespace.QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>,
): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    // The xsi:type attribute lets a reader that expects a base type pick ExpandValueSet. Both
    // names are turned into prefixed strings with the supplied namespace maps.
    if (withXsiType) {
        attributes[org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(javax.xml.namespace.QName("urn:hl7-org:elm:r1", "ExpandValueSet"), namespaces, defaultNamespaces)
    }
    this.localId?.also {attributes["localId"] = it}
    this.locator?.also {attributes["locator"] = it}
    this.resultTypeName?.also {attributes["resultTypeName"] = org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)}
    // Children are always emitted in the fixed order annotation, resultTypeSpecifier, signature,
    // operand, whatever order they were read in. Each nested value is written with withXsiType set
    // to false.
    val children = mutableListOf<XmlNode>()
    this._annotation?.forEach {
        children += it.toXmlElement(javax.xml.namespace.QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)
    }
    this.resultTypeSpecifier?.also {
        children += it.toXmlElement(javax.xml.namespace.QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)
    }
    this._signature?.forEach {
        children += it.toXmlElement(javax.xml.namespace.QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces)
    }
    this.operand?.also {
        children += it.toXmlElement(javax.xml.namespace.QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces)
    }
    return XmlNode.Element(org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

fun ExpandValueSet.Companion.fromJsonObject(
    jsonObject: JsonObject,
): org.hl7.elm.r1.ExpandValueSet {
    val type = jsonObject["type"]
    if (type is JsonPrimitive && type.isString) {
        // The type discriminator is read but not validated.
    }
    return org.hl7.elm.r1.ExpandValueSet().also {
        // Each scalar accepts any non-null JSON primitive and takes its text content, so a number
        // or boolean is stored as its string form. A missing key, a JSON null or a non-primitive
        // value leaves the field unset.
        jsonObject["localId"]?.also { node ->
            if (node is JsonPrimitive && node !is JsonNull) {
                it.localId = node.content
            }
        }
        jsonObject["locator"]?.also { node ->
            if (node is JsonPrimitive && node !is JsonNull) {
                it.locator = node.content
            }
        }
        jsonObject["resultTypeName"]?.also { node ->
            if (node is JsonPrimitive && node !is JsonNull) {
                it.resultTypeName = org.cqframework.cql.shared.serializing.jsonStringToQName(node.content)
            }
        }
        // Array entries that are not objects are skipped one by one rather than failing the whole
        // read. A non-array value under the key is ignored.
        jsonObject["annotation"]?.also { node ->
            if (node is JsonArray) {
                node.forEach { element ->
                    if (element is JsonObject) {
                        it.annotation.add(org.hl7.cql_annotations.r1.CqlToElmBase.fromJsonObject(element))
                    }
                }
            }
        }
        jsonObject["resultTypeSpecifier"]?.also { node ->
            if (node is JsonObject) {
                it.resultTypeSpecifier = org.hl7.elm.r1.TypeSpecifier.fromJsonObject(node)
            }
        }
        jsonObject["signature"]?.also { node ->
            if (node is JsonArray) {
                node.forEach { element ->
                    if (element is JsonObject) {
                        it.signature.add(org.hl7.elm.r1.TypeSpecifier.fromJsonObject(element))
                    }
                }
            }
        }
        jsonObject["operand"]?.also { node ->
            if (node is JsonObject) {
                it.operand = org.hl7.elm.r1.Expression.fromJsonObject(node)
            }
        }
    }
}

fun org.hl7.elm.r1.ExpandValueSet.toJsonObject(
    withType: Boolean
): JsonObject {
    val entries = mutableMapOf<String, JsonElement>()
    if (withType) {
        entries["type"] = JsonPrimitive("ExpandValueSet")
    }
    this.localId?.also {entries["localId"] = JsonPrimitive(it)}
    this.locator?.also {entries["locator"] = JsonPrimitive(it)}
    // QName.toString gives {namespace}localPart, or only the local part when there is no
    // namespace. The reader passes this text to jsonStringToQName.
    this.resultTypeName?.also {entries["resultTypeName"] = JsonPrimitive(it.toString())}
    // Unlike the scalar fields, annotation and signature are always written, as an empty array
    // when the backing list is null, so the output always carries both keys.
    entries["annotation"] = JsonArray(this._annotation?.map{it.toJsonObject(false)} ?: emptyList())
    this.resultTypeSpecifier?.also { entries["resultTypeSpecifier"] = it.toJsonObject(false) }
    entries["signature"] = JsonArray(this._signature?.map{it.toJsonObject(false)} ?: emptyList())
    this.operand?.also { entries["operand"] = it.toJsonObject(false) }
    return JsonObject(entries)
}
