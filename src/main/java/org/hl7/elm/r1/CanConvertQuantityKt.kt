/*
 * Converts a CanConvertQuantity node to and from XML element trees and JSON objects through
 * extension functions on the class and its companion. Each reader creates an empty instance,
 * copies the scalar fields, then hands each nested element or JSON entry to the matching reader of
 * CqlToElmBase, TypeSpecifier or Expression. Each writer does the reverse by calling the
 * children's own writers. The XML reader passes a prefix-to-URI map down the tree, so nested
 * prefixed names resolve against both inherited and local xmlns declarations.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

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

fun CanConvertQuantity.Companion.fromXmlElement(xmlElement: XmlNode.Element,
        namespacesFromParent: Map<String, String>
): CanConvertQuantity {
    // Gathers this element's namespace declarations as prefix-to-URI pairs: "xmlns" becomes prefix
    // "" (substringAfter returns the default when there is no colon), and "xmlns:ex" becomes "ex".
    val namespaceOverrides = xmlElement.attributes.filter { (k, v) ->
        k == "xmlns" || k.startsWith("xmlns:")
    }.map { (k, v) ->
        k.substringAfter(":", "") to v
    }.toMap()
    // Map plus lets the right side win, so a prefix redeclared on this element overrides the
    // parent's binding.
    val namespaces = namespacesFromParent + namespaceOverrides
    // Finds the first prefix bound to the XML Schema instance URI and reads "<prefix>:type"; it is
    // null when no such prefix or attribute exists.
    val typeAttributeKey = namespaces.entries.firstOrNull { (k, v) ->
        v == "http://www.w3.org/2001/XMLSchema-instance"
    }?.key?.let { xsiNs ->
        xmlElement.attributes["$xsiNs:type"]
    }
    return CanConvertQuantity().also { instance ->
        xmlElement.attributes["localId"]?.let {
            instance.localId = it
        }
        xmlElement.attributes["locator"]?.let {
            instance.locator = it
        }
        xmlElement.attributes["resultTypeName"]?.let {
            // The value is a prefixed name such as "t:Boolean", resolved with the merged map so
            // that declarations on this same element count.
            instance.resultTypeName = xmlAttributeValueToQName(it, namespaces)
        }
        xmlElement.children.forEach { child ->
            if (child is XmlNode.Element) {
                // Tags are matched by namespace URI and local name, not by prefix, so
                // "elm:operand" matches when elm is bound to urn:hl7-org:elm:r1. Unknown tags are
                // ignored, and non-element children are skipped by the type check above.
                val childChildTag = xmlAttributeValueToQName(child.tagName, namespaces)
                    when(childChildTag) {
                        QName("urn:hl7-org:elm:r1", "annotation") -> {
                            // Repeatable children are appended in document order.
                            instance.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
                        }
                        QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> {
                            // A single-valued child, so a second occurrence replaces the first.
                            instance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
                        }
                        QName("urn:hl7-org:elm:r1", "signature") -> {
                            instance.signature.add(TypeSpecifier.fromXmlElement(child, namespaces))
                        }
                        QName("urn:hl7-org:elm:r1", "operand") -> {
                            instance.operand.add(Expression.fromXmlElement(child, namespaces))
                        }
                    }
            }
        }
    }
}
fun CanConvertQuantity.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        // The prefixes for both the attribute name and its value come from
        // qNameToXmlAttributeValue using the given namespaces and defaultNamespaces.
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "CanConvertQuantity"), namespaces, defaultNamespaces)
    }
    localId?.let { attributes["localId"] = it }
    locator?.let { attributes["locator"] = it }
    resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
    val children = mutableListOf<XmlNode>()

    // Reads the backing fields so that lists that were never created stay null and produce no
    // children. Children are written in the order annotation, resultTypeSpecifier, signature,
    // operand, each without its own type attribute.
    _annotation?.forEach {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
    }
    resultTypeSpecifier?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
    }
    _signature?.forEach {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces))
    }
    _operand?.forEach {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces))
    }
    return XmlNode.Element(
            tagName = qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
            attributes = attributes,
            children = children
    )
}
/**
 * Builds the instance whatever "type" holds; wrong or missing discriminators are accepted.
 */
fun CanConvertQuantity.Companion.fromJsonObject(jsonObject: JsonObject): CanConvertQuantity {
    jsonObject["type"]?.let {  typeAttribute ->
        // The type discriminator is inspected but not enforced
        if (typeAttribute is JsonPrimitive && typeAttribute.isString) {
        }
    }
    return CanConvertQuantity().also { instance ->
        jsonObject["localId"]?.let {
            // JsonNull is itself a JsonPrimitive, so this extra check drops explicit nulls instead
            // of storing their content.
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
                // Parses the string form that toJsonObject writes with QName.toString.
                instance.resultTypeName = jsonStringToQName(it.content)
            }
        }
        // A value that is not an array, and any item that is not an object, is silently skipped.
        jsonObject["annotation"]?.let { jsonElementList ->
            if (jsonElementList is kotlinx.serialization.json.JsonArray) {
                jsonElementList.forEach { jsonElementListItem ->
                    if (jsonElementListItem is kotlinx.serialization.json.JsonObject) {
                        instance.annotation.add(CqlToElmBase.fromJsonObject(jsonElementListItem))
                    }
                }
            }
        }
        jsonObject["resultTypeSpecifier"]?.let {
            if (it is kotlinx.serialization.json.JsonObject) {
                instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
            }
        }
        jsonObject["signature"]?.let { jsonElementList ->
            if (jsonElementList is kotlinx.serialization.json.JsonArray) {
                jsonElementList.forEach { jsonElementListItem ->
                    if (jsonElementListItem is kotlinx.serialization.json.JsonObject) {
                        instance.signature.add(TypeSpecifier.fromJsonObject(jsonElementListItem))
                    }
                }
            }
        }
        jsonObject["operand"]?.let { jsonElementList ->
            if (jsonElementList is kotlinx.serialization.json.JsonArray) {
                jsonElementList.forEach { jsonElementListItem ->
                    if (jsonElementListItem is kotlinx.serialization.json.JsonObject) {
                        instance.operand.add(Expression.fromJsonObject(jsonElementListItem))
                    }
                }
            }
        }
    }
}
/**
 * withType adds the "type" discriminator, while nested children are always written without one.
 */
fun CanConvertQuantity.toJsonObject(withType: Boolean): kotlinx.serialization.json.JsonObject {
    val entries: MutableMap<String, kotlinx.serialization.json.JsonElement> = mutableMapOf()
    if (withType) entries["type"] = kotlinx.serialization.json.JsonPrimitive("CanConvertQuantity")
    localId?.let { localIdProperty ->
        entries["localId"] = kotlinx.serialization.json.JsonPrimitive(localIdProperty)
    }
    locator?.let { locatorProperty ->
        entries["locator"] = kotlinx.serialization.json.JsonPrimitive(locatorProperty)
    }
    resultTypeName?.let { resultTypeNameProperty ->
        entries["resultTypeName"] = kotlinx.serialization.json.JsonPrimitive(resultTypeNameProperty.toString())
    }
    val annotationList = _annotation?.map {
        it.toJsonObject(withType=false)
    } ?: listOf<kotlinx.serialization.json.JsonElement>()
    // Unlike the optional scalars, which are left out when null, list keys are always emitted, as
    // an empty array when the list was never created.
    entries["annotation"] = kotlinx.serialization.json.JsonArray(annotationList)
    resultTypeSpecifier?.let { resultTypeSpecifierProperty ->
        entries["resultTypeSpecifier"] = resultTypeSpecifierProperty.toJsonObject(withType=false)
    }
    val signatureList = _signature?.map {
        it.toJsonObject(withType=false)
    } ?: listOf<kotlinx.serialization.json.JsonElement>()
    entries["signature"] = kotlinx.serialization.json.JsonArray(signatureList)
    val operandList = _operand?.map {
        it.toJsonObject(withType=false)
    } ?: listOf<kotlinx.serialization.json.JsonElement>()
    entries["operand"] = kotlinx.serialization.json.JsonArray(operandList)
    return kotlinx.serialization.json.JsonObject(entries)
}
