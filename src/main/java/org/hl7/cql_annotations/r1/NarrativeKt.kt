/*
 * Converts a Narrative between the XML node tree and JSON objects in both directions, handling the
 * r attribute here and passing nested narrative content to shared serializing helpers. The XML
 * reader carries a prefix-to-namespace map down from the parent. The XML writer resolves qualified
 * names through the caller's namespace maps, so nested content is written with the same prefixes.
 */
package org.hl7.cql_annotations.r1

import javax.xml.namespace.QName
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.cqframework.cql.elm.serializing.addNarrativeContentToJson
import org.cqframework.cql.elm.serializing.addNarrativeContentToXml
import org.cqframework.cql.elm.serializing.getNarrativeContentFromJson
import org.cqframework.cql.elm.serializing.getNarrativeContentFromXml
import org.cqframework.cql.shared.serializing.XmlNode
import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue

fun Narrative.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>) : Narrative {
    // Declarations on this element are added to the parent's map and win on a shared prefix; a
    // plain xmlns is stored under the empty prefix, so xmlns:a="u" maps a to u.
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

    val instance = Narrative()
    xmlElement.attributes["r"]?.also { instance.r = it }
    // Content is read with the merged map so that prefixes declared on this element also resolve
    // inside its children; an absent r attribute leaves r null.
    getNarrativeContentFromXml(xmlElement, instance, namespaces)

    return instance
}

fun Narrative.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String,String>,
    defaultNamespaces: Map<String, String>
) : XmlNode.Element {
    // The tag name and, when requested, both the xsi:type name and its value become prefixed
    // strings chosen from the two namespace maps.
    val xmlElement = XmlNode.Element(
        tagName = qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes = mutableMapOf<String, String>().apply {
            if (withXsiType) {
                put(
                    qNameToXmlAttributeValue(
                        QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
                        namespaces, defaultNamespaces
                    ),
                    qNameToXmlAttributeValue(
                        QName("urn:hl7-org:cql-annotations:r1", "Narrative"),
                        namespaces, defaultNamespaces
                    )
                )
            }
            r?.also { put("r", it) }
        },
        children = mutableListOf<XmlNode>().apply {
            addNarrativeContentToXml(this@toXmlElement, this, namespaces, defaultNamespaces)
        }
    )
    return xmlElement
}

fun Narrative.Companion.fromJsonObject(jsonObject: JsonObject) : Narrative {
    // Figure out if there might be a type property that overrides us
    jsonObject["type"]?.also {
        if (it is JsonPrimitive && it.isString) {
            // no subtype dispatch for this type
        }
    }

    val instance = Narrative()
    jsonObject["r"]?.also {
        // JsonNull is itself a JsonPrimitive, so it is excluded to keep r null; any other
        // primitive is taken as text, so the number 5 gives r of "5", and objects and arrays are
        // ignored.
        if (it is JsonPrimitive && it !is JsonNull) {
            instance.r = it.content
        }
    }
    getNarrativeContentFromJson(jsonObject, instance)

    return instance
}

fun Narrative.toJsonObject(withType: Boolean) : JsonObject {
    val jsonObject = JsonObject(
        mutableMapOf<String, JsonElement>().apply {
            if (withType) {
                put("type", JsonPrimitive("Narrative"))
            }
            r?.also { put("r", JsonPrimitive(it)) }
            // The content helper writes into the same map after type and r.
            addNarrativeContentToJson(this@toJsonObject, this)
        }
    )
    return jsonObject
}
