package org.cqframework.cql.elm.serializing

import javax.xml.namespace.QName
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.cqframework.cql.shared.serializing.XmlNode
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName
import org.hl7.cql_annotations.r1.Narrative
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement

/**
 * The same tag is used both to recognize nested narratives on read and to name them on write.
 */
private val narrativeTag = QName("urn:hl7-org:cql-annotations:r1", "s")

/**
 * Reads the mixed content of a narrative in document order: text runs as strings, nested "s"
 * elements as narratives. Other elements are skipped.
 */
fun getNarrativeContentFromXml(xmlElement: XmlNode.Element, narrative: Narrative, namespaces: Map<String, String>) {
    // Each text node becomes its own item, and adjacent runs are not merged.
    for (child in xmlElement.children) {
        when (child) {
            is XmlNode.Text -> narrative.content.add(child.text)
            is XmlNode.Element -> if (xmlAttributeValueToQName(child.tagName, namespaces) == narrativeTag) {
                narrative.content.add(Narrative.fromXmlElement(child, namespaces))
            }
        }
    }
}

/**
 * Writes the content back in order. Nested narratives become "s" elements without xsi:type, and
 * any other item becomes a text node of its toString().
 */
fun addNarrativeContentToXml(
    narrative: Narrative,
    children: MutableList<XmlNode>,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
) {
    for (item in narrative.content) {
        when (item) {
            is Narrative -> children.add(item.toXmlElement(narrativeTag, false, namespaces, defaultNamespaces))
            else -> children.add(XmlNode.Text(item.toString()))
        }
    }
}

/**
 * Reads the "s" array in document order: strings as text runs, objects as nested narratives.
 */
fun getNarrativeContentFromJson(jsonObject: JsonObject, narrative: Narrative) {
    val items = jsonObject["s"]
    // An "s" that is missing or is not an array leaves the content unchanged.
    if (items is JsonArray) {
        for (item in items) {
            when (item) {
                is JsonObject -> narrative.content.add(Narrative.fromJsonObject(item))
                is JsonPrimitive -> if (item !is JsonNull) narrative.content.add(item.content)
                else -> {}
            }
        }
    }
}

/**
 * Writes the content under "s" in document order: a string for each text run, an object for each
 * nested narrative.
 */
fun addNarrativeContentToJson(narrative: Narrative, entries: MutableMap<String, JsonElement>) {
    // Empty content writes no "s" key at all, rather than an empty array.
    if (narrative.content.isEmpty()) {
        return
    }
    val items = narrative.content.map { if (it is Narrative) it.toJsonObject(false) else JsonPrimitive(it.toString()) }
    entries["s"] = JsonArray(items)
}
