/*
 * Models an ELM using definition, an element that carries a local identifier and a version, and
 * converts it to and from XML and JSON. localIdentifier and version are plain string fields with
 * chaining setters, and the inherited setters are narrowed to return UsingDef. equals and hashCode
 * extend the superclass checks with these two fields. The XML reader merges namespace
 * declarations, then fills a fresh instance from attributes and from annotation and
 * resultTypeSpecifier children. The writer and the JSON pair carry the same fields: attributes in
 * XML, string properties in JSON.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import org.cqframework.cql.shared.JsOnlyExport
import org.cqframework.cql.shared.serializing.XmlNode
import org.hl7.cql_annotations.r1.CqlToElmBase
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement
import kotlin.collections.List

@JsOnlyExport
public open class UsingDef : Element() {
    /**
     * Written as an attribute and as a JSON property of the same name; a null value omits both.
     */
    public var localIdentifier: String? = null

    public var version: String? = null

    /**
     * Sets the field and returns this, so calls chain like builder steps.
     */
    public open fun withLocalIdentifier(value: String?): UsingDef =
        this.also { it.localIdentifier = value }

    public open fun withVersion(value: String?): UsingDef =
        this.also { it.version = value }

    override fun withLocalId(value: String?): UsingDef =
        this.also { it.localId = value }

    override fun withLocator(value: String?): UsingDef =
        this.also { it.locator = value }

    override fun withResultTypeName(value: QName?): UsingDef =
        this.also { it.resultTypeName = value }

    /**
     * Keeps a new mutable copy of values rather than the caller's list.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): UsingDef =
        this.also { it.annotation = values.toMutableList() }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): UsingDef =
        this.also { it.resultTypeSpecifier = value }

    /**
     * Equal only to another UsingDef whose superclass fields, localIdentifier and version all
     * match. Two null values count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other is UsingDef) {
            if (!super.equals(other)) return false
            if (localIdentifier != other.localIdentifier) return false
            if (version != other.version) return false
            return true
        }
        return false
    }

    /**
     * Folds the two fields into the superclass hash with the multiplier 31. With superclass hash h
     * and both fields null, the result is 31 * (31 * h) = 961 * h, with Int wraparound.
     */
    override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        result = 31 * result + (localIdentifier?.hashCode() ?: 0)
        result = 31 * result + (version?.hashCode() ?: 0)
        return result
    }

    public companion object
}

public fun UsingDef.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String,
        String>): UsingDef {
    // Collects only this element's xmlns declarations: xmlns:elm gives the key elm, and a bare
    // xmlns an empty key.
    val namespaceOverrides = xmlElement.attributes.filterKeys { it == "xmlns" || it
            .startsWith("xmlns:") }.mapKeys { it.key.substringAfter(":", "") }
    // The right side wins, so a prefix redeclared here shadows the parent's binding for this
    // element and its children.
    val namespaces: Map<String, String> = (namespacesFromParent + namespaceOverrides)
    val xsiEntry = namespaces.entries.firstOrNull { it.value ==
            "http://www.w3.org/2001/XMLSchema-instance" }
    val xsiPrefix = xsiEntry?.key
    xsiPrefix?.apply {
        val xsiType = xmlElement.attributes["$this:type"]
        if (xsiType != null) {
        }
    }
    val instance = UsingDef()
    // Attributes are read unprefixed, and each missing one leaves its field at the default.
    xmlElement.attributes["localId"]?.apply { instance.localId = this }
    xmlElement.attributes["locator"]?.apply { instance.locator = this }
    // The attribute holds a prefixed name, which is resolved with the merged namespaces.
    xmlElement.attributes["resultTypeName"]?.apply { instance.resultTypeName =
            org.cqframework.cql.shared.serializing.xmlAttributeValueToQName(this, namespaces) }
    // Plain strings, copied as given.
    xmlElement.attributes["localIdentifier"]?.apply { instance.localIdentifier = this }
    xmlElement.attributes["version"]?.apply { instance.version = this }
    // Non-element children and unrecognised tags are skipped. Annotations accumulate in document
    // order. A repeated resultTypeSpecifier keeps the last one.
    xmlElement.children.forEach {
        if (it is XmlNode.Element) {
            val elementName: javax.xml.namespace.QName =
                    org.cqframework.cql.shared.serializing.xmlAttributeValueToQName(it.tagName,
                    namespaces)
            // Names are compared as resolved QNames, so both elm:annotation and an unprefixed
            // annotation under an ELM default namespace match.
            if (elementName ==
                    javax.xml.namespace.QName("urn:hl7-org:elm:r1", "annotation")) {
                instance.annotation.add(CqlToElmBase.fromXmlElement(it, namespaces))
            }
            else {
                if (elementName ==
                        javax.xml.namespace.QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
                    instance.resultTypeSpecifier =
                            TypeSpecifier.fromXmlElement(it, namespaces)
                }
            }
        }
    }
    return instance
}

/**
 * When withXsiType is set, xsi:type="UsingDef" is written with prefixes taken from the given
 * namespace maps. Null fields produce no attribute or child.
 */
public fun UsingDef.toXmlElement(tagName: QName, withXsiType: Boolean,
        namespaces: Map<String, String>, defaultNamespaces: Map<String, String>):
        XmlNode.Element {
    // mutableMapOf keeps insertion order, so attributes come out as xsi:type, localId, locator,
    // resultTypeName, localIdentifier, version.
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        attributes
                .put(org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema-instance",
                "type"), namespaces, defaultNamespaces),
                org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(javax.xml.namespace.QName("urn:hl7-org:elm:r1",
                "UsingDef"), namespaces, defaultNamespaces))
    }
    this.localId?.apply { attributes.put("localId", this) }
    this.locator?.apply { attributes.put("locator", this) }
    this.resultTypeName?.apply { attributes.put("resultTypeName",
            org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(this, namespaces, defaultNamespaces)) }
    this.localIdentifier?.apply { attributes.put("localIdentifier", this) }
    this.version?.apply { attributes.put("version", this) }
    // Only annotations and the resultTypeSpecifier become children. Both are requested without
    // xsi:type, though the TypeSpecifier dispatcher writes one for the specifier.
    val children = mutableListOf<XmlNode>()
    this._annotation?.forEach { children.add(it.toXmlElement(javax.xml.namespace.QName("urn:hl7-org:elm:r1",
            "annotation"), false, namespaces, defaultNamespaces)) }
    this.resultTypeSpecifier?.apply { children.add(this.toXmlElement(javax.xml.namespace.QName("urn:hl7-org:elm:r1",
            "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    return XmlNode.Element(org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(tagName,
            namespaces, defaultNamespaces), attributes, children)
}

/**
 * Each scalar accepts any non-null JSON primitive by its content, so a numeric "version": 4 is
 * stored as "4". A JSON null or an object leaves the field unset.
 */
public fun UsingDef.Companion.fromJsonObject(jsonObject: JsonObject): UsingDef {
    jsonObject["type"]?.apply {
        if (this is JsonPrimitive && this.isString) {
        }
    }
    val instance = UsingDef()
    jsonObject["localId"]?.apply { if (this is JsonPrimitive && this !is
            JsonNull) { instance.localId = this.content } }
    jsonObject["locator"]?.apply { if (this is JsonPrimitive && this !is
            JsonNull) { instance.locator = this.content } }
    jsonObject["resultTypeName"]?.apply { if (this is JsonPrimitive && this !is
            JsonNull) { instance.resultTypeName =
            org.cqframework.cql.shared.serializing.jsonStringToQName(this.content) } }
    jsonObject["localIdentifier"]?.apply { if (this is JsonPrimitive && this !is
            JsonNull) { instance.localIdentifier = this.content } }
    jsonObject["version"]?.apply { if (this is JsonPrimitive && this !is
            JsonNull) { instance.version = this.content } }
    // Annotation entries that are not objects are skipped, and the rest keep their array order.
    jsonObject["annotation"]?.apply { if (this is JsonArray) {
        this.forEach { if (it is JsonObject) {
            instance.annotation.add(CqlToElmBase.fromJsonObject(it))
        } }
    } }
    // The specifier must be an object, and TypeSpecifier.fromJsonObject then needs its type
    // property to choose a subtype.
    jsonObject["resultTypeSpecifier"]?.apply { if (this is JsonObject) {
        instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(this)
    } }
    return instance
}

/**
 * withType adds "type":"UsingDef". Nested objects are always written without it.
 */
public fun UsingDef.toJsonObject(withType: Boolean): JsonObject {
    val elements = mutableMapOf<String, JsonElement>()
    if (withType) {
        elements.put("type", JsonPrimitive("UsingDef"))
    }
    this.localId?.apply { elements.put("localId", JsonPrimitive(this)) }
    this.locator?.apply { elements.put("locator", JsonPrimitive(this)) }
    // QName.toString gives {namespace}localPart, the form the reader passes to jsonStringToQName.
    this.resultTypeName?.apply { elements.put("resultTypeName", JsonPrimitive((this).toString())) }
    this.localIdentifier?.apply { elements.put("localIdentifier", JsonPrimitive(this)) }
    this.version?.apply { elements.put("version", JsonPrimitive(this)) }
    val annotationElement: List<JsonObject> = this._annotation?.map { it.toJsonObject(false)
            } ?: listOf()
    // "annotation" is always written, as an empty array when there is none. Null scalar fields
    // and the specifier are omitted.
    elements.put("annotation", JsonArray(annotationElement))
    this.resultTypeSpecifier?.apply { elements.put("resultTypeSpecifier", this.toJsonObject(false)) }
    return JsonObject(elements)
}
