/*
 * Converts Predecessor nodes to and from XML element trees and JSON objects. The XML reader adds
 * the element's own namespace declarations to those inherited from its parent. It then resolves
 * attribute values and child tag names against that map and hands each recognised child to the
 * reader for annotations, type specifiers or expressions. The XML writer passes the same namespace
 * maps down to every child writer and turns the type marker off for children. The JSON pair works
 * on plain property names, and the JSON writer always emits the annotation and signature arrays.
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
import org.cqframework.cql.shared.serializing.XmlNode
import org.cqframework.cql.shared.serializing.jsonStringToQName
import org.hl7.cql_annotations.r1.CqlToElmBase
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.toXmlElement
import org.hl7.cql_annotations.r1.toJsonObject

fun Predecessor.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>,
): Predecessor {
    // Each declaration becomes a prefix-to-URI entry, so "xmlns:a"="x" gives "a" to "x". A bare
    // "xmlns" falls under the empty prefix because substringAfter returns the given default ""
    // when there is no colon.
    val namespaceOverrides = xmlElement.attributes
        .filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
        .map { it.key.substringAfter(":","") to it.value }.toMap()
    // Map addition lets the element's own declarations replace inherited ones that use the same
    // prefix.
    val namespaces = namespacesFromParent + namespaceOverrides
    // The xsi:type attribute is read but not needed for this concrete type
          val type = namespaces.entries.firstOrNull() {
              it.value == "http://www.w3.org/2001/XMLSchema-instance"
          }?.key?.let { xmlElement.attributes[it + ":type"] }
    val result = Predecessor()
        xmlElement.attributes["localId"]?.also { result.localId = it }
        xmlElement.attributes["locator"]?.also { result.locator = it }
        xmlElement.attributes["resultTypeName"]?.also { result.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
    xmlElement.children.forEach {
        if (it is XmlNode.Element) {
            // Tag names are compared as qualified names, so matching works whatever prefix the
            // document chose for the ELM namespace.
            val nodeQName = xmlAttributeValueToQName(it.tagName, namespaces)
            // Elements with any other name are ignored. Repeated annotation or signature elements
            // are appended in document order. A repeated resultTypeSpecifier or operand keeps only
            // the last one.
            when (nodeQName) {
                QName("urn:hl7-org:elm:r1", "annotation") -> {
                    result.annotation.add(org.hl7.cql_annotations.r1.CqlToElmBase.fromXmlElement(it, namespaces))
                }
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> {
                    result.resultTypeSpecifier = org.hl7.elm.r1.TypeSpecifier.fromXmlElement(it, namespaces)
                }
                QName("urn:hl7-org:elm:r1", "signature") -> {
                    result.signature.add(org.hl7.elm.r1.TypeSpecifier.fromXmlElement(it, namespaces))
                }
                QName("urn:hl7-org:elm:r1", "operand") -> {
                    result.operand = org.hl7.elm.r1.Expression.fromXmlElement(it, namespaces)
                }
            }
        }
    }
    return result
}
fun Predecessor.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String,String>,
    defaultNamespaces: Map<String,String>
): XmlNode.Element {
    val attributes = mutableMapOf<String,String>()
    if (withXsiType) {
        // Both the attribute name and its value go through the namespace maps, so their prefixes
        // agree with the one chosen for the tag name.
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] =
                qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Predecessor"), namespaces, defaultNamespaces)
    }
    this@toXmlElement.localId?.also {attributes["localId"] = it}
    this@toXmlElement.locator?.also {attributes["locator"] = it}
    this@toXmlElement.resultTypeName?.also { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
    val children = mutableListOf<XmlNode>()
    // Children are written in this fixed order: annotations, resultTypeSpecifier, signatures,
    // operand. None of them carries an xsi:type of its own.
    this@toXmlElement._annotation?.forEach {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))}
    this@toXmlElement.resultTypeSpecifier?.also {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
    }
    this@toXmlElement._signature?.forEach {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces))}
    this@toXmlElement.operand?.also {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces))
    }
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

fun Predecessor.Companion.fromJsonObject(jsonObject: JsonObject): Predecessor {
    val type = (jsonObject["type"] as? JsonPrimitive)?.takeIf { it.isString }?.content
    val result = Predecessor()
    (jsonObject["localId"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content?.also { result.localId = it }
    (jsonObject["locator"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content?.also { result.locator = it }
    (jsonObject["resultTypeName"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content?.also { result.resultTypeName = jsonStringToQName(it) }
    (jsonObject["annotation"] as? JsonArray)?.forEach {
        // Array entries that are not objects are skipped instead of causing a failure.
        if (it is JsonObject) {
            result.annotation.add(org.hl7.cql_annotations.r1.CqlToElmBase.fromJsonObject(it))
        }
    }
    // Any non-object value, including JSON null, leaves the field unset. The same applies to
    // operand below.
    jsonObject["resultTypeSpecifier"]?.also {
        if (it is JsonObject) {
            result.resultTypeSpecifier = org.hl7.elm.r1.TypeSpecifier.fromJsonObject(it)
        }
    }
    (jsonObject["signature"] as? JsonArray)?.forEach {
        if (it is JsonObject) {
            result.signature.add(org.hl7.elm.r1.TypeSpecifier.fromJsonObject(it))
        }
    }
    jsonObject["operand"]?.also {
        if (it is JsonObject) {
            result.operand = org.hl7.elm.r1.Expression.fromJsonObject(it)
        }
    }
    return result
}
fun Predecessor.toJsonObject(withType: Boolean): JsonObject {
    val jsonProperties = mutableMapOf<String,JsonElement>()
    if (withType) {
        // The type property is added only when the caller asks for it. Nested objects below are
        // always written with false.
        jsonProperties["type"] = JsonPrimitive("Predecessor")
    }
    this@toJsonObject.localId?.also{ jsonProperties["localId"] = JsonPrimitive(it) }
    this@toJsonObject.locator?.also{ jsonProperties["locator"] = JsonPrimitive(it) }
    // The name is written with QName.toString, which yields "{namespaceURI}localPart", or just the
    // local part when the namespace is empty.
    this@toJsonObject.resultTypeName?.also{ jsonProperties["resultTypeName"] = JsonPrimitive(it.toString()) }
    // A null list becomes an empty array, so this key is always present, unlike the optional
    // scalar properties.
    val annotationRep = this@toJsonObject._annotation?.map { it.toJsonObject(false) } ?: emptyList()
    jsonProperties["annotation"] = JsonArray(annotationRep)
    this@toJsonObject.resultTypeSpecifier?.also{ jsonProperties["resultTypeSpecifier"] = it.toJsonObject(false) }
    val signatureRep = this@toJsonObject._signature?.map { it.toJsonObject(false) } ?: emptyList()
    jsonProperties["signature"] = JsonArray(signatureRep)
    this@toJsonObject.operand?.also{ jsonProperties["operand"] = it.toJsonObject(false) }
    return JsonObject(jsonProperties)
}
