/*
 * Converts SameAs nodes between XML element trees and JSON objects in both directions, as
 * extension functions on the class and its companion. Each reader builds an empty SameAs and fills
 * a field only when the matching attribute, child element or JSON entry is present. Nested
 * annotations, type specifiers and operands are handed to those types' own converters. The XML
 * reader merges the parent's namespace declarations with the element's own before it resolves any
 * qualified name. Each writer emits scalar values first, then nested items in a fixed order:
 * annotation, resultTypeSpecifier, signature, operand.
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

public fun SameAs.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): SameAs {
    // Collects the xmlns declarations made on this element. The default declaration "xmlns" has no
    // colon, so substringAfter returns its fallback and it lands under the empty-string key, while
    // "xmlns:elm" becomes "elm".
    val namespaceOverrides: Map<String, String> = xmlElement.attributes
        .asSequence()
        .filter { (key, _) -> key == "xmlns" || key.startsWith("xmlns:") }
        .map { (key, value) -> key.substringAfter(":", "") to value }
        .toMap()

    // Map addition lets a prefix declared on this element replace the parent's binding for the
    // same prefix, and the merged map is passed down to every child converter.
    val namespaces: Map<String, String> = namespacesFromParent + namespaceOverrides

    // The xsi:type attribute is looked up but not used here
    namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key?.let { xsiPrefix ->
        xmlElement.attributes["$xsiPrefix:type"]?.let { }
    }

    val instance = SameAs()
    xmlElement.attributes["localId"]?.also { attr ->
        instance.localId = attr
    }
    xmlElement.attributes["locator"]?.also { attr ->
        instance.locator = attr
    }
    xmlElement.attributes["resultTypeName"]?.also { attr ->
        instance.resultTypeName = xmlAttributeValueToQName(attr, namespaces)
    }
    xmlElement.attributes["precision"]?.also { attr ->
        instance.precision = DateTimePrecision.fromValue(attr)
    }
    // Child tag names are resolved through the merged namespaces, so any prefix bound to the ELM
    // namespace matches. Non-element nodes are filtered out and children with other names are
    // ignored. Repeated annotation, signature or operand children accumulate in document order,
    // while a repeated resultTypeSpecifier keeps only the last one.
    xmlElement.children.asSequence().filterIsInstance<XmlNode.Element>().forEach { child ->
        xmlAttributeValueToQName(child.tagName, namespaces).also { qName ->
            when (qName) {
                QName("urn:hl7-org:elm:r1", "annotation") -> {
                    instance.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
                }
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> {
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
    return instance
}

public fun SameAs.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element {
    // A linked map keeps insertion order, so xsi:type, when requested, comes before localId,
    // locator, resultTypeName and precision in the output.
    val attributes = linkedMapOf<String, String>().also { attrMap ->
        if (withXsiType) {
            // Both the attribute name and its SameAs value are written as prefixed names built
            // from the supplied namespace maps.
            attrMap[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "SameAs"), namespaces, defaultNamespaces)
        }
        localId?.also { attrValue ->
            attrMap["localId"] = attrValue
        }
        locator?.also { attrValue ->
            attrMap["locator"] = attrValue
        }
        resultTypeName?.also { attrValue ->
            attrMap["resultTypeName"] = qNameToXmlAttributeValue(attrValue, namespaces, defaultNamespaces)
        }
        precision?.also { attrValue ->
            attrMap["precision"] = attrValue.value()
        }
    }

    // Nested items are written with withXsiType false. A null backing list produces no children
    // for that group.
    val children = mutableListOf<XmlNode>().also { childrenMap ->
        _annotation?.forEach { item ->
            childrenMap.add(item.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
        }
        resultTypeSpecifier?.also { jsonValue ->
            childrenMap.add(jsonValue.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
        }
        _signature?.forEach { item ->
            childrenMap.add(item.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces))
        }
        _operand?.forEach { item ->
            childrenMap.add(item.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces))
        }
    }

    return XmlNode.Element(
        tagName = qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes = attributes,
        children = children
    )
}

/**
 * Entries whose value is JsonNull or has the wrong shape are skipped, as are array items that are
 * not objects, so those fields keep their defaults.
 */
public fun SameAs.Companion.fromJsonObject(jsonObject: JsonObject): SameAs {
    // The "type" entry is checked but not used here
    jsonObject["type"]?.let { typeElement ->
        if (typeElement is JsonPrimitive && typeElement.isString) {
        }
    }
    val instance = SameAs()
    jsonObject["localId"]?.also { attr ->
        if (attr is JsonPrimitive && attr !is JsonNull) {
            instance.localId = attr.content
        }
    }
    jsonObject["locator"]?.also { attr ->
        if (attr is JsonPrimitive && attr !is JsonNull) {
            instance.locator = attr.content
        }
    }
    jsonObject["resultTypeName"]?.also { attr ->
        if (attr is JsonPrimitive && attr !is JsonNull) {
            // The string parsed here matches what toJsonObject writes, which is QName.toString(),
            // the "{namespace}local" form, or the bare local part when there is no namespace.
            instance.resultTypeName = jsonStringToQName(attr.content)
        }
    }
    jsonObject["precision"]?.also { attr ->
        if (attr is JsonPrimitive && attr !is JsonNull) {
            instance.precision = DateTimePrecision.fromValue(attr.content)
        }
    }
    jsonObject["annotation"]?.also { jsonArrayExpression ->
        if (jsonArrayExpression is JsonArray) {
            jsonArrayExpression.forEach { item ->
                if (item is JsonObject) {
                    instance.annotation.add(CqlToElmBase.fromJsonObject(item))
                }
            }
        }
    }
    jsonObject["resultTypeSpecifier"]?.also { jsonValueExpression ->
        if (jsonValueExpression is JsonObject) {
            instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(jsonValueExpression)
        }
    }
    jsonObject["signature"]?.also { jsonArrayExpression ->
        if (jsonArrayExpression is JsonArray) {
            jsonArrayExpression.forEach { item ->
                if (item is JsonObject) {
                    instance.signature.add(TypeSpecifier.fromJsonObject(item))
                }
            }
        }
    }
    jsonObject["operand"]?.also { jsonArrayExpression ->
        if (jsonArrayExpression is JsonArray) {
            jsonArrayExpression.forEach { item ->
                if (item is JsonObject) {
                    instance.operand.add(Expression.fromJsonObject(item))
                }
            }
        }
    }
    return instance
}

/**
 * Scalar entries appear only when non-null, but annotation, signature and operand are always
 * written as arrays, and a null list becomes an empty array. For example, a bare SameAs with
 * withType false yields at least {"annotation":[],"signature":[],"operand":[]}. Nested objects are
 * always written with withType false.
 */
public fun SameAs.toJsonObject(withType: Boolean): JsonObject = mutableMapOf<String, JsonElement>().also { jsonObject ->
    if (withType) {
        jsonObject["type"] = JsonPrimitive("SameAs")
    }
    localId?.also { attrValue ->
        jsonObject["localId"] = JsonPrimitive(attrValue)
    }
    locator?.also { attrValue ->
        jsonObject["locator"] = JsonPrimitive(attrValue)
    }
    resultTypeName?.also { attrValue ->
        jsonObject["resultTypeName"] = JsonPrimitive(attrValue.toString())
    }
    precision?.also { attrValue ->
        jsonObject["precision"] = JsonPrimitive(attrValue.value())
    }
    jsonObject["annotation"] = JsonArray(
        _annotation?.map { annotationValue ->
            annotationValue.toJsonObject(false)
        } ?: emptyList()
    )
    resultTypeSpecifier?.also { jsonValue ->
        jsonObject["resultTypeSpecifier"] = jsonValue.toJsonObject(false)
    }
    jsonObject["signature"] = JsonArray(
        _signature?.map { expressionValue ->
            expressionValue.toJsonObject(false)
        } ?: emptyList()
    )
    jsonObject["operand"] = JsonArray(
        _operand?.map { expressionValue ->
            expressionValue.toJsonObject(false)
        } ?: emptyList()
    )
}.let { jsonObject ->
    JsonObject(jsonObject)
}
