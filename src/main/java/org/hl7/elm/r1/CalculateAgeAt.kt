/*
 * Defines the CalculateAgeAt ELM expression node: a BinaryExpression that adds an optional
 * DateTimePrecision, with fluent setters and with equality that also checks the precision. The
 * same node is read from and written to both XML and JSON. The readers start from an empty
 * instance and fill its fields from attributes or keys, adding child nodes to the mutable lists it
 * inherits. The writers do the reverse, skipping null scalar fields. When reading XML, namespace
 * prefixes gathered from enclosing elements are merged with the element's own declarations and
 * passed down to each child, so every child resolves tag names against the same prefixes.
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
import org.cqframework.cql.shared.JsOnlyExport
import kotlin.collections.List

@JsOnlyExport
open class CalculateAgeAt : BinaryExpression() {
    companion object {
    }

    /**
     * Null means no precision was given, so both writers leave it out and hashCode adds 0 for it.
     */
    var precision: DateTimePrecision? = null

    open fun withPrecision(value: DateTimePrecision?): CalculateAgeAt {
        this.precision = value
        return this
    }

    /**
     * These overrides narrow the return type to CalculateAgeAt, so a chain of with-calls keeps
     * access to withPrecision.
     */
    override fun withLocalId(value: String?): CalculateAgeAt {
        localId = value
        return this
    }

    override fun withLocator(value: String?): CalculateAgeAt {
        locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): CalculateAgeAt {
        resultTypeName = value
        return this
    }

    /**
     * toMutableList copies the caller's list, so later edits to the argument do not change this
     * node.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): CalculateAgeAt {
        annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): CalculateAgeAt {
        resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): CalculateAgeAt {
        signature = values.toMutableList()
        return this
    }

    override fun withOperand(values: List<Expression>): CalculateAgeAt {
        operand = values.toMutableList()
        return this
    }

    /**
     * The is-check lets subclass instances compare equal when the inherited fields and the
     * precision match.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is CalculateAgeAt) {
            return false
        }
        if (!super.equals(other)) {
            return false
        }
        if (precision != other.precision) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result: Int = 0
        result = super.hashCode()
        // A null precision adds 0, so a node without precision hashes the same as its
        // BinaryExpression fields combined with 31 times the super hash.
        result = 31 * result + (precision?.hashCode() ?: 0)
        return result
    }
}

internal fun CalculateAgeAt.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): CalculateAgeAt {
    // Turns xmlns declarations into a prefix-to-URI map: "xmlns:a" becomes key "a", while a bare
    // "xmlns" has no colon and takes the fallback given to substringAfter as its key.
    val namespacesFromAttributes = xmlElement.attributes
        .filterKeys { it.equals("xmlns") || it.startsWith("xmlns:") }
        .mapKeys { it.key.substringAfter(":", "") }
    // With map plus, the right-hand map wins, so a prefix this element redeclares overrides the
    // one inherited from its parent.
    val namespaces = namespacesFromParent + namespacesFromAttributes
    val instance = CalculateAgeAt()
    var xsiClassAttr: String? = null
    // Finds which prefix is bound to the schema-instance namespace, so the type attribute can be
    // read under that prefix; if several prefixes are bound to it, the first in map order is used.
    val xsiPrefix = namespaces.entries.firstOrNull { it.value.equals("http://www.w3.org/2001/XMLSchema-instance") }
    if (xsiPrefix != null) {
        xsiClassAttr = xmlElement.attributes["${xsiPrefix.key}:type"]
    }
    xmlElement.attributes["localId"]?.let { instance.localId = it }
    xmlElement.attributes["locator"]?.let { instance.locator = it }
    xmlElement.attributes["resultTypeName"]?.let { instance.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
    xmlElement.attributes["precision"]?.let { instance.precision = DateTimePrecision.fromValue(it) }
    // Text nodes and unknown tags are ignored. Repeated annotation, signature and operand elements
    // are appended in document order, while a later resultTypeSpecifier replaces an earlier one.
    xmlElement.children.forEach { child ->
        if (child is XmlNode.Element) {
            val tagName = xmlAttributeValueToQName(child.tagName, namespaces)
            if (tagName == QName("urn:hl7-org:elm:r1", "annotation")) {
                instance.annotation.add(CqlToElmBase.Companion.fromXmlElement(child, namespaces))
            } else if (tagName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
                instance.resultTypeSpecifier = TypeSpecifier.Companion.fromXmlElement(child, namespaces)
            } else if (tagName == QName("urn:hl7-org:elm:r1", "signature")) {
                instance.signature.add(TypeSpecifier.Companion.fromXmlElement(child, namespaces))
            } else if (tagName == QName("urn:hl7-org:elm:r1", "operand")) {
                instance.operand.add(Expression.Companion.fromXmlElement(child, namespaces))
            }
        }
    }
    return instance
}

/**
 * withXsiType adds an xsi:type attribute naming CalculateAgeAt; every nested child is written with
 * false.
 */
internal fun CalculateAgeAt.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] =
            qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "CalculateAgeAt"), namespaces, defaultNamespaces)
    }
    this.localId?.let { attributes["localId"] = it }
    this.locator?.let { attributes["locator"] = it }
    this.resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
    this.precision?.let { attributes["precision"] = it.value() }
    val children = mutableListOf<XmlNode>()
    // Child elements are written in a fixed order: annotations, then resultTypeSpecifier,
    // signatures and operands.
    this._annotation?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
    this.resultTypeSpecifier?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    this._signature?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces)) }
    this._operand?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces)) }
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

/**
 * The type key is ignored, and any key holding the wrong JSON kind is skipped through the safe
 * casts instead of failing.
 */
internal fun CalculateAgeAt.Companion.fromJsonObject(jsonObject: JsonObject): CalculateAgeAt {
    val typeAttr = jsonObject["type"]
    if (typeAttr is JsonPrimitive && typeAttr.isString) {
        // the type discriminator is read but not checked
    }
    val instance = CalculateAgeAt()
    (jsonObject["localId"] as? JsonPrimitive).let { it?.let { if (it !is JsonNull) instance.localId = it.content } }
    (jsonObject["locator"] as? JsonPrimitive).let { it?.let { if (it !is JsonNull) instance.locator = it.content } }
    (jsonObject["resultTypeName"] as? JsonPrimitive).let { it?.let { if (it !is JsonNull) instance.resultTypeName = jsonStringToQName(it.content) } }
    (jsonObject["precision"] as? JsonPrimitive).let { it?.let { if (it !is JsonNull) instance.precision = DateTimePrecision.fromValue(it.content) } }
    (jsonObject["annotation"] as? JsonArray)?.forEach { (it as? JsonObject)?.let { instance.annotation.add(CqlToElmBase.Companion.fromJsonObject(it)) } }
    (jsonObject["resultTypeSpecifier"] as? JsonObject)?.let { instance.resultTypeSpecifier = TypeSpecifier.Companion.fromJsonObject(it) }
    (jsonObject["signature"] as? JsonArray)?.forEach { (it as? JsonObject)?.let { instance.signature.add(TypeSpecifier.Companion.fromJsonObject(it)) } }
    (jsonObject["operand"] as? JsonArray)?.forEach { (it as? JsonObject)?.let { instance.operand.add(Expression.Companion.fromJsonObject(it)) } }
    return instance
}

/**
 * withType adds a "type" key holding "CalculateAgeAt"; nested children are always written without
 * one.
 */
internal fun CalculateAgeAt.toJsonObject(withType: Boolean): JsonObject {
    val jsonMap = mutableMapOf<String, JsonElement>()
    if (withType)
        jsonMap["type"] = JsonPrimitive("CalculateAgeAt")
    this.localId?.let { jsonMap["localId"] = JsonPrimitive(it) }
    this.locator?.let { jsonMap["locator"] = JsonPrimitive(it) }
    // QName.toString yields the "{namespace}local" form, which jsonStringToQName reads back when
    // loading JSON.
    this.resultTypeName?.let { jsonMap["resultTypeName"] = JsonPrimitive(it.toString()) }
    precision?.let {
        jsonMap["precision"] = JsonPrimitive(it.value())
    }
    // Unlike the scalar fields, the list fields are always written, as empty arrays when their
    // backing lists are null.
    jsonMap["annotation"] = JsonArray((_annotation ?: emptyList<CqlToElmBase>()).map { it.toJsonObject(false) })
    this.resultTypeSpecifier?.let { jsonMap["resultTypeSpecifier"] = it.toJsonObject(false) }
    jsonMap["signature"] = JsonArray((_signature ?: emptyList<TypeSpecifier>()).map { it.toJsonObject(false) })
    jsonMap["operand"] = JsonArray((_operand ?: emptyList<Expression>()).map { it.toJsonObject(false) })
    return JsonObject(jsonMap)
}
