/*
 * Converts Concept to and from an XML node tree and a JSON object, in both directions. The XML
 * reader gathers xmlns declarations, merges them over the parent's prefix map and uses that map to
 * resolve QName-valued attributes and child tag names. The readers call each nested element's own
 * fromXmlElement or fromJsonObject, and the writers call each one's toXmlElement or toJsonObject.
 * Nested elements never carry a type marker: they are written with the flag false.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import org.cqframework.cql.shared.serializing.XmlNode
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement

/**
 * Builds a Concept from an element, recognising only the ELM r1 child tags annotation,
 * resultTypeSpecifier and code and ignoring any others. The prefix map built here is also passed
 * down to every nested element.
 */
fun Concept.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Concept {
    val namespaceAttributes = mutableMapOf<String, String>()
    for ((key, value) in xmlElement.attributes) {
        if (key == "xmlns" || key.startsWith("xmlns:")) {
            namespaceAttributes[key] = value
        }
    }
    // Maps each declaration to its prefix: "xmlns:a" becomes "a", and the default "xmlns" has no
    // colon, so it becomes the empty string.
    val namespaceOverrides = namespaceAttributes.entries
                .map { it.key.substringAfter(":", "") to it.value }
                .toMap()
    // Declarations on this element win over an inherited binding for the same prefix, because the
    // right-hand map's entries replace the left's.
    val namespaces = namespacesFromParent + namespaceOverrides
    val xsiTypeNamespace = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }
    val xsiType = if (xsiTypeNamespace != null) (xmlElement.attributes[xsiTypeNamespace.key + ":type"]) else null
    val result = Concept()
    xmlElement.attributes["localId"]?.let { result.localId = it }
    xmlElement.attributes["locator"]?.let { result.locator = it }
    xmlElement.attributes["resultTypeName"]?.let { result.resultTypeName = org.cqframework.cql.shared.serializing.xmlAttributeValueToQName(it, namespaces) }
    xmlElement.attributes["display"]?.let { result.display = it }
    // Text and other non-element nodes fall through to the empty branch and are dropped.
    for (node in xmlElement.children) {
        when (node) {
            is org.cqframework.cql.shared.serializing.XmlNode.Element -> {
                val tagQName = org.cqframework.cql.shared.serializing.xmlAttributeValueToQName(node.tagName, namespaces)
                if (tagQName == QName("urn:hl7-org:elm:r1", "annotation")) {
                    result.annotation.add(org.hl7.cql_annotations.r1.CqlToElmBase.Companion.fromXmlElement(node, namespaces))
                }
                else if (tagQName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
                    // Unlike the list-valued children, this is a single slot, so a repeated
                    // resultTypeSpecifier tag keeps only the last one read.
                    result.resultTypeSpecifier = org.hl7.elm.r1.TypeSpecifier.Companion.fromXmlElement(node, namespaces)
                }
                else if (tagQName == QName("urn:hl7-org:elm:r1", "code")) {
                    result.code.add(org.hl7.elm.r1.Code.Companion.fromXmlElement(node, namespaces))
                }
            }
            else -> {}
        }
    }
    return result
}

/**
 * With withXsiType set, adds a type attribute naming Concept in the ELM namespace, and both names
 * are rendered through the same prefix maps. Children are emitted in a fixed order: annotations,
 * then the result type specifier, then codes.
 */
fun Concept.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        attributes[org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Concept"), namespaces, defaultNamespaces)
    }
    localId?.let { attributes["localId"] = it }
    locator?.let { attributes["locator"] = it }
    resultTypeName?.let { attributes["resultTypeName"] = org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
    display?.let { attributes["display"] = it }
    val children = mutableListOf<XmlNode>()
    // Reads the backing field, so a Concept whose annotation list was never created emits no
    // annotation children.
    _annotation?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
    resultTypeSpecifier?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    _code?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "code"), false, namespaces, defaultNamespaces)) }
    return org.cqframework.cql.shared.serializing.XmlNode.Element(org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

/**
 * Missing keys and values of the wrong JSON kind are skipped silently, leaving that property unset
 * rather than failing.
 */
fun Concept.Companion.fromJsonObject(jsonObject: JsonObject): Concept {
    run {
        val typeElement = jsonObject["type"]
        if (typeElement is JsonPrimitive && typeElement.isString) {
            // the type discriminator is read but not checked
        }
    }
    val result = Concept()
    run {
        val localIdElement = jsonObject["localId"]
        // JsonNull is itself a JsonPrimitive, so it has to be excluded explicitly. A number or
        // boolean passes the check and is stored as its text.
        if (localIdElement is JsonPrimitive && localIdElement !is JsonNull) {
            result.localId = localIdElement.content
        }
    }
    run {
        val locatorElement = jsonObject["locator"]
        if (locatorElement is JsonPrimitive && locatorElement !is JsonNull) {
            result.locator = locatorElement.content
        }
    }
    run {
        val resultTypeNameElement = jsonObject["resultTypeName"]
        if (resultTypeNameElement is JsonPrimitive && resultTypeNameElement !is JsonNull) {
            result.resultTypeName = org.cqframework.cql.shared.serializing.jsonStringToQName(resultTypeNameElement.content)
        }
    }
    run {
        val displayElement = jsonObject["display"]
        if (displayElement is JsonPrimitive && displayElement !is JsonNull) {
            result.display = displayElement.content
        }
    }
    run {
        val annotationElement = jsonObject["annotation"]
        // Array items that are not objects are skipped, so malformed entries shrink the list
        // instead of raising an error.
        if (annotationElement is JsonArray) {
            for (item in annotationElement) {
                if (item is JsonObject) {
                    result.annotation.add(org.hl7.cql_annotations.r1.CqlToElmBase.Companion.fromJsonObject(item))
                }
            }
        }
    }
    run {
        val resultTypeSpecifierElement = jsonObject["resultTypeSpecifier"]
        if (resultTypeSpecifierElement is JsonObject) {
            result.resultTypeSpecifier = org.hl7.elm.r1.TypeSpecifier.Companion.fromJsonObject(resultTypeSpecifierElement)
        }
    }
    run {
        val codeElement = jsonObject["code"]
        if (codeElement is JsonArray) {
            for (item in codeElement) {
                if (item is JsonObject) {
                    result.code.add(org.hl7.elm.r1.Code.Companion.fromJsonObject(item))
                }
            }
        }
    }
    return result
}

/**
 * Scalar properties are omitted when null, but the annotation and code keys are always written, as
 * an empty array if the list is absent.
 */
fun Concept.toJsonObject(withType: Boolean): JsonObject {
  val elements = mutableMapOf<String, JsonElement>()
    if (withType) {
        elements["type"] = JsonPrimitive("Concept")
    }
    localId?.let { elements["localId"] = JsonPrimitive(it)  }
    locator?.let { elements["locator"] = JsonPrimitive(it)  }
    // QName.toString gives "{namespace}local", or just "local" when there is no namespace.
    // fromJsonObject parses that text back with jsonStringToQName.
    resultTypeName?.let { elements["resultTypeName"] = JsonPrimitive(it.toString())  }
    display?.let { elements["display"] = JsonPrimitive(it)  }
    elements["annotation"] = JsonArray(_annotation?.map { it.toJsonObject(false) } ?: listOf())
    resultTypeSpecifier?.let { elements["resultTypeSpecifier"] = it.toJsonObject( false) }
    elements["code"] = JsonArray(_code?.map { it.toJsonObject(false) } ?: listOf())
    return JsonObject(elements)
}
