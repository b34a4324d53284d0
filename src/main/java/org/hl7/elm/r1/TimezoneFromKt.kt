/*
 * Converts TimezoneFrom nodes between the XML node model and JSON objects, in both directions.
 * Each reader builds a new TimezoneFrom and copies the scalar attributes localId, locator and
 * resultTypeName. It then passes each nested annotation, resultTypeSpecifier, signature and
 * operand to the reader of that child's own type. The writers do the reverse and call each child's
 * writer with its type marker turned off. Readers skip children and values they don't recognise
 * instead of failing.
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

fun TimezoneFrom.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): TimezoneFrom {
    // Declarations on this element are added on top of the parent's, so a prefix redeclared here
    // wins. The default declaration gets the empty key: xmlns:a="u" becomes a → u, and xmlns="v"
    // becomes "" → v.
    val namespaces = namespacesFromParent + xmlElement.attributes
        .filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
        .mapKeys { it.key.substringAfter(':', "") }
    // The xsi prefix is found by its namespace URI rather than assumed, so binding that URI to x
    // means x:type is looked up.
    val xsiPrefix = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
    if (xsiPrefix != null) {
        val xsiType = xmlElement.attributes[xsiPrefix + ':' + "type"]
        if (xsiType != null) {
            // xsi:type is read but not checked against this class
        }
    }
    val ret = TimezoneFrom()
    xmlElement.attributes["localId"]?.let { ret.localId = it }
    xmlElement.attributes["locator"]?.let { ret.locator = it }
    // resultTypeName is a prefixed name resolved against the merged namespaces, which is why the
    // merge has to happen first.
    xmlElement.attributes["resultTypeName"]?.let { ret.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
    xmlElement.children.forEach { xmlChild ->
        if (xmlChild is XmlNode.Element) {
            // Children are matched by their resolved qualified name in the ELM namespace, and any
            // other element or non-element node is skipped. Repeated annotation and signature
            // children accumulate in document order, while a repeated resultTypeSpecifier or
            // operand keeps only the last one.
            when (xmlAttributeValueToQName(xmlChild.tagName, namespaces)) {
                QName("urn:hl7-org:elm:r1", "annotation") -> ret.annotation.add(CqlToElmBase.fromXmlElement(xmlChild, namespaces))
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> ret.resultTypeSpecifier = TypeSpecifier.fromXmlElement(xmlChild, namespaces)
                QName("urn:hl7-org:elm:r1", "signature") -> ret.signature.add(TypeSpecifier.fromXmlElement(xmlChild, namespaces))
                QName("urn:hl7-org:elm:r1", "operand") -> ret.operand = Expression.fromXmlElement(xmlChild, namespaces)
            }
        }
    }
    return ret
}

fun TimezoneFrom.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes = buildMap {
        if (withXsiType)
            // When withXsiType is set, an xsi:type attribute naming TimezoneFrom is written. The
            // prefixes for both names are chosen from namespaces and defaultNamespaces.
            put(qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces), qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "TimezoneFrom"), namespaces, defaultNamespaces))
        localId?.let { put("localId", it) }
        locator?.let { put("locator", it) }
        resultTypeName?.let { put("resultTypeName", qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)) }
    }
    val children = buildList {
        // Children are always written with withXsiType false, in the fixed order annotation,
        // resultTypeSpecifier, signature, operand. A null backing list writes no elements.
        _annotation?.forEach { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) };
        resultTypeSpecifier?.let { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) };
        _signature?.forEach { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces)) };
        operand?.let { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces)) }
    }
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

fun TimezoneFrom.Companion.fromJsonObject(jsonObject: JsonObject): TimezoneFrom {
    val type = jsonObject["type"]
    if (type != null) {
        if (type is JsonPrimitive && type.isString) {
            // the type is read but not checked against this class
        }
    }
    val ret = TimezoneFrom()
    // JsonNull is itself a JsonPrimitive, so it is excluded explicitly. Any other primitive is
    // read through its content, so the number 3 becomes the string "3".
    jsonObject["localId"]?.let { if (it is JsonPrimitive && it !is JsonNull) ret.localId = it.content }
    jsonObject["locator"]?.let { if (it is JsonPrimitive && it !is JsonNull) ret.locator = it.content }
    jsonObject["resultTypeName"]?.let { if (it is JsonPrimitive && it !is JsonNull) ret.resultTypeName = jsonStringToQName(it.content) }
    // Array entries that are not objects are skipped, and a value that is not an array is ignored.
    jsonObject["annotation"]?.let { if (it is JsonArray) it.forEach { jsonChild -> if (jsonChild is JsonObject) ret.annotation.add(CqlToElmBase.fromJsonObject(jsonChild)) } }
    jsonObject["resultTypeSpecifier"]?.let { if (it is JsonObject) ret.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it) }
    jsonObject["signature"]?.let { if (it is JsonArray) it.forEach { jsonChild -> if (jsonChild is JsonObject) ret.signature.add(TypeSpecifier.fromJsonObject(jsonChild)) } }
    jsonObject["operand"]?.let { if (it is JsonObject) ret.operand = Expression.fromJsonObject(it) }
    return ret
}

fun TimezoneFrom.toJsonObject(withType: Boolean): JsonObject {
    val properties = buildMap<String, JsonElement> {
        if (withType)
            put("type", JsonPrimitive("TimezoneFrom"))
        localId?.let { put("localId", JsonPrimitive(it)) }
        locator?.let { put("locator", JsonPrimitive(it)) }
        // toString on javax.xml.namespace.QName gives the {namespaceURI}localPart form, not the
        // prefixed form the XML writer produces.
        resultTypeName?.let { put("resultTypeName", JsonPrimitive(it.toString())) }
        // annotation and signature are always emitted, as an empty array when the backing list is
        // null. Null scalars and null single children are left out.
        put("annotation", JsonArray(_annotation?.map { it.toJsonObject(false) } ?: emptyList()));
        resultTypeSpecifier?.let { put("resultTypeSpecifier", it.toJsonObject(false)) };
        put("signature", JsonArray(_signature?.map { it.toJsonObject(false) } ?: emptyList()));
        operand?.let { put("operand", it.toJsonObject(false)) }
    }
    return JsonObject(properties)
}
