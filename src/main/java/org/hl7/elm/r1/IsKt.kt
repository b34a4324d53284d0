/*
 * Converts Is expression nodes to and from XML element trees and JSON objects. Each reader builds
 * a fresh Is, copies scalar attributes or properties, then hands each nested annotation, type
 * specifier or operand to that type's own reader. Each writer does the reverse and writes nested
 * children with the type marker turned off. While reading, namespace prefixes collected at this
 * element are passed down to every nested reader, so qualified names in children resolve against
 * the declarations of their ancestors too.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonArray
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
import kotlin.collections.List

fun Is.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Is {
    // Local xmlns declarations override same-named ones from the parent, because the right operand
    // of + wins. "xmlns:foo" is stored under the key "foo", and a bare "xmlns" under an empty
    // prefix.
    val namespaces = namespacesFromParent + xmlElement.attributes
        .filterKeys { it == "xmlns" || it.startsWith("xmlns:") }
        .mapKeys { it.key.substringAfter(":", "")}

    // Looks up whichever prefix is bound to the XML Schema instance namespace and reads the type
    // attribute under that prefix, so the lookup works whatever prefix the document chose.
    val xsiTypeAttribute: String? = namespaces
        .firstNotNullOfOrNull { if (it.value == "http://www.w3.org/2001/XMLSchema-instance") it.key else null }
        ?.let { xsiAttribute ->
            xmlElement.attributes["${xsiAttribute}:type"]
        }
    val result = Is()
    xmlElement.attributes["localId"]?.let {
        result.localId = it
    }
    xmlElement.attributes["locator"]?.let {
        result.locator = it
    }
    xmlElement.attributes["resultTypeName"]?.let {
        result.resultTypeName = xmlAttributeValueToQName(it, namespaces)
    }
    xmlElement.attributes["isType"]?.let {
        result.isType = xmlAttributeValueToQName(it, namespaces)
    }
    // Text nodes and element children with unrecognised tags are skipped without error.
    xmlElement.children.forEach { childNode ->
        when (childNode) {
            is XmlNode.Element -> {
                // Tags are compared as resolved QNames, not as literal text. For example,
                // "elm:operand" and an unprefixed "operand" both match when "elm" and the default
                // prefix map to the ELM namespace.
                val childNodeTag = xmlAttributeValueToQName(childNode.tagName, namespaces)
                when (childNodeTag) {
                    QName("urn:hl7-org:elm:r1", "annotation") -> {
                        // Repeated annotation and signature elements accumulate in document order.
                        // Single-valued children such as operand are overwritten, so the last
                        // occurrence wins.
                        result.annotation.add(CqlToElmBase.fromXmlElement(childNode, namespaces))
                    }

                    QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> {
                        result.resultTypeSpecifier = TypeSpecifier.fromXmlElement(childNode, namespaces)
                    }

                    QName("urn:hl7-org:elm:r1", "signature") -> {
                        result.signature.add(TypeSpecifier.fromXmlElement(childNode, namespaces))
                    }

                    QName("urn:hl7-org:elm:r1", "operand") -> {
                        result.operand = Expression.fromXmlElement(childNode, namespaces)
                    }

                    QName("urn:hl7-org:elm:r1", "isTypeSpecifier") -> {
                        result.isTypeSpecifier = TypeSpecifier.fromXmlElement(childNode, namespaces)
                    }

                    else -> {

                    }
                }
            }

            else -> {}
        }
    }
    return result
}


/**
 * When withXsiType is true, an xsi:type attribute naming Is is added. Prefixes for it and for
 * QName-valued attributes come from qNameToXmlAttributeValue using both namespace maps.
 */
fun Is.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {

    val attributes = buildMap {
        if (withXsiType) {
            put(
                qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces),
                qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1","Is"), namespaces, defaultNamespaces)
            )
        }
        localId?.let {
            put("localId", it)
        }
        locator?.let {
            put("locator", it)
        }
        resultTypeName?.let {
            put("resultTypeName", qNameToXmlAttributeValue(it, namespaces, defaultNamespaces))
        }
        isType?.let {
            put("isType", qNameToXmlAttributeValue(it, namespaces, defaultNamespaces))
        }
    }
    val children: List<XmlNode> = buildList {
        // Reads the nullable backing list directly. When it is null, no annotation elements are
        // emitted, and an empty list has the same result.
        _annotation?.forEach { child ->
            add(child.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
        }
        resultTypeSpecifier?.let { child ->
            add(child.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
        }
        _signature?.forEach { child ->
            add(child.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces))
        }
        operand?.let { child ->
            add(child.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces))
        }
        isTypeSpecifier?.let { child ->
            add(child.toXmlElement(QName("urn:hl7-org:elm:r1", "isTypeSpecifier"), false, namespaces, defaultNamespaces))
        }
    }
    // The tag name is turned into prefixed text with the same namespace maps as the attributes, so
    // the prefixes stay consistent.
    return XmlNode.Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes = attributes,
        children = children
    )
}


fun Is.Companion.fromJsonObject(jsonObject: JsonObject): Is {
    // Only a string primitive yields a type value; a number, object or null gives null.
    val type = when(val jsonType = jsonObject["type"]) {
        is JsonPrimitive if jsonType.isString -> jsonType.content
        else -> null
    }
    // Scalars are taken only when present as primitives. JsonNull is itself a JsonPrimitive, so it
    // is filtered out explicitly. A value of the wrong kind, such as an object, is skipped rather
    // than raising an error.
    val result = Is()
    (jsonObject["localId"] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.let {
        result.localId = it.content
    }
    (jsonObject["locator"] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.let {
        result.locator = it.content
    }
    (jsonObject["resultTypeName"] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.let {
        result.resultTypeName = jsonStringToQName(it.content)
    }
    (jsonObject["isType"] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.let {
        result.isType = jsonStringToQName(it.content)
    }
    (jsonObject["annotation"] as? JsonArray)?.forEach { child ->
        (child as? JsonObject)?.let {
            // Array entries that are not JSON objects are dropped, and the rest keep their order.
            result.annotation.add(CqlToElmBase.fromJsonObject(it))
        }
    }
    (jsonObject["resultTypeSpecifier"] as? JsonObject)?.let { child ->
        result.resultTypeSpecifier = TypeSpecifier.fromJsonObject(child)
    }
    (jsonObject["signature"] as? JsonArray)?.forEach { child ->
        (child as? JsonObject)?.let {
            result.signature.add(TypeSpecifier.fromJsonObject(it))
        }
    }
    (jsonObject["operand"] as? JsonObject)?.let { child ->
        result.operand = Expression.fromJsonObject(child)
    }
    (jsonObject["isTypeSpecifier"] as? JsonObject)?.let { child ->
        result.isTypeSpecifier = TypeSpecifier.fromJsonObject(child)
    }
    return result
}

fun Is.toJsonObject(withType: Boolean): JsonObject {

    val properties = buildMap {
        if (withType) {
            put("type", JsonPrimitive("Is"))
        }
        localId?.let {
            put("localId", JsonPrimitive(it))
        }
        locator?.let {
            put("locator", JsonPrimitive(it))
        }
        resultTypeName?.let {
            // QName.toString gives the "{namespaceURI}localPart" form, or just the local part when
            // the namespace is empty.
            put("resultTypeName", JsonPrimitive(it.toString()))
        }
        isType?.let {
            put("isType", JsonPrimitive(it.toString()))
        }
        // Unlike the scalar and single-child properties, which are omitted when null, annotation
        // and signature are always written, as an empty array when the list is null.
        put("annotation", JsonArray(_annotation?.map { it.toJsonObject(false) }.orEmpty()))
        resultTypeSpecifier?.let {
            put("resultTypeSpecifier", it.toJsonObject(false))
        }
        put("signature", JsonArray(_signature?.map { it.toJsonObject(false) }.orEmpty()))
        operand?.let {
            put("operand", it.toJsonObject(false))
        }
        isTypeSpecifier?.let {
            put("isTypeSpecifier", it.toJsonObject(false))
        }
    }

    return JsonObject(properties)
}
