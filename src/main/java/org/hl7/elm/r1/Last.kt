/*
 * Models the ELM Last operator node and converts it to and from XML element trees and JSON
 * objects. The with-setters change the instance and return it, so calls can be chained. equals and
 * hashCode combine the inherited fields with orderBy and source. The four extension functions form
 * two round-trip pairs. fromXmlElement and toXmlElement use attributes and child elements in the
 * urn:hl7-org:elm:r1 namespace, while fromJsonObject and toJsonObject use keys of the same names.
 * Each pair hands nested values to the converters of their own types.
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

/**
 * Operator expression with a source operand and an optional orderBy path.
 */
@JsOnlyExport
open class Last : OperatorExpression() {
    /**
     * Stored as plain text with no parsing. XML carries it as the orderBy attribute and JSON as a
     * string value, and a null value leaves the attribute or key out of the output.
     */
    var orderBy: String? = null
    /**
     * The operand expression, written as a single source child element or JSON object. When XML
     * holds several source children, the last one read is kept.
     */
    var source: Expression? = null

    override fun withLocalId(value: String?): Last {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): Last {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Last {
        this.resultTypeName = value
        return this
    }

    /**
     * The given list is copied into a new mutable list, so later changes to the caller's list do
     * not reach this node.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): Last {
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Last {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): Last {
        this.signature = values.toMutableList()
        return this
    }

    open fun withOrderBy(value: String?): Last {
        this.orderBy = value
        return this
    }

    open fun withSource(value: Expression?): Last {
        this.source = value
        return this
    }

    /**
     * Any Last, including a subclass instance, passes the type check. The inherited fields are
     * compared first, and a mismatch there returns before orderBy and source are looked at. Those
     * two are compared with ==, so nested expressions use their own equals.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Last) return false
        if (!super.equals(other)) return false
        if (this.orderBy != other.orderBy) return false
        if (this.source != other.source) return false
        return true
    }

    /**
     * Uses the same fields as equals; a null field counts as 0.
     */
    override fun hashCode(): Int {
        // Worked case: with orderBy and source both null and an inherited hash h, the result is 31
        // * (31 * h), which is 961h.
        var result = super.hashCode()
        result = 31 * result + (this.orderBy?.hashCode() ?: 0)
        result = 31 * result + (this.source?.hashCode() ?: 0)
        return result
    }

    companion object
}

/**
 * Builds a Last from an element's attributes and child elements. Namespace prefixes declared on
 * this element are merged over the parent's before any prefixed name is resolved.
 */
fun Last.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Last {

    // The parent's prefixes go in first and this element's declarations second, so a prefix
    // redeclared here replaces the inherited one. A plain xmlns attribute becomes key "" because
    // substringAfter returns the given "" when there is no colon, and xmlns:e becomes key e.
    val namespaces = buildMap<String, String> {
        putAll(namespacesFromParent)
        putAll(xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
            .mapKeys { (k, _) -> k.substringAfter(":", "") })
    }

    val xsiType = namespaces.entries
        .firstOrNull { (_, namespaceUri) -> namespaceUri == "http://www.w3.org/2001/XMLSchema-instance" }
        ?.let { xmlElement.attributes["${it.key}:type"] }

    val retVal = Last()

    // An attribute that is absent leaves its field unset on the new instance.
    xmlElement.attributes["localId"]?.also { retVal.localId = it }
    xmlElement.attributes["locator"]?.also { retVal.locator = it }
    xmlElement.attributes["resultTypeName"]?.also { retVal.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
    xmlElement.attributes["orderBy"]?.also { retVal.orderBy = it }

    // Only element children count, so text nodes are dropped. Each tag is resolved to a QName
    // through the merged map, so any prefix bound to the ELM namespace matches. annotation and
    // signature children accumulate in document order. For resultTypeSpecifier and source the last
    // occurrence wins, and unknown tags are ignored.
    xmlElement.children.filterIsInstance<XmlNode.Element>().forEach { child ->
        when (xmlAttributeValueToQName(child.tagName, namespaces)) {
            QName("urn:hl7-org:elm:r1", "annotation") -> retVal.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
            QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> retVal.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
            QName("urn:hl7-org:elm:r1", "signature") -> retVal.signature.add(TypeSpecifier.fromXmlElement(child, namespaces))
            QName("urn:hl7-org:elm:r1", "source") -> retVal.source = Expression.fromXmlElement(child, namespaces)
        }
    }

    return retVal
}

/**
 * Inverse of fromXmlElement. When withXsiType is true, an xsi:type attribute naming Last is added
 * so a reader sees the concrete type. Prefixes for every QName are chosen from namespaces and
 * defaultNamespaces.
 */
fun Last.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {

    val xmlAttributes: MutableMap<String, String> = mutableMapOf()

    if (withXsiType) {
        xmlAttributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Last"), namespaces, defaultNamespaces)
    }

    localId?.also { xmlAttributes["localId"] = it }
    locator?.also { xmlAttributes["locator"] = it }
    resultTypeName?.also { xmlAttributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
    orderBy?.also { xmlAttributes["orderBy"] = it }

    // Children are emitted in a fixed order: annotation, resultTypeSpecifier, signature, then
    // source. Every nested element is written with withXsiType false.
    val xmlChildren: MutableList<XmlNode> = mutableListOf()

    // The backing lists are read directly, so a null list adds no children.
    _annotation?.forEach { xmlChildren += it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces) }
    resultTypeSpecifier?.also { xmlChildren += it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces) }
    _signature?.forEach { xmlChildren += it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces) }
    source?.also { xmlChildren += it.toXmlElement(QName("urn:hl7-org:elm:r1", "source"), false, namespaces, defaultNamespaces) }

    return XmlNode.Element(
        tagName = qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes = xmlAttributes,
        children = xmlChildren
    )
}

/**
 * A key that is present but holds the wrong kind of JSON value is ignored rather than raising an
 * error.
 */
fun Last.Companion.fromJsonObject(jsonObject: JsonObject): Last {    

    val jsonType = (jsonObject["type"] as? JsonPrimitive)?.takeIf { it.isString }?.content
    
    val retVal = Last()

    // JsonNull is itself a JsonPrimitive, so the extra check keeps an explicit null from being
    // stored as the text "null". Numbers and booleans are taken as their text content.
    jsonObject["localId"]?.also { if (it is JsonPrimitive && it !is JsonNull) retVal.localId = it.content }
    jsonObject["locator"]?.also { if (it is JsonPrimitive && it !is JsonNull) retVal.locator = it.content }
    jsonObject["resultTypeName"]?.also { if (it is JsonPrimitive && it !is JsonNull) retVal.resultTypeName = jsonStringToQName(it.content) }
    
    jsonObject["orderBy"]?.also { if (it is JsonPrimitive && it !is JsonNull) retVal.orderBy = it.content }
    // Array entries that are not objects are skipped, and the objects that remain are appended in
    // array order.
    jsonObject["annotation"]?.also { if (it is JsonArray) it.forEach { jsonElement -> if (jsonElement is JsonObject) retVal.annotation.add(CqlToElmBase.fromJsonObject(jsonElement)) } }
    jsonObject["resultTypeSpecifier"]?.also { if (it is JsonObject) retVal.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it) }
    jsonObject["signature"]?.also { if (it is JsonArray) it.forEach { jsonElement -> if (jsonElement is JsonObject) retVal.signature.add(TypeSpecifier.fromJsonObject(jsonElement)) } }
    jsonObject["source"]?.also { if (it is JsonObject) retVal.source = Expression.fromJsonObject(it) }

    return retVal
}

/**
 * Scalar fields are omitted when null, but annotation and signature are always written as arrays.
 * They are written as empty arrays when the backing list is null.
 */
fun Last.toJsonObject(withType: Boolean): JsonObject {

    val entries: MutableMap<String, JsonElement> = mutableMapOf()

    if (withType) {
        // The type key is added only on request, and nested values are always written with
        // withType false.
        entries["type"] = JsonPrimitive("Last")
    }

    localId?.also { entries["localId"] = JsonPrimitive(it) }
    locator?.also { entries["locator"] = JsonPrimitive(it) }
    // QName.toString gives "{namespaceURI}localPart", or localPart alone when the namespace is
    // empty.
    resultTypeName?.also { entries["resultTypeName"] = JsonPrimitive(it.toString()) }

    orderBy?.also { entries["orderBy"] = JsonPrimitive(it) }
    entries["annotation"] = JsonArray(_annotation?.map { it.toJsonObject(false) } ?: emptyList())
    resultTypeSpecifier?.also { entries["resultTypeSpecifier"] = it.toJsonObject(false) }
    entries["signature"] = JsonArray(_signature?.map { it.toJsonObject(false) } ?: emptyList())
    source?.also { entries["source"] = it.toJsonObject(false) }

    return JsonObject(entries)
}
