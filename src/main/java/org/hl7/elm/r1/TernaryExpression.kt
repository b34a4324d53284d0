/*
 * Defines the abstract ELM operator that keeps its three operands in one list, with fluent
 * setters, value equality and XML and JSON conversion. Each with* setter assigns a field on the
 * same instance and returns it, so calls can be chained. The reading functions look for a type
 * marker, an xsi:type attribute in XML or a "type" string in JSON, and hand off to ReplaceMatches,
 * the one concrete subtype named here. Without a recognised marker they throw, because the
 * abstract class cannot be built itself. The writing functions delegate to ReplaceMatches in the
 * same way and otherwise emit the fields directly.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import org.cqframework.cql.shared.serializing.XmlNode
import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement
import kotlin.collections.List
import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase

/**
 * An operator over three operands, held in one list.
 */
@JsOnlyExport
abstract class TernaryExpression : OperatorExpression() {

    /**
     * Backing field for operand; null means the list was never set or read. The serializers read
     * this field directly, so an untouched list produces no XML children, while JSON still writes
     * an empty array.
     */
    internal var _operand: MutableList<Expression>? = null
    /**
     * The getter creates an empty list on first read and never returns null.
     */
    var operand: MutableList<Expression>
        get() { if (_operand == null) { _operand = mutableListOf() }; return _operand!! }
        set(value) { _operand = value }

    /**
     * Overrides narrow the return type to TernaryExpression so chained calls keep this type.
     */
    override fun withLocalId(value: String?): TernaryExpression {
        localId = value
        return this
    }
    override fun withLocator(value: String?): TernaryExpression {
        locator = value
        return this
    }
    override fun withResultTypeName(value: QName?): TernaryExpression {
        resultTypeName = value
        return this
    }
    /**
     * toMutableList makes a new list, so later changes to the caller's list do not reach this
     * node.
     */
    open fun withOperand(values: List<Expression>): TernaryExpression {
        operand = values.toMutableList()
        return this
    }
    override fun withAnnotation(values: List<CqlToElmBase>): TernaryExpression {
        annotation = values.toMutableList()
        return this
    }
    override fun withResultTypeSpecifier(value: TypeSpecifier?): TernaryExpression {
        resultTypeSpecifier = value
        return this
    }
    override fun withSignature(values: List<TypeSpecifier>): TernaryExpression {
        signature = values.toMutableList()
        return this
    }
    /**
     * Reading operand through the getter creates empty lists on both sides, so a null list and an
     * empty list compare equal, and the check leaves both objects with non-null backing fields.
     */
    override fun equals(other: Any?): Boolean {
        return when (other) {
            is TernaryExpression -> {
                if (!super.equals(other)) return false
                if (operand != other.operand) return false
                true
            }
            else -> false
        }
    }

    /**
     * Uses the same fields as equals, so equal objects hash alike; a null operand list hashes as
     * an empty one.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + operand.hashCode()
        return result
    }

    companion object
}

/**
 * Declarations on this element are merged over the parent's, and on a clash the element's own
 * binding wins. "xmlns:xsi" becomes key "xsi", and a plain "xmlns" becomes the empty key because
 * it has no colon.
 */
fun TernaryExpression.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): TernaryExpression {
    val namespaceOverrides = xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:")}.map { Pair(it.key.substringAfter(":", ""), it.value) }.toMap()
    val namespaces = namespacesFromParent + namespaceOverrides
    // Looks for any prefix bound to the XML Schema instance namespace and reads "<prefix>:type".
    // If no such prefix is bound, xsiType stays null and the call ends in the exception below.
    val xsiType = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.let { xmlElement.attributes["${it.key}:type"] }

    if (xsiType != null) {
        val xsiTypeQName = xmlAttributeValueToQName(xsiType, namespaces)
        // The attribute value is resolved to a full QName, so the prefix chosen for the ELM
        // namespace does not affect matching. Only ReplaceMatches is recognised.
        when (xsiTypeQName) {
            QName("urn:hl7-org:elm:r1", "ReplaceMatches") -> return ReplaceMatches.fromXmlElement(xmlElement, namespaces)
        }
    }
    // Reached when there is no type marker or an unknown one.
    throw IllegalStateException("Cannot deserialize abstract class org.hl7.elm.r1.TernaryExpression")
}

/**
 * ReplaceMatches is always written with its xsi:type, whatever withXsiType says, so reading it
 * back can find the subtype.
 */
fun TernaryExpression.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    when (this) {
        is ReplaceMatches -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    // Attributes are added only for non-null values; QNames are written in prefixed form using the
    // given namespace maps.
    val attributes = buildMap {
        if (withXsiType) this[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "TernaryExpression"), namespaces, defaultNamespaces)
        this@toXmlElement.localId?.also { this["localId"] = it }
        this@toXmlElement.locator?.also { this["locator"] = it }
        this@toXmlElement.resultTypeName?.also { this["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
    }
    // Child order is annotation, resultTypeSpecifier, signature, operand. Reading the backing
    // fields avoids creating lists during output.
    val childNodes = buildList {
        this@toXmlElement._annotation?.also { for (value in it) { this.add(value.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) } }
        this@toXmlElement.resultTypeSpecifier?.also { this.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
        this@toXmlElement._signature?.also { for (value in it) { this.add(value.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces)) } }
        this@toXmlElement._operand?.also { for (value in it) { this.add(value.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces)) } }
    }
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, childNodes)
}

/**
 * A missing "type", or one that is not a JSON string, skips dispatch and throws.
 */
fun TernaryExpression.Companion.fromJsonObject(jsonObject: JsonObject): TernaryExpression {
    val jsonType = jsonObject["type"]
    if (jsonType != null && jsonType is JsonPrimitive && jsonType.isString) {
        when (jsonType.content) {
            "ReplaceMatches" -> return ReplaceMatches.fromJsonObject(jsonObject)
        }
    }
    throw IllegalStateException("Cannot deserialize abstract class org.hl7.elm.r1.TernaryExpression")
}

fun TernaryExpression.toJsonObject(withType: Boolean): JsonObject {
    when (this) {
        is ReplaceMatches -> return this.toJsonObject(true)
    }
    // Lists are always written as arrays, empty when unset. resultTypeName uses QName's string
    // form: the namespace in braces followed by the local part.
    return JsonObject(buildMap {
        if (withType) this["type"] = JsonPrimitive("TernaryExpression")
        this@toJsonObject.localId?.also { this["localId"] = JsonPrimitive(it) }
        this@toJsonObject.locator?.also { this["locator"] = JsonPrimitive(it) }
        this@toJsonObject.resultTypeName?.also { this["resultTypeName"] = JsonPrimitive(it.toString()) }
        this["annotation"] = JsonArray((this@toJsonObject._annotation?.let { it.map  { value -> value.toJsonObject(false) } } ?: listOf()))
        this@toJsonObject.resultTypeSpecifier?.also { this["resultTypeSpecifier"] = it.toJsonObject(false) }
        this["signature"] = JsonArray((this@toJsonObject._signature?.let { it.map  { value -> value.toJsonObject(false) } } ?: listOf()))
        this["operand"] = JsonArray((this@toJsonObject._operand?.let { it.map  { value -> value.toJsonObject(false) } } ?: listOf()))
    })
}
