/*
 * Converts LetClause values to and from XML element trees and JSON objects through four extension
 * functions on LetClause and its companion. The XML reader merges the parent's prefix mappings
 * with the element's own xmlns attributes. It then reads the scalar attributes and passes each
 * child element, matched by qualified name, to that type's reader. The XML writer reverses this,
 * emitting attributes and then annotation, resultTypeSpecifier and expression children in that
 * order. The JSON pair uses keys with the same property names and writes nested objects without a
 * type tag.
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

fun LetClause.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>
): LetClause {
    // A bare "xmlns" key has no colon, so substringAfter returns "" and records the
    // default-namespace binding, while "xmlns:a" yields prefix "a".
    val namespaceOverrides = xmlElement.attributes
        .filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
        .map { it.key.substringAfter(":", "") to it.value }
        .toMap()
    // Map addition lets a prefix declared on this element replace the same prefix inherited from
    // the parent.
    val namespaces = namespacesFromParent + namespaceOverrides

    // Finds the prefix bound to the XML Schema instance namespace; if several prefixes are bound
    // to it, the first in map iteration order is used.
    val xsiType = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
    val childxsitype = if (xsiType != null) {
        xmlElement.attributes[xsiType + ":" +  "type"]
    } else {
        null
    }

    return LetClause().apply {
        xmlElement.attributes["localId"]?.let { this.localId = it }
        xmlElement.attributes["locator"]?.let { this.locator = it }
        xmlElement.attributes["resultTypeName"]?.let {
            this.resultTypeName = xmlAttributeValueToQName(it, namespaces)
        }
        xmlElement.attributes["identifier"]?.let { this.identifier = it }
        // Text and other non-element children are skipped, and tag names not listed in the when
        // are ignored; annotations accumulate, while a repeated resultTypeSpecifier or expression
        // overwrites the earlier one.
        xmlElement.children.forEach {
            if(it is XmlNode.Element) {
                // Resolving the tag through the namespace map lets "elm:expression" or an
                // unprefixed tag under a default ELM namespace both equal the QName compared
                // below.
                val name = xmlAttributeValueToQName(it.tagName, namespaces)
                when (name) {
                    QName("urn:hl7-org:elm:r1", "annotation") -> this.annotation.add(
                        CqlToElmBase.fromXmlElement(it, namespaces)
                    )
                    QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> this.resultTypeSpecifier =
                        TypeSpecifier.fromXmlElement(it, namespaces)
                    QName("urn:hl7-org:elm:r1", "expression") -> this.expression =
                        Expression.fromXmlElement(it, namespaces)
                }
            }
        }
    }
}

fun LetClause.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    // Both the xsi:type attribute name and its LetClause value are rendered to prefixed text with
    // the same namespace maps.
    if (withXsiType) {
        attributes.put(
            qNameToXmlAttributeValue(
                QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces
            ), qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "LetClause"), namespaces, defaultNamespaces)
        )
    }
    this.localId?.let { attributes.put("localId", it) }
    this.locator?.let { attributes.put("locator", it) }
    this.resultTypeName?.let {
        attributes.put("resultTypeName", qNameToXmlAttributeValue(it, namespaces, defaultNamespaces))
    }
    this.identifier?.let { attributes.put("identifier", it) }

    val children = mutableListOf<XmlNode>()
    // When _annotation is null, no annotation children are written.
    this._annotation?.forEach {
        children.add(
            it.toXmlElement(
                QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces
            )
        )
    }
    // Children are written with withXsiType false, so only the top element can carry a type
    // attribute.
    this.resultTypeSpecifier?.let {
        children.add(
            it.toXmlElement(
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces
            )
        )
    }
    this.expression?.let {
        children.add(
            it.toXmlElement(
                QName("urn:hl7-org:elm:r1", "expression"), false, namespaces, defaultNamespaces
            )
        )
    }

    return XmlNode.Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children
    )
}

fun LetClause.Companion.fromJsonObject(jsonObject: JsonObject): LetClause {
    val childTypeProperty = jsonObject["type"]

    return LetClause().apply {
        // JsonNull is itself a JsonPrimitive, so it is excluded explicitly; numbers and booleans
        // are accepted as their text, e.g. "localId": 5 gives "5".
        jsonObject["localId"]?.let { if(it is JsonPrimitive && it !is JsonNull) { this.localId = it.content }}
        jsonObject["locator"]?.let { if(it is JsonPrimitive && it !is JsonNull) { this.locator = it.content }}
        jsonObject["resultTypeName"]?.let { if(it is JsonPrimitive && it !is JsonNull) { this.resultTypeName = jsonStringToQName(it.content) }}
        jsonObject["identifier"]?.let { if(it is JsonPrimitive && it !is JsonNull) { this.identifier = it.content }}
        // A non-array value is ignored, and elements of the array that are not objects are
        // skipped.
        jsonObject["annotation"]?.let {
            if(it is JsonArray) {
                it.forEach {
                    if(it is JsonObject) {
                        this.annotation.add(CqlToElmBase.fromJsonObject(it))
                    }
                }
            }
        }
        jsonObject["resultTypeSpecifier"]?.let {
            if(it is JsonObject) {
                this.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
            }
        }
        jsonObject["expression"]?.let {
            if(it is JsonObject) {
                this.expression = Expression.fromJsonObject(it)
            }
        }
    }
}

/**
 * withType adds a "type": "LetClause" entry.
 */
fun LetClause.toJsonObject(withType: Boolean): JsonObject {
    val propertiesMap = mutableMapOf<String, JsonElement>()
    if(withType) {
        propertiesMap.put("type", JsonPrimitive("LetClause"))
    }
    this.localId?.let { propertiesMap.put("localId", JsonPrimitive(it)) }
    this.locator?.let { propertiesMap.put("locator", JsonPrimitive(it)) }
    // QName.toString gives "{namespaceURI}localPart", or only the local part when the namespace is
    // empty, and this text is passed to jsonStringToQName when the object is read back.
    this.resultTypeName?.let { propertiesMap.put("resultTypeName", JsonPrimitive(it.toString())) }
    this.identifier?.let { propertiesMap.put("identifier", JsonPrimitive(it)) }
    // Unlike the other properties, annotation is always written and becomes an empty array when
    // _annotation is null.
    val list2 = this._annotation?.map { it.toJsonObject(false) } ?: emptyList()
    propertiesMap.put("annotation", JsonArray(list2))
    this.resultTypeSpecifier?.let {
        propertiesMap.put(
            "resultTypeSpecifier",
            it.toJsonObject(false)
        )
    }
    this.expression?.let { propertiesMap.put("expression", it.toJsonObject(false)) }

    return JsonObject(propertiesMap)
}
