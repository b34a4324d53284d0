/*
 * Converts a ContextDef to and from a generic XML node tree and kotlinx JSON objects. Reading XML
 * merges the namespace map from the parent with the element's own xmlns declarations, then fills a
 * new instance from its attributes and child elements. Nested annotation and resultTypeSpecifier
 * values are handed to their own converters along with the same namespace maps, so prefixes
 * resolve the same way at every level. The JSON reader skips nulls and values of the wrong shape,
 * and the JSON writer emits the annotation key even when there are no annotations.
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
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement

fun ContextDef.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>
): ContextDef {
    // The default declaration "xmlns" has no colon, so substringAfter returns "" and it becomes
    // key ""; "xmlns:t" becomes key "t".
    val namespaceOverrides =
        xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
            .mapKeys { it.key.substringAfter(":", "") }.mapValues { it.value }.toMap()
    // With map plus, the right-hand map wins on duplicate keys, so a prefix redeclared on this
    // element overrides the parent's binding for it and for everything below.
    val namespaces = namespacesFromParent + namespaceOverrides
    // The xsi:type attribute is looked up but not used.
    namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key?.let { xmlElement.attributes["$it:type"] }

    val instance = ContextDef()
    xmlElement.attributes["localId"]?.let { instance.localId = it }
    xmlElement.attributes["locator"]?.let { instance.locator = it }
    // The prefix in a value such as "t:Integer" is resolved against the merged map, so it picks up
    // declarations made on this element itself.
    xmlElement.attributes["resultTypeName"]?.let { instance.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
    xmlElement.attributes["name"]?.let { instance.name = it }
    // Only element children with the two known names are read, and annotations are appended in
    // document order; other elements and text nodes are ignored.
    for (xmlNode in xmlElement.children) {
        when (xmlNode) {
            is XmlNode.Element -> when (xmlAttributeValueToQName(xmlNode.tagName, namespaces)) {
                QName("urn:hl7-org:elm:r1", "annotation") -> instance.annotation.add(org.hl7.cql_annotations.r1.CqlToElmBase.fromXmlElement(xmlNode, namespaces))
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> instance.resultTypeSpecifier = org.hl7.elm.r1.TypeSpecifier.fromXmlElement(xmlNode, namespaces)
                else -> null
            }
            is XmlNode.Text -> null
        }
    }
    return instance
}

/**
 * Mirrors fromXmlElement; withXsiType adds an xsi:type naming ContextDef, while children are
 * always written without one.
 */
fun ContextDef.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "ContextDef"), namespaces, defaultNamespaces)
    }
    this.localId?.let { attributes["localId"] = it }
    this.locator?.let { attributes["locator"] = it }
    this.resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
    this.name?.let { attributes["name"] = it }
    val children = mutableListOf<XmlNode>()
    // A null backing list writes no annotation children.
    this._annotation?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
    this.resultTypeSpecifier?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    // The tag QName is turned into its prefixed string form using the same namespace maps as the
    // attributes.
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

fun ContextDef.Companion.fromJsonObject(jsonObject: kotlinx.serialization.json.JsonObject): ContextDef {
    // The type field is accepted but not used here.
    jsonObject["type"]?.let { if (it is JsonPrimitive && it.isString) { } }
    val instance = ContextDef()
    // JsonNull is itself a JsonPrimitive, so the inner check is needed to leave the field unset
    // for null; arrays and objects are ignored too, and a number or boolean is stored as its text.
    jsonObject["localId"]?.let { when (it) { is JsonPrimitive -> when { it is JsonNull -> null else -> instance.localId = it.content }; else -> null } }
    jsonObject["locator"]?.let { when (it) { is JsonPrimitive -> when { it is JsonNull -> null else -> instance.locator = it.content }; else -> null } }
    jsonObject["resultTypeName"]?.let { when (it) { is JsonPrimitive -> when { it is JsonNull -> null else -> instance.resultTypeName = jsonStringToQName(it.content) }; else -> null } }
    jsonObject["name"]?.let { when (it) { is JsonPrimitive -> when { it is JsonNull -> null else -> instance.name = it.content }; else -> null } }
    // Array entries that are not objects are dropped silently.
    jsonObject["annotation"]?.let { when(it) { is JsonArray -> it.filterIsInstance<JsonObject>().forEach { instance.annotation.add(org.hl7.cql_annotations.r1.CqlToElmBase.fromJsonObject(it)) }; else -> null } }
    jsonObject["resultTypeSpecifier"]?.let { when(it) { is JsonObject -> instance.resultTypeSpecifier = org.hl7.elm.r1.TypeSpecifier.fromJsonObject(it); else -> null } }
    return instance
}

fun ContextDef.toJsonObject(withType: Boolean): kotlinx.serialization.json.JsonObject {
    return kotlinx.serialization.json.JsonObject(buildMap {
        if (withType) {
            put("type", JsonPrimitive("ContextDef"))
        }
        this@toJsonObject.localId?.let { put("localId", JsonPrimitive(it)) }
        this@toJsonObject.locator?.let { put("locator", JsonPrimitive(it)) }
        // QName.toString gives the "{namespaceURI}localPart" form, or just the local part when
        // there is no namespace.
        this@toJsonObject.resultTypeName?.let { put("resultTypeName", JsonPrimitive(it.toString())) }
        this@toJsonObject.name?.let { put("name", JsonPrimitive(it)) }
        // A null annotation list is written as an empty array rather than being left out.
        put("annotation", JsonArray(this@toJsonObject._annotation?.map { it.toJsonObject(false) } ?: listOf()))
        this@toJsonObject.resultTypeSpecifier?.let { put("resultTypeSpecifier", it.toJsonObject(false)) }
    })
}
