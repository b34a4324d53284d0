/*
 * Converts a Truncate node to and from an XmlNode tree and kotlinx JSON objects. XML reading
 * resolves names against namespace prefixes inherited from the parent, merged with the element's
 * own xmlns declarations. It then fills scalar fields from attributes and nested nodes from child
 * elements. XML writing mirrors this, with attributes first and children in a fixed order. The
 * JSON converters use the same field names and hand nested annotation, type-specifier and operand
 * values to their own converters.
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

fun Truncate.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Truncate {
    // Collects this element's namespace declarations by prefix; the default "xmlns" maps to the
    // empty prefix because substringAfter returns "" when there is no colon, while "xmlns:a" maps
    // to "a".
    val namespaceOverrides =
        xmlElement.attributes.filter { it.key.equals("xmlns") || it.key.startsWith("xmlns:") }
            .map { it.key.substringAfter(":", "") to it.value }.toMap()
    // With map addition, a prefix redeclared on this element replaces the parent's binding, and
    // the merged map is what gets passed to every child converter.
    val namespaces = namespacesFromParent + namespaceOverrides
    val xsiTypePrefixToNamespace =
        namespaces.entries.find { it.value == "http://www.w3.org/2001/XMLSchema-instance" }
    xsiTypePrefixToNamespace?.key?.let { xmlElement.attributes[it + ":type"] }
    val instance = Truncate()
    xmlElement.attributes["localId"]?.let { instance.localId = it }
    xmlElement.attributes["locator"]?.let { instance.locator = it }
    xmlElement.attributes["resultTypeName"]?.let {
        instance.resultTypeName =
            xmlAttributeValueToQName(it, namespaces)
    }
    for (element in xmlElement.children) {
        when (element) {
            is XmlNode.Element -> {
                // Child tags are resolved to full QNames, so a child matches whatever prefix it
                // used; tags other than the four listed, and non-element children such as text,
                // are skipped.
                when (val name = xmlAttributeValueToQName(element.tagName, namespaces)) {
                    QName("urn:hl7-org:elm:r1", "annotation") ->
                        instance.annotation.add(CqlToElmBase.fromXmlElement(element, namespaces))
                    QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") ->
                        instance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(element, namespaces)
                    QName("urn:hl7-org:elm:r1", "signature") ->
                        instance.signature.add(TypeSpecifier.fromXmlElement(element, namespaces))
                    QName("urn:hl7-org:elm:r1", "operand") ->
                        instance.operand = Expression.fromXmlElement(element, namespaces)
                }
            }
            else -> Unit
        }
    }
    return instance
}

fun Truncate.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    // When requested, an xsi:type attribute naming Truncate is added, with both the attribute name
    // and its value turned into prefixed strings through the same namespace maps.
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(
            QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
            namespaces,
            defaultNamespaces
        )] = qNameToXmlAttributeValue(
            QName("urn:hl7-org:elm:r1", "Truncate"),
            namespaces,
            defaultNamespaces
        )
    }
    this.localId?.let { attributes["localId"] = it }
    this.locator?.let { attributes["locator"] = it }
    this.resultTypeName?.let {
        attributes["resultTypeName"] =
            qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)
    }
    val children: MutableList<XmlNode> = mutableListOf()

    // Reads the nullable backing list, so a list that was never set produces no annotation
    // children at all.
    this._annotation?.forEach {
        children.add(
            it.toXmlElement(
                QName("urn:hl7-org:elm:r1", "annotation"),
                false,
                namespaces,
                defaultNamespaces
            )
        )
    }

    this.resultTypeSpecifier?.let {
        children.add(
            it.toXmlElement(
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"),
                false,
                namespaces,
                defaultNamespaces
            )
        )
    }

    this._signature?.forEach {
        children.add(
            it.toXmlElement(
                QName("urn:hl7-org:elm:r1", "signature"),
                false,
                namespaces,
                defaultNamespaces
            )
        )
    }

    operand?.let {
        children.add(
            it.toXmlElement(
                QName("urn:hl7-org:elm:r1", "operand"),
                false,
                namespaces,
                defaultNamespaces
            )
        )
    }

    // The element's own tag is converted with the same maps as its attributes and children.
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

fun Truncate.Companion.fromJsonObject(jsonObject: JsonObject): Truncate {
    // The type discriminator is inspected but not used
    jsonObject["type"]?.let {
        if (it is JsonPrimitive && it.isString) {
        }
    }
    val instance = Truncate()
    jsonObject["localId"]?.let {
        // A null or non-primitive value, such as an object or array, is ignored and leaves the
        // field unset; any other primitive, including a number, is stored as its content string.
        if (it !is JsonPrimitive || it is JsonNull) return@let
        instance.localId = it.content
    }
    jsonObject["locator"]?.let {
        if (it !is JsonPrimitive || it is JsonNull) return@let
        instance.locator = it.content
    }
    jsonObject["resultTypeName"]?.let {
        if (it !is JsonPrimitive || it is JsonNull) return@let
        // The string is parsed back with jsonStringToQName, the reading side of the QName toString
        // form ("{namespace}local") used when writing.
        instance.resultTypeName = jsonStringToQName(it.content)
    }
    jsonObject["annotation"]?.let {
        // A non-array value is ignored, and array entries that are not objects are skipped without
        // error.
        if (it !is JsonArray) return@let
        for (element in it) {
            when (element) {
                is JsonObject -> instance.annotation.add(CqlToElmBase.fromJsonObject(element))
                else -> {
                }
            }
        }
    }
    jsonObject["resultTypeSpecifier"]?.let {
        if (it !is JsonObject) return@let
        instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
    }
    jsonObject["signature"]?.let {
        if (it !is JsonArray) return@let
        for (element in it) {
            when (element) {
                is JsonObject -> instance.signature.add(TypeSpecifier.fromJsonObject(element))
                else -> {
                }
            }
        }
    }
    jsonObject["operand"]?.let {
        if (it !is JsonObject) return@let
        instance.operand = Expression.fromJsonObject(it)
    }
    return instance
}

/**
 * Passing withType true adds the "type" discriminator; nested values are always written with
 * false, so only the outermost object carries one.
 */
fun Truncate.toJsonObject(withType: Boolean): JsonObject {
    return JsonObject(
        mutableMapOf<String, JsonElement>().apply {
            if (withType) {
                put("type", JsonPrimitive("Truncate"))
            }
            localId?.let { put("localId", JsonPrimitive(it)) }
            locator?.let { put("locator", JsonPrimitive(it)) }
            resultTypeName?.let { put("resultTypeName", JsonPrimitive(it.toString())) }

            // Unlike the scalar fields, which are omitted when null, annotation and signature are
            // always written, as an empty array when the backing list is null.
            put("annotation", JsonArray((this@toJsonObject._annotation ?: listOf()).map {
                it.toJsonObject(
                    false
                )
            }))


            this@toJsonObject.resultTypeSpecifier?.let {
                put(
                    "resultTypeSpecifier",
                    it.toJsonObject(false)
                )
            }

            put("signature", JsonArray((this@toJsonObject._signature ?: listOf()).map {
                it.toJsonObject(
                    false
                )
            }))


            this@toJsonObject.operand?.let {
                put(
                    "operand",
                    it.toJsonObject(false)
                )
            }
        }
    )
}
