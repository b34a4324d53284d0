/*
 * Converts ListTypeSpecifier nodes between XML elements and JSON objects, reading and writing
 * localId, locator, resultTypeName, annotations, resultTypeSpecifier and elementType. The readers
 * create a fresh instance and fill it from attributes or keys, then delegate nested nodes to the
 * CqlToElmBase and TypeSpecifier converters. On the XML side, namespace declarations on each
 * element are merged over the inherited map and passed to every nested read, so child tag names
 * and QName attributes resolve in the right scope. The writers need the same namespace maps to
 * produce prefixes, and they nest children in a fixed order: annotations, then
 * resultTypeSpecifier, then elementType.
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

fun ListTypeSpecifier.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): ListTypeSpecifier {
    // Only xmlns attributes survive the filter. The key "xmlns" becomes "" (the default prefix)
    // and "xmlns:x" becomes "x", while the values stay as the namespace URIs.
    val namespaceOverrides = xmlElement.attributes
        .filterKeys { it == "xmlns" || it.startsWith("xmlns:") }
        .mapKeys { it.key.substringAfter(":", "") }
    // Declarations on this element override same-prefix entries from the parent, and the merged
    // map is what children receive.
    val namespaces: Map<String, String> = namespacesFromParent + namespaceOverrides
    val xsiPrefix = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
    xsiPrefix?.let {
        val xsiType = xmlElement.attributes["$it:type"]
        if (xsiType != null) {
        }
    }
    val instance = ListTypeSpecifier()
    xmlElement.attributes["localId"]?.let { instance.localId = it }
    xmlElement.attributes["locator"]?.let { instance.locator = it }
    // resultTypeName must be resolved with the merged map, because its prefix may be declared on
    // this same element.
    xmlElement.attributes["resultTypeName"]?.let { instance.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
    // Non-element children and unrecognised tags are skipped. Annotations accumulate in document
    // order. A repeated resultTypeSpecifier or elementType keeps the last one.
    xmlElement.children.forEach {
        if (it is XmlNode.Element) {
            // The tag is resolved to a QName before comparison, so any prefix bound to
            // "urn:hl7-org:elm:r1" matches, not just one literal spelling.
            val elementName = xmlAttributeValueToQName(it.tagName, namespaces)
            if (elementName == QName("urn:hl7-org:elm:r1", "annotation")) {
                instance.annotation.add(CqlToElmBase.fromXmlElement(it, namespaces))
            } else if (elementName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
                instance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(it, namespaces)
            } else if (elementName == QName("urn:hl7-org:elm:r1", "elementType")) {
                // TypeSpecifier is abstract, so its reader picks the subtype from xsi:type.
                instance.elementType = TypeSpecifier.fromXmlElement(it, namespaces)
            }
        }
    }
    return instance
}

/**
 * When withXsiType is set, xsi:type="ListTypeSpecifier" is written with prefixes taken from the
 * given namespace maps. Null fields produce no attribute or child.
 */
fun ListTypeSpecifier.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element {
    // In a mutable map built this way, attribute order follows insertion: xsi:type first when
    // requested, then localId, locator and resultTypeName.
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] =
            qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "ListTypeSpecifier"), namespaces, defaultNamespaces)
    }
    this.localId?.let { attributes["localId"] = it }
    this.locator?.let { attributes["locator"] = it }
    // The QName is written back as a prefixed string chosen from namespaces and defaultNamespaces,
    // mirroring how the reader resolves it.
    this.resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
    val children = mutableListOf<XmlNode>()
    // Reads the nullable backing field, so a null annotation list writes no children.
    this._annotation?.forEach {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
    }
    this.resultTypeSpecifier?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
    }
    // The TypeSpecifier writer adds xsi:type for the concrete subtype itself.
    this.elementType?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "elementType"), false, namespaces, defaultNamespaces))
    }
    // The tag name goes through the same QName-to-prefix conversion as the attributes, so the
    // element and its xsi:type use consistent prefixes.
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

fun ListTypeSpecifier.Companion.fromJsonObject(jsonObject: JsonObject): ListTypeSpecifier {
    jsonObject["type"]?.let {
        if (it is JsonPrimitive && it.isString) {
        }
    }
    val instance = ListTypeSpecifier()
    // A JsonNull also passes the JsonPrimitive check, hence the separate exclusion. Values that
    // are arrays or objects are ignored rather than rejected.
    jsonObject["localId"]?.let { if (it is JsonPrimitive && it !is JsonNull) instance.localId = it.content }
    jsonObject["locator"]?.let { if (it is JsonPrimitive && it !is JsonNull) instance.locator = it.content }
    jsonObject["resultTypeName"]?.let { if (it is JsonPrimitive && it !is JsonNull) instance.resultTypeName = jsonStringToQName(it.content) }
    jsonObject["annotation"]?.let {
        if (it is JsonArray) {
            // Array entries that are not JSON objects are skipped silently. The rest are appended
            // in order.
            it.forEach { element ->
                if (element is JsonObject) {
                    instance.annotation.add(CqlToElmBase.fromJsonObject(element))
                }
            }
        }
    }
    // A null or non-object value leaves resultTypeSpecifier null.
    jsonObject["resultTypeSpecifier"]?.let { if (it is JsonObject) instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it) }
    // The TypeSpecifier reader picks the subtype from the "type" key.
    jsonObject["elementType"]?.let { if (it is JsonObject) instance.elementType = TypeSpecifier.fromJsonObject(it) }
    return instance
}

/**
 * withType adds "type":"ListTypeSpecifier". Annotation is always written, as [] when there are none.
 */
fun ListTypeSpecifier.toJsonObject(withType: Boolean): JsonObject {
    // Keys are written in insertion order: type, the scalar fields, annotation, then the nested
    // specifiers.
    val elements = mutableMapOf<String, JsonElement>()
    if (withType) {
        elements["type"] = JsonPrimitive("ListTypeSpecifier")
    }
    this.localId?.let { elements["localId"] = JsonPrimitive(it) }
    this.locator?.let { elements["locator"] = JsonPrimitive(it) }
    // This uses QName.toString, which yields "{uri}local" for a namespaced name.
    this.resultTypeName?.let { elements["resultTypeName"] = JsonPrimitive(it.toString()) }
    elements["annotation"] = JsonArray(this._annotation?.map { it.toJsonObject(false) } ?: listOf())
    this.resultTypeSpecifier?.let { elements["resultTypeSpecifier"] = it.toJsonObject(false) }
    // elementType is omitted entirely when null, so a reader leaves it null on the way back.
    this.elementType?.let { elements["elementType"] = it.toJsonObject(false) }
    return JsonObject(elements)
}
