/*
 * Converts Combine nodes between ELM XML elements and JSON objects, in both directions. When
 * reading XML, tag and attribute names are resolved through a namespace map that picks up each
 * element's xmlns declarations. When writing XML, QNames are turned back into prefixed names using
 * the given namespace maps. Both forms carry localId, locator and resultTypeName as scalar values,
 * and annotation, resultTypeSpecifier, signature, source and separator as nested nodes.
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

public fun Combine.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Combine {
    // Declarations on this element override the parent's for the same prefix, because the right
    // side of a map plus wins. A plain xmlns attribute yields the empty key for the default
    // namespace, and xmlns:foo yields foo.
    val namespaces = namespacesFromParent + xmlElement.attributes
        .filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
        .map { it.key.substringAfter(":", "") to it.value }.toMap()
    val xsiTypeMaybe = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }
        ?.let { ns -> xmlElement.attributes["${ns.key}:type"] }
    val result = Combine()
    xmlElement.attributes["localId"]?.also { result.localId = it }
    xmlElement.attributes["locator"]?.also { result.locator = it }
    // The value is a prefixed name resolved against the merged namespaces, so a prefix declared on
    // this same element is honoured.
    xmlElement.attributes["resultTypeName"]?.also { result.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
    // Text and any other non-element children are skipped.
    for (element in xmlElement.children.filterIsInstance<XmlNode.Element>()) {
        // Tags other than the five listed ELM names match no branch, so unknown child elements are
        // silently ignored.
        when (xmlAttributeValueToQName(element.tagName, namespaces)) {
            QName("urn:hl7-org:elm:r1", "annotation") -> {
                // Repeated annotation elements accumulate in document order, and signature
                // elements do the same.
                result.annotation.add(CqlToElmBase.fromXmlElement(element, namespaces))
            }
            QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> {
                // This field holds a single value, so if resultTypeSpecifier appears twice the
                // later element overwrites the earlier one. The same holds for source and
                // separator.
                result.resultTypeSpecifier = TypeSpecifier.fromXmlElement(element, namespaces)
            }
            QName("urn:hl7-org:elm:r1", "signature") -> {
                result.signature.add(TypeSpecifier.fromXmlElement(element, namespaces))
            }
            QName("urn:hl7-org:elm:r1", "source") -> {
                result.source = Expression.fromXmlElement(element, namespaces)
            }
            QName("urn:hl7-org:elm:r1", "separator") -> {
                result.separator = Expression.fromXmlElement(element, namespaces)
            }
        }
    }
    return result
}

public fun Combine.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    // When set, adds an xsi:type attribute naming Combine, with both prefixes chosen by
    // qNameToXmlAttributeValue from the two namespace maps.
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] =
            qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Combine"), namespaces, defaultNamespaces)
    }
    localId?.let { localId ->
        attributes["localId"] = localId
    }
    locator?.let { locator ->
        attributes["locator"] = locator
    }
    resultTypeName?.let { resultTypeName ->
        attributes["resultTypeName"] = qNameToXmlAttributeValue(resultTypeName, namespaces, defaultNamespaces)
    }
    // Children are written in a fixed order: annotation, resultTypeSpecifier, signature, source,
    // separator. The reader above accepts these children in any order.
    val children = mutableListOf<XmlNode>()
    // Reads the nullable backing field, so a null list writes no annotation children.
    _annotation?.forEach { annotation ->
        children.add(annotation.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
    }
    // Nested nodes are written with withXsiType false.
    resultTypeSpecifier?.let { resultTypeSpecifier ->
        children.add(resultTypeSpecifier.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
    }
    _signature?.forEach { signature ->
        children.add(signature.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces))
    }
    source?.let { source ->
        children.add(source.toXmlElement(QName("urn:hl7-org:elm:r1", "source"), false, namespaces, defaultNamespaces))
    }
    separator?.let { separator ->
        children.add(separator.toXmlElement(QName("urn:hl7-org:elm:r1", "separator"), false, namespaces, defaultNamespaces))
    }
    return XmlNode.Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes,
        children
    )
}

public fun Combine.Companion.fromJsonObject(jsonObject: JsonObject): Combine {
    (jsonObject["type"] as? JsonPrimitive)?.takeIf { it.isString }?.apply { content }
    // Scalar fields holding JSON null are skipped, and array entries that are not objects are
    // dropped. A field of the wrong JSON kind is ignored rather than rejected. The resultTypeName
    // string is parsed with jsonStringToQName.
    val result = Combine()
    (jsonObject["localId"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.also { result.localId = it.content }
    (jsonObject["locator"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.also { result.locator = it.content }
    (jsonObject["resultTypeName"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.also { result.resultTypeName = jsonStringToQName(it.content) }
    (jsonObject["annotation"] as? JsonArray)?.forEach { it1 ->
        (it1 as? JsonObject)?.also { result.annotation.add(CqlToElmBase.fromJsonObject(it)) }
    }
    (jsonObject["resultTypeSpecifier"] as? JsonObject)?.also { result.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it) }
    (jsonObject["signature"] as? JsonArray)?.forEach { it1 ->
        (it1 as? JsonObject)?.also { result.signature.add(TypeSpecifier.fromJsonObject(it)) }
    }
    (jsonObject["source"] as? JsonObject)?.also { result.source = Expression.fromJsonObject(it) }
    (jsonObject["separator"] as? JsonObject)?.also { result.separator = Expression.fromJsonObject(it) }
    return result
}

public fun Combine.toJsonObject(withType: Boolean): JsonObject {
    val properties = mutableMapOf<String, JsonElement>()
    // The type discriminator is written only at this level; every nested node is serialised with
    // false.
    if (withType) {
        properties["type"] = JsonPrimitive("Combine")
    }
    localId?.also { properties["localId"] = JsonPrimitive(it) }
    locator?.also { properties["locator"] = JsonPrimitive(it) }
    // Uses QName.toString, which gives {namespaceURI}localPart when a namespace is set, for
    // example {urn:hl7-org:elm:r1}String.
    resultTypeName?.also { properties["resultTypeName"] = JsonPrimitive(it.toString()) }
    // annotation and signature are always emitted, as empty arrays when their lists are null,
    // whereas the other fields are left out when null.
    properties["annotation"] = JsonArray(_annotation?.map { it.toJsonObject(false) } ?: listOf())
    resultTypeSpecifier?.also { properties["resultTypeSpecifier"] = it.toJsonObject(false) }
    properties["signature"] = JsonArray(_signature?.map { it.toJsonObject(false) } ?: listOf())
    source?.also { properties["source"] = it.toJsonObject(false) }
    separator?.also { properties["separator"] = it.toJsonObject(false) }
    return JsonObject(properties)
}
