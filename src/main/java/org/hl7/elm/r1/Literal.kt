/*
 * Models an ELM literal as a mutable object that adds a type QName and a textual value to the
 * Expression fields, and converts it to and from XML nodes and JSON objects. The fluent with*
 * setters change and return the same instance. Equality and hashing add valueType and value to
 * what Expression already compares. The XML reader resolves prefixed names against namespace
 * declarations gathered down the element tree, and the writer maps QNames back to prefixed strings
 * through the namespace maps it is given.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.serializing.XmlNode
import org.cqframework.cql.shared.serializing.jsonStringToQName
import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import org.hl7.cql_annotations.r1.CqlToElmBase
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement
import org.cqframework.cql.shared.JsOnlyExport
import kotlin.collections.List

@JsOnlyExport
open class Literal : Expression() {

    /**
     * Qualified name of the literal's type; when it is null it is left out of both XML and JSON
     * output.
     */
    var valueType: QName? = null

    /**
     * The literal's text, kept as a string whatever its type; JSON numbers or booleans are stored
     * as their text content.
     */
    var value: String? = null

    /**
     * Each with* setter mutates this instance and returns it so calls chain; the overrides keep
     * the chain typed as Literal.
     */
    open fun withValueType(value: QName?): Literal {
        valueType = value
        return this
    }

    open fun withValue(value: String?): Literal {
        this.value = value
        return this
    }

    override fun withLocalId(value: String?): Literal {
        localId = value
        return this
    }

    override fun withLocator(value: String?): Literal {
        locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Literal {
        resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): Literal {
        // Copies the argument into a new mutable list, so later changes to the caller's list do
        // not reach this literal.
        annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Literal {
        resultTypeSpecifier = value
        return this
    }

    /**
     * Two literals are equal only when super.equals holds and both valueType and value match,
     * where null matches null.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Literal) {
            return false
        }
        if (!super.equals(other)) {
            return false
        }
        if (valueType != other.valueType) {
            return false
        }
        if (value != other.value) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        // For example, an inherited hash of 5, a null valueType and a value hashing to 7 give
        // 31*(31*5+0)+7 = 4812.
        var result = super.hashCode()
        result = 31 * result + (valueType?.hashCode() ?: 0)
        result = 31 * result + (value?.hashCode() ?: 0)
        return result
    }

    companion object
}

fun Literal.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Literal {
    // Namespace declarations on this element override those inherited from the parent
    val inNamespacesForChildrenAttributes = xmlElement.attributes.filterKeys { it == "xmlns" || it.startsWith("xmlns:") }
    // Keys xmlns and xmlns:a become the prefixes "" and a, the empty prefix standing for the
    // default namespace. Because the right-hand map of + wins, a declaration here overrides the
    // parent's declaration for the same prefix, and the merged map is passed to every child.
    val inNamespacesForChildrenFromAttributes = inNamespacesForChildrenAttributes.entries.map { it.key.substringAfter(":", "") to it.value }.toMap()
    val inNamespacesForChildren = namespacesFromParent + inNamespacesForChildrenFromAttributes
    val xsiType = inNamespacesForChildren.entries.find { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.let { xmlElement.attributes["${it.key}:type"] }

    val result = Literal()
    xmlElement.attributes["localId"]?.let { result.localId = it }
    xmlElement.attributes["locator"]?.let { result.locator = it }
    // Prefixed values resolve only if their prefix is declared on this element or an ancestor.
    xmlElement.attributes["resultTypeName"]?.let { result.resultTypeName = xmlAttributeValueToQName(it, inNamespacesForChildren) }
    xmlElement.attributes["valueType"]?.let { result.valueType = xmlAttributeValueToQName(it, inNamespacesForChildren) }
    xmlElement.attributes["value"]?.let { result.value = it }
    xmlElement.children.forEach { child ->
        if (child is XmlNode.Element) {
            // Tags are resolved to QNames before matching; other names and non-element nodes are
            // skipped.
            when (xmlAttributeValueToQName(child.tagName, inNamespacesForChildren)) {
                // Annotations are appended in document order; if resultTypeSpecifier repeats, only
                // the last one is kept.
                QName("urn:hl7-org:elm:r1", "annotation") -> result.annotation.add(CqlToElmBase.fromXmlElement(child, inNamespacesForChildren))
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> result.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, inNamespacesForChildren)
            }
        }
    }

    return result
}

fun Literal.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes: MutableMap<String, String> = mutableMapOf()
    // Adds an xsi:type naming Literal, with both names rendered through the namespace maps.
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Literal"), namespaces, defaultNamespaces)
    }
    this.localId?.let { attributes["localId"] = it }
    this.locator?.let { attributes["locator"] = it }
    this.resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
    this.valueType?.let { attributes["valueType"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
    this.value?.let { attributes["value"] = it }
    val children: MutableList<XmlNode> = mutableListOf()
    // Annotations are written before resultTypeSpecifier and without xsi:type; a null backing list
    // writes none.
    this._annotation?.forEach { child -> children.add(child.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
    this.resultTypeSpecifier?.let { child -> children.add(child.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

fun Literal.Companion.fromJsonObject(jsonObject: JsonObject): Literal {
    jsonObject["type"]?.let { if (it is JsonPrimitive && it.isString) {} }

    val result = org.hl7.elm.r1.Literal()
    // JsonNull is itself a JsonPrimitive, so the extra check leaves keys with a null value unset;
    // values that are not primitives are ignored.
    jsonObject["localId"]?.let { if (it is JsonPrimitive && it !is JsonNull) { result.localId = it.content } }
    jsonObject["locator"]?.let { if (it is JsonPrimitive && it !is JsonNull) { result.locator = it.content } }
    jsonObject["resultTypeName"]?.let { if (it is JsonPrimitive && it !is JsonNull) { result.resultTypeName = jsonStringToQName(it.content) } }
    jsonObject["valueType"]?.let { if (it is JsonPrimitive && it !is JsonNull) { result.valueType = jsonStringToQName(it.content) } }
    jsonObject["value"]?.let { if (it is JsonPrimitive && it !is JsonNull) { result.value = it.content } }
    // Only object entries are read from an annotation array; other entries, and a value that is
    // not an array, are dropped.
    jsonObject["annotation"]?.let { if (it is JsonArray) {it.forEach { child -> if (child is JsonObject) {result.annotation.add(CqlToElmBase.fromJsonObject(child))}}} }
    jsonObject["resultTypeSpecifier"]?.let { if (it is JsonObject) { result.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it) } }

    return result
}

/**
 * Writes only the scalar fields that are not null; QName.toString gives the {namespace}local form,
 * or just the local part when there is no namespace.
 */
fun Literal.toJsonObject(withType: Boolean): JsonObject {
    val result: MutableMap<String, JsonElement> = mutableMapOf()
    if (withType) {
        result["type"] = JsonPrimitive("Literal")
    }
    localId?.let { result["localId"] = JsonPrimitive(it) }
    locator?.let { result["locator"] = JsonPrimitive(it) }
    resultTypeName?.let { result["resultTypeName"] = JsonPrimitive(it.toString()) }
    valueType?.let { result["valueType"] = JsonPrimitive(it.toString()) }
    value?.let { result["value"] = JsonPrimitive(it) }
    // Unlike the other fields, annotation is always written, as an empty array when no list
    // exists.
    result["annotation"] = JsonArray(_annotation?.map {it.toJsonObject(false)} ?: emptyList())
    resultTypeSpecifier?.let { result["resultTypeSpecifier"] = it.toJsonObject(false) }
    return JsonObject(result)
}
