/*
 * Converts a CodeRef to and from XML element trees and JSON objects through four extension
 * functions on CodeRef and its companion. The XML reader merges namespace declarations found on
 * the element with those inherited from its parent, resolves prefixed attribute values and child
 * tag names against that merged map, and passes the same map down to the annotation and
 * TypeSpecifier readers. The XML writer emits scalar fields as attributes and nested values as
 * child elements, while the JSON pair uses the field names as keys. Null fields are left out,
 * except the JSON annotation array.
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

fun CodeRef.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>
): CodeRef {
    // Namespace declarations on this element, keyed by prefix ("" for the default namespace)
    val xsdExplicitNamespaces = xmlElement.attributes
        .filterKeys { it == "xmlns" || it.startsWith("xmlns:") }
        .mapKeys { it.key.substringAfter(":", "") }
    // On a clash of prefixes the right-hand map wins, so a declaration on this element overrides
    // the same prefix inherited from an ancestor.
    val namespaces = (namespacesFromParent + xsdExplicitNamespaces)
    // Finds the prefix by namespace value rather than assuming "xsi"; it is null when no ancestor
    // or this element binds the XML Schema instance namespace.
    val xsiPrefix = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
    val xsiTypeName = xsiPrefix?.let { xmlElement.attributes["$it:type"] }
    val result = CodeRef()
    xmlElement.attributes["localId"]?.let { result.localId = it }
    xmlElement.attributes["locator"]?.let { result.locator = it }
    xmlElement.attributes["resultTypeName"]?.let {
        // The value is a prefixed name such as "t:Integer", and the prefix is resolved against the
        // merged map, so it may be declared on this element or on any ancestor.
        result.resultTypeName = xmlAttributeValueToQName(it, namespaces)
    }
    xmlElement.attributes["name"]?.let { result.name = it }
    xmlElement.attributes["libraryName"]?.let { result.libraryName = it }
    // Only element children are visited; text and other node kinds are dropped.
    xmlElement.children.filterIsInstance<XmlNode.Element>()
        .forEach { childElement ->
            val childElementQName = xmlAttributeValueToQName(childElement.tagName, namespaces)
            // Matching is on the resolved QName, so any prefix bound to the ELM namespace works;
            // other tags are ignored, repeated annotations accumulate, and a repeated
            // resultTypeSpecifier keeps the last one.
            when (childElementQName) {
                QName("urn:hl7-org:elm:r1", "annotation") ->
                    result.annotation.add(CqlToElmBase.fromXmlElement(childElement, namespaces))
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") ->
                    result.resultTypeSpecifier = TypeSpecifier.fromXmlElement(childElement, namespaces)
            }
        }
    return result
}

fun CodeRef.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element {
    // buildMap keeps insertion order, so xsi:type, when requested, comes out as the first
    // attribute.
    val attributes = buildMap {
        if (withXsiType) {
            // Both the attribute name and its value are written as prefixed names using the
            // supplied namespace maps, giving an xsi:type whose value names the ELM CodeRef type.
            put(
                qNameToXmlAttributeValue(
                    QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
                    namespaces,
                    defaultNamespaces
                ),
                qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "CodeRef"), namespaces, defaultNamespaces)
            )
        }
        localId?.let { put("localId", it) }
        locator?.let { put("locator", it) }
        resultTypeName?.let {
            put(
                "resultTypeName",
                qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)
            )
        }
        name?.let { put("name", it) }
        libraryName?.let { put("libraryName", it) }
    }

    val children = buildList<XmlNode> {
        // Reads the backing list directly; a null or empty list yields no annotation elements.
        _annotation?.forEach {
            add(
                it.toXmlElement(
                    QName("urn:hl7-org:elm:r1", "annotation"),
                    false,
                    namespaces,
                    defaultNamespaces
                )
            )
        }
        resultTypeSpecifier?.let {
            add(
                it.toXmlElement(
                    QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"),
                    false,
                    namespaces,
                    defaultNamespaces
                )
            )
        }

    }

    // The tag name is converted to its prefixed text form with the same maps as the attributes.
    return XmlNode.Element(
        tagName = qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes = attributes,
        children = children
    )
}

fun CodeRef.Companion.fromJsonObject(jsonObject: JsonObject): CodeRef {
    jsonObject["type"]?.let {
        (it as? JsonPrimitive)?.let { primitive ->
            if (primitive.isString) {
            }
        }
    }
    val result = CodeRef()
    jsonObject["localId"]?.let {
        if (it is JsonPrimitive) {
            // JsonNull is itself a JsonPrimitive, so this check is what makes an explicit JSON
            // null leave the field unset instead of storing its content.
            if (it !is JsonNull) {
                result.localId = it.content
            }
        }
    }
    jsonObject["locator"]?.let {
        if (it is JsonPrimitive) {
            if (it !is JsonNull) {
                result.locator = it.content
            }
        }
    }
    jsonObject["resultTypeName"]?.let {
        if (it is JsonPrimitive) {
            if (it !is JsonNull) {
                // The string is parsed by jsonStringToQName, the counterpart of the QName toString
                // form written by toJsonObject.
                result.resultTypeName = jsonStringToQName(it.content)
            }
        }
    }
    jsonObject["name"]?.let {
        if (it is JsonPrimitive) {
            if (it !is JsonNull) {
                result.name = it.content
            }
        }
    }
    jsonObject["libraryName"]?.let {
        if (it is JsonPrimitive) {
            if (it !is JsonNull) {
                result.libraryName = it.content
            }
        }
    }
    jsonObject["annotation"]?.let {
        // A non-array value, or any array item that is not an object, is skipped without error.
        if (it is JsonArray) {
            it.forEach { jsonElement ->
                if (jsonElement is JsonObject) {
                     result.annotation.add(CqlToElmBase.fromJsonObject(jsonElement))
                }
            }
        }
    }
    jsonObject["resultTypeSpecifier"]?.let {
        if (it is JsonObject) {
            result.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
        }
    }
    return result
}

fun CodeRef.toJsonObject(withType: Boolean): JsonObject =
    JsonObject(buildMap {
        if (withType) {
            // Writes "type": "CodeRef" only when the caller asks for the concrete type to be
            // recorded.
            put("type", JsonPrimitive("CodeRef"))
        }
        localId?.let { put("localId", JsonPrimitive(it)) }
        locator?.let { put("locator", JsonPrimitive(it)) }
        // QName.toString gives "{namespace}localPart", for example QName("urn:x", "Code") becomes
        // "{urn:x}Code", or just the local part when there is no namespace.
        resultTypeName?.let { put("resultTypeName", JsonPrimitive(it.toString())) }
        name?.let { put("name", JsonPrimitive(it)) }
        libraryName?.let { put("libraryName", JsonPrimitive(it)) }
        // Unlike the other fields, annotation is always present, as an empty array when the
        // backing list is null.
        put("annotation", JsonArray(_annotation?.map { it.toJsonObject(false) } ?: listOf()))
        resultTypeSpecifier?.let { put("resultTypeSpecifier", it.toJsonObject(false)) }
    })
