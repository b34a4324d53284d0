/*
 * Models an ELM Sort node that holds an optional source expression and an ordered list of
 * SortByItem keys, and converts it to and from XML element trees and JSON objects. Objects are
 * built either through the chaining with* setters or by the companion's fromXmlElement and
 * fromJsonObject readers, and written by toXmlElement and toJsonObject. The readers append keys
 * through the by getter, which creates the list on demand. The writers read the backing _by and
 * _annotation fields directly, so writing never allocates those lists.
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
import org.cqframework.cql.shared.JsOnlyExport
import kotlin.collections.List

@JsOnlyExport
open class Sort : Expression() {

    /**
     * Optional child expression; when null it is left out of both XML and JSON output.
     */
    var source: Expression? = null

    /**
     * Backing store for by; it stays null until by is read or assigned.
     */
    internal var _by: MutableList<SortByItem>? = null

    /**
     * The getter creates an empty list on first read and never returns null.
     */
    var by: MutableList<SortByItem>
        get() {
            if (_by == null) {
                _by = mutableListOf()
            }
            return _by!!
        }
        set(value) {
            _by = value
        }

    /**
     * Each with* setter mutates this instance and returns it so calls chain; the overrides keep
     * the chain typed as Sort.
     */
    override fun withLocalId(value: String?): Sort {
        localId = value
        return this
    }

    override fun withLocator(value: String?): Sort {
        locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Sort {
        resultTypeName = value
        return this
    }

    open fun withSource(value: Expression?): Sort {
        source = value
        return this
    }

    /**
     * Copies values into a new mutable list, so later changes to the caller's list do not reach
     * this Sort.
     */
    open fun withBy(values: List<SortByItem>): Sort {
        by = values.toMutableList()
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): Sort {
        annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Sort {
        resultTypeSpecifier = value
        return this
    }

    /**
     * by is compared through its getter, so an unset list equals an empty one.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Sort) {
            return false
        }
        if (!super.equals(other)) {
            return false
        }
        if (source != other.source) {
            return false
        }
        if (by != other.by) {
            return false
        }
        return true
    }

    /**
     * Hashes by through its getter to match equals, so an unset list and an empty one give the
     * same hash. The parent hash, source and by are folded in that order with the multiplier 31.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (source?.hashCode() ?: 0)
        result = 31 * result + by.hashCode()
        return result
    }

    companion object
}

fun Sort.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Sort {
    // Namespace declarations on this element override those inherited from the parent
    val namespaces = namespacesFromParent + xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }.map {
        // For example, xmlns:a maps to the key "a", and a bare xmlns has no colon and maps to the
        // empty key.
        it.key.substringAfter(':', "") to it.value
    }.toMap()
    val xsiType = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.let {
        xmlElement.attributes["${it.key}:type"]
    }
    // Attributes are read as plain strings, except resultTypeName, which is resolved to a QName
    // using the merged prefix map.
    val result = Sort().apply {
        localId = xmlElement.attributes["localId"]
        locator = xmlElement.attributes["locator"]
        resultTypeName = xmlElement.attributes["resultTypeName"]?.let { xmlAttributeValueToQName(it, namespaces) }
    }
    for (child in xmlElement.children) {
        if (child is XmlNode.Element) {
            // Tag names are resolved to QNames, so matching depends on the namespace URI rather
            // than the prefix. Text nodes and unmatched elements are skipped.
            val name = xmlAttributeValueToQName(child.tagName, namespaces)
            if (name == QName("urn:hl7-org:elm:r1", "annotation")) {
                result.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
            }
            else if (name == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
                result.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
            }
            else if (name == QName("urn:hl7-org:elm:r1", "source")) {
                // A repeated source child overwrites the earlier one, so the last one wins.
                result.source = Expression.fromXmlElement(child, namespaces)
            }
            else if (name == QName("urn:hl7-org:elm:r1", "by")) {
                // Each by child appends, so sort keys keep their document order.
                result.by.add(SortByItem.fromXmlElement(child, namespaces))
            }
        }
    }
    return result
}

/**
 * Writes attributes, then children in the fixed order annotation, resultTypeSpecifier, source, by,
 * and omits null fields. When withXsiType is true, an xsi:type attribute naming Sort is added.
 * Nested children are always written with withXsiType false.
 */
fun Sort.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    return XmlNode.Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        buildMap {
            if (withXsiType) put(
                qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces),
                qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Sort"), namespaces, defaultNamespaces)
            )
            this@toXmlElement.localId?.let { put(
                "localId",
                it
            ) }
            this@toXmlElement.locator?.let { put(
                "locator",
                it
            ) }
            this@toXmlElement.resultTypeName?.let { put(
                "resultTypeName",
                qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)
            ) }
        },
        buildList {
            this@toXmlElement._annotation?.forEach { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
            this@toXmlElement.resultTypeSpecifier?.let { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
            this@toXmlElement.source?.let { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "source"), false, namespaces, defaultNamespaces)) }
            // Reads _by rather than by, so an unset list adds no children and stays null on the
            // object.
            this@toXmlElement._by?.forEach { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "by"), false, namespaces, defaultNamespaces)) }
        }
    )
}

/**
 * Keys that are missing, null, or of the wrong JSON kind leave the field at its default. Array
 * entries that are not objects are dropped.
 */
fun Sort.Companion.fromJsonObject(jsonObject: JsonObject): Sort {
    // The type discriminator is read but not checked
    jsonObject["type"].let { if ((it as? JsonPrimitive)?.isString == true) { } }
    val result = Sort()
    // JsonNull is itself a JsonPrimitive whose content is the text null, so it is filtered out
    // before content is read.
    result.localId = (jsonObject["localId"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
    result.locator = (jsonObject["locator"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
    result.resultTypeName = (jsonObject["resultTypeName"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content?.let { jsonStringToQName(it) }
    (jsonObject["annotation"] as? JsonArray)?.forEach { if (it is JsonObject) result.annotation.add(CqlToElmBase.fromJsonObject(it)) }
    jsonObject["resultTypeSpecifier"]?.let { if (it is JsonObject) result.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it) }
    jsonObject["source"]?.let { if (it is JsonObject) result.source = Expression.fromJsonObject(it) }
    (jsonObject["by"] as? JsonArray)?.forEach { if (it is JsonObject) result.by.add(SortByItem.fromJsonObject(it)) }
    return result
}

/**
 * Unlike the XML writer, this one always writes annotation and by, using empty arrays when they
 * are unset, while other null fields are omitted. Nested objects are written without a type key.
 */
fun Sort.toJsonObject(withType: Boolean): JsonObject {
    return JsonObject(buildMap {
        if (withType) put("type", JsonPrimitive("Sort"))
        this@toJsonObject.localId?.let { put("localId", JsonPrimitive(it)) }
        this@toJsonObject.locator?.let { put("locator", JsonPrimitive(it)) }
        // QName.toString gives the {namespaceURI}localPart form, or just the local part when there
        // is no namespace.
        this@toJsonObject.resultTypeName?.let { put("resultTypeName", JsonPrimitive(it.toString())) }
        put("annotation", JsonArray(this@toJsonObject._annotation?.map { it.toJsonObject(false) } ?: listOf()))
        this@toJsonObject.resultTypeSpecifier?.let { put("resultTypeSpecifier", it.toJsonObject(false)) }
        this@toJsonObject.source?.let { put("source", it.toJsonObject(false)) }
        put("by", JsonArray(this@toJsonObject._by?.map { it.toJsonObject(false) } ?: listOf()))
    })
}
