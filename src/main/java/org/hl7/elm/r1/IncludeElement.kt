/*
 * Models an ELM include element as a mutable object and converts it to and from XML nodes and JSON
 * objects. The class adds five optional fields to the inherited ones. Fluent with-setters fill
 * these fields, and equals and hashCode compare and hash them after the superclass values. Four
 * top-level extension functions do the conversion. The readers start from an empty instance and
 * assign only what the input holds, the writers emit only non-null fields, and all four hand
 * annotation and resultTypeSpecifier to those types' own converters.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean

import org.cqframework.cql.shared.serializing.XmlNode
import org.cqframework.cql.shared.serializing.jsonStringToQName
import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName
import org.hl7.cql_annotations.r1.CqlToElmBase
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.toXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.cqframework.cql.shared.JsOnlyExport
import kotlin.collections.List

@JsOnlyExport
public open class IncludeElement : Element() {
    public var includeFrom: String? = null

    /**
     * Stored as a QName: the XML codec resolves and writes it through namespace prefixes, while
     * JSON writes QName.toString() and reads it back with jsonStringToQName.
     */
    public var relatedDataType: QName? = null

    public var relatedProperty: String? = null

    public var relatedSearch: String? = null

    /**
     * Serialized under the name "isReverse".
     */
    public var reverse: Boolean? = null

    /**
     * Each with-setter assigns one field and returns the same instance so calls can be chained.
     * The overrides narrow the return type to IncludeElement.
     */
    public open fun withIncludeFrom(`value`: String?): IncludeElement {
        this.includeFrom = `value`
        return this
    }

    public open fun withRelatedDataType(`value`: QName?): IncludeElement {
        this.relatedDataType = `value`
        return this
    }

    public open fun withRelatedProperty(`value`: String?): IncludeElement {
        this.relatedProperty = `value`
        return this
    }

    public open fun withRelatedSearch(`value`: String?): IncludeElement {
        this.relatedSearch = `value`
        return this
    }

    public open fun withReverse(`value`: Boolean?): IncludeElement {
        this.reverse = `value`
        return this
    }

    public override fun withLocalId(`value`: String?): IncludeElement {
        this.localId = `value`
        return this
    }

    public override fun withLocator(`value`: String?): IncludeElement {
        this.locator = `value`
        return this
    }

    public override fun withResultTypeName(`value`: QName?): IncludeElement {
        this.resultTypeName = `value`
        return this
    }

    /**
     * toMutableList makes a new list, so later changes to the caller's list do not reach this
     * instance.
     */
    public override fun withAnnotation(values: List<CqlToElmBase>): IncludeElement {
        this.annotation = values.toMutableList()
        return this
    }

    public override fun withResultTypeSpecifier(`value`: TypeSpecifier?): IncludeElement {
        this.resultTypeSpecifier = `value`
        return this
    }

    /**
     * Any object that is not an IncludeElement is unequal, and the own fields are compared only
     * after super.equals agrees.
     */
    public override fun equals(other: Any?): Boolean {
        if (other is IncludeElement) {
            if (!super.equals(other)) {
                return false
            }
            if (this.includeFrom != other.includeFrom) {
                return false
            }
            if (this.relatedDataType != other.relatedDataType) {
                return false
            }
            if (this.relatedProperty != other.relatedProperty) {
                return false
            }
            if (this.relatedSearch != other.relatedSearch) {
                return false
            }
            if (this.reverse != other.reverse) {
                return false
            }
            return true
        }
        return false
    }

    /**
     * Starts from the superclass hash and folds in the same five fields that equals compares, each
     * step being result = 31*result + fieldHash with null counting as 0, so equal instances get
     * equal hashes.
     */
    public override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        result = 31*result + (this.includeFrom?.hashCode() ?: 0)
        result = 31*result + (this.relatedDataType?.hashCode() ?: 0)
        result = 31*result + (this.relatedProperty?.hashCode() ?: 0)
        result = 31*result + (this.relatedSearch?.hashCode() ?: 0)
        result = 31*result + (this.reverse?.hashCode() ?: 0)
        return result
    }

    /**
     * Empty, but it gives the extension readers a receiver, so callers write
     * IncludeElement.fromXmlElement(...) or IncludeElement.fromJsonObject(...).
     */
    public companion object {}
}

/**
 * Reads one XML element into a new instance, using the prefix-to-URI bindings inherited from
 * ancestors plus any this element declares, and passes the merged bindings on to nested readers.
 */
fun `IncludeElement`.Companion.fromXmlElement(xmlElement: `XmlNode`.Element, namespacesFromParent: Map<String, String>): `IncludeElement` {
    // Turns namespace declarations into prefix bindings: "xmlns" has no colon, so substringAfter
    // yields the empty default-prefix key, and "xmlns:a" yields "a".
    val namespaceOverrides = xmlElement.attributes.filter {
            it.key == "xmlns" || it.key.startsWith("xmlns:")
        }.map { entry -> entry.key.substringAfter(":", "") to entry.value }
        .toMap()
    // On a key clash the right-hand map wins, so a prefix redeclared on this element shadows the
    // parent's binding for it and for its children.
    val namespaces = namespacesFromParent + namespaceOverrides
    val xsiEntry = namespaces.entries.firstOrNull { entry -> entry.value == "http://www.w3.org/2001/XMLSchema-instance" }
    val xsiTypeAttr = xsiEntry?.key?.let {
            k -> xmlElement.attributes["$k:type"]
    }
    val instance = `IncludeElement`()

    xmlElement.attributes["localId"]?.let { instance.localId = it }
    xmlElement.attributes["locator"]?.let { instance.locator = it }
    // QName-valued attributes are resolved against the merged map, so prefixes declared on this
    // very element are honoured.
    xmlElement.attributes["resultTypeName"]?.let { instance.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
    xmlElement.attributes["includeFrom"]?.let { instance.includeFrom = it }
    xmlElement.attributes["relatedDataType"]?.let { instance.relatedDataType = xmlAttributeValueToQName(it, namespaces) }
    xmlElement.attributes["relatedProperty"]?.let { instance.relatedProperty = it }
    xmlElement.attributes["relatedSearch"]?.let { instance.relatedSearch = it }
    // String.toBoolean is true only for "true" in any letter case, so "1" or "yes" become false
    // rather than failing.
    xmlElement.attributes["isReverse"]?.let { instance.reverse = it.toBoolean() }
    // Text and other non-element nodes are skipped. Repeated annotation children are appended in
    // document order, and a later resultTypeSpecifier child overwrites an earlier one.
    xmlElement.children.forEach { node ->
        if (node is `XmlNode`.Element) {
            val namespace = xmlAttributeValueToQName(node.tagName, namespaces)
            when(namespace) {
                QName("urn:hl7-org:elm:r1", "annotation") -> instance.annotation.add(`CqlToElmBase`.fromXmlElement(node, namespaces))
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> instance.resultTypeSpecifier = `TypeSpecifier`.fromXmlElement(node, namespaces)
                else -> {
                    // Ignore this child
                }
            }
        }
    }

    return instance
}

/**
 * Writes this instance as an XML element named by tagName, turning QNames into prefixed strings
 * through the given namespace maps.
 */
fun `IncludeElement`.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): `XmlNode`.Element {
    val attributes = mutableMapOf<String, String>()
    // When requested, adds an xsi:type attribute naming the ELM IncludeElement type, with both the
    // attribute name and the value rendered through the namespace maps.
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(
            QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
            namespaces,
            defaultNamespaces
        )] = qNameToXmlAttributeValue(
            QName("urn:hl7-org:elm:r1", "IncludeElement"),
            namespaces,
            defaultNamespaces
        )
    }

    // Each attribute is written only when its field is non-null, so an unset field leaves no
    // attribute and reads back as null.
    localId?.let {
        attributes["localId"] = it
    }
    locator?.let {
        attributes["locator"] = it
    }
    resultTypeName?.let {
        attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)
    }
    includeFrom?.let {
        attributes["includeFrom"] = it
    }
    relatedDataType?.let {
        attributes["relatedDataType"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)
    }
    relatedProperty?.let {
        attributes["relatedProperty"] = it
    }
    relatedSearch?.let {
        attributes["relatedSearch"] = it
    }
    reverse?.let { value ->
        attributes["isReverse"] = value.toString()
    }
    // Children are written with annotations first, then resultTypeSpecifier, each without
    // xsi:type.
    val children = mutableListOf<`XmlNode`>()
    _annotation?.forEach { it ->
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
    }
    resultTypeSpecifier?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
    }
    return `XmlNode`.Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes,
        children
    )
}

/**
 * Builds a new instance from a JSON object. Missing keys, JSON null and values of the wrong shape
 * all leave the field at its default instead of failing.
 */
fun `IncludeElement`.Companion.fromJsonObject(jsonObject: JsonObject): `IncludeElement` {
    val typeAttr = jsonObject["type"]?.let {
            attr -> when(attr) {
                is JsonPrimitive -> attr.takeIf { it.isString }?.content
                else -> null
            }
    }
    val instance = `IncludeElement`()
    // JsonNull is itself a JsonPrimitive, hence the takeIf. content returns the literal text, so a
    // number 5 is stored as "5".
    jsonObject["localId"]?.let {
            attr -> when(attr) {
                is JsonPrimitive -> attr.takeIf { it !is JsonNull }?.let { instance.localId = attr.content }
                else -> {
                    // Ignore
                }
            }
    }
    jsonObject["locator"]?.let {
            attr -> when(attr) {
                is JsonPrimitive -> attr.takeIf { it !is JsonNull }?.let { instance.locator = attr.content }
                else -> {
                    // Ignore
                }
            }
    }
    jsonObject["resultTypeName"]?.let {
            attr -> when(attr) {
                is JsonPrimitive -> attr.takeIf { it !is JsonNull }?.let { instance.resultTypeName = jsonStringToQName(attr.content) }
                else -> {
                    // Ignore
                }
            }
    }
    jsonObject["includeFrom"]?.let {
            attr -> when(attr) {
                is JsonPrimitive -> attr.takeIf { it !is JsonNull }?.let { instance.includeFrom = attr.content }
                else -> {
                    // Ignore
                }
            }
    }
    jsonObject["relatedDataType"]?.let {
            attr -> when(attr) {
                is JsonPrimitive -> attr.takeIf { it !is JsonNull }?.let { instance.relatedDataType = jsonStringToQName(attr.content) }
                else -> {
                    // Ignore
                }
            }
    }
    jsonObject["relatedProperty"]?.let {
            attr -> when(attr) {
                is JsonPrimitive -> attr.takeIf { it !is JsonNull }?.let { instance.relatedProperty = attr.content }
                else -> {
                    // Ignore
                }
            }
    }
    jsonObject["relatedSearch"]?.let {
            attr -> when(attr) {
                is JsonPrimitive -> attr.takeIf { it !is JsonNull }?.let { instance.relatedSearch = attr.content }
                else -> {
                    // Ignore
                }
            }
    }
    // The boolean accessor accepts only true or false content and throws otherwise, unlike the XML
    // reader's lenient toBoolean.
    jsonObject["isReverse"]?.let {
            attr -> when(attr) {
                is JsonPrimitive -> attr.takeIf { it !is JsonNull }?.let { instance.reverse = attr.boolean }
                else -> {
                    // Ignore
                }
            }
    }
    // Only object elements of the array are decoded and appended in order; strings, numbers or
    // nested arrays inside it are skipped.
    jsonObject["annotation"]?.let {
            array -> when(array) {
                is JsonArray -> array.forEach {
                    when(it) {
                        is JsonObject -> instance.annotation.add(`CqlToElmBase`.fromJsonObject(it))
                        else -> {
                            // Ignore
                        }
                    }
                }
                else -> {
                    // Ignore
                }
            }
    }
    jsonObject["resultTypeSpecifier"]?.let {
            obj -> when(obj) {
                is JsonObject -> instance.resultTypeSpecifier = `TypeSpecifier`.fromJsonObject(obj)
                else -> {
                    // Ignore
                }
            }
    }

    return instance
}

/**
 * Writes this instance as a JSON object. The "type" key is added only when withType is set, and
 * nested objects are always written without it.
 */
fun `IncludeElement`.toJsonObject(withType: Boolean): JsonObject {
    val entries = mutableMapOf<String, `JsonElement`>()
    if (withType) {
        entries["type"] = JsonPrimitive("IncludeElement")
    }
    localId?.let {
        entries["localId"] = JsonPrimitive(it)
    }
    locator?.let {
        entries["locator"] = JsonPrimitive(it)
    }
    resultTypeName?.let {
        // QName.toString yields "{namespaceURI}localPart", or just localPart when the namespace is
        // empty.
        entries["resultTypeName"] = JsonPrimitive(it.toString())
    }
    includeFrom?.let {
        entries["includeFrom"] = JsonPrimitive(it)
    }
    relatedDataType?.let {
        entries["relatedDataType"] = JsonPrimitive(it.toString())
    }
    relatedProperty?.let {
        entries["relatedProperty"] = JsonPrimitive(it)
    }
    relatedSearch?.let {
        entries["relatedSearch"] = JsonPrimitive(it)
    }
    reverse?.let { value ->
        entries["isReverse"] = JsonPrimitive(value)
    }
    // Unlike the other keys, annotation is always written: a fresh instance with withType true
    // gives {"type":"IncludeElement","annotation":[]}.
    entries["annotation"] = JsonArray(_annotation?.map { it.toJsonObject(false) } ?: listOf())
    resultTypeSpecifier?.let {
        entries["resultTypeSpecifier"] = it.toJsonObject(false)
    }
    return JsonObject(entries)
}
