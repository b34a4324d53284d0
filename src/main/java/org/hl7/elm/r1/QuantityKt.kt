/*
 * Converts a Quantity to and from an XML element tree and a JSON object. The XML reader merges the
 * parent's namespace map with the element's own xmlns declarations. It resolves prefixed names in
 * resultTypeName and in child tag names against that merged map, then matches children by
 * qualified name to annotation or resultTypeSpecifier. Both writers emit only non-null scalar
 * fields and hand nested annotations and type specifiers to their own converters with the type
 * flag off. The numeric value stays a BigDecimal on every path and is written in plain notation.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonUnquotedLiteral

import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName
import org.cqframework.cql.shared.serializing.XmlNode
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement

fun Quantity.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Quantity {
    // Each xmlns attribute is keyed by its prefix, so "xmlns:a" becomes "a" and a bare "xmlns"
    // lands under the empty prefix, which is the default namespace.
    val namespaceOverrides = xmlElement.attributes
        .filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
        .entries.associate { it.key.substringAfter(":", "") to it.value }
    // Map addition lets a declaration on this element replace the parent's binding for the same
    // prefix while leaving the others inherited.
    val namespaces: Map<String, String> = namespacesFromParent + namespaceOverrides
    // The prefix is found by its namespace URI, not by name, so any prefix bound to the
    // schema-instance URI works; if several are bound, the first entry wins.
    val xsiPrefix = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
    @Suppress("UNUSED_VARIABLE")
    val xsiType =
        xsiPrefix?.let { xmlElement.attributes[it + ":type"] }
    val result = Quantity()
    xmlElement.attributes["localId"]?.let { result.localId = it }
    xmlElement.attributes["locator"]?.let { result.locator = it }
    xmlElement.attributes["resultTypeName"]?.let {
        result.resultTypeName = @Suppress("USELESS_CAST") xmlAttributeValueToQName(
            it,
            namespaces
        ) as javax.xml.namespace.QName
    }
    // The attribute text is parsed exactly, so "2.50" keeps scale 2; non-numeric text makes the
    // BigDecimal constructor throw NumberFormatException.
    xmlElement.attributes["value"]?.let { result.value = java.math.BigDecimal(it) }
    xmlElement.attributes["unit"]?.let { result.unit = it }
    // Text nodes and child elements with any other qualified name are skipped; repeated annotation
    // elements are appended in document order.
    for (child in xmlElement.children) {
        if (child is XmlNode.Element) {
            when (@Suppress("USELESS_CAST") xmlAttributeValueToQName(
                child.tagName,
                namespaces
            ) as javax.xml.namespace.QName) {
                QName("urn:hl7-org:elm:r1", "annotation") -> result.annotation.add(
                    org.hl7.cql_annotations.r1.CqlToElmBase.Companion.fromXmlElement(
                        child,
                        namespaces
                    )
                )
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> result.resultTypeSpecifier =
                    org.hl7.elm.r1.TypeSpecifier.Companion.fromXmlElement(
                        child,
                        namespaces
                    )
            }
        }
    }
    return result
}
/**
 * When withXsiType is set, an xsi:type attribute naming the ELM Quantity type is added, with both
 * the attribute name and its value rendered through the same namespace maps as the tag.
 */
fun Quantity.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes = mutableMapOf<String, String>().apply {
        if (withXsiType) {
            put(qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces), qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Quantity"), namespaces, defaultNamespaces))
        }
        this@toXmlElement.localId?.let { put("localId", it) }
        this@toXmlElement.locator?.let { put("locator", it) }
        this@toXmlElement.resultTypeName?.let { put("resultTypeName", qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)) }
        // toPlainString avoids exponent notation, so a value of 1E+3 is written as "1000".
        this@toXmlElement.value?.let { put("value", it.toPlainString()) }
        this@toXmlElement.unit?.let { put("unit", it) }
    }
    val children = mutableListOf<XmlNode>().apply {
        // The backing list is read directly, so a null list and an empty list both produce no
        // annotation children.
        this@toXmlElement._annotation?.let { for (childValue in it) { add(childValue.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) } }
        this@toXmlElement.resultTypeSpecifier?.let { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    }
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}
/**
 * A missing key or a JSON null leaves the field at its default, and any primitive is read through
 * its content, so a numeric localId of 5 becomes the string "5".
 */
fun Quantity.Companion.fromJsonObject(jsonObject: JsonObject): Quantity {
    val typeName = jsonObject["type"]
    if (typeName != null) {
        if (typeName is JsonPrimitive && typeName.isString) {
            // The type name is accepted without being compared.
        }
    }
    return Quantity().apply {
        jsonObject["localId"]?.let {
            if (it is JsonPrimitive && it !is JsonNull) {
                this.localId = it.content
            }
        }
        jsonObject["locator"]?.let {
            if (it is JsonPrimitive && it !is JsonNull) {
                this.locator = it.content
            }
        }
        jsonObject["resultTypeName"]?.let {
            if (it is JsonPrimitive && it !is JsonNull) {
                this.resultTypeName =
                    org.cqframework.cql.shared.serializing.jsonStringToQName(it.content)
            }
        }
        jsonObject["value"]?.let {
            if (it is JsonPrimitive && it !is JsonNull) {
                // Both a bare number and a quoted string are accepted here; 2.50 or "2.50" yields
                // a BigDecimal of scale 2.
                this.value = java.math.BigDecimal(it.content)
            }
        }
        jsonObject["unit"]?.let {
            if (it is JsonPrimitive && it !is JsonNull) {
                this.unit = it.content
            }
        }
        jsonObject["annotation"]?.let {
            if (it is JsonArray) {
                for (element in it) {
                    // Array entries that are not objects are dropped without error.
                    if (element is JsonObject) {
                        annotation.add(
                            org.hl7.cql_annotations.r1.CqlToElmBase.Companion.fromJsonObject(
                                element
                            )
                        )
                    }
                }
            }
        }
        jsonObject["resultTypeSpecifier"]?.let {
            if (it is JsonObject) {
                this.resultTypeSpecifier = org.hl7.elm.r1.TypeSpecifier.Companion.fromJsonObject(it)
            }
        }
    }
}
fun Quantity.toJsonObject(withType: Boolean): JsonObject {
    return JsonObject(mutableMapOf<String, JsonElement>().apply {
        if (withType) {
            put("type", JsonPrimitive("Quantity"))
        }
        this@toJsonObject.localId?.let { put("localId", JsonPrimitive(it)) }
        this@toJsonObject.locator?.let { put("locator", JsonPrimitive(it)) }
        // The QName is written in its toString form.
        this@toJsonObject.resultTypeName?.let { put("resultTypeName", JsonPrimitive(it.toString())) }
        // An unquoted literal writes the exact decimal digits as a JSON number instead of going
        // through a double, so 0.10 stays 0.10.
        this@toJsonObject.value?.let { put("value", JsonUnquotedLiteral(it.toPlainString())) }
        this@toJsonObject.unit?.let { put("unit", JsonPrimitive(it)) }
        // Unlike the other fields, annotation is always emitted, as an empty array when there are
        // none.
        put("annotation", JsonArray(this@toJsonObject._annotation?.map { it.toJsonObject(false) } ?: listOf()))
        this@toJsonObject.resultTypeSpecifier?.let { put("resultTypeSpecifier", it.toJsonObject(false)) }
    })
}
