/*
 * Converts a TupleElement to and from XML element nodes and JSON objects, through extension
 * functions on the class and its companion. The XML reader resolves prefixes from the parent's
 * namespace map merged with this element's own xmlns attributes. It then reads the name attribute
 * and turns a child tagged value in the ELM namespace into an Expression. The writers emit the
 * same shapes that the readers accept, and nested values go through Expression's own conversion
 * functions.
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

@Suppress("UNUSED_VARIABLE")
fun TupleElement.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>
): TupleElement = TupleElement().apply {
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
    xmlElement.attributes["name"]?.let { this.name = it }

    // Child Elements
    xmlElement.children.forEach { node ->
        when (node) {
            is XmlNode.Element -> {
                // The child's tag is resolved to a full QName through the merged namespaces, so it
                // matches whatever prefix the document binds to the ELM namespace; any other child
                // is skipped.
                when (xmlAttributeValueToQName(node.tagName, namespaces)) {
                    // The merged map is passed down so declarations made on this element still
                    // apply inside the nested expression.
                    QName("urn:hl7-org:elm:r1", "value") -> this.value =
                        Expression.fromXmlElement(node, namespaces)
                    else -> {} // Extension Elements
                }
            }
            else -> {}
        }
    }
}

@Suppress("UNUSED_PARAMETER", "UNUSED_VARIABLE")
fun TupleElement.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element =
    XmlNode.Element(
        tagName = qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes =
            buildMap {
                // When requested, this adds an xsi:type attribute naming TupleElement, with both
                // the attribute name and its value prefixed through the namespace maps.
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
                            "TupleElement"
                        ),
                        namespaces,
                        defaultNamespaces
                    )
                }
                // A null name writes no attribute, so reading the result back leaves name unset.
                this@toXmlElement.name?.let {
                    this["name"] = it
                }
            },
        children =
            buildList {
                // The value is written under the ELM-namespace tag value, which is the QName
                // fromXmlElement looks for.
                this@toXmlElement.value?.let {
                    this +=
                        it.toXmlElement(
                            QName("urn:hl7-org:elm:r1", "value"),
                            false,
                            namespaces,
                            defaultNamespaces
                        )
                }
            }
    )

@Suppress("UNUSED_VARIABLE")
fun TupleElement.Companion.fromJsonObject(jsonObject: JsonObject): TupleElement = TupleElement().apply {
    val jsonContentMap: Map<String, JsonElement?> = jsonObject.toMap()

    // Element Properties
    (jsonContentMap["name"] as? JsonPrimitive)?.let {
        // JsonNull is itself a JsonPrimitive whose content is "null", so this check keeps a JSON
        // null from becoming the literal name "null".
        if (it !is JsonNull) {
            this.name = it.content
        }
    }

    // Child Elements
    (jsonContentMap["value"] as? JsonObject)?.let {
        // The safe cast above skips a value that is missing, null or not an object.
        this.value = Expression.fromJsonObject(it)
    }
}

/**
 * Null properties are left out instead of written as JSON null, which fromJsonObject also treats
 * as unset.
 */
fun TupleElement.toJsonObject(withType: Boolean): JsonObject = JsonObject(
    content = buildMap {
        // fromJsonObject ignores the type key, so it only matters to readers that need the
        // concrete class.
        if (withType) this["type"] = JsonPrimitive("TupleElement")
        this@toJsonObject.name?.let {
            this["name"] = JsonPrimitive(it)
        }
        this@toJsonObject.value?.let {
            this["value"] = it.toJsonObject(false)
        }
    }
)
