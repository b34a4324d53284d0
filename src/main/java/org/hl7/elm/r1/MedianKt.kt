/*
 * Converts Median ELM nodes to and from XML element trees and JSON objects through extension
 * functions. The XML reader merges the element's namespace declarations with the parent's and
 * reads four scalar attributes. It then sends each child element by qualified name into
 * annotation, resultTypeSpecifier, signature or source, and the child's own type parses it. The
 * XML writer reverses this and can add an xsi:type of Median. The JSON pair handles the same
 * fields, and the JSON writer always emits the annotation and signature arrays.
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
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement

fun Median.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Median {
    // Attributes named xmlns or xmlns:prefix become prefix-to-URI entries; a bare xmlns has no
    // colon, so substringAfter yields the empty-string key. For example, xmlns:a="urn:x" adds "a"
    // to "urn:x". Because the right side of + wins, a prefix declared on this element overrides
    // the same prefix from the parent.
    val namespaces = namespacesFromParent + xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }.map { it.key.substringAfter(":", "") to it.value }
    val xsiNamespace = "http://www.w3.org/2001/XMLSchema-instance"
    // Takes the first prefix bound to the XML Schema instance namespace; if none is declared,
    // xsiAlias and xsiType are both null.
    val xsiAlias = namespaces.entries.firstOrNull { it.value == xsiNamespace }?.key
    val xsiType = xsiAlias?.let { xmlElement.attributes["$it:type"] }
    val instance = Median()
    (xmlElement.attributes["localId"])?.let { instance.localId = it }
    (xmlElement.attributes["locator"])?.let { instance.locator = it }
    (xmlElement.attributes["resultTypeName"])?.let { instance.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
    (xmlElement.attributes["path"])?.let { instance.path = it }
        // Only element children are read, so text nodes are ignored, and unrecognised tag names
        // fall through the else branch and are dropped. Annotation and signature elements are
        // appended in document order, while a repeated resultTypeSpecifier or source overwrites
        // the earlier one.
        xmlElement.children.filterIsInstance<XmlNode.Element>().forEach { child ->
            val qName = xmlAttributeValueToQName(child.tagName, namespaces)
            when (qName) {
                QName("urn:hl7-org:elm:r1", "annotation") -> instance.annotation.add(org.hl7.cql_annotations.r1.CqlToElmBase.fromXmlElement(child, namespaces))
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> instance.resultTypeSpecifier = org.hl7.elm.r1.TypeSpecifier.fromXmlElement(child, namespaces)
                QName("urn:hl7-org:elm:r1", "signature") -> instance.signature.add(org.hl7.elm.r1.TypeSpecifier.fromXmlElement(child, namespaces))
                QName("urn:hl7-org:elm:r1", "source") -> instance.source = org.hl7.elm.r1.Expression.fromXmlElement(child, namespaces)
                else -> {}
            }
        }
        return instance
    }

/**
 * When withXsiType is true, an xsi:type attribute naming Median is added. qNameToXmlAttributeValue
 * turns both names into prefixed strings using namespaces and defaultNamespaces.
 */
fun Median.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes = mutableMapOf<String,String>().let { attributes ->
        if (withXsiType) { attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] =
        qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Median"), namespaces, defaultNamespaces) }
        (this.localId)?.let { attributes["localId"] = it }
        (this.locator)?.let { attributes["locator"] = it }
        (this.resultTypeName)?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
        (this.path)?.let { attributes["path"] = it }
        attributes
    }
    // Children are written in the order annotation, resultTypeSpecifier, signature, source, which
    // the reader accepts in any order. Each child is written without xsi:type, and a null backing
    // list adds nothing.
    val children = mutableListOf<XmlNode>().also { children ->
        (this._annotation)?.forEach { child -> children.add(child.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
        (this.resultTypeSpecifier)?.let { child -> children.add(child.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
        (this._signature)?.forEach { child -> children.add(child.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces)) }
        (this.source)?.let { child -> children.add(child.toXmlElement(QName("urn:hl7-org:elm:r1", "source"), false, namespaces, defaultNamespaces)) }
    }
    // The tag name passes through the same prefix function as the attributes, so the caller
    // supplies it as a QName.
    return XmlNode.Element(tagName = qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes = attributes, children = children)
}

fun Median.Companion.fromJsonObject(jsonObject: JsonObject): Median {
    val tpe = (jsonObject["type"])?.let { inJson ->
        (inJson as? JsonPrimitive)?.takeIf { it.isString }
    }
    val instance = Median()
        ((jsonObject["localId"]) as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let {
        instance.localId = it.content; it
    }
        ((jsonObject["locator"]) as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let {
        instance.locator = it.content; it
    }
        ((jsonObject["resultTypeName"]) as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let {
        // The writer emits QName.toString(), which is {namespace}localPart, and jsonStringToQName
        // reads that text form back.
        instance.resultTypeName = jsonStringToQName(it.content); it
    }
        ((jsonObject["path"]) as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let {
        instance.path = it.content; it
    }
    (jsonObject["annotation"])?.let { inJson ->
        (inJson as? JsonArray)?.forEach { element ->
        (element as? JsonObject)?.let { instance.annotation.add(org.hl7.cql_annotations.r1.CqlToElmBase.fromJsonObject(it)) }
    }
    }
    (jsonObject["resultTypeSpecifier"])?.let { inJson ->
        (inJson as? JsonObject)?.let { instance.resultTypeSpecifier = org.hl7.elm.r1.TypeSpecifier.fromJsonObject(it) }
    }
    (jsonObject["signature"])?.let { inJson ->
        (inJson as? JsonArray)?.forEach { element ->
        (element as? JsonObject)?.let { instance.signature.add(org.hl7.elm.r1.TypeSpecifier.fromJsonObject(it)) }
    }
    }
    (jsonObject["source"])?.let { inJson ->
        (inJson as? JsonObject)?.let { instance.source = org.hl7.elm.r1.Expression.fromJsonObject(it) }
    }
    // Values of the wrong JSON shape are skipped without error. This covers non-array annotation
    // or signature values, non-object entries inside those arrays, and a non-object
    // resultTypeSpecifier or source.
    return instance
}

/**
 * Only the top-level call should pass true, because every nested object is written with withType
 * false.
 */
fun Median.toJsonObject(withType: Boolean): JsonObject {
    return JsonObject(mutableMapOf<String, JsonElement>().also { result ->
    if (withType) {
        result["type"] = JsonPrimitive("Median")
    }
    (this.localId)?.let { result["localId"] = JsonPrimitive(it) }
    (this.locator)?.let { result["locator"] = JsonPrimitive(it) }
    (this.resultTypeName)?.let { result["resultTypeName"] = JsonPrimitive(it.toString()) }
    (this.path)?.let { result["path"] = JsonPrimitive(it) }
        // Unlike the scalar fields, which are left out when null, annotation is always present, as
        // an empty array when the list is null or empty.
        result["annotation"] = JsonArray((this._annotation)?.map { it.toJsonObject(false) } ?: listOf())
    (this.resultTypeSpecifier)?.let { result["resultTypeSpecifier"] = it.toJsonObject(false) }
        // Like annotation, signature always appears, so the JSON output has the key even when no
        // signature was set.
        result["signature"] = JsonArray((this._signature)?.map { it.toJsonObject(false) } ?: listOf())
    (this.source)?.let { result["source"] = it.toJsonObject(false) }
    })
}
