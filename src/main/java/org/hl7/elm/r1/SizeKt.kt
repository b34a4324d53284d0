/*
 * Builds and flattens the Size expression node for the ELM XML and JSON forms. The XML reader
 * merges the parent's namespace prefixes with any xmlns declarations on the element, then resolves
 * attribute values and child tag names to qualified names against that merged map. The XML writer
 * does the reverse through the namespaces and defaultNamespaces maps it is given. The JSON pair
 * maps fields one to one, and nested nodes are read and written by the fromXmlElement,
 * toXmlElement, fromJsonObject and toJsonObject functions of their own types.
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

fun Size.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Size {
    // The key "xmlns" maps to the empty prefix and "xmlns:e" maps to "e", because substringAfter
    // returns its empty default when there is no colon.
    val namespaceOverrides = xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }.map { it.key.substringAfter(":", "") to it.value }.toMap()
    // The right-hand map wins on duplicate keys, so a prefix declared on this element shadows the
    // same prefix inherited from the parent.
    val namespaces = namespacesFromParent + namespaceOverrides
    // The XSI type is looked up but not checked.
    val xsiTypeKey = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance"}?.key
    val xsiType = xsiTypeKey?.let { xmlElement.attributes["${xsiTypeKey}:type"] }
    return Size().also {
        xmlElement.attributes["localId"]?.let { attributeValue -> it.localId = attributeValue }
        xmlElement.attributes["locator"]?.let { attributeValue -> it.locator = attributeValue }
        // The value is a prefixed name such as "t:Integer", so it is resolved with the prefixes in
        // scope at this element.
        xmlElement.attributes["resultTypeName"]?.let { attributeValue -> it.resultTypeName = xmlAttributeValueToQName(
                    attributeValue,
                    namespaces
                )
         }
        // Text and other non-element children are skipped. Child elements whose qualified name
        // matches no branch below are ignored.
        xmlElement.children.forEach { node ->
            (node as? XmlNode.Element)?.let { childElement ->
                val childTagName = xmlAttributeValueToQName(childElement.tagName, namespaces)
                when (childTagName) {
                    QName("urn:hl7-org:elm:r1", "annotation") -> {
                        // Repeated annotation and signature children accumulate in document order.
                        // A repeated resultTypeSpecifier or operand keeps only the last one.
                        it.annotation.add(CqlToElmBase.fromXmlElement(childElement, namespaces))
                    }
                    QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> {
                        it.resultTypeSpecifier = TypeSpecifier.fromXmlElement(childElement, namespaces)
                    }
                    QName("urn:hl7-org:elm:r1", "signature") -> {
                        it.signature.add(TypeSpecifier.fromXmlElement(childElement, namespaces))
                    }
                    QName("urn:hl7-org:elm:r1", "operand") -> {
                        it.operand = Expression.fromXmlElement(childElement, namespaces)
                    }
                }
            }
        }
    }
}

fun Size.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    // When withXsiType is set, an xsi:type attribute naming Size is added, with both names
    // prefixed through the supplied namespace maps.
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(
                    QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
                    namespaces,
                    defaultNamespaces
                )] =
                qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Size"), namespaces, defaultNamespaces)
    }
    localId?.let { attributes["localId"] = it }
    locator?.let { attributes["locator"] = it }
    resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(
                it,
                namespaces,
                defaultNamespaces
            ) }
    // Children are emitted in the order annotation, resultTypeSpecifier, signature, operand. Each
    // one is passed false for withXsiType.
    val children = mutableListOf<XmlNode>()
    // When _annotation is null, no annotation elements are written.
    _annotation?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
    resultTypeSpecifier?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    _signature?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces)) }
    operand?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces)) }
    return XmlNode.Element(
            qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
            attributes,
            children
        )
}
fun Size.Companion.fromJsonObject(jsonObject: JsonObject): Size {
    // The JSON type is read but not checked.
    val jsonType = jsonObject["type"]
    return Size().also { 
        // JsonNull is itself a JsonPrimitive and its content is the text "null", so it is excluded
        // explicitly to leave the field unset.
        jsonObject["localId"]?.let { value -> if (value is JsonPrimitive && value !is JsonNull) it.localId = value.content }
        jsonObject["locator"]?.let { value -> if (value is JsonPrimitive && value !is JsonNull) it.locator = value.content }
        // This reads back the string that toJsonObject writes with QName.toString.
        jsonObject["resultTypeName"]?.let { value -> if (value is JsonPrimitive && value !is JsonNull) it.resultTypeName = jsonStringToQName(
                    value.content
                )
         }
        // A value that is not an array is ignored, and so is any array entry that is not an
        // object.
        jsonObject["annotation"]?.let { value ->
            (value as? JsonArray)?.let {
                jsonArray -> jsonArray.forEach { child -> (child as? JsonObject)?.let { jsonChild -> it.annotation.add(CqlToElmBase.fromJsonObject(jsonChild)) }
                }
            }
        }
        jsonObject["resultTypeSpecifier"]?.let { value ->
            (value as? JsonObject)?.let {
                jsonChild -> it.resultTypeSpecifier = TypeSpecifier.fromJsonObject(jsonChild)
            }
        }
        jsonObject["signature"]?.let { value ->
            (value as? JsonArray)?.let {
                jsonArray -> jsonArray.forEach { child -> (child as? JsonObject)?.let { jsonChild -> it.signature.add(TypeSpecifier.fromJsonObject(jsonChild)) }
                }
            }
        }
        jsonObject["operand"]?.let { value ->
            (value as? JsonObject)?.let {
                jsonChild -> it.operand = Expression.fromJsonObject(jsonChild)
            }
        }
    }
}

/**
 * Scalar fields are omitted when null, while annotation and signature are always present, as an
 * empty array when their lists are null.
 */
fun Size.toJsonObject(withType: Boolean): JsonObject {
    return JsonObject(mutableMapOf<String, JsonElement>().also { attributes ->
        if (withType) {
            // Nested nodes below are written with withType false, so only this level can carry the
            // "type" tag.
            attributes["type"] = JsonPrimitive("Size")
        }
        localId?.let { attributes["localId"] = JsonPrimitive(it) }
        locator?.let { attributes["locator"] = JsonPrimitive(it) }
        resultTypeName?.let { attributes["resultTypeName"] = JsonPrimitive(it.toString()) }
        attributes["annotation"] = JsonArray(_annotation?.map { it.toJsonObject(false) }?: listOf())
        resultTypeSpecifier?.let { attributes["resultTypeSpecifier"] = it.toJsonObject(false) }
        attributes["signature"] = JsonArray(_signature?.map { it.toJsonObject(false) }?: listOf())
        operand?.let { attributes["operand"] = it.toJsonObject(false) }
    })
}
