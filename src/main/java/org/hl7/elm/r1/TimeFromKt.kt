/*
 * Converts TimeFrom ELM nodes to and from kotlinx JSON objects and XML element trees, using
 * extension functions on the class and its companion. Each reader starts from an empty TimeFrom
 * and fills a field only when the matching key, attribute or child element is present and has the
 * expected shape, so absent or mismatched input leaves that field at its default. Each writer
 * emits localId, locator and resultTypeName as scalars, or as attributes in XML, and hands
 * annotation, resultTypeSpecifier, signature and operand to those types' own converters. Nested
 * writes pass false for the type flag. XML readers pass a merged namespace map down to every
 * child.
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
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement

fun TimeFrom.Companion.fromJsonObject(jsonObject: JsonObject): TimeFrom {
    val result = TimeFrom()

    if (jsonObject["type"] != null) {
        val it = jsonObject["type"]!!
        if (it is JsonPrimitive && it.isString) {}
    }
    if (jsonObject["localId"] != null) {
        val it = jsonObject["localId"]!!
        // JsonNull is itself a JsonPrimitive whose content is "null", so this extra check keeps a
        // JSON null from setting localId to that text.
        if (it is JsonPrimitive && it !is JsonNull) result.localId = it.content
    }
    if (jsonObject["locator"] != null) {
        val it = jsonObject["locator"]!!
        if (it is JsonPrimitive && it !is JsonNull) result.locator = it.content
    }
    if (jsonObject["resultTypeName"] != null) {
        val it = jsonObject["resultTypeName"]!!
        // The text is parsed back into a QName; it is the form that toJsonObject writes with
        // QName.toString().
        if (it is JsonPrimitive && it !is JsonNull) result.resultTypeName = jsonStringToQName(it.content)
    }
    if (jsonObject["annotation"] != null) {
        val it = jsonObject["annotation"]!!
        if (it is JsonArray) {
            for (element in it) {
                // Entries that are not objects are skipped without error, so [1, {…}] yields
                // exactly one annotation.
                if (element !is JsonObject) continue
                result.annotation.add(org.hl7.cql_annotations.r1.CqlToElmBase.fromJsonObject(element))
            }
        }
    }
    if (jsonObject["resultTypeSpecifier"] != null) {
        val it = jsonObject["resultTypeSpecifier"]!!
        if (it is JsonObject) {
            result.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
        }
    }
    if (jsonObject["signature"] != null) {
        val it = jsonObject["signature"]!!
        if (it is JsonArray) {
            for (element in it) {
                if (element !is JsonObject) continue
                result.signature.add(TypeSpecifier.fromJsonObject(element))
            }
        }
    }
    if (jsonObject["operand"] != null) {
        val it = jsonObject["operand"]!!
        if (it is JsonObject) {
            result.operand = Expression.fromJsonObject(it)
        }
    }

    return result
}

/**
 * withType adds a "type" discriminator of "TimeFrom"; nested values are written with false, so
 * only the caller decides whether the top object carries it.
 */
fun TimeFrom.toJsonObject(withType: Boolean): JsonObject {
    val result = mutableMapOf<String, JsonElement>()

    if (withType) result["type"] = JsonPrimitive("TimeFrom")
    if (localId != null) {
        val it = localId!!
        result["localId"] = JsonPrimitive(it)
    }
    if (locator != null) {
        val it = locator!!
        result["locator"] = JsonPrimitive(it)
    }
    if (resultTypeName != null) {
        val it = resultTypeName!!
        result["resultTypeName"] = JsonPrimitive(it.toString())
    }
    // The annotation key is always written, as [] when the backing list was never created, so a
    // round trip through JSON turns a missing key into an empty array.
    result["annotation"] = JsonArray(_annotation?.map { it.toJsonObject(false)} ?: listOf<JsonObject>())
    if (resultTypeSpecifier != null) {
        val it = resultTypeSpecifier!!
        result["resultTypeSpecifier"] = it.toJsonObject(false)
    }
    result["signature"] = JsonArray(_signature?.map { it.toJsonObject(false)} ?: listOf<JsonObject>())
    if (operand != null) {
        val it = operand!!
        result["operand"] = it.toJsonObject(false)
    }

    return JsonObject(result)
}

fun TimeFrom.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): TimeFrom {
    // Turns xmlns attributes into a prefix map: "xmlns" becomes key "" for the default namespace
    // and "xmlns:a" becomes key "a".
    val ownNamespaces = xmlElement.attributes
            .filterKeys { it == "xmlns" || it.startsWith("xmlns:") }
            .mapKeys { it.key.substringAfter(":", "") }
    // The right-hand map wins on equal keys, so a prefix redeclared on this element overrides the
    // parent's binding for it and its children.
    val allNamespaces = namespacesFromParent + ownNamespaces
    // xsi:type attribute value (read but not used)
    val elementType = allNamespaces.filter { it.value == "http://www.w3.org/2001/XMLSchema-instance" }
            .mapKeys { xmlElement.attributes["${it.key}:type"] }
            .keys
            .firstOrNull()
    val result = TimeFrom()

    val attributes = xmlElement.attributes
    if (attributes["localId"] != null) {
        val it = attributes["localId"]!!
        result.localId = it
    }
    if (attributes["locator"] != null) {
        val it = attributes["locator"]!!
        result.locator = it
    }
    if (attributes["resultTypeName"] != null) {
        val it = attributes["resultTypeName"]!!
        // A prefixed value such as "p:Name" is resolved against the merged map, so the prefix must
        // be declared on this element or an ancestor.
        result.resultTypeName = xmlAttributeValueToQName(it, allNamespaces)
    }
    val children = xmlElement.children
    for (child in children) {
        if (child is XmlNode.Element) {
            // Only the four ELM-namespace names are handled; other children are ignored. A
            // repeated resultTypeSpecifier or operand keeps the last one, while annotation and
            // signature children are appended in document order.
            when (xmlAttributeValueToQName(child.tagName, allNamespaces)) {
                QName("urn:hl7-org:elm:r1", "annotation") -> result.annotation.add(org.hl7.cql_annotations.r1.CqlToElmBase.fromXmlElement(child, allNamespaces))
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> result.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, allNamespaces)
                QName("urn:hl7-org:elm:r1", "signature") -> result.signature.add(TypeSpecifier.fromXmlElement(child, allNamespaces))
                QName("urn:hl7-org:elm:r1", "operand") -> result.operand = Expression.fromXmlElement(child, allNamespaces)
            }
        }
    }

    return result
}

/**
 * tagName comes from the caller, usually the parent's property name; withXsiType adds an xsi:type
 * attribute naming TimeFrom, with prefixes chosen from namespaces and defaultNamespaces.
 */
fun TimeFrom.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val xmlAttributes = mutableMapOf<String, String>()
    val children = mutableListOf<XmlNode>()

    if (withXsiType) xmlAttributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance","type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "TimeFrom"), namespaces, defaultNamespaces)
    if (localId != null) {
        val it = localId!!
        xmlAttributes["localId"] = it
    }
    if (locator != null) {
        val it = locator!!
        xmlAttributes["locator"] = it
    }
    if (resultTypeName != null) {
        val it = resultTypeName!!
        xmlAttributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)
    }
    // Unlike the JSON writer, a null or empty list adds no child elements here.
    if (_annotation != null) for (it in _annotation!!) children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
    if (resultTypeSpecifier != null) {
        val it = resultTypeSpecifier!!
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
    }
    if (_signature != null) for (it in _signature!!) children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces))
    if (operand != null) {
        val it = operand!!
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces))
    }

    // Children keep the order annotation, resultTypeSpecifier, signature, operand, whatever order
    // they were read in.
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), xmlAttributes, children)
}
