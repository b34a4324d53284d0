/*
 * Converts Descendants objects to and from XML element trees and JSON objects through extension
 * functions on the type and its companion. Reading XML merges the parent's namespace prefixes with
 * the element's own xmlns declarations. It then reads three attributes and dispatches child
 * elements by their resolved qualified name in the ELM namespace. Writing mirrors this, optionally
 * adding an xsi:type attribute. Nested values are handled by the matching from/to functions of
 * their own types, with the namespace maps passed down. JSON reading skips values of the wrong
 * kind, while JSON writing always emits the annotation and signature arrays.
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

public fun Descendants.Companion.fromXmlElement(xmlElement: XmlNode.Element,
        namespacesFromParent: Map<String, String>): Descendants {
    // A bare "xmlns" becomes the key "" because substringAfter returns the missing-delimiter
    // value, and "xmlns:elm" becomes "elm", so each entry maps a prefix to its URI.
    val namespaceOverrides =
            xmlElement.attributes.filterKeys { it == "xmlns" || it.startsWith("xmlns:") }
                    .mapKeys { it.key.substringAfter(":", "") }
    // On a duplicate key the right-hand map wins, so a prefix redeclared on this element shadows
    // the parent's binding for it and for its children.
    val namespaces = namespacesFromParent + namespaceOverrides

    val xsiType = namespaces.entries
            .find { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
            ?.let { xmlElement.attributes["$it:type"] }

    val instance = Descendants()

    // Properties

    xmlElement.attributes["localId"]?.let { instance.localId = it }

    xmlElement.attributes["locator"]?.let { instance.locator = it }

    xmlElement.attributes["resultTypeName"]?.let {
        // The prefix in the attribute value is resolved against the merged map, so a prefix
        // declared on this same element is honoured.
        instance.resultTypeName = xmlAttributeValueToQName(it, namespaces)
    }

    // Elements

    for (child in xmlElement.children) {
        // Text and other non-element nodes carry no data for this type and are skipped.
        if (child !is XmlNode.Element) {
            continue
        }
        // Matching is done on the resolved namespace URI and local name, not the prefix, so any
        // prefix bound to the ELM namespace works; unmatched names are ignored.
        val elementName = xmlAttributeValueToQName(child.tagName, namespaces)
        when {
            // The list properties annotation and signature append, so repeated children accumulate
            // in document order, while resultTypeSpecifier and source are assigned, so a later
            // duplicate replaces an earlier one.
            elementName == QName("urn:hl7-org:elm:r1", "annotation") ->
                instance.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
            elementName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") ->
                instance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
            elementName == QName("urn:hl7-org:elm:r1", "signature") ->
                instance.signature.add(TypeSpecifier.fromXmlElement(child, namespaces))
            elementName == QName("urn:hl7-org:elm:r1", "source") ->
                instance.source = Expression.fromXmlElement(child, namespaces)
        }
    }

    return instance
}

public fun Descendants.toXmlElement(tagName: QName, withXsiType: Boolean,
        namespaces: Map<String, String>,
        defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()

    // Both the attribute name and the value Descendants are rendered as prefixed strings using the
    // given namespace maps.
    if (withXsiType) {
        attributes.put(
                qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
                        namespaces, defaultNamespaces),
                qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Descendants"), namespaces,
                        defaultNamespaces))
    }

    // Properties

    this.localId?.let { attributes.put("localId", it) }

    this.locator?.let { attributes.put("locator", it) }

    this.resultTypeName?.let {
        attributes.put("resultTypeName", qNameToXmlAttributeValue(it, namespaces, defaultNamespaces))
    }

    val children = mutableListOf<XmlNode>()

    // Elements

    this._annotation?.let { childValues ->
        children.addAll(
                childValues.map {
                    // Children are written with withXsiType false.
                    it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces,
                            defaultNamespaces)
                })
    }

    this.resultTypeSpecifier?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false,
                namespaces, defaultNamespaces))
    }

    this._signature?.let { childValues ->
        children.addAll(childValues.map {
            it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces,
                    defaultNamespaces)
        })
    }

    this.source?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "source"), false, namespaces,
                defaultNamespaces))
    }

    // The tag QName is turned into a prefixed name the same way as the attributes.
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
            attributes, children)
}

public fun Descendants.Companion.fromJsonObject(jsonObject: JsonObject): Descendants {
    val instance = Descendants()

    // Properties

    (jsonObject["localId"])?.let { jsonProperty ->
        if (jsonProperty is JsonPrimitive && jsonProperty !is JsonNull) {
            // JsonNull is itself a JsonPrimitive, hence the explicit exclusion; a number or
            // boolean is stored as its content string.
            instance.localId = (jsonProperty as? JsonPrimitive)?.content
        }
    }

    (jsonObject["locator"])?.let { jsonProperty ->
        if (jsonProperty is JsonPrimitive && jsonProperty !is JsonNull) {
            instance.locator = (jsonProperty as? JsonPrimitive)?.content
        }
    }

    (jsonObject["resultTypeName"])?.let { jsonProperty ->
        if (jsonProperty is JsonPrimitive && jsonProperty !is JsonNull) {
            // The string is parsed with jsonStringToQName; toJsonObject writes it with
            // QName.toString, giving "{uri}local", or just "local" when there is no namespace.
            instance.resultTypeName =
                    (jsonProperty as? JsonPrimitive)?.content?.let { jsonStringToQName(it) }
        }
    }

    // Elements

    (jsonObject["annotation"])?.let { jsonElements ->
        if (jsonElements is JsonArray) {
            // Array entries that are not objects are dropped silently rather than failing the
            // whole read.
            instance.annotation.addAll(jsonElements
                    .filter { it is JsonObject }
                    .map { jsonElement ->
                        CqlToElmBase.fromJsonObject(jsonElement as JsonObject)
                    })
        }
    }

    (jsonObject["resultTypeSpecifier"])?.let { jsonElement ->
        if (jsonElement is JsonObject) {
            instance.resultTypeSpecifier =
                    TypeSpecifier.fromJsonObject(jsonElement)
        }
    }

    (jsonObject["signature"])?.let { jsonElements ->
        if (jsonElements is JsonArray) {
            instance.signature.addAll(jsonElements
                    .filter { it is JsonObject }
                    .map { jsonElement ->
                        TypeSpecifier.fromJsonObject(jsonElement as JsonObject)
                    })
        }
    }

    (jsonObject["source"])?.let { jsonElement ->
        if (jsonElement is JsonObject) {
            instance.source = Expression.fromJsonObject(jsonElement)
        }
    }

    return instance
}

public fun Descendants.toJsonObject(withType: Boolean): JsonObject {
    // Properties

    val properties = mutableMapOf<String, JsonElement>()

    // The "type" key names the concrete class when the caller needs a discriminator.
    if (withType) {
        properties.put("type", JsonPrimitive("Descendants"))
    }

    this.localId?.let { properties.put("localId", JsonPrimitive(it)) }

    this.locator?.let { properties.put("locator", JsonPrimitive(it)) }

    this.resultTypeName?.let {
        properties.put("resultTypeName", JsonPrimitive(it.toString()))
    }

    val annotationElements = this._annotation?.map {
        it.toJsonObject(false)
    } ?: emptyList()
    // When the list is null, an empty array is still written, so the key is always present;
    // signature below behaves the same.
    properties.put("annotation", JsonArray(annotationElements))

    this.resultTypeSpecifier?.let {
        properties.put("resultTypeSpecifier", it.toJsonObject(false))
    }

    val signatureElements = this._signature?.map {
        it.toJsonObject(false)
    } ?: emptyList()
    properties.put("signature", JsonArray(signatureElements))

    this.source?.let {
        properties.put("source", it.toJsonObject(false))
    }

    return JsonObject(properties)
}
