/*
 * Converts a Tag between the XML node tree and JSON objects in both directions, mapping its name
 * and value one to one onto XML attributes or JSON properties of the same names. Tag has no child
 * content, so the XML writer emits an element with no children. The readers set a property only
 * when its attribute or key is present, and the writers omit properties that are null.
 */
package org.hl7.cql_annotations.r1

import javax.xml.namespace.QName
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.cqframework.cql.shared.serializing.XmlNode
import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue

fun Tag.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>) : Tag {
    // Child declarations override the parent's for the same prefix, and an unprefixed xmlns is
    // keyed by the empty prefix.
    val namespaces = namespacesFromParent + xmlElement.attributes
        .filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
        .map { it.key.substringAfter(":", "") to it.value }
        .toMap()

    // Figure out if there might be an xsi:type that overrides us
    val negotiatedType =
        namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key?.let {
            xmlElement.attributes["$it:type"]
        }
    if (negotiatedType != null) {
        // no subtype dispatch for this type
    }

    val instance = Tag()
    // Absent attributes leave name or value null, which matches the writer omitting null
    // properties, so a round trip keeps them null.
    xmlElement.attributes["name"]?.also { instance.name = it }
    xmlElement.attributes["value"]?.also { instance.value = it }
    // Tag has no child elements to read
    xmlElement.children.forEach {
        if (it is XmlNode.Element) {
        }
    }

    return instance
}

fun Tag.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String,String>,
    defaultNamespaces: Map<String, String>
) : XmlNode.Element {
    // The element name and the xsi:type name and value are resolved to prefixed strings through
    // the caller's namespace maps.
    val xmlElement = XmlNode.Element(
        tagName = qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes = mutableMapOf<String, String>().apply {
            if (withXsiType) {
                put(
                    qNameToXmlAttributeValue(
                        QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
                        namespaces, defaultNamespaces
                    ),
                    qNameToXmlAttributeValue(QName("urn:hl7-org:cql-annotations:r1", "Tag"), namespaces, defaultNamespaces)
                )
            }
            name?.also { put("name", it) }
            value?.also { put("value", it) }
        },
        children = mutableListOf<XmlNode>().apply {

        }
    )
    return xmlElement
}

fun Tag.Companion.fromJsonObject(jsonObject: JsonObject) : Tag {
    // Figure out if there might be a type property that overrides us
    jsonObject["type"]?.also {
        if (it is JsonPrimitive && it.isString) {
            // no subtype dispatch for this type
        }
    }

    val instance = Tag()
    jsonObject["name"]?.also {
        // JsonNull is a JsonPrimitive too and is skipped to leave name null; a number or boolean
        // is stored as its text, so true becomes "true", while objects and arrays are ignored.
        if (it is JsonPrimitive && it !is JsonNull) {
            instance.name = it.content
        }
    }
    jsonObject["value"]?.also {
        if (it is JsonPrimitive && it !is JsonNull) {
            instance.value = it.content
        }
    }

    return instance
}

fun Tag.toJsonObject(withType: Boolean) : JsonObject {
    val jsonObject = JsonObject(
        mutableMapOf<String, JsonElement>().apply {
            if (withType) {
                put("type", JsonPrimitive("Tag"))
            }
            // Only non-null properties are written, after the optional type key.
            name?.also { put("name", JsonPrimitive(it)) }
            value?.also { put("value", JsonPrimitive(it)) }
        }
    )
    return jsonObject
}
