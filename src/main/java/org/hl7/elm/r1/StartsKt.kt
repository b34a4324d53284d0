/*
 * Reads and writes Starts nodes in both XML and JSON form. The two XML functions carry a
 * prefix-to-namespace map down the tree. Reading merges each element's xmlns declarations into
 * that map before it resolves attribute and child names. Writing hands the same maps to every
 * child serializer. The JSON pair uses plain keys plus an optional "type" entry, and each reader
 * builds a fresh Starts, sets only the fields it finds, and delegates nested annotation, type
 * specifier and expression nodes to their own converters.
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

fun Starts.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Starts {
    // Collects the namespace declarations on this element; each key keeps only the text after the
    // colon, so xmlns:elm becomes prefix elm.
    val namespaceOverrides = xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }.map { Pair<String, String>(it.key.substringAfter(":", ""), it.value) }.toMap()
    // Map addition lets the right side win, so a prefix redeclared here overrides the parent's
    // binding for this element and everything below it.
    val namespaces = namespacesFromParent + namespaceOverrides
    // Finds the prefix bound to the XML Schema instance namespace; if several prefixes are bound
    // to it, the first in map order is taken, and null means no such prefix exists.
    val xsiNamespace = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
    // The xsi:type attribute is looked up but not used; Starts has no subtypes to pick from
    val xsiTypeAttribute = xsiNamespace?.let { xmlElement.attributes ?. get("$it:type") }
    val instance = Starts()
    (xmlElement.attributes ?. get("localId")) ?.let { localId -> instance.localId = localId}
    (xmlElement.attributes ?. get("locator")) ?.let { locator -> instance.locator = locator}
    (xmlElement.attributes ?. get("resultTypeName")) ?.let { resultTypeName -> instance.resultTypeName = xmlAttributeValueToQName(resultTypeName, namespaces)}
    (xmlElement.attributes ?. get("precision")) ?.let { precision -> instance.precision = org.hl7.elm.r1.DateTimePrecision.fromValue(precision)}
    for (child in xmlElement.children) {
        when (child) {
            is XmlNode.Element -> {
                // Children are matched by namespace URI and local name, so any prefix bound to the
                // ELM namespace works; elements with other names and non-element nodes are dropped
                // without error.
                val name = xmlAttributeValueToQName(child.tagName, namespaces)
                when (name) {
                    QName("urn:hl7-org:elm:r1", "annotation") -> instance.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
                    // This is a single field, so if the element repeats, the last one read wins,
                    // while annotation, signature and operand append in document order.
                    QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> instance.resultTypeSpecifier = org.hl7.elm.r1.TypeSpecifier.fromXmlElement(child, namespaces)
                    QName("urn:hl7-org:elm:r1", "signature") -> instance.signature.add(org.hl7.elm.r1.TypeSpecifier.fromXmlElement(child, namespaces))
                    QName("urn:hl7-org:elm:r1", "operand") -> instance.operand.add(org.hl7.elm.r1.Expression.fromXmlElement(child, namespaces))
                }
            }
            else -> {}
        }
    }
    return instance
}

fun Starts.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        // Emits xsi:type naming Starts only when the caller asks for it; every nested child below
        // is written with false.
        attributes [qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Starts"), namespaces, defaultNamespaces)
    }
    localId?.let { attributes ["localId"] = it}
    locator?.let { attributes ["locator"] = it}
    resultTypeName?.let { attributes ["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)}
    precision?.let { attributes ["precision"] = it.value()}
    val children = mutableListOf<XmlNode>()
    // Children go out in a fixed order: annotations, result type specifier, signatures, operands.
    // Reading the backing fields with a safe call means a list that was never created adds
    // nothing.
    _annotation?.forEach{annotation -> children.add(annotation.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))}
    resultTypeSpecifier?.let { resultTypeSpecifier -> children.add(resultTypeSpecifier.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))}
    _signature?.forEach{signature -> children.add(signature.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces))}
    _operand?.forEach{operand -> children.add(operand.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces))}
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

fun Starts.Companion.fromJsonObject(jsonObject: JsonObject): Starts {
    // The type discriminator is checked but not used; Starts has no subtypes to pick from
    val jsonElementType = jsonObject["type"]
    if (jsonElementType is JsonPrimitive && jsonElementType.isString) {
    }
    val instance = Starts()
    // Each scalar is set only when its value is a non-null primitive; a JSON null, object or array
    // leaves the field unset instead of failing.
    jsonObject["localId"]?.let { element -> 
        if (element is JsonPrimitive && element !is JsonNull) {
            instance.localId = element.content
        }
    }
    jsonObject["locator"]?.let { element -> 
        if (element is JsonPrimitive && element !is JsonNull) {
            instance.locator = element.content
        }
    }
    jsonObject["resultTypeName"]?.let { element -> 
        if (element is JsonPrimitive && element !is JsonNull) {
            instance.resultTypeName = jsonStringToQName(element.content)
        }
    }
    jsonObject["precision"]?.let { element -> 
        if (element is JsonPrimitive && element !is JsonNull) {
            instance.precision = org.hl7.elm.r1.DateTimePrecision.fromValue(element.content)
        }
    }
    // Array entries that are not objects are skipped, so [{...}, 5] yields one annotation; a value
    // that is not an array is ignored entirely.
    jsonObject["annotation"]?.let { element ->
        if (element is JsonArray) {
            element.forEach { item ->
                if (item is JsonObject) {
                    instance.annotation.add(CqlToElmBase.fromJsonObject(item))
                }
            }
        }
    }
    jsonObject["resultTypeSpecifier"]?.let { element ->
        if (element is JsonObject) {
            instance.resultTypeSpecifier = org.hl7.elm.r1.TypeSpecifier.fromJsonObject(element)
        }
    }
    jsonObject["signature"]?.let { element ->
        if (element is JsonArray) {
            element.forEach { item ->
                if (item is JsonObject) {
                    instance.signature.add(org.hl7.elm.r1.TypeSpecifier.fromJsonObject(item))
                }
            }
        }
    }
    jsonObject["operand"]?.let { element ->
        if (element is JsonArray) {
            element.forEach { item ->
                if (item is JsonObject) {
                    instance.operand.add(org.hl7.elm.r1.Expression.fromJsonObject(item))
                }
            }
        }
    }
    return instance
}

fun Starts.toJsonObject(withType: Boolean): JsonObject {
    val elements = mutableMapOf<String, JsonElement>()
    if (withType) {
        // Nested converters are called with false, so only the outermost object carries the
        // discriminator.
        elements ["type"] = JsonPrimitive("Starts")
    }
    localId?.let { elements ["localId"] = JsonPrimitive(it)}
    locator?.let { elements ["locator"] = JsonPrimitive(it)}
    // The name is written as QName.toString() text, for example {urn:hl7-org:elm:r1}Integer.
    resultTypeName?.let { elements ["resultTypeName"] = JsonPrimitive(it.toString())}
    precision?.let { elements ["precision"] = JsonPrimitive(it.value())}
    // Lists are written even when empty or never created, as [], whereas null scalars are omitted
    // from the object.
    elements ["annotation"] = JsonArray(_annotation?.mapNotNull { it.toJsonObject( false) } ?: emptyList())
    resultTypeSpecifier?.let { elements ["resultTypeSpecifier"] = (it.toJsonObject( false))}
    elements ["signature"] = JsonArray(_signature?.mapNotNull { it.toJsonObject( false) } ?: emptyList())
    elements ["operand"] = JsonArray(_operand?.mapNotNull { it.toJsonObject( false) } ?: emptyList())
    return JsonObject(elements)
}
