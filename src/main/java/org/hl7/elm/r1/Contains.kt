/*
 * Models the ELM Contains node as a BinaryExpression that adds an optional precision, and converts
 * it to and from XML element trees and JSON objects. The `with*` setters change the receiver and
 * return it so calls can be chained, and equality builds on the parent's fields. Both readers
 * start from an empty instance and fill only what they find, so absent input leaves defaults in
 * place. Both writers emit attributes or scalars first, then children in a fixed order:
 * annotation, resultTypeSpecifier, signature, operand.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement
import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Contains : BinaryExpression() {
    companion object {
    }

    /**
     * Null means no precision was given. The field is then left out of XML and JSON output, but it
     * still takes part in equals and hashCode.
     */
    var precision: DateTimePrecision? = null

    open fun withPrecision(value: DateTimePrecision?): Contains {
        this.precision = value
        return this
    }

    /**
     * Each override narrows the return type to Contains, so a chain that starts with inherited
     * setters can still reach withPrecision.
     */
    override fun withLocalId(value: String?): Contains {
        localId = value
        return this
    }

    override fun withLocator(value: String?): Contains {
        locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Contains {
        resultTypeName = value
        return this
    }

    /**
     * The list setters replace the whole list with a mutable copy of the argument rather than
     * appending to the current one.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): Contains {
        annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Contains {
        resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): Contains {
        signature = values.toMutableList()
        return this
    }

    override fun withOperand(values: List<Expression>): Contains {
        operand = values.toMutableList()
        return this
    }

    /**
     * Rejects anything that is not a Contains, checks the inherited fields through super, then
     * compares precision.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Contains) {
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

    /**
     * Mixes the parent's hash with precision, counting null as 0, so objects that are equal get
     * the same hash.
     */
    override fun hashCode(): Int {
        var result: Int = 0
        result = super.hashCode()
        result = 31 * result + (precision?.hashCode() ?: 0)
        return result
    }
}

fun org.hl7.elm.r1.Contains.Companion.fromXmlElement(
    xmlElement: org.cqframework.cql.shared.serializing.XmlNode.Element,
    namespacesFromParent: Map<String, String>
): org.hl7.elm.r1.Contains {
    // First: gather all of the namespaces declared on this element, into a map
    val namespaceOverrides = xmlElement.attributes.filter { (it.key == "xmlns") || it.key.startsWith("xmlns:") }
        .map { Pair(it.key.substringAfter(":", ""), it.value) }.toMap()
    // Declarations on this element override the parent's for the same prefix, because the
    // right-hand map wins. The key "xmlns" becomes "" (the default namespace) and "xmlns:a"
    // becomes "a".
    val namespaces = namespacesFromParent + namespaceOverrides

    // Looks up the prefix that is bound to the XML Schema instance namespace, so that a prefixed
    // type attribute can be read.
    val xsiNamespace =
        namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
    val xsiType = if (xsiNamespace != null) {
        xmlElement.attributes["$xsiNamespace:type"]
    } else null

    val result = org.hl7.elm.r1.Contains()
    // Copy in the attributes as members
    xmlElement.attributes["localId"]?.let { result.localId = it }
    xmlElement.attributes["locator"]?.let { result.locator = it }
    // The attribute text may carry a prefix, which is resolved through the merged namespace map.
    xmlElement.attributes["resultTypeName"]?.let {
        result.resultTypeName =
            org.cqframework.cql.shared.serializing.xmlAttributeValueToQName(it, namespaces)
    }
    xmlElement.attributes["precision"]?.let {
        result.precision = it.let { org.hl7.elm.r1.DateTimePrecision.fromValue(it) }
    }
    // Text and other non-element nodes are skipped, and so are elements whose resolved name
    // matches none of the four. List children are appended in document order. If
    // resultTypeSpecifier appears more than once, the last one is kept.
    xmlElement.children.forEach { child ->
        if (child is org.cqframework.cql.shared.serializing.XmlNode.Element) {
            val childName =
                org.cqframework.cql.shared.serializing.xmlAttributeValueToQName(child.tagName, namespaces)
            if (childName == QName("urn:hl7-org:elm:r1", "annotation")) {
                result.annotation.add(org.hl7.cql_annotations.r1.CqlToElmBase.fromXmlElement(child, namespaces))
            } else if (childName == QName(
                    "urn:hl7-org:elm:r1",
                    "resultTypeSpecifier"
                )
            ) {
                result.resultTypeSpecifier =
                    org.hl7.elm.r1.TypeSpecifier.fromXmlElement(child, namespaces)
            } else if (childName == QName(
                    "urn:hl7-org:elm:r1",
                    "signature"
                )
            ) {
                result.signature.add(org.hl7.elm.r1.TypeSpecifier.fromXmlElement(child, namespaces))
            } else if (childName == QName("urn:hl7-org:elm:r1", "operand")) {
                result.operand.add(org.hl7.elm.r1.Expression.fromXmlElement(child, namespaces))
            }
        }
    }
    return result
}

/**
 * When withXsiType is true, an xsi:type attribute naming Contains is added. Nested children are
 * always written without it.
 */
fun org.hl7.elm.r1.Contains.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): org.cqframework.cql.shared.serializing.XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        attributes[org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(
            QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
            namespaces,
            defaultNamespaces
        )] =
            org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(
                QName("urn:hl7-org:elm:r1", "Contains"),
                namespaces,
                defaultNamespaces
            )
    }
    localId?.let { attributes["localId"] = it }
    locator?.let { attributes["locator"] = it }
    resultTypeName?.let {
        attributes["resultTypeName"] =
            org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)
    }
    // Writes the string form from value(), which is the same form the XML reader passes to
    // fromValue.
    precision?.let { attributes["precision"] = it.value() }
    val children = mutableListOf<org.cqframework.cql.shared.serializing.XmlNode.Element>()
    // A null backing list writes no children, the same as an empty list.
    _annotation?.forEach {
        children.add(
            it.toXmlElement(
                QName("urn:hl7-org:elm:r1", "annotation"),
                false,
                namespaces,
                defaultNamespaces
            )
        )
    }
    resultTypeSpecifier?.let {
        children.add(
            it.toXmlElement(
                QName(
                    "urn:hl7-org:elm:r1",
                    "resultTypeSpecifier"
                ), false, namespaces, defaultNamespaces
            )
        )
    }
    _signature?.forEach {
        children.add(
            it.toXmlElement(
                QName("urn:hl7-org:elm:r1", "signature"),
                false,
                namespaces,
                defaultNamespaces
            )
        )
    }
    _operand?.forEach {
        children.add(
            it.toXmlElement(
                QName("urn:hl7-org:elm:r1", "operand"),
                false,
                namespaces,
                defaultNamespaces
            )
        )
    }
    // The element's own tag is turned into a prefixed name with the same namespace maps as its
    // attributes.
    return org.cqframework.cql.shared.serializing.XmlNode.Element(
        org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(
            tagName,
            namespaces,
            defaultNamespaces
        ), attributes, children
    )
}

/**
 * A scalar is read only when its key holds a non-null primitive, and its content is taken as a
 * string. A value of the wrong shape is ignored rather than rejected.
 */
fun org.hl7.elm.r1.Contains.Companion.fromJsonObject(jsonObject: JsonObject): org.hl7.elm.r1.Contains {
    val result = org.hl7.elm.r1.Contains()
    (jsonObject["localId"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let { result.localId = it.content }
    (jsonObject["locator"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let { result.locator = it.content }
    (jsonObject["resultTypeName"] as? JsonPrimitive)?.takeIf { it !is JsonNull }
        ?.let { result.resultTypeName = org.cqframework.cql.shared.serializing.jsonStringToQName(it.content) }
    (jsonObject["precision"] as? JsonPrimitive)?.takeIf { it !is JsonNull }
        ?.let { result.precision = it.content.let { org.hl7.elm.r1.DateTimePrecision.fromValue(it) } }
    (jsonObject["annotation"] as? JsonArray)?.forEach {
        // Array items that are not objects are skipped silently.
        if (it is JsonObject) {
            result.annotation.add(org.hl7.cql_annotations.r1.CqlToElmBase.fromJsonObject(it))
        }
    }
    (jsonObject["resultTypeSpecifier"] as? JsonObject)?.let {
        // Only a JSON object under this key is accepted. Any other value leaves
        // resultTypeSpecifier unset.
        result.resultTypeSpecifier =
            org.hl7.elm.r1.TypeSpecifier.fromJsonObject(it!!)
    }
    (jsonObject["signature"] as? JsonArray)?.forEach {
        if (it is JsonObject) {
            result.signature.add(org.hl7.elm.r1.TypeSpecifier.fromJsonObject(it))
        }
    }
    (jsonObject["operand"] as? JsonArray)?.forEach {
        if (it is JsonObject) {
            result.operand.add(org.hl7.elm.r1.Expression.fromJsonObject(it))
        }
    }
    return result
}

/**
 * When withType is true, "type": "Contains" is added. Nested objects are always written without a
 * type entry.
 */
fun org.hl7.elm.r1.Contains.toJsonObject(withType: Boolean): JsonObject {
    val entries = mutableMapOf<String, JsonElement>()
    if (withType) {
        entries["type"] = JsonPrimitive("Contains")
    }
    localId?.let { entries["localId"] = JsonPrimitive(it) }
    locator?.let { entries["locator"] = JsonPrimitive(it) }
    // QName.toString() gives the form that jsonStringToQName reads back in fromJsonObject.
    resultTypeName?.let { entries["resultTypeName"] = JsonPrimitive(it.toString()) }
    precision?.let { entries["precision"] = JsonPrimitive(it.value()) }
    // The annotation, signature and operand keys are always written, as an empty array when the
    // backing list is null. Scalar keys are written only when they are non-null.
    entries.put("annotation", JsonArray(_annotation?.map { it.toJsonObject(false) } ?: mutableListOf()))
    resultTypeSpecifier?.let { entries["resultTypeSpecifier"] = it.toJsonObject(false) }
    entries.put("signature", JsonArray(_signature?.map { it.toJsonObject(false) } ?: mutableListOf()))
    entries.put("operand", JsonArray(_operand?.map { it.toJsonObject(false) } ?: mutableListOf()))
    return JsonObject(entries)
}
