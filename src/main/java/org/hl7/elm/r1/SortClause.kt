/*
 * SortClause holds an ordered list of SortByItem entries on top of the common Element fields, and
 * converts to and from XML element trees and JSON objects. The list is created lazily, so code
 * that only reads it never sees null. The four extension functions build a fresh SortClause
 * through its setters, or write one out by reading the backing fields directly. Reading the
 * backing fields means serializing does not create empty lists as a side effect.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import org.cqframework.cql.shared.serializing.XmlNode
import org.cqframework.cql.shared.serializing.XmlNode.Element
import org.cqframework.cql.shared.serializing.jsonStringToQName
import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName
import org.hl7.cql_annotations.r1.CqlToElmBase
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement
import org.cqframework.cql.shared.JsOnlyExport
import kotlin.collections.List

@JsOnlyExport
public open class SortClause : org.hl7.elm.r1.Element() {
    /**
     * Stays null until by is read or assigned. The serializers check this field rather than the
     * getter, so an untouched clause writes no by children in XML.
     */
    internal var _by: MutableList<SortByItem>? = null

    /**
     * The getter creates an empty list on first read and never returns null.
     */
    public var by: MutableList<SortByItem>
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
     * Each with-setter assigns one field and returns the same instance so calls can be chained.
     * The overrides narrow the return type to SortClause. The given list is copied, so later
     * changes to the caller's list do not reach this instance.
     */
    public open fun withBy(values: List<SortByItem>): SortClause {
        this.by = values.toMutableList()
        return this
    }

    public override fun withLocalId(`value`: String?): SortClause {
        this.localId = `value`
        return this
    }

    public override fun withLocator(`value`: String?): SortClause {
        this.locator = `value`
        return this
    }

    public override fun withResultTypeName(`value`: QName?): SortClause {
        this.resultTypeName = `value`
        return this
    }

    public override fun withAnnotation(values: List<CqlToElmBase>): SortClause {
        this.annotation = values.toMutableList()
        return this
    }

    public override fun withResultTypeSpecifier(`value`: TypeSpecifier?): SortClause {
        this.resultTypeSpecifier = `value`
        return this
    }

    /**
     * by is compared through its getter, so an unset list equals an empty one.
     */
    public override fun equals(other: Any?): Boolean {
        if (other is SortClause) {
            if (!super.equals(other)) {
                return false
            }
            if (this.by != other.by) {
                return false
            }
            return true
        }
        return false
    }

    /**
     * The hash mixes the parent hash with the list hash, using 31 as the multiplier. Reading by
     * here creates the empty list, so an unset clause and an empty one hash alike, which matches
     * equals.
     */
    public override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        result = 31*result + this.by.hashCode()
        return result
    }

    public companion object {}
}

fun SortClause.Companion.fromXmlElement(xmlElement: Element, namespacesFromParent: Map<String, String>): SortClause {
    // Collects namespace declarations keyed by prefix. For example, xmlns:a maps to key a. A plain
    // xmlns has no colon, so substringAfter returns its fallback and the default namespace gets
    // the empty prefix.
    val xmlNsToNamespace = xmlElement.attributes
        .filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
        .mapKeys { it.key.substringAfter(":", "") }
        .toMap()
    // With map plus, the right-hand side wins, so a declaration on this element overrides a parent
    // binding for the same prefix.
    val namespaces = namespacesFromParent + xmlNsToNamespace
    // xsi:type is looked up but not validated yet
    val xsiPrefix = namespaces.entries.find { (_, ns) ->
        ns == "http://www.w3.org/2001/XMLSchema-instance"
    }?.key
    xsiPrefix?.let { prefix -> xmlElement.attributes[prefix + ":" + "type"] }?.let { _ ->
    }
    val ret = SortClause()
    xmlElement.attributes["localId"]?.let { ret.localId = it }
    xmlElement.attributes["locator"]?.let { ret.locator = it }
    // The attribute text is resolved to a QName through the merged prefix map, so a prefix
    // declared on this element or any ancestor is understood.
    xmlElement.attributes["resultTypeName"]?.let { ret.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
    // Child elements are matched by qualified name after prefix resolution. Text nodes and unknown
    // tags are skipped. Annotation and by children are appended in document order, while a
    // repeated resultTypeSpecifier keeps only the last one.
    xmlElement.children.forEach {
        if (it is Element) {
            when (xmlAttributeValueToQName(it.tagName, namespaces)) {
                QName("urn:hl7-org:elm:r1", "annotation") -> ret.annotation.add(CqlToElmBase.fromXmlElement(it, namespaces))
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> ret.resultTypeSpecifier = TypeSpecifier.fromXmlElement(it, namespaces)
                QName("urn:hl7-org:elm:r1", "by") -> ret.by.add(SortByItem.fromXmlElement(it, namespaces))
            }
        }
    }
    return ret
}

fun SortClause.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): Element {
    val attributes = mutableMapOf<String, String>()
    // The type name and the attribute name are both turned into prefixed text by
    // qNameToXmlAttributeValue, using the two namespace maps.
    if (withXsiType) {
        val xsiType = QName("http://www.w3.org/2001/XMLSchema-instance", "type")
        attributes[qNameToXmlAttributeValue(xsiType, namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "SortClause"), namespaces, defaultNamespaces)
    }
    localId?.let { attributes["localId"] = it }
    locator?.let { attributes["locator"] = it }
    resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
    // Children are written in a fixed order: annotations, then resultTypeSpecifier, then by items.
    // This order does not depend on the order they were read in. Nested elements are written
    // without xsi:type.
    val children = mutableListOf<XmlNode>()
    _annotation?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
    resultTypeSpecifier?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    _by?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "by"), false, namespaces, defaultNamespaces)) }
    return Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes,
        children
    )
}

fun SortClause.Companion.fromJsonObject(jsonObject: JsonObject): SortClause {
    val typeValue = jsonObject.get("type")
    if (typeValue is JsonPrimitive && typeValue.isString) {
        // type is not validated yet
    }
    val ret = SortClause()
    // A JSON null or a non-primitive value leaves the field unset. For any primitive, its content
    // text is taken, so the number 5 becomes "5".
    jsonObject.get("localId")?.let {
        if (it !is JsonNull && it is JsonPrimitive) {
            ret.localId = it.content
        }
    }
    jsonObject.get("locator")?.let {
        if (it !is JsonNull && it is JsonPrimitive) {
            ret.locator = it.content
        }
    }
    jsonObject.get("resultTypeName")?.let {
        if (it !is JsonNull && it is JsonPrimitive) {
            ret.resultTypeName = jsonStringToQName(it.content)
        }
    }
    // Values that are not arrays, and array items that are not objects, are skipped without error.
    jsonObject.get("annotation")?.let {
        if (it is JsonArray) {
            it.forEach { item ->
                if (item is JsonObject) {
                    ret.annotation.add(CqlToElmBase.fromJsonObject(item))
                }
            }
        }
    }
    jsonObject.get("resultTypeSpecifier")?.let {
        if (it is JsonObject) {
            ret.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
        }
    }
    jsonObject.get("by")?.let {
        if (it is JsonArray) {
            it.forEach { item ->
                if (item is JsonObject) {
                    ret.by.add(SortByItem.fromJsonObject(item))
                }
            }
        }
    }
    return ret
}

fun SortClause.toJsonObject(withType: Boolean): JsonObject {
    val entries = mutableMapOf<String, JsonElement>()
    if (withType) {
        entries["type"] = JsonPrimitive("SortClause")
    }
    localId?.let { entries["localId"] = JsonPrimitive(it) }
    locator?.let { entries["locator"] = JsonPrimitive(it) }
    // Written in QName's string form, which puts the namespace in braces ahead of the local part
    // when a namespace is present.
    resultTypeName?.let { entries["resultTypeName"] = JsonPrimitive(it.toString()) }
    // Unlike the XML writer, annotation and by are always present here, as empty arrays when their
    // lists were never created.
    entries["annotation"] = JsonArray(_annotation?.map { it.toJsonObject(false) } ?: listOf())
    resultTypeSpecifier?.let { entries["resultTypeSpecifier"] = it.toJsonObject(false) }
    entries["by"] = JsonArray(_by?.map { it.toJsonObject(false) } ?: listOf())
    return JsonObject(entries)
}
