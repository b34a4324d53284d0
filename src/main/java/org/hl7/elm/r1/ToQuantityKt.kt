/*
 * Converts ToQuantity nodes to and from XML element trees and JSON objects. The XML reader merges
 * this element's namespace declarations into those inherited from its parent. It reads the simple
 * attributes and matches child elements by namespace-qualified name. Nested parts are handed to
 * the TypeSpecifier, Expression and CqlToElmBase converters, along with the merged namespaces. The
 * writers emit the same fields in a fixed order, and the JSON pair uses a "type" key where XML
 * uses xsi:type.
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

fun ToQuantity.Companion.fromXmlElement(xmlElement: XmlNode.Element,
        namespacesFromParent: Map<String, String>): ToQuantity {
    // Only attributes named exactly xmlns or starting with xmlns: count as declarations; all
    // others are read as data below.
    val namespaceDeclarations = mutableMapOf<String, String>()
    for ((key, value) in xmlElement.attributes) {
        if (key == "xmlns" || key.startsWith("xmlns:")) {
            namespaceDeclarations[key] = value
        }
    }
    // Turns each declaration into a prefix-to-URI pair: "xmlns:elm" gives key "elm", while a bare
    // "xmlns" has no colon and gets an empty-string key as the default namespace.
    val namespaceOverrides =
            namespaceDeclarations.entries.map { it.key.substringAfter(":", "") to it.value
            }.toMap()
    // On a duplicate prefix the right-hand map wins, so a declaration on this element shadows the
    // parent's binding for it and its children.
    val namespaces = namespacesFromParent + namespaceOverrides

    // If several prefixes are bound to the XSI namespace, only the first entry found is used to
    // look up a type attribute.
    namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key?.let { xsiPrefix ->
        xmlElement.attributes["$xsiPrefix:type"]?.let { _ ->
            // The xsi:type value is read but not checked.
        }
    }

    val instance = ToQuantity()
    xmlElement.attributes["localId"]?.let {
        instance.localId = it
    }
    xmlElement.attributes["locator"]?.let {
        instance.locator = it
    }
    xmlElement.attributes["resultTypeName"]?.let {
        // The prefix in the attribute value is resolved against the merged map, so it must be
        // declared on this element or an ancestor.
        instance.resultTypeName = xmlAttributeValueToQName(it, namespaces)
    }

    for (childNode in xmlElement.children) {
        if (childNode is XmlNode.Element) {
            // Matching is done on namespace URI plus local name, not on literal prefix text. For
            // example, "elm:operand" with elm bound to urn:hl7-org:elm:r1 matches the operand
            // case, while text nodes and unrecognised elements are skipped.
            val childElementName = xmlAttributeValueToQName(childNode.tagName, namespaces)
            when (childElementName) {
                QName("urn:hl7-org:elm:r1", "annotation") ->
                        instance.annotation.add(CqlToElmBase.fromXmlElement(childNode, namespaces))
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") ->
                        instance.resultTypeSpecifier =
                                TypeSpecifier.fromXmlElement(childNode, namespaces)
                QName("urn:hl7-org:elm:r1", "signature") ->
                        instance.signature.add(TypeSpecifier.fromXmlElement(childNode, namespaces))
                QName("urn:hl7-org:elm:r1", "operand") ->
                        instance.operand = Expression.fromXmlElement(childNode, namespaces)
                else -> {}
            }
        }
    }

    return instance
}

fun ToQuantity.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>,
): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    // Both the attribute name and its value are QNames rendered through the same namespace maps,
    // so the prefixes come out consistent with the rest of the output.
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(
                QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces,
                defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1",
                "ToQuantity"), namespaces, defaultNamespaces)
    }
    this.localId?.let {
        attributes["localId"] = it
    }
    this.locator?.let {
        attributes["locator"] = it
    }
    this.resultTypeName?.let {
        attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)
    }

    val children = mutableListOf<XmlNode>()
    // Children are written as annotations, resultTypeSpecifier, signatures, then operand, whatever
    // order they were read in. Nested elements are written with withXsiType false.
    this._annotation?.let { list -> list.mapTo(children) { it.toXmlElement(QName("urn:hl7-org:elm:r1",
            "annotation"), false, namespaces, defaultNamespaces) } }
    this.resultTypeSpecifier?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false,
                namespaces, defaultNamespaces))
    }
    this._signature?.let { list -> list.mapTo(children) { it.toXmlElement(QName("urn:hl7-org:elm:r1",
            "signature"), false, namespaces, defaultNamespaces) } }
    this.operand?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces,
                defaultNamespaces))
    }

    // The element's own tag is rendered through the namespace maps just like the attribute QNames.
    return XmlNode.Element(tagName = qNameToXmlAttributeValue(tagName, namespaces,
            defaultNamespaces), attributes = attributes, children = children)
}

fun ToQuantity.Companion.fromJsonObject(jsonObject: JsonObject): ToQuantity {
    jsonObject["type"]?.let { type ->
        if (type is JsonPrimitive && type.isString) {
            // The type value is read but not checked.
        }
    }
    val instance = ToQuantity()

    jsonObject["localId"]?.let {
        // JsonNull is itself a JsonPrimitive, so it has to be excluded explicitly. Other
        // primitives are stored by their text, so a number 5 becomes "5".
        if (it is JsonPrimitive && it !is JsonNull) {
            instance.localId = it.content
        }
    }
    jsonObject["locator"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            instance.locator = it.content
        }
    }
    jsonObject["resultTypeName"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            // Parses the same string form that toJsonObject produces with QName.toString.
            instance.resultTypeName = jsonStringToQName(it.content)
        }
    }
    jsonObject["annotation"]?.let {
        // A value that is not an array, or an array element that is not an object, is ignored
        // rather than reported.
        if (it is JsonArray) {
            for (elem in it) {
                if (elem is JsonObject) {
                    instance.annotation.add(CqlToElmBase.fromJsonObject(elem))
                }
            }
        }
    }
    jsonObject["resultTypeSpecifier"]?.let {
        if (it is JsonObject) {
            instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
        }
    }
    jsonObject["signature"]?.let {
        if (it is JsonArray) {
            for (elem in it) {
                if (elem is JsonObject) {
                    instance.signature.add(TypeSpecifier.fromJsonObject(elem))
                }
            }
        }
    }
    jsonObject["operand"]?.let {
        if (it is JsonObject) {
            instance.operand = Expression.fromJsonObject(it)
        }
    }

    return instance
}

fun ToQuantity.toJsonObject(withType: Boolean): JsonObject {
    val elementMap = mutableMapOf<String, JsonElement>()
    if (withType) {
        // Nested calls below pass false, so only the outermost object carries a type key.
        elementMap["type"] = JsonPrimitive("ToQuantity")
    }
    this.localId?.let {
        elementMap["localId"] = JsonPrimitive(it)
    }
    this.locator?.let {
        elementMap["locator"] = JsonPrimitive(it)
    }
    this.resultTypeName?.let {
        elementMap["resultTypeName"] = JsonPrimitive(it.toString())
    }
    // The list fields are always written, as an empty array when the backing list is null, while
    // null single-valued fields are left out.
    elementMap["annotation"] = JsonArray(this._annotation?.map { it.toJsonObject(false) } ?:
            listOf())
    this.resultTypeSpecifier?.let {
        elementMap["resultTypeSpecifier"] = it.toJsonObject(false)
    }
    elementMap["signature"] = JsonArray(this._signature?.map { it.toJsonObject(false) } ?:
            listOf())
    this.operand?.let {
        elementMap["operand"] = it.toJsonObject(false)
    }

    return JsonObject(elementMap)
}
