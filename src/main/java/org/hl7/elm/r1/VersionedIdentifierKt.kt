/*
 * Reads and writes a VersionedIdentifier, whose only data here are the three string attributes id,
 * system and version, in XML and JSON form. Both readers start from an empty instance and set only
 * the values present, and both writers emit only the non-null values, so an unset property stays
 * absent in both directions. The XML element always has no children, and the attribute names are
 * unprefixed, so they do not depend on the namespace map.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import org.cqframework.cql.shared.serializing.XmlNode
import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue

@Suppress("UNUSED_VARIABLE")
fun VersionedIdentifier.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>
): VersionedIdentifier = VersionedIdentifier().apply {
    // Namespace declarations on this element override those inherited from the parent
    val namespaces =
        namespacesFromParent +
            xmlElement.attributes
                .filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
                .mapKeys { it.key.substringAfter(":", "") }

    val xsiTypeName =
        namespaces.entries
            .firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }
            .let {
                it?.let { xmlElement.attributes[it.key + ":type"] }
            }

    // Element Properties
    xmlElement.attributes["id"]?.let { this.id = it }
    xmlElement.attributes["system"]?.let { this.system = it }
    xmlElement.attributes["version"]?.let { this.version = it }

    // VersionedIdentifier has no child elements; any children are extension elements and skipped.
}

/**
 * The writer takes the same parameters as the other element writers, so callers can treat it
 * uniformly with them.
 */
@Suppress("UNUSED_PARAMETER", "UNUSED_VARIABLE")
fun VersionedIdentifier.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element =
    XmlNode.Element(
        tagName = qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes =
            buildMap {
                // The type marker is written only when the caller asks for it, with name and value
                // both prefixed through the given maps.
                if (withXsiType) {
                    this[
                        qNameToXmlAttributeValue(
                            QName(
                                "http://www.w3.org/2001/XMLSchema-instance",
                                "type"
                            ),
                            namespaces,
                            defaultNamespaces
                        )
                    ] = qNameToXmlAttributeValue(
                        QName(
                            "urn:hl7-org:elm:r1",
                            "VersionedIdentifier"
                        ),
                        namespaces,
                        defaultNamespaces
                    )
                }
                // The label is needed because inside buildMap `this` is the map being built, not
                // the VersionedIdentifier.
                this@toXmlElement.id?.let {
                    this["id"] = it
                }
                this@toXmlElement.system?.let {
                    this["system"] = it
                }
                this@toXmlElement.version?.let {
                    this["version"] = it
                }
            },
        // Attributes only, so the element is always written without children.
        children = mutableListOf<XmlNode>()
    )

@Suppress("UNUSED_VARIABLE")
fun VersionedIdentifier.Companion.fromJsonObject(jsonObject: JsonObject): VersionedIdentifier = VersionedIdentifier().apply {
    // A missing key gives null here, which the safe cast and ?.let then skip.
    val jsonContentMap: Map<String, JsonElement?> = jsonObject.toMap()

    // Element Properties
    // JsonNull is itself a JsonPrimitive, so the cast lets an explicit null through; the check
    // leaves the property unset instead of storing the text "null".
    (jsonContentMap["id"] as? JsonPrimitive)?.let {
        if (it !is JsonNull) {
            this.id = it.content
        }
    }
    (jsonContentMap["system"] as? JsonPrimitive)?.let {
        if (it !is JsonNull) {
            this.system = it.content
        }
    }
    (jsonContentMap["version"] as? JsonPrimitive)?.let {
        if (it !is JsonNull) {
            this.version = it.content
        }
    }
}

/**
 * buildMap keeps insertion order, so "type" comes first when it is written, followed by id, system
 * and version.
 */
fun VersionedIdentifier.toJsonObject(withType: Boolean): JsonObject = JsonObject(
    content = buildMap {
        if (withType) this["type"] = JsonPrimitive("VersionedIdentifier")
        this@toJsonObject.id?.let {
            this["id"] = JsonPrimitive(it)
        }
        this@toJsonObject.system?.let {
            this["system"] = JsonPrimitive(it)
        }
        this@toJsonObject.version?.let {
            this["version"] = JsonPrimitive(it)
        }
    }
)
