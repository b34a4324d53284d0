/*
 * Converts IsTrue nodes to and from their XML and JSON forms. The readers create an empty IsTrue
 * and copy in the localId, locator and resultTypeName values. They then fill annotation,
 * resultTypeSpecifier, signature and operand by handing each nested node to the fromXmlElement or
 * fromJsonObject of its own type. The writers work the other way and ask each child to write
 * itself without a type marker. XML reading passes a prefix-to-namespace map down the tree, so
 * prefixes declared on an element apply to that element and to everything below it.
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

public fun IsTrue.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): IsTrue {
    // A default declaration "xmlns" becomes the empty-prefix key because substringAfter with the
    // empty default returns "" when there is no colon, while "xmlns:a" becomes key "a".
    val namespaceOverrides = mapOf(*xmlElement.attributes.filterKeys { it == "xmlns" || it.startsWith("xmlns:") }.map { Pair(it.key.substringAfter(":", ""), it.value) }.toTypedArray())
    // plus lets this element's declarations replace the parent's for the same prefix, and the
    // merged map is what the attribute and child lookups below resolve against.
    val namespaces = namespacesFromParent.plus(namespaceOverrides)

    // The xsi:type attribute is looked up but not used for IsTrue.
    namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key?.let { xmlElement.attributes["$it:type"] }

    val instance = IsTrue()

    xmlElement.attributes["localId"]?.let { instance.localId = it }
    xmlElement.attributes["locator"]?.let { instance.locator = it }
    xmlElement.attributes["resultTypeName"]?.let { instance.resultTypeName = xmlAttributeValueToQName(it, namespaces) }

    for (child in xmlElement.children) {
        if (child is XmlNode.Element) {
            // Children are matched by resolved namespace and local name rather than by the raw
            // prefixed tag, so any prefix bound to the ELM namespace matches, and unrecognised
            // children are silently ignored.
            val conformingTagName = xmlAttributeValueToQName(child.tagName, namespaces)
            if (conformingTagName == QName("urn:hl7-org:elm:r1", "annotation")) {
                // Repeated annotation elements accumulate in document order.
                instance.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
            }
            else if (conformingTagName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
                // A single-valued field, so if the element repeats, the last occurrence wins.
                instance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
            }
            else if (conformingTagName == QName("urn:hl7-org:elm:r1", "signature")) {
                instance.signature.add(TypeSpecifier.fromXmlElement(child, namespaces))
            }
            else if (conformingTagName == QName("urn:hl7-org:elm:r1", "operand")) {
                instance.operand = Expression.fromXmlElement(child, namespaces)
            }
        }

    }
    return instance
}

public fun IsTrue.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    // Only the element itself may carry xsi:type; every nested child below is written with
    // withXsiType false.
    if (withXsiType) attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "IsTrue"), namespaces, defaultNamespaces)

    localId?.let { attributes["localId"] = it }
    locator?.let { attributes["locator"] = it }
    resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }

    val children = mutableListOf<XmlNode>()
    // The backing field is read directly; when it is null, no annotation elements are produced.
    this._annotation?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
    resultTypeSpecifier?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    this._signature?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces)) }
    // Children are always emitted in the fixed order annotation, resultTypeSpecifier, signature,
    // operand, whatever order they were read in.
    operand?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces)) }

    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

/**
 * Fields that are missing, of the wrong JSON kind, or JsonNull are skipped and leave the default
 * value, and array entries that are not objects are dropped.
 */
public fun IsTrue.Companion.fromJsonObject(jsonObject: JsonObject): IsTrue {
    // The type discriminator is checked but not used for IsTrue.
    jsonObject["type"]?.let { if (it is JsonPrimitive && it.isString) { } }

    val instance = IsTrue()

    (jsonObject["localId"] as? JsonPrimitive)?.let { if (it !is JsonNull) instance.localId = it.content }
    (jsonObject["locator"] as? JsonPrimitive)?.let { if (it !is JsonNull) instance.locator = it.content }
    (jsonObject["resultTypeName"] as? JsonPrimitive)?.let { if (it !is JsonNull) instance.resultTypeName = jsonStringToQName(it.content)}

    (jsonObject["annotation"] as? JsonArray)?.let { array ->
        array.forEach { if (it is JsonObject) instance.annotation.add(CqlToElmBase.fromJsonObject(it)) }
    }
    (jsonObject["resultTypeSpecifier"] as? JsonObject)?.let { instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it) }
    (jsonObject["signature"] as? JsonArray)?.let { array ->
        array.forEach { if (it is JsonObject) instance.signature.add(TypeSpecifier.fromJsonObject(it)) }
    }
    (jsonObject["operand"] as? JsonObject)?.let { instance.operand = Expression.fromJsonObject(it) }
    return instance
}

public fun IsTrue.toJsonObject(withType: Boolean): JsonObject {
    val map = mutableMapOf<String, JsonElement>()

    if (withType) map["type"] = JsonPrimitive("IsTrue")
    localId?.let { map["localId"] = JsonPrimitive(it) }
    locator?.let { map["locator"] = JsonPrimitive(it) }
    // The name is written with QName.toString, which yields the "{namespaceURI}localPart" form
    // rather than a prefixed name.
    resultTypeName?.let { map["resultTypeName"] = JsonPrimitive(it.toString()) }

    // Unlike the scalar fields, annotation and signature are always present in the output, as an
    // empty array when the backing list is null.
    map["annotation"] = JsonArray((_annotation ?: listOf()).map { it.toJsonObject(false)})
    resultTypeSpecifier?.let { map["resultTypeSpecifier"] = it.toJsonObject(false) }
    map["signature"] = JsonArray((_signature ?: listOf()).map { it.toJsonObject(false)})
    operand?.let { map["operand"] = it.toJsonObject(false) }
    return JsonObject(map)
}
