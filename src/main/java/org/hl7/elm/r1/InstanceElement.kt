/*
 * Converts an ELM instance element, an optional name paired with an optional Expression value, to
 * and from XML nodes and JSON objects. The fluent setters change this object and return it, and
 * equality and hashing both use the two fields. XML reading merges namespace declarations with
 * those inherited from the parent, then parses the child whose resolved tag is the ELM value
 * element. XML writing puts the name in an attribute and the value in a child element. JSON uses
 * "name" and "value" keys, plus an optional "type" key of "InstanceElement".
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import org.cqframework.cql.shared.serializing.XmlNode
import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName
import org.cqframework.cql.shared.JsOnlyExport

@Suppress("RedundantVisibilityModifier")
@JsOnlyExport
public open class InstanceElement {
    public var name: String? = null
    public var value: Expression? = null
    /**
     * Returns the same instance so calls can be chained; withValue does the same.
     */
    public open fun withName(value: String?): InstanceElement {
        this.name = value
        return this
    }
    public open fun withValue(value: Expression?): InstanceElement {
        this.value = value
        return this
    }

    override fun equals(other: Any?): Boolean {
        if (other is InstanceElement) {
            if (name != other.name) {
                return false
            }
            if (value != other.value) {
                return false
            }
            return true
        }
        return false
    }

    /**
     * Starts at 0 and folds in each field with factor 31, using 0 for null, so both fields null
     * gives (0*31+0)*31+0 = 0; this agrees with equals, so equal elements hash alike.
     */
    override fun hashCode(): Int {
        var result = 0
        result = (result * 31) + (name?.hashCode() ?: 0)
        result = (result * 31) + (value?.hashCode() ?: 0)
        return result
    }

    public companion object
}

fun InstanceElement.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>
): InstanceElement {
    // xmlns declarations on this element override the inherited ones
    val namespace =
        xmlElement.attributes
            .filter { (k, _) -> k == "xmlns" || k.startsWith("xmlns:") }
            .mapKeys { it.key.substringAfter(":", "") }
    // On duplicate keys the right-hand map wins, so a prefix redeclared on this element replaces
    // the parent's binding.
    val namespaces = namespacesFromParent + namespace
    // Takes the first prefix, in map order, that is bound to the XML Schema instance namespace.
    val xsiNamespace: String? =
        namespaces
            .entries
            .firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }
            ?.key
    // Null when no prefix binds the schema-instance namespace.
    val xsiType = xsiNamespace?.let { xmlElement.attributes["$it:type"] }
    return InstanceElement().apply {
        if (xmlElement.attributes.containsKey("name")) {
            this.name = xmlElement.attributes["name"]
        }
        // Each child that resolves to the ELM value tag is parsed, and the last one is kept; all
        // other children are skipped.
        for (child in xmlElement.children) {
            if (
                child is XmlNode.Element &&
                    (xmlAttributeValueToQName(child.tagName, namespaces) ==
                        QName("urn:hl7-org:elm:r1", "value"))
            ) {
                this.value = Expression.fromXmlElement(child, namespaces)
            }
        }
    }
}

fun InstanceElement.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    // Both the xsi:type attribute name and its value become prefixed strings through the given
    // namespace maps.
    if (withXsiType) {
        attributes[
            qNameToXmlAttributeValue(
                QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
                namespaces,
                defaultNamespaces
            )
        ] =
            qNameToXmlAttributeValue(
                QName("urn:hl7-org:elm:r1", "InstanceElement"),
                namespaces,
                defaultNamespaces
            )
    }
    if (this.name != null) {
        attributes["name"] = this.name!!
    }
    val children = mutableListOf<XmlNode>()
    if (this.value != null) {
        // The nested value is written as a child named value, with the xsi type flag set to false.
        children.add(
            this.value!!.toXmlElement(
                QName("urn:hl7-org:elm:r1", "value"),
                false,
                namespaces,
                defaultNamespaces
            )
        )
    }
    return XmlNode.Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes,
        children
    )
}

fun InstanceElement.Companion.fromJsonObject(jsonObject: JsonObject): InstanceElement {
    val jsonType = jsonObject["type"]
    if (jsonType is JsonPrimitive && jsonType.isString) {}
    return InstanceElement().apply {
        val jsonName = jsonObject["name"]
        // JsonNull is itself a JsonPrimitive, so it is excluded here; numbers and booleans are
        // kept as their string content.
        if (jsonName is JsonPrimitive && jsonName !is JsonNull) {
            this.name = jsonName.content
        }
        val jsonValue = jsonObject["value"]
        // A value that is not an object is ignored, and value stays null.
        if (jsonValue is JsonObject) {
            this.value = Expression.fromJsonObject(jsonValue)
        }
    }
}

/**
 * Null fields are left out rather than written as JSON null, so withType true with only the name
 * "a" gives {"type":"InstanceElement","name":"a"}.
 */
fun InstanceElement.toJsonObject(withType: Boolean): JsonObject {
    val properties = mutableMapOf<String, JsonElement>()
    if (withType) {
        properties["type"] = JsonPrimitive("InstanceElement")
    }
    if (this.name != null) {
        properties["name"] = JsonPrimitive(this.name!!)
    }
    if (this.value != null) {
        // The nested value is serialized without its own type key.
        properties["value"] = this.value!!.toJsonObject(withType = false)
    }
    return JsonObject(properties)
}
