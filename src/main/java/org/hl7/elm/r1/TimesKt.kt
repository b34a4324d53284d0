/*
 * Converts a Times node between an XML element tree and a JSON object, in both directions. The two
 * readers build a fresh Times and fill it from attributes or properties. Nested annotations, type
 * specifiers and operands are handed to the matching converter of their own type. The two writers
 * do the reverse. On the XML side, a prefix-to-URI namespace map is passed down to each nested
 * call, so children resolve prefixes the same way their parent does.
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

fun Times.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Times {
    // Namespace Handling
    val namespacesFromElement = xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }.entries.associate { it.key.substringAfter(":", "") to it.value }
    // Map plus lets the right-hand map win, so a prefix redeclared on this element overrides the
    // parent's binding for it and for its children.
    val namespaces = namespacesFromParent + namespacesFromElement

    // Local Variables
    val typeAttribute = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key?.let { xsiPrefix ->
        xmlElement.attributes[xsiPrefix + ":type"]
    }

    // Object Construction
    return Times().apply {


        // Process XML Attributes
        xmlElement.attributes["localId"]?.let { localId = it }
        xmlElement.attributes["locator"]?.let { locator = it }
        // The attribute text is a prefixed name, resolved through the merged namespace map into a
        // QName.
        xmlElement.attributes["resultTypeName"]?.let { resultTypeName = xmlAttributeValueToQName(it, namespaces) }

        // Process XML Child Elements
        for (node in xmlElement.children) {
            if (node is XmlNode.Element) {
                // Tags are compared as resolved QNames, so any prefix bound to the ELM namespace
                // matches. Text nodes and elements with other names are skipped without error.
                val qName = xmlAttributeValueToQName(node.tagName, namespaces)

                // annotation
                if (qName == QName("urn:hl7-org:elm:r1", "annotation")) {
                    // Each annotation element appends, so repeated elements build a list in
                    // document order.
                    annotation.add(CqlToElmBase.fromXmlElement(node, namespaces))
                    continue
                }

                // resultTypeSpecifier
                if (qName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
                    // This is a single-valued field, so a second resultTypeSpecifier element
                    // replaces the first.
                    resultTypeSpecifier = TypeSpecifier.fromXmlElement(node, namespaces)
                    continue
                }

                // signature
                if (qName == QName("urn:hl7-org:elm:r1", "signature")) {
                    signature.add(TypeSpecifier.fromXmlElement(node, namespaces))
                    continue
                }

                // operand
                if (qName == QName("urn:hl7-org:elm:r1", "operand")) {
                    // Operands accumulate in document order, and the writers emit them in that
                    // same order.
                    operand.add(Expression.fromXmlElement(node, namespaces))
                    continue
                }
            }
        }
    }
}


/**
 * When withXsiType is true, xsi:type="Times" is added. The prefixes for both names come from
 * qNameToXmlAttributeValue using the given namespace maps.
 */
fun Times.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Times"), namespaces, defaultNamespaces)
    }

    this.localId?.let { attributes["localId"] = it }
    this.locator?.let { attributes["locator"] = it }
    this.resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }

    val children = mutableListOf<XmlNode>()
    // Children are written in the fixed order annotation, resultTypeSpecifier, signature, operand.
    // Reading through the backing fields means a list that was never created emits nothing. Nested
    // elements are written with withXsiType false.
    this._annotation?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
    this.resultTypeSpecifier?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    this._signature?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces)) }
    this._operand?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces)) }

    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

fun Times.Companion.fromJsonObject(jsonObject: JsonObject): Times {
    jsonObject["type"]?.let { if (it is JsonPrimitive && it.isString) { } }

    return Times().apply {

        // JsonNull is itself a JsonPrimitive, so it is excluded explicitly. Otherwise a null would
        // become a string value. A numeric primitive is stored as its text.
        jsonObject["localId"]?.let { if (it is JsonPrimitive && it !is JsonNull) { localId = it.content } }
        jsonObject["locator"]?.let { if (it is JsonPrimitive && it !is JsonNull) { locator = it.content } }
        jsonObject["resultTypeName"]?.let { if (it is JsonPrimitive && it !is JsonNull) { resultTypeName = jsonStringToQName(it.content) } }

        // Entries that are not JSON objects are skipped silently, as is a non-array value.
        jsonObject["annotation"]?.let { if (it is JsonArray) { for (jsonElement in it) { if (jsonElement is JsonObject) {
            annotation.add(CqlToElmBase.fromJsonObject(jsonElement))
        } } } }

        jsonObject["resultTypeSpecifier"]?.let { if (it is JsonObject) {
            resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
        } }

        jsonObject["signature"]?.let { if (it is JsonArray) { for (jsonElement in it) { if (jsonElement is JsonObject) {
            signature.add(TypeSpecifier.fromJsonObject(jsonElement))
        } } } }

        jsonObject["operand"]?.let { if (it is JsonArray) { for (jsonElement in it) { if (jsonElement is JsonObject) {
            operand.add(Expression.fromJsonObject(jsonElement))
        } } } }
    }
}


/**
 * The type property is written only when withType is true. Nested values are always written
 * without it.
 */
fun Times.toJsonObject(withType: Boolean): JsonObject {
    val properties = mutableMapOf<String, JsonElement>()
    if (withType) {
        properties["type"] = JsonPrimitive("Times")
    }
    this.localId?.let { properties["localId"] = JsonPrimitive(it) }
    this.locator?.let { properties["locator"] = JsonPrimitive(it) }
    // QName.toString gives the {namespaceURI}localPart form, which is the form the reader passes
    // to jsonStringToQName.
    this.resultTypeName?.let { properties["resultTypeName"] = JsonPrimitive(it.toString()) }
    // Unlike the XML writer, the list properties are always present. A Times with no operands
    // still yields "operand": [].
    properties["annotation"] = JsonArray(this._annotation?.map { it.toJsonObject(withType = false) } ?: listOf())
    this.resultTypeSpecifier?.let { properties["resultTypeSpecifier"] = it.toJsonObject(withType = false) }
    properties["signature"] = JsonArray(this._signature?.map { it.toJsonObject(withType = false) } ?: listOf())
    properties["operand"] = JsonArray(this._operand?.map { it.toJsonObject(withType = false) } ?: listOf())
    return JsonObject(properties)
}
