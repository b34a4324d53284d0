/*
 * Models an Except node as an n-ary expression with no fields of its own, and converts it to and
 * from an XML element tree and a JSON object. The with* overrides set inherited properties and
 * return the same instance, so they can be chained while keeping the Except type. The XML reader
 * merges namespace declarations, reads the scalar attributes and sorts each child element by
 * qualified name into annotation, resultTypeSpecifier, signature or operand. The writers emit
 * these in that order, and a flag decides whether the type name is included.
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
open class Except : NaryExpression() {
    override fun withLocalId(value: String?): Except {
        this.localId = value
        return this
    }
    override fun withLocator(value: String?): Except {
        this.locator = value
        return this
    }
    override fun withResultTypeName(value: QName?): Except {
        this.resultTypeName = value
        return this
    }
    /**
     * The incoming list is copied into a new mutable list, so later changes to the caller's list
     * do not reach this node, and parsers can append to the field.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): Except {
        this.annotation = values.toMutableList()
        return this
    }
    override fun withResultTypeSpecifier(value: TypeSpecifier?): Except {
        this.resultTypeSpecifier = value
        return this
    }
    override fun withSignature(values: List<TypeSpecifier>): Except {
        this.signature = values.toMutableList()
        return this
    }
    /**
     * The operand order in the list is kept as given, which matters because the operands of an
     * except are not interchangeable.
     */
    override fun withOperand(values: List<Expression>): Except {
        this.operand = values.toMutableList()
        return this
    }
    /**
     * Except adds no fields, so equality is the superclass check plus requiring other to be an
     * Except.
     */
    override fun equals(other: Any?): Boolean {
        return other is Except &&
            super.equals(other)
    }
    /**
     * Returns the superclass hash unchanged, which keeps it consistent with equals, since Except
     * compares no extra state.
     */
    override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        return result
    }
    /**
     * The empty companion lets serialization functions be declared as Except.Companion
     * extensions.
     */
    companion object
}

/**
 * Builds the prefix-to-URI map for this element by turning each xmlns attribute into a prefix key:
 * "xmlns:t" gives "t", and a bare "xmlns" gives "" because substringAfter returns its default when
 * there is no colon.
 */
fun Except.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Except {
    // Namespace declarations on this element override those inherited from the parent
    val namespaceOverrides = xmlElement.attributes.filter { (key, _) -> key == "xmlns" || key.startsWith("xmlns:") }.map { (key, value) -> key.substringAfter(":", "") to value }.toMap()
    // Map plus keeps the right-hand value on duplicate keys, so a prefix redeclared on this
    // element shadows the parent's binding.
    val namespaces = namespacesFromParent + namespaceOverrides

    val xsiType = namespaces.entries.find { (_, value) -> value == "http://www.w3.org/2001/XMLSchema-instance" }?.let { (key, _) -> xmlElement.attributes["$key:type"] }

    val result = Except()

    xmlElement.attributes["localId"]?.let { result.localId = it }
    xmlElement.attributes["locator"]?.let { result.locator = it }
    xmlElement.attributes["resultTypeName"]?.let { result.resultTypeName = xmlAttributeValueToQName(it, namespaces) }

    // Non-element children are skipped, and element names outside the four matched ones are
    // ignored. Repeated annotation, signature or operand elements are appended in document order,
    // while a repeated resultTypeSpecifier keeps only the last one.
    xmlElement.children.forEach { child ->
        if (child is XmlNode.Element) {
            // The tag is resolved through the merged namespaces, so a prefixed or
            // default-namespace tag matches as long as its prefix maps to urn:hl7-org:elm:r1.
            val childQName = xmlAttributeValueToQName(child.tagName, namespaces)
            if (childQName == QName("urn:hl7-org:elm:r1", "annotation")) {
                result.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
            } else if (childQName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
                result.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
            } else if (childQName == QName("urn:hl7-org:elm:r1", "signature")) {
                result.signature.add(TypeSpecifier.fromXmlElement(child, namespaces))
            } else if (childQName == QName("urn:hl7-org:elm:r1", "operand")) {
                result.operand.add(Expression.fromXmlElement(child, namespaces))
            }
        }
    }

    return result
}

/**
 * When withXsiType is true, an xsi:type attribute naming Except is added, with its prefix chosen
 * through the given namespace maps. Nested children are always written with the flag off.
 */
fun Except.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Except"), namespaces, defaultNamespaces)
    }
    this.localId?.let { attributes["localId"] = it }
    this.locator?.let { attributes["locator"] = it }
    this.resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)}

    val children = mutableListOf<XmlNode>()
    // A null backing list produces no child elements, and so does an empty one.
    this._annotation?.forEach { child -> children.add(child.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
    this.resultTypeSpecifier?.let { child -> children.add(child.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    this._signature?.forEach { child -> children.add(child.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces)) }
    this._operand?.forEach { child -> children.add(child.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces)) }

    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

/**
 * Every property is optional, and a value of the wrong JSON kind is ignored rather than rejected.
 * Array items that are not objects are skipped.
 */
fun Except.Companion.fromJsonObject(jsonObject: JsonObject): Except {
    val typeProperty = jsonObject["type"]
    if (typeProperty is JsonPrimitive && typeProperty.isString) {
    }

    val result = Except()

    // JsonNull is itself a JsonPrimitive in kotlinx.serialization, so it must be excluded
    // explicitly, or a null would be stored as its content string.
    jsonObject["localId"]?.let { if (it is JsonPrimitive && it !is JsonNull) {
        result.localId = it.content
    }}

    jsonObject["locator"]?.let { if (it is JsonPrimitive && it !is JsonNull) {
        result.locator = it.content
    }}

    jsonObject["resultTypeName"]?.let { if (it is JsonPrimitive && it !is JsonNull) {
        result.resultTypeName = jsonStringToQName(it.content)
    }}

    jsonObject["annotation"]?.let { if (it is JsonArray) {
        it.forEach { item -> if (item is JsonObject) result.annotation.add(CqlToElmBase.fromJsonObject(item)) }
    }}

    jsonObject["resultTypeSpecifier"]?.let { if (it is JsonObject) {
        result.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
    }}

    jsonObject["signature"]?.let { if (it is JsonArray) {
        it.forEach { item -> if (item is JsonObject) result.signature.add(TypeSpecifier.fromJsonObject(item)) }
    }}

    jsonObject["operand"]?.let { if (it is JsonArray) {
        it.forEach { item -> if (item is JsonObject) result.operand.add(Expression.fromJsonObject(item)) }
    }}

    return result
}

/**
 * When withType is true, "type": "Except" is added, while nested objects are written without it.
 * Scalar properties are left out when they are null, but the three list properties are always
 * written, so an Except with no operands still yields "operand": [].
 */
fun Except.toJsonObject(withType: Boolean): JsonObject {
    val jsonProperties = mutableMapOf<String, JsonElement>()

    if (withType) {
        jsonProperties["type"] = JsonPrimitive("Except")
    }

    this.localId?.let { jsonProperties["localId"] = JsonPrimitive(it) }
    this.locator?.let { jsonProperties["locator"] = JsonPrimitive(it) }
    // QName.toString gives the "{namespace}local" form, for example QName("urn:hl7-org:elm:r1",
    // "Boolean") becomes "{urn:hl7-org:elm:r1}Boolean", and fromJsonObject passes this string to
    // jsonStringToQName.
    this.resultTypeName?.let { jsonProperties["resultTypeName"] = JsonPrimitive(it.toString()) }
    jsonProperties["annotation"] = JsonArray((this._annotation?.map { item -> item.toJsonObject(false) } ?: listOf<JsonElement>()))
    this.resultTypeSpecifier?.let { jsonProperties["resultTypeSpecifier"] = it.toJsonObject(false) }
    jsonProperties["signature"] = JsonArray((this._signature?.map { item -> item.toJsonObject(false) } ?: listOf<JsonElement>()))
    jsonProperties["operand"] = JsonArray((this._operand?.map { item -> item.toJsonObject(false) } ?: listOf<JsonElement>()))

    return JsonObject(jsonProperties)
}
