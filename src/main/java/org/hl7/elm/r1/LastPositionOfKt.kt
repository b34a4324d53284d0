/*
 * Reads and writes LastPositionOf nodes as XML element trees and JSON objects, one reader and one
 * writer for each format. The XML reader merges namespace declarations inherited from the parent
 * with those on this element. It reads three attributes and passes each recognised child element,
 * by qualified name, to the reader of the matching type. The XML writer emits an optional xsi:type
 * attribute, the same attributes, and the children in a fixed order. The JSON pair mirrors this,
 * with a "type" entry in place of xsi:type, and hands nested values to the CqlToElmBase,
 * TypeSpecifier and Expression converters.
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

fun LastPositionOf.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): LastPositionOf {
    // On a prefix clash the element's own declaration wins, because map plus keeps the right-hand
    // value. "xmlns:a" becomes key "a", and a bare "xmlns" becomes a key with no prefix.
    val namespaces: Map<String, String> =
        namespacesFromParent + xmlElement.attributes.filterKeys { it == "xmlns" || it.startsWith("xmlns:") }.mapKeys { it.key.substringAfter(":", "") }

    // Finds whichever prefix is bound to the XML Schema instance namespace and builds
    // "prefix:type" from it. The result is null when no such prefix is declared.
    val xsiTypeAttribute: String? = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key?.let { "$it:type" }
    val xsiType: String? = xsiTypeAttribute?.let { xmlElement.attributes[it] }

    val o = LastPositionOf()

    o.localId = xmlElement.attributes["localId"]
    o.locator = xmlElement.attributes["locator"]
    // The attribute holds a prefixed name, which is resolved through the merged namespaces.
    o.resultTypeName = xmlElement.attributes["resultTypeName"]?.let { xmlAttributeValueToQName(it, namespaces) }

    // Text and other non-element children are skipped, as are elements with unrecognised names.
    // Repeated annotation and signature children accumulate in document order, while a repeated
    // resultTypeSpecifier, pattern or string overwrites the earlier one, so the last one wins.
    for (child in xmlElement.children) {
        if (child is XmlNode.Element) {
            // Tag names are resolved with this element's namespaces, which are also handed down to
            // each child reader to merge with the child's own declarations.
            val qName = xmlAttributeValueToQName(child.tagName, namespaces)

            if (qName == QName("urn:hl7-org:elm:r1", "annotation")) {
                o.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
            }
            else if (qName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
                o.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
            }
            else if (qName == QName("urn:hl7-org:elm:r1", "signature")) {
                o.signature.add(TypeSpecifier.fromXmlElement(child, namespaces))
            }
            else if (qName == QName("urn:hl7-org:elm:r1", "pattern")) {
                o.pattern = Expression.fromXmlElement(child, namespaces)
            }
            else if (qName == QName("urn:hl7-org:elm:r1", "string")) {
                o.string = Expression.fromXmlElement(child, namespaces)
            }
        }
    }
    return o
}

fun LastPositionOf.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes = LinkedHashMap<String, String>()
    // Both the attribute name and its value are turned into prefixed strings through namespaces
    // and defaultNamespaces.
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] =
            qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "LastPositionOf"), namespaces, defaultNamespaces)
    }
    localId?.let { attributes["localId"] = it }
    locator?.let { attributes["locator"] = it }
    resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }

    val children = mutableListOf<XmlNode>()
    // The lists are read through their backing fields, so a null list adds no children. Every
    // child is written without xsi:type, in the same order the reader accepts them.
    _annotation?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
    resultTypeSpecifier?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    _signature?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces)) }
    pattern?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "pattern"), false, namespaces, defaultNamespaces)) }
    string?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "string"), false, namespaces, defaultNamespaces)) }

    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

fun LastPositionOf.Companion.fromJsonObject(jsonObject: JsonObject): LastPositionOf {
    val type: String? = (jsonObject["type"] as? JsonPrimitive)?.takeIf { it.isString }?.content // lgtm[kotlin/unused-local-variable]
    val o = LastPositionOf()

    // A JSON null, a missing key, or an array or object value leaves the field null. Numbers and
    // booleans are kept as their text content.
    o.localId = (jsonObject["localId"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
    o.locator = (jsonObject["locator"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
    // Parses the string form produced by QName.toString() in toJsonObject, e.g.
    // "{urn:hl7-org:elm:r1}Integer".
    o.resultTypeName = (jsonObject["resultTypeName"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content?.let { jsonStringToQName(it) }
    (jsonObject["annotation"] as? JsonArray)?.let { for (el in it) { if (el is JsonObject) { o.annotation.add(CqlToElmBase.fromJsonObject(el)) } } }
    // Values that are not objects are ignored, and the same applies to non-object array elements
    // above.
    o.resultTypeSpecifier = (jsonObject["resultTypeSpecifier"] as? JsonObject)?.let { TypeSpecifier.fromJsonObject(it) }
    (jsonObject["signature"] as? JsonArray)?.let { for (el in it) { if (el is JsonObject) { o.signature.add(TypeSpecifier.fromJsonObject(el)) } } }
    o.pattern = (jsonObject["pattern"] as? JsonObject)?.let { Expression.fromJsonObject(it) }
    o.string = (jsonObject["string"] as? JsonObject)?.let { Expression.fromJsonObject(it) }
    return o
}

fun LastPositionOf.toJsonObject(withType: Boolean): JsonObject {
    val entries = LinkedHashMap<String, JsonElement>()
    if (withType) entries["type"] = JsonPrimitive("LastPositionOf")
    localId?.let { entries["localId"] = JsonPrimitive(it) }
    locator?.let { entries["locator"] = JsonPrimitive(it) }
    resultTypeName?.let { entries["resultTypeName"] = JsonPrimitive(it.toString()) }
    // Unlike null scalar fields, which are omitted, annotation and signature are always written,
    // as an empty array when the backing list is null.
    entries["annotation"] = JsonArray(_annotation?.map { it.toJsonObject(withType = false) } ?: emptyList())
    resultTypeSpecifier?.let { entries["resultTypeSpecifier"] = it.toJsonObject(withType = false) }
    entries["signature"] = JsonArray(_signature?.map { it.toJsonObject(withType = false) } ?: emptyList())
    pattern?.let { entries["pattern"] = it.toJsonObject(withType = false) }
    string?.let { entries["string"] = it.toJsonObject(withType = false) }
    return JsonObject(entries)
}
