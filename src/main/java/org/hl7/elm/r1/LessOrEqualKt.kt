/*
 * Converts a LessOrEqual node to and from its XML and JSON forms, through extension functions on
 * the class and its companion. The XML reader collects the namespace declarations on the element
 * and merges them over those inherited from the parent. It then passes the merged map to each
 * child reader, so nested QNames resolve against the full scope. Child elements and JSON
 * properties go by name to the readers of CqlToElmBase, TypeSpecifier and Expression, and the
 * writers call those types' matching writers for each nested value.
 */
package org.hl7.elm.r1

import javax.xml.XMLConstants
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

fun LessOrEqual.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>) : LessOrEqual {
    // start preamble
    val localAttributes = xmlElement.attributes
        .filter { it.key == XMLConstants.XMLNS_ATTRIBUTE || it.key.startsWith("${XMLConstants.XMLNS_ATTRIBUTE}:") }
    // A key of plain xmlns has no colon, so it maps to the empty prefix, the default namespace,
    // while xmlns:a maps to a.
    val localNamespaces = localAttributes
        .entries.map { it.key.substringAfter(":", "") to it.value }
        .toMap()
    // Local declarations come second, so they replace a parent binding for the same prefix.
    val namespaces = namespacesFromParent + localNamespaces
    // Picks the first prefix bound to the XML Schema instance namespace, or null if none is
    // declared.
    val typeAttributeNS = namespaces.entries.firstOrNull { it.value == XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI }?.key
    if (typeAttributeNS != null) {
        // The xsi:type attribute is looked up but not validated
        xmlElement.attributes["${typeAttributeNS}:type"]
    }
    // end preamble

    val o = LessOrEqual()
    xmlElement.attributes["localId"]?.let { o.localId = it }
    xmlElement.attributes["locator"]?.let { o.locator = it }
    xmlElement.attributes["resultTypeName"]?.let { o.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
    for (child in xmlElement.children) {
        if (child is XmlNode.Element) {
            // Child tags are resolved to full QNames, so any prefix bound to the ELM namespace
            // matches. Elements with other names and non-element children such as text are
            // skipped.
            when (xmlAttributeValueToQName(child.tagName, namespaces)) {
                QName("urn:hl7-org:elm:r1", "annotation") -> o.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
                // This is a single-valued field, so if the element repeats, the last one wins. The
                // list fields around it keep every match in document order.
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> o.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
                QName("urn:hl7-org:elm:r1", "signature") -> o.signature.add(TypeSpecifier.fromXmlElement(child, namespaces))
                QName("urn:hl7-org:elm:r1", "operand") -> o.operand.add(Expression.fromXmlElement(child, namespaces))
            }
        }
    }
    return o
}


/**
 * Emits attributes first, then children in a fixed order: annotation, resultTypeSpecifier,
 * signature, operand. When withXsiType is true the element carries an xsi:type naming LessOrEqual,
 * and nested values are always written with withXsiType false.
 */
fun LessOrEqual.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>) : XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "LessOrEqual"), namespaces, defaultNamespaces)
    }
    this.localId?.let { attributes["localId"] = it }
    this.locator?.let { attributes["locator"] = it }
    this.resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
    val children = mutableListOf<XmlNode>()
    // A null backing list emits no annotation children at all, the same as an empty one.
    this._annotation?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
    this.resultTypeSpecifier?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    this._signature?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces)) }
    this._operand?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces)) }
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

fun LessOrEqual.Companion.fromJsonObject(jsonObject: JsonObject) : LessOrEqual {
    // start preamble
    // The "type" property is inspected but not validated
    jsonObject["type"]?.let { if (it is JsonPrimitive && it.isString) { } }
    // end preamble

    val o = LessOrEqual()
    // JsonNull is itself a JsonPrimitive, so it is excluded here, and a number or boolean is taken
    // as its text. Values of any other shape are skipped without error, as are non-object array
    // entries below.
    jsonObject["localId"]?.let { if (it is JsonPrimitive && it !is JsonNull) o.localId = it.content }
    jsonObject["locator"]?.let { if (it is JsonPrimitive && it !is JsonNull) o.locator = it.content }
    jsonObject["resultTypeName"]?.let { if (it is JsonPrimitive && it !is JsonNull) o.resultTypeName = jsonStringToQName(it.content) }
    jsonObject["annotation"]?.let { if (it is JsonArray) it.forEach { v -> if (v is JsonObject) o.annotation.add(CqlToElmBase.fromJsonObject(v)) } }
    jsonObject["resultTypeSpecifier"]?.let { if (it is JsonObject) o.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it) }
    jsonObject["signature"]?.let { if (it is JsonArray) it.forEach { v -> if (v is JsonObject) o.signature.add(TypeSpecifier.fromJsonObject(v)) } }
    jsonObject["operand"]?.let { if (it is JsonArray) it.forEach { v -> if (v is JsonObject) o.operand.add(Expression.fromJsonObject(v)) } }
    return o
}


/**
 * Scalar properties appear only when set, but the three list properties are always written, as an
 * empty array when the backing list is null.
 */
fun LessOrEqual.toJsonObject(withType: Boolean): JsonObject {
    val properties = mutableMapOf<String, JsonElement>()
    if (withType) {
        properties["type"] = JsonPrimitive("LessOrEqual")
    }
    this.localId?.let { properties["localId"] = JsonPrimitive(it) }
    this.locator?.let { properties["locator"] = JsonPrimitive(it) }
    // QName.toString gives the {namespaceURI}localPart form, for example
    // {urn:hl7-org:elm:r1}Boolean, and the reader passes that text to jsonStringToQName.
    this.resultTypeName?.let { properties["resultTypeName"] = JsonPrimitive(it.toString()) }
    properties["annotation"] = JsonArray(this._annotation?.map { it.toJsonObject(false) } ?: emptyList())
    this.resultTypeSpecifier?.let { properties["resultTypeSpecifier"] = it.toJsonObject(false) }
    properties["signature"] = JsonArray(this._signature?.map { it.toJsonObject(false) } ?: emptyList())
    properties["operand"] = JsonArray(this._operand?.map { it.toJsonObject(false) } ?: emptyList())
    return JsonObject(properties)
}
