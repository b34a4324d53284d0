/*
 * Converts a Filter node to and from two forms: XML element trees and kotlinx JSON objects. Each
 * reader starts from an empty Filter and copies in only the attributes, keys and child elements it
 * recognises, silently skipping anything else. Each writer emits only the scalar fields that are
 * non-null, then nests annotation, resultTypeSpecifier, source and condition by calling those
 * types' own converters with the type flag off. On the XML side a namespace prefix map is built at
 * each element and passed down, so prefixes in attribute values and child tag names resolve
 * against every enclosing declaration.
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

public fun Filter.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>,
): Filter {

    // Merges this element's xmlns declarations over the parent's, with the child winning on a
    // clash; "xmlns:elm" becomes key "elm", and plain "xmlns" becomes key "" because
    // substringAfter returns the empty default when there is no colon.
    val namespaces = namespacesFromParent + xmlElement.attributes.filterKeys {
        it == "xmlns" || it.startsWith("xmlns:")
    }.mapKeys {
        it.key.substringAfter(":", "")
    }

    // Finds the prefix bound to the XML Schema instance namespace, or null if none is in scope; if
    // several prefixes map to it, the first in map iteration order is used.
    val xsiType = namespaces.filterValues {
        it == "http://www.w3.org/2001/XMLSchema-instance"
    }.let {
        if (it.isEmpty()) null else it.keys.first()
    }

    // Filter has no subtypes, so the xsi:type attribute is read but not dispatched on
    val type: String? = xsiType?.let { prefix ->
        xmlElement.attributes["${prefix}:type"]
    }

    val instance = Filter()

    xmlElement.attributes["localId"]?.let {
        instance.localId = it
    }

    xmlElement.attributes["locator"]?.let {
        instance.locator = it
    }

    xmlElement.attributes["resultTypeName"]?.let {
        // The prefix inside the attribute value is resolved with the merged map, so the attribute
        // needs the declarations collected above.
        instance.resultTypeName = xmlAttributeValueToQName(it, namespaces)
    }

    xmlElement.attributes["scope"]?.let {
        instance.scope = it
    }

    // Text and other non-element children are ignored, as are element tags matching no branch; a
    // repeated source or condition overwrites the earlier one, while each annotation appends.
    xmlElement.children.forEach { child ->
        if (child is XmlNode.Element) {
            // Tag names are turned into QNames with the same map, so "elm:source" matches only
            // when "elm" is bound to the ELM namespace in scope.
            when (xmlAttributeValueToQName(child.tagName, namespaces)) {
                QName("urn:hl7-org:elm:r1", "annotation") ->
                    instance.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") ->
                    instance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
                QName("urn:hl7-org:elm:r1", "source") ->
                    instance.source = Expression.fromXmlElement(child, namespaces)
                QName("urn:hl7-org:elm:r1", "condition") ->
                    instance.condition = Expression.fromXmlElement(child, namespaces)
            }
        }
    }

    return instance
}

public fun Filter.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>,
): XmlNode.Element {

    val attributes = mutableMapOf<String, String>()

    // Both the attribute name and its value go through the prefix mapping, so the written xsi:type
    // uses whatever prefixes the given namespace maps choose.
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(
            QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
            namespaces,
            defaultNamespaces,
        )] = qNameToXmlAttributeValue(
            QName("urn:hl7-org:elm:r1", "Filter"),
            namespaces,
            defaultNamespaces,
        )
    }
    this@toXmlElement.localId?.let {
        attributes["localId"] = it
    }

    this@toXmlElement.locator?.let {
        attributes["locator"] = it
    }

    this@toXmlElement.resultTypeName?.let {
        attributes["resultTypeName"] = qNameToXmlAttributeValue(
            it,
            namespaces,
            defaultNamespaces,
        )
    }

    this@toXmlElement.scope?.let {
        attributes["scope"] = it
    }

    // Children are always written in the order annotations, resultTypeSpecifier, source,
    // condition, whatever order they were read in.
    return XmlNode.Element(
        qNameToXmlAttributeValue(
            tagName,
            namespaces,
            defaultNamespaces,
        ),
        attributes,
        buildList {
            // Reads the backing list directly, so a Filter whose annotation list was never created
            // writes no annotation children.
            this@toXmlElement._annotation?.let { items ->
                items.forEach { item ->
                    add(element = item.toXmlElement(
                        QName("urn:hl7-org:elm:r1", "annotation"),
                        false,
                        namespaces,
                        defaultNamespaces,
                    ))
                }
            }
            this@toXmlElement.resultTypeSpecifier?.let {
                add(
                    element = it.toXmlElement(
                        QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"),
                        false,
                        namespaces,
                        defaultNamespaces,
                    )
                )
            }
            this@toXmlElement.source?.let {
                add(
                    element = it.toXmlElement(
                        QName("urn:hl7-org:elm:r1", "source"),
                        false,
                        namespaces,
                        defaultNamespaces,
                    )
                )
            }
            this@toXmlElement.condition?.let {
                add(
                    element = it.toXmlElement(
                        QName("urn:hl7-org:elm:r1", "condition"),
                        false,
                        namespaces,
                        defaultNamespaces,
                    )
                )
            }
        },
    )
}

public fun Filter.Companion.fromJsonObject(
    jsonObject: JsonObject,
): Filter {

    // Filter has no subtypes, so the "type" entry is checked but not dispatched on
    val type = jsonObject["type"]?.takeIf {
        // Only a JSON string counts here; a numeric or object "type" is treated as absent.
        it is JsonPrimitive && it.isString
    }

    val instance = Filter()

    jsonObject["localId"]?.let {
        // JsonNull is itself a JsonPrimitive, so both checks are needed to skip explicit nulls;
        // numbers and booleans are accepted as their text, while objects and arrays are dropped.
        if (it is JsonPrimitive && it !is JsonNull) {
            instance.localId = it.content
        }
    }

    jsonObject["locator"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            instance.locator = it.content
        }
    }

    jsonObject["resultTypeName"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            // Unlike the XML reader, no prefix map is used; the string is handed to
            // jsonStringToQName as is.
            instance.resultTypeName = jsonStringToQName(it.content)
        }
    }

    jsonObject["scope"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            instance.scope = it.content
        }
    }

    jsonObject["annotation"]?.let {
        // A non-array value is ignored entirely, and inside the array any item that is not an
        // object is skipped.
        if (it is JsonArray) {
            it.forEach { item ->
                if (item is JsonObject) {
                    instance.annotation.add(CqlToElmBase.fromJsonObject(item))
                }
            }
        }
    }

    jsonObject["resultTypeSpecifier"]?.let {
        if (it is JsonObject) {
            instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
        }
    }

    jsonObject["source"]?.let {
        if (it is JsonObject) {
            instance.source = Expression.fromJsonObject(it)
        }
    }

    jsonObject["condition"]?.let {
        if (it is JsonObject) {
            instance.condition = Expression.fromJsonObject(it)
        }
    }

    return instance
}

public fun Filter.toJsonObject(
    withType: Boolean,
): JsonObject {

    return JsonObject(
        content = buildMap {
            if (withType) put("type", JsonPrimitive("Filter"))

            this@toJsonObject.localId?.let {
                put(
                    "localId",
                    JsonPrimitive(
                        it,
                    )
                )
            }

            this@toJsonObject.locator?.let {
                put(
                    "locator",
                    JsonPrimitive(
                        it,
                    )
                )
            }

            // QName.toString gives the "{namespace}local" form, or just the local part when the
            // namespace is empty, so a QName of "urn:hl7-org:elm:r1" and "Filter" becomes
            // "{urn:hl7-org:elm:r1}Filter".
            this@toJsonObject.resultTypeName?.let {
                put(
                    "resultTypeName",
                    JsonPrimitive(
                        it.toString(),
                    )
                )
            }

            this@toJsonObject.scope?.let {
                put(
                    "scope",
                    JsonPrimitive(
                        it,
                    )
                )
            }

            // Unlike every other field, annotation is always written: a Filter with no annotations
            // still produces "annotation": [] rather than omitting the key.
            put("annotation", JsonArray(this@toJsonObject._annotation?.map { it.toJsonObject(false) } ?: listOf()))
            this@toJsonObject.resultTypeSpecifier?.let {
                put(
                    "resultTypeSpecifier",
                    it.toJsonObject(
                        false,
                    )
                )
            }

            this@toJsonObject.source?.let {
                put(
                    "source",
                    it.toJsonObject(
                        false,
                    )
                )
            }

            this@toJsonObject.condition?.let {
                put(
                    "condition",
                    it.toJsonObject(
                        false,
                    )
                )
            }

        },
    )
}
