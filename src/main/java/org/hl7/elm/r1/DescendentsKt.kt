/*
 * Converts a Descendents node between XML element trees and JSON objects in both directions, with
 * four extension functions on the type and its companion. The XML reader builds a prefix-to-URI
 * map by layering this element's xmlns attributes over the parent's map, then passes that map to
 * every nested reader so prefixed names in attributes and child tags resolve in scope. Child
 * elements and JSON properties are matched by name to the annotation, resultTypeSpecifier,
 * signature and source fields, and anything else is ignored. The writers emit the same fields in a
 * fixed order and hand nested values to their own writers with the type marker turned off.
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

fun Descendents.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Descendents {
    // Keeps only namespace declarations and rekeys them by prefix: "xmlns:a" becomes "a", while a
    // bare "xmlns" has no colon, so substringAfter returns its fallback "" and the default
    // namespace is stored under the empty key.
    val namespacesFromXmlnsAttributes = xmlElement.attributes
        .filter {
                (key, _) -> key == "xmlns" || key.startsWith("xmlns:")
        }
        .mapKeys {
                (key, _) -> key.substringAfter(":", "")
        }
    // note: plus operator shadows any duplicate key (so overrides their value with the right map value)
    val namespaceUriToPrefixMap = namespacesFromParent + namespacesFromXmlnsAttributes

    // the xsi namespace prefix may come from the parent node
    val xsiNamespacePrefixToReadWith = (namespaceUriToPrefixMap.entries.find {
            (_, value) -> value == "http://www.w3.org/2001/XMLSchema-instance"
    })?.key

    val xsiType = if (xsiNamespacePrefixToReadWith == null) {
        null
    } else {
        xmlElement.attributes[xsiNamespacePrefixToReadWith + ":type"]
    }

    // Attributes missing from the element leave the new instance's fields at their defaults.
    return Descendents().also { instance ->
        xmlElement.attributes["localId"]?.let {
            instance.localId = it
        }
        xmlElement.attributes["locator"]?.let {
            instance.locator = it
        }
        xmlElement.attributes["resultTypeName"]?.let {
            // The value is a prefixed name such as "a:Integer" and is resolved against the merged
            // map, so a prefix declared on this element or on any ancestor works.
            instance.resultTypeName = xmlAttributeValueToQName(
                it,
                namespaceUriToPrefixMap
            )
        }

        // Only element children are read; text and other node kinds are skipped, and an element
        // whose resolved name matches none of the branches below is dropped without error.
        for (child in xmlElement.children) {
            if (child is XmlNode.Element) {
                // Tag names resolve the same way as attribute values, so "elm:source" and an
                // unprefixed "source" under a default ELM namespace give the same QName.
                val qName: QName = xmlAttributeValueToQName(child.tagName, namespaceUriToPrefixMap)
                when (qName) {
                    QName("urn:hl7-org:elm:r1", "annotation") -> {
                        // annotation and signature are repeatable and appended in document order,
                        // while resultTypeSpecifier and source hold one value, so a repeated
                        // element overwrites the earlier one and the last wins.
                        instance.annotation.add(
                            CqlToElmBase.fromXmlElement(
                                child,
                                namespaceUriToPrefixMap
                            )
                        )
                    }
                    QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> {
                        instance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(
                            child,
                            namespaceUriToPrefixMap
                        )
                    }
                    QName("urn:hl7-org:elm:r1", "signature") -> {
                        instance.signature.add(
                            TypeSpecifier.fromXmlElement(
                                child,
                                namespaceUriToPrefixMap
                            )
                        )
                    }
                    QName("urn:hl7-org:elm:r1", "source") -> {
                        instance.source = Expression.fromXmlElement(
                            child,
                            namespaceUriToPrefixMap
                        )
                    }
                }
            }
        }
    }
}

fun Descendents.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element {
    val attributeMap: MutableMap<String, String> = mutableMapOf()
    // The xsi:type attribute name and its value naming this type both go through
    // qNameToXmlAttributeValue with the given maps, so their prefixes match the rest of the
    // output.
    if (withXsiType) {
        attributeMap.put(qNameToXmlAttributeValue(
            QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
            namespaces,
            defaultNamespaces
        ), qNameToXmlAttributeValue(
            QName("urn:hl7-org:elm:r1", "Descendents"),
            namespaces,
            defaultNamespaces
        ))
    }
    localId?.let {
        attributeMap.put("localId", it)
    }
    locator?.let {
        attributeMap.put("locator", it)
    }
    resultTypeName?.let {
        attributeMap.put(
            "resultTypeName",
            qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)
        )
    }

    // Children are written in a fixed order, annotation, resultTypeSpecifier, signature, source,
    // whatever order they were read in.
    val childNodeList: MutableList<XmlNode> = mutableListOf()
    // The backing list is read rather than the annotation property, so writing does not create a
    // list; a null or empty list emits no children.
    _annotation?.also {
        for (element in it) {
            childNodeList.add(
                element.toXmlElement(
                    QName("urn:hl7-org:elm:r1", "annotation"),
                    false,
                    namespaces,
                    defaultNamespaces)
            )
        }
    }
    resultTypeSpecifier?.also {
        childNodeList.add(
            it.toXmlElement(
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"),
                false,
                namespaces,
                defaultNamespaces)
        )
    }
    _signature?.also {
        for (element in it) {
            childNodeList.add(
                element.toXmlElement(
                    QName("urn:hl7-org:elm:r1", "signature"),
                    false,
                    namespaces,
                    defaultNamespaces)
            )
        }
    }
    source?.also {
        childNodeList.add(
            it.toXmlElement(
                QName("urn:hl7-org:elm:r1", "source"),
                false,
                namespaces,
                defaultNamespaces)
        )
    }

    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes = attributeMap, children = childNodeList)
}

fun Descendents.Companion.fromJsonObject(jsonObject: JsonObject): Descendents {
    // the type discriminator is read but not validated
    jsonObject["type"]?.also {
        if (it is JsonPrimitive && it.isString) {
        }
    }

    return Descendents().also { instance ->
        jsonObject["localId"]?.also {
            // Any non-null primitive is taken as its content text, so a number 12 becomes localId
            // "12"; a JSON null leaves the field unset.
            if (it is JsonPrimitive && it !is JsonNull) {
                instance.localId = it.content
            }
        }
        jsonObject["locator"]?.also {
            if (it is JsonPrimitive && it !is JsonNull) {
                instance.locator = it.content
            }
        }
        jsonObject["resultTypeName"]?.also {
            if (it is JsonPrimitive && it !is JsonNull) {
                instance.resultTypeName = jsonStringToQName(it.content)
            }
        }

        jsonObject["annotation"]?.also {
            // A non-array value, and array entries that are not objects, are skipped without
            // error.
            if (it is JsonArray) {
                for (element in it) {
                    if (element is JsonObject) {
                        instance.annotation.add(CqlToElmBase.fromJsonObject(element))
                    }
                }
            }
        }
        jsonObject["resultTypeSpecifier"]?.also {
            if (it is JsonObject) {
                instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
            }
        }
        jsonObject["signature"]?.also {
            if (it is JsonArray) {
                for (element in it) {
                    if (element is JsonObject) {
                        instance.signature.add(TypeSpecifier.fromJsonObject(element))
                    }
                }
            }
        }
        jsonObject["source"]?.also {
            if (it is JsonObject) {
                instance.source = Expression.fromJsonObject(it)
            }
        }
    }
}

fun Descendents.toJsonObject(withType: Boolean): JsonObject {
    val jsonPropertyMap: MutableMap<String, JsonElement> = mutableMapOf()
    if (withType) {
        jsonPropertyMap.put("type", JsonPrimitive("Descendents"))
    }
    localId?.also { jsonPropertyMap.put("localId", JsonPrimitive(it)) }
    locator?.also { jsonPropertyMap.put("locator", JsonPrimitive(it)) }
    // QName.toString() gives "{uri}localPart" when a namespace URI is set and just the local part
    // otherwise; fromJsonObject reads it back through jsonStringToQName.
    resultTypeName?.also { jsonPropertyMap.put("resultTypeName", JsonPrimitive(it.toString())) }

    // annotation and signature are always written, as an empty array when the backing list is
    // null, while null single-valued fields are left out.
    jsonPropertyMap.put("annotation", JsonArray(this._annotation?.let {
            list ->
            list.map { it.toJsonObject(false) }
    } ?: emptyList()))
    // Nested values are written with withType false, so they carry no type key.
    resultTypeSpecifier?.also { jsonPropertyMap.put("resultTypeSpecifier", it.toJsonObject(false)) }
    jsonPropertyMap.put("signature", JsonArray(this._signature?.let {
            list ->
            list.map { it.toJsonObject(false) }
    } ?: emptyList()))
    source?.also { jsonPropertyMap.put("source", it.toJsonObject(false)) }

    return JsonObject(jsonPropertyMap)
}
