/*
 * Represents an ELM IsFalse expression node and converts it to and from XML element trees and JSON
 * objects. The with* methods mutate the receiver and return it, so calls can be chained, and
 * equality and hashing defer to UnaryExpression. Both parsers start from an empty instance and set
 * only the fields found in the input. Both serializers write only the non-null scalar fields and
 * hand the nested annotation, signature, type specifier and operand to those types' own
 * converters. XML reading needs a namespace map built from the ancestors' declarations plus the
 * element's own.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import org.cqframework.cql.shared.serializing.XmlNode
import org.cqframework.cql.shared.serializing.jsonStringToQName
import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName
import org.hl7.cql_annotations.r1.CqlToElmBase
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement
import kotlin.collections.List
import org.cqframework.cql.shared.JsOnlyExport

/**
 * IsFalse adds no state of its own. The overrides only narrow the return type so that chained
 * with* calls keep the IsFalse type.
 */
@JsOnlyExport
open class IsFalse : UnaryExpression() {

    override fun withLocalId(value: String?): IsFalse {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): IsFalse {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): IsFalse {
        this.resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): IsFalse {
        // toMutableList builds a fresh list, so the caller's list and the stored one can change
        // independently, and any existing annotations are replaced rather than appended to.
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): IsFalse {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): IsFalse {
        // As with annotations, this replaces the whole signature with a new mutable copy of the
        // given list.
        this.signature = values.toMutableList()
        return this
    }

    override fun withOperand(value: Expression?): IsFalse {
        this.operand = value
        return this
    }

    /**
     * IsFalse declares no fields of its own, so beyond the type check the result rests entirely on
     * the superclass comparison.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is IsFalse) return false
        if (!super.equals(other)) return false
        return true
    }

    /**
     * This matches the superclass hash, which stays consistent with equals because no extra fields
     * take part in the comparison.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        return result
    }

    companion object {}
}

fun IsFalse.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): IsFalse {
    // Map plus gives the right side priority, so the element's own declarations override the
    // parent's. "xmlns" maps to the empty prefix and "xmlns:p" maps to "p".
    val namespaces = namespacesFromParent + xmlElement.attributes.filterKeys { it == "xmlns" || it.startsWith("xmlns:") }.mapKeys { it.key.substringAfter(":", "") }
    // The result is null when no prefix in scope is bound to the XML Schema instance namespace.
    val xsiPrefix = namespaces.entries.find { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
    if (xsiPrefix != null) {
        // The xsi:type attribute is looked up but not validated.
        val type = xmlElement.attributes[xsiPrefix + ":type"]
    }

    return IsFalse().apply {
        xmlElement.attributes["localId"]?.let { localId = it }
        xmlElement.attributes["locator"]?.let { locator = it }
        // A prefixed value is resolved against the merged in-scope namespace map, not against the
        // parent's map alone.
        xmlElement.attributes["resultTypeName"]?.let { resultTypeName = xmlAttributeValueToQName(it, namespaces) }
        // Text nodes are ignored, and child elements with an unknown name or a namespace other
        // than ELM are skipped silently. Repeated annotation and signature elements are appended
        // in document order, while for resultTypeSpecifier and operand the last occurrence wins.
        xmlElement.children.forEach {
            if (it is XmlNode.Element) {
                val tag = xmlAttributeValueToQName(it.tagName, namespaces)
                when (tag) {
                    QName("urn:hl7-org:elm:r1", "annotation") -> annotation.add(CqlToElmBase.fromXmlElement(it, namespaces))
                    QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> resultTypeSpecifier = TypeSpecifier.fromXmlElement(it, namespaces)
                    QName("urn:hl7-org:elm:r1", "signature") -> signature.add(TypeSpecifier.fromXmlElement(it, namespaces))
                    QName("urn:hl7-org:elm:r1", "operand") -> operand = Expression.fromXmlElement(it, namespaces)
                }
            }
        }
    }
}

fun IsFalse.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    // Nested children are always written with false here, so only the caller decides whether this
    // element gets an xsi:type naming IsFalse.
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1","IsFalse"), namespaces, defaultNamespaces)
    }

    localId?.let { attributes["localId"] = it }
    locator?.let { attributes["locator"] = it }
    resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }

    val children = mutableListOf<XmlNode>()
    // Unset (null) backing lists produce no child elements. Children are emitted in a fixed order:
    // annotation, resultTypeSpecifier, signature, operand.
    _annotation?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
    resultTypeSpecifier?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    _signature?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces)) }
    operand?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces)) }

    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

fun IsFalse.Companion.fromJsonObject(jsonObject: JsonObject): IsFalse {
    // The "type" entry is inspected but not validated.
    jsonObject["type"]?.let { if (it is JsonPrimitive && it.isString) { } }

    return IsFalse().apply {
        // JsonNull is itself a JsonPrimitive, so it is excluded explicitly. A number or boolean is
        // still accepted and stored as its content string.
        jsonObject["localId"]?.let { jsonElement -> if (jsonElement is JsonPrimitive && jsonElement !is JsonNull) { localId = jsonElement.content } }
        jsonObject["locator"]?.let { jsonElement -> if (jsonElement is JsonPrimitive && jsonElement !is JsonNull) { locator = jsonElement.content } }
        // This parses the string form that toJsonObject writes with QName.toString.
        jsonObject["resultTypeName"]?.let { jsonElement -> if (jsonElement is JsonPrimitive && jsonElement !is JsonNull) { resultTypeName = jsonStringToQName(jsonElement.content) } }
        // Array items that are not objects are dropped, and a non-array value leaves the list
        // untouched.
        jsonObject["annotation"]?.let { if (it is JsonArray) { it.forEach { item -> if (item is JsonObject) { annotation.add(CqlToElmBase.fromJsonObject(item)) } } } }
        jsonObject["resultTypeSpecifier"]?.let { if (it is JsonObject) { resultTypeSpecifier = TypeSpecifier.fromJsonObject(it) } }
        jsonObject["signature"]?.let { if (it is JsonArray) { it.forEach { item -> if (item is JsonObject) { signature.add(TypeSpecifier.fromJsonObject(item)) } } } }
        jsonObject["operand"]?.let { if (it is JsonObject) { operand = Expression.fromJsonObject(it) } }
    }
}

fun org.hl7.elm.r1.IsFalse.toJsonObject (withType: Boolean) =
    JsonObject(buildMap<String, JsonElement> {
        if (withType) put("type", JsonPrimitive("IsFalse"))
        localId?.let { put("localId", JsonPrimitive(it)) }
        locator?.let { put("locator", JsonPrimitive(it)) }
        resultTypeName?.let { put("resultTypeName", JsonPrimitive(it.toString())) }
        // Unlike the scalar fields, annotation and signature are always written, as empty arrays
        // when unset. The nested objects are written without their own type entry.
        put("annotation", JsonArray(_annotation?.map { it.toJsonObject(false) } ?: listOf()))
        resultTypeSpecifier?.let { put("resultTypeSpecifier", it.toJsonObject(false)) }
        put("signature", JsonArray(_signature?.map { it.toJsonObject(false) } ?: listOf()))
        operand?.let { put("operand", it.toJsonObject(false)) }
    })
