/*
 * Models an ELM type specifier identified by a qualified name and converts it to and from XML
 * nodes and JSON objects. The class adds a nullable name to the fields inherited from
 * TypeSpecifier, and its fluent with* setters return the same instance so calls can be chained.
 * Each deserializer builds a fresh instance from attributes or keys and hands nested annotation
 * and resultTypeSpecifier content to those types' own deserializers. The serializers write back
 * the same set of fields, and equality and hashing combine the inherited state with name.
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
import kotlin.collections.List
import org.cqframework.cql.shared.JsOnlyExport

/**
 * A type given by its qualified name.
 */
@JsOnlyExport
open class NamedTypeSpecifier : TypeSpecifier() {

    /**
     * Null means no name; both serializers then omit the name attribute or key.
     */
    var name: QName? = null

    override fun withLocalId(value: String?): NamedTypeSpecifier {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): NamedTypeSpecifier {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): NamedTypeSpecifier {
        this.resultTypeName = value
        return this
    }

    /**
     * The caller's list is copied, so later changes to that list do not reach this instance.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): NamedTypeSpecifier {
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): NamedTypeSpecifier {
        this.resultTypeSpecifier = value
        return this
    }

    open fun withName(value: QName?): NamedTypeSpecifier {
        this.name = value
        return this
    }

    override fun equals(other: Any?): Boolean {
        // Only NamedTypeSpecifier instances can compare equal; inherited fields are checked by
        // super.equals before name.
        if (other !is NamedTypeSpecifier) return false
        if (!super.equals(other)) return false
        if (name != other.name) return false
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // A null name contributes 0, so two instances with null names hash the same, matching
        // equals.
        result = 31 * result + (name?.hashCode() ?: 0)
        return result
    }

    companion object {}
}

fun NamedTypeSpecifier.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): NamedTypeSpecifier {
    // Declarations on this element are added after the parent's, so they override a parent prefix
    // with the same key. For example, xmlns="u" maps to key "" and xmlns:a="v" maps to key "a".
    val namespaces = namespacesFromParent + xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }.map { it.key.substringAfter(":", "") to it.value }
    // This is the prefix bound to the XML Schema instance namespace, or null when no such binding
    // is in scope.
    val xsiSchemaInstanceNsPrefix = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
    val typeNameAttrValue = xsiSchemaInstanceNsPrefix?.let { xmlElement.attributes[it + ":type"] }
    /* TODO: compare to actual type name */

    val result = NamedTypeSpecifier()
    xmlElement.attributes["localId"]?.let { result.localId = it }
    xmlElement.attributes["locator"]?.let { result.locator = it }
    xmlElement.attributes["resultTypeName"]?.let { result.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
    xmlElement.attributes["name"]?.let { result.name = xmlAttributeValueToQName(it, namespaces) }

    for (xmlChild in xmlElement.children) {
        if (xmlChild is XmlNode.Element) {
            // Child tags are resolved with the merged prefixes and any unrecognised child is
            // ignored. Annotations accumulate in document order, and a repeated
            // resultTypeSpecifier keeps only the last one.
            when (xmlAttributeValueToQName(xmlChild.tagName, namespaces)) {
                QName("urn:hl7-org:elm:r1", "annotation") -> result.annotation.add(CqlToElmBase.fromXmlElement(xmlChild, namespaces))
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> result.resultTypeSpecifier = TypeSpecifier.fromXmlElement(xmlChild, namespaces)
            }
        }
    }

    return result
}

fun NamedTypeSpecifier.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val xmlAttributes = mutableMapOf<String, String>()
    if (withXsiType) {
        // The xsi:type attribute records the concrete type so a reader can tell it apart when
        // tagName names a more general element.
        xmlAttributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(
                QName("urn:hl7-org:elm:r1", "NamedTypeSpecifier"), namespaces, defaultNamespaces)
    }
    localId?.let { xmlAttributes["localId"] = it }
    locator?.let { xmlAttributes["locator"] = it }
    resultTypeName?.let { xmlAttributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
    name?.let { xmlAttributes["name"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }

    val xmlChildren = mutableListOf<XmlNode>()
    // Nested elements are written without xsi:type, with annotations before resultTypeSpecifier.
    _annotation?.forEach { xmlChildren.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
    resultTypeSpecifier?.let { xmlChildren.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }

    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), xmlAttributes, xmlChildren)
}

fun NamedTypeSpecifier.Companion.fromJsonObject(jsonObject: JsonObject): NamedTypeSpecifier {
    jsonObject["type"]
            ?.let { it as? JsonPrimitive }?.let { if (it.isString) {
                // TODO: Compare to actual type
            } }
    val result = NamedTypeSpecifier()
    // A missing key or a non-primitive value leaves the field unchanged, and a JSON null keeps it
    // null. content yields the primitive's text, so a number is read as its digits.
    jsonObject["localId"]?.let { it as? JsonPrimitive }?.let { if (it !is JsonNull) result.localId = it.content }
    jsonObject["locator"]?.let { it as? JsonPrimitive }?.let { if (it !is JsonNull) result.locator = it.content }
    jsonObject["resultTypeName"]?.let { it as? JsonPrimitive }?.let { if (it !is JsonNull) result.resultTypeName = jsonStringToQName(it.content) }
    // Names are read with jsonStringToQName from the string written by toJsonObject, which uses
    // QName.toString and therefore the "{namespaceURI}localPart" form.
    jsonObject["name"]?.let { it as? JsonPrimitive }?.let { if (it !is JsonNull) result.name = jsonStringToQName(it.content) }
    // Array entries that are not objects are skipped rather than rejected.
    jsonObject["annotation"]?.let { it as? JsonArray }?.forEach { (it as? JsonObject)?.let { result.annotation.add(CqlToElmBase.fromJsonObject(it)) } }
    jsonObject["resultTypeSpecifier"]?.let { it as? JsonObject }?.let { result.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it) }
    return result
}

fun NamedTypeSpecifier.toJsonObject(withType: Boolean): JsonObject {
    val map = mutableMapOf<String, JsonElement>()
    if (withType) {
        // The type discriminator is written only when the caller asks for it; nested objects are
        // always written without one.
        map["type"] = JsonPrimitive("NamedTypeSpecifier")
    }
    localId?.let { map["localId"] = JsonPrimitive(it) }
    locator?.let { map["locator"] = JsonPrimitive(it) }
    resultTypeName?.let { map["resultTypeName"] = JsonPrimitive(it.toString()) }
    name?.let { map["name"] = JsonPrimitive(it.toString()) }
    val annotationElements = _annotation?.map { it.toJsonObject(false) } ?: listOf()
    // Unlike the other keys, annotation is always present and becomes an empty array when there
    // are no annotations.
    map["annotation"] = JsonArray(annotationElements)
    resultTypeSpecifier?.let { map["resultTypeSpecifier"] = it.toJsonObject(false) }
    return JsonObject(map)
}
