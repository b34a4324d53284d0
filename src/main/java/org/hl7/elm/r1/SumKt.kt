/*
 * Converts the ELM Sum node to and from XmlNode trees and kotlinx JSON objects. Alongside the
 * fields shared with other nodes, Sum carries a plain path attribute and a single source
 * expression, stored in the child element or JSON property named source. The XML reader merges
 * namespace declarations onto the parent's map before resolving any name. Both readers ignore
 * members they do not recognise.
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

fun Sum.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Sum {
    // A bare xmlns is stored under the key "", and the element's own declarations override
    // inherited ones with the same prefix.
    val namespaceOverrides = xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }.map { it.key.substringAfter(":", "") to it.value }.toMap()
    val namespaces = namespacesFromParent + namespaceOverrides
    val xsiPrefix = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
    val qNameStr = xsiPrefix?.let { xmlElement.attributes[xsiPrefix + ":type"] }

    val retVal = Sum()

    xmlElement.attributes["localId"]?.let { retVal.localId = it }
    xmlElement.attributes["locator"]?.let { retVal.locator = it }
    xmlElement.attributes["resultTypeName"]?.let { retVal.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
    // path is copied verbatim; unlike resultTypeName it is not a QName and needs no namespace
    // lookup.
    xmlElement.attributes["path"]?.let { retVal.path = it }
    // Only element children are matched. Each branch ends with return@forEach, which acts like
    // continue, so a child is handled by at most one branch and unknown tags fall through all four
    // checks.
    xmlElement.children.filterIsInstance<XmlNode.Element>()
        .forEach {
            val tagName = xmlAttributeValueToQName(it.tagName, namespaces)
            if (tagName == QName("urn:hl7-org:elm:r1", "annotation")) { retVal.annotation.add(CqlToElmBase.fromXmlElement(it, namespaces)); return@forEach }
            if (tagName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) { retVal.resultTypeSpecifier = TypeSpecifier.fromXmlElement(it, namespaces); return@forEach }
            if (tagName == QName("urn:hl7-org:elm:r1", "signature")) { retVal.signature.add(TypeSpecifier.fromXmlElement(it, namespaces)); return@forEach }
            // source holds a single value, so when several source elements appear, the last one
            // read wins.
            if (tagName == QName("urn:hl7-org:elm:r1", "source")) { retVal.source = Expression.fromXmlElement(it, namespaces); return@forEach }
        }

    return retVal
}

fun Sum.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    // mutableMapOf gives a LinkedHashMap, so attributes keep the order in which they are inserted
    // below.
    val attributes = mutableMapOf<String, String>()
    // When withXsiType is set, xsi:type carries the concrete type name Sum, with both prefixes
    // resolved through namespaces and defaultNamespaces.
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] =
            qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Sum"), namespaces, defaultNamespaces)
    }
    localId?.let { attributes["localId"] = it }
    locator?.let { attributes["locator"] = it }
    resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
    path?.let { attributes["path"] = it }
    // Children follow the order annotation, resultTypeSpecifier, signature, source; unset nullable
    // fields produce no element.
    val children = mutableListOf<XmlNode>()
    _annotation?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
    resultTypeSpecifier?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    _signature?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces)) }
    source?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "source"), false, namespaces, defaultNamespaces)) }

    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

fun Sum.Companion.fromJsonObject(jsonObject: JsonObject): Sum {
    val type = jsonObject["type"]?.let { if (it is JsonPrimitive && it.isString) it.content else null }
    val retVal = Sum()
    // JsonNull passes the JsonPrimitive test and has the content "null", so the second check keeps
    // an explicit null from being stored as that text.
    jsonObject["localId"]?.let { if (it is JsonPrimitive && it !is JsonNull) retVal.localId = it.content }
    jsonObject["locator"]?.let { if (it is JsonPrimitive && it !is JsonNull) retVal.locator = it.content }
    jsonObject["resultTypeName"]?.let { if (it is JsonPrimitive && it !is JsonNull) retVal.resultTypeName = jsonStringToQName(it.content) }
    jsonObject["path"]?.let { if (it is JsonPrimitive && it !is JsonNull) retVal.path = it.content }
    // The inner it shadows the outer one: the outer is the whole annotation value and the inner is
    // each array item. Items that are not objects are skipped.
    jsonObject["annotation"]?.let { if (it is JsonArray) it.forEach { if (it is JsonObject) retVal.annotation.add(CqlToElmBase.fromJsonObject(it)) } }
    jsonObject["resultTypeSpecifier"]?.let { if (it is JsonObject) retVal.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it) }
    jsonObject["signature"]?.let { if (it is JsonArray) it.forEach { if (it is JsonObject) retVal.signature.add(TypeSpecifier.fromJsonObject(it)) } }
    // A source given as anything but an object, such as an array, is ignored and leaves source
    // unset.
    jsonObject["source"]?.let { if (it is JsonObject) retVal.source = Expression.fromJsonObject(it) }
    return retVal
}

fun Sum.toJsonObject(withType: Boolean): JsonObject {
    val mapObj = mutableMapOf<String, JsonElement>()
    if (withType) mapObj["type"] = JsonPrimitive("Sum")
    this.localId?.let { mapObj["localId"] = JsonPrimitive(it) }
    this.locator?.let { mapObj["locator"] = JsonPrimitive(it) }
    this.resultTypeName?.let { mapObj["resultTypeName"] = JsonPrimitive(it.toString()) }
    this.path?.let { mapObj["path"] = JsonPrimitive(it) }
    (this._annotation?.map { it.toJsonObject(false) } ?: emptyList()).let { mapObj["annotation"] = JsonArray(it) }
    this.resultTypeSpecifier?.let { mapObj["resultTypeSpecifier"] = it.toJsonObject(false) }
    (this._signature?.map { it.toJsonObject(false) } ?: emptyList()).let { mapObj["signature"] = JsonArray(it) }
    this.source?.let { mapObj["source"] = it.toJsonObject(false) }
    // annotation and signature are always present in the output, as empty arrays when unset, while
    // resultTypeSpecifier, source and the scalar fields appear only when non-null.
    return JsonObject(mapObj)
}
