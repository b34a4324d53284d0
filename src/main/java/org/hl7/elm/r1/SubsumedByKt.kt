/*
 * Converts SubsumedBy nodes to and from XML element trees and JSON objects through four extension
 * functions on the class and its companion. The XML reader merges the element's xmlns declarations
 * into the prefix map it inherits, copies the plain attributes, then dispatches each child element
 * by its qualified name in the ELM namespace. The writers emit the same attributes and children in
 * the order annotation, resultTypeSpecifier, signature, operand. Nested values go through the
 * converters of CqlToElmBase, TypeSpecifier and Expression, and each writer call passes false so
 * nested nodes carry no type marker.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import org.cqframework.cql.shared.serializing.jsonStringToQName
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement

fun SubsumedBy.Companion.fromXmlElement(
    xmlElement: org.cqframework.cql.shared.serializing.XmlNode.Element,
    namespacesFromParent: Map<String, String>
): SubsumedBy {
    // A bare "xmlns" becomes the key "" because substringAfter returns its empty default when
    // there is no colon, and "xmlns:a" becomes "a". Keys from this element replace parent keys of
    // the same name, since the right-hand map wins in Map plus; e.g. parent {"a": "urn:p"} with
    // xmlns:a="urn:x" gives {"a": "urn:x"}.
    val namespaces = (
        namespacesFromParent + xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
            .mapKeys { it.key.substringAfter(":","") }
    )

    // The xsi:type attribute is looked up but not used; SubsumedBy is parsed as-is.
    namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }
        ?.let { entry -> xmlElement.attributes["${entry.key}:type"] }

    return SubsumedBy().also { value ->
        xmlElement.attributes["localId"]?.let {
            value.localId = it
        }
        xmlElement.attributes["locator"]?.let {
            value.locator = it
        }
        xmlElement.attributes["resultTypeName"]?.let {
            // The prefix is resolved against the merged map, so declarations made on this same
            // element apply.
            value.resultTypeName = org.cqframework.cql.shared.serializing.xmlAttributeValueToQName(it, namespaces)
        }
        // Only element children are read, and tags outside the four ELM names are ignored without
        // error. Repeated annotation, signature and operand children accumulate in document order,
        // while a repeated resultTypeSpecifier keeps the last one.
        xmlElement.children.filterIsInstance<org.cqframework.cql.shared.serializing.XmlNode.Element>().forEach { child ->
            val tagName = org.cqframework.cql.shared.serializing.xmlAttributeValueToQName(child.tagName, namespaces)
            when(tagName) {
                // Children receive the merged map, so they inherit this element's prefix
                // declarations.
                QName("urn:hl7-org:elm:r1", "annotation") -> value.annotation.add(org.hl7.cql_annotations.r1.CqlToElmBase.fromXmlElement(child, namespaces))
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> value.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
                QName("urn:hl7-org:elm:r1", "signature") -> value.signature.add(TypeSpecifier.fromXmlElement(child, namespaces))
                QName("urn:hl7-org:elm:r1", "operand") -> value.operand.add(Expression.fromXmlElement(child, namespaces))
            }
        }
    }
}

/**
 * The tag name and the attribute names are rendered as prefixed strings through both namespace
 * maps; withXsiType adds an xsi:type attribute whose value is also a rendered QName.
 */
fun SubsumedBy.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): org.cqframework.cql.shared.serializing.XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        attributes[org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(
            QName( "http://www.w3.org/2001/XMLSchema-instance","type"),
            namespaces,
            defaultNamespaces)
        ] =
        org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(
            QName("urn:hl7-org:elm:r1", "SubsumedBy"), namespaces, defaultNamespaces)
    }
    localId?.let {
        attributes["localId"] = it
    }
    locator?.let {
        attributes["locator"] = it
    }
    resultTypeName?.let {
        attributes["resultTypeName"] =
        org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)
    }
    val children = mutableListOf<org.cqframework.cql.shared.serializing.XmlNode>()
    // Reads the nullable backing lists, so a null list produces no children, just as an empty one
    // does.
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

    return org.cqframework.cql.shared.serializing.XmlNode.Element(
        org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes,
        children
    )
}

fun SubsumedBy.Companion.fromJsonObject(
    jsonObject: JsonObject
): SubsumedBy {
    // The "type" entry is checked but not used; SubsumedBy is parsed as-is.
    (jsonObject["type"] as? JsonPrimitive)?.takeIf { it.isString }

    return SubsumedBy().also { value ->
        (jsonObject["localId"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let {
            value.localId = it.content
        }
        (jsonObject["locator"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let {
            value.locator = it.content
        }
        (jsonObject["resultTypeName"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let {
            // Pairs with the writer, which stores QName.toString().
            value.resultTypeName = jsonStringToQName(it.content)
        }
        (jsonObject["annotation"] as? JsonArray)?.forEach {
            // Array items that are not objects are dropped silently, and a non-array value skips
            // the whole entry.
            if (it is JsonObject) {
                value.annotation.add(org.hl7.cql_annotations.r1.CqlToElmBase.fromJsonObject(it))
            }
        }
        (jsonObject["resultTypeSpecifier"] as? JsonObject)?.let {
            value.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
        }
        (jsonObject["signature"] as? JsonArray)?.forEach {
            if (it is JsonObject) {
                value.signature.add(TypeSpecifier.fromJsonObject(it))
            }
        }
        (jsonObject["operand"] as? JsonArray)?.forEach {
            if (it is JsonObject) {
                value.operand.add(Expression.fromJsonObject(it))
            }
        }
    }
}

/**
 * Scalars are omitted when null, but the three list keys are always written, as empty arrays when
 * the backing list is null; withType adds "type": "SubsumedBy".
 */
fun SubsumedBy.toJsonObject(withType: Boolean): JsonObject {
    val jsonElements = mutableMapOf<String, JsonElement>()
    if (withType) {
        jsonElements["type"] = JsonPrimitive("SubsumedBy")
    }
    localId?.let {
        jsonElements["localId"] = JsonPrimitive(it)
    }
    locator?.let {
        jsonElements["locator"] = JsonPrimitive(it)
    }
    resultTypeName?.let {
        // QName.toString gives "{namespace}local", e.g. "{urn:hl7-org:elm:r1}Boolean", or only the
        // local part when the namespace is empty.
        jsonElements["resultTypeName"] = JsonPrimitive(it.toString())
    }
    // mutableMapOf keeps insertion order, so keys come out in the order they are set here.
    jsonElements["annotation"] = JsonArray(_annotation?.map { it.toJsonObject(false) } ?: emptyList())
    resultTypeSpecifier?.let {
        jsonElements["resultTypeSpecifier"] = it.toJsonObject(false)
    }
    jsonElements["signature"] = JsonArray(_signature?.map { it.toJsonObject(false) } ?: emptyList())
    jsonElements["operand"] = JsonArray(_operand?.map { it.toJsonObject(false) } ?: emptyList())

    return JsonObject(jsonElements)
}
