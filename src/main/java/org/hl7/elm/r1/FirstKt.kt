/*
 * Converts First nodes to and from XML element trees and JSON objects using extension functions.
 * Each reader builds a new First and sets a property only when the matching attribute, child or
 * key is present and has the expected shape. Nested annotation, type specifier and expression
 * values are handed to those types' own converters. The writers work the other way, turning scalar
 * properties into attributes or primitives and nested values into child elements or objects. XML
 * reading passes a prefix-to-namespace map down the tree, so each tag and QName attribute is
 * resolved against the declarations in scope at that element.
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

fun First.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): First {
    // Collects this element's own namespace declarations by prefix. A default "xmlns" has no
    // colon, so substringAfter returns the fallback and the entry is stored under the empty
    // prefix, while "xmlns:a" is stored under "a".
    val namespaceOverrides = xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }.map {
        it.key.substringAfter(":","") to it.value
    }.toMap()

    // The right-hand map wins on duplicate keys, so a prefix redeclared here shadows the parent's
    // binding for this element and everything below it.
    val namespaces = namespacesFromParent + namespaceOverrides


    val xsitype = namespaces.entries.find {
        // The hard-coded namespace here is the XSI schema namespace
        it.value == "http://www.w3.org/2001/XMLSchema-instance"
    }?.key?.let {
        xmlElement.attributes["$it:type"]
    }

    val retVal = First().apply {

        xmlElement.attributes["localId"]?.let {
            localId = it
        }

        xmlElement.attributes["locator"]?.let {
            locator = it
        }

        xmlElement.attributes["resultTypeName"]?.let {
            resultTypeName = xmlAttributeValueToQName(it, namespaces)
        }

        xmlElement.attributes["orderBy"]?.let {
            orderBy = it
        }

        xmlElement.children.forEach {
            when (it) {
                is XmlNode.Element -> {
                    // Resolved QNames are compared instead of raw tag text, so any prefix bound to
                    // the ELM namespace matches. Elements with other names and non-element nodes
                    // such as text are ignored.
                    val tagName = xmlAttributeValueToQName(it.tagName, namespaces)
                    // Annotation and signature children are appended, so repeats build up in
                    // document order. A repeated resultTypeSpecifier or source overwrites the
                    // earlier one, so the last one wins.
                    if(tagName == QName("urn:hl7-org:elm:r1","annotation")) annotation.add(CqlToElmBase.fromXmlElement(it, namespaces))
                    else if (tagName == QName("urn:hl7-org:elm:r1","resultTypeSpecifier")) resultTypeSpecifier = TypeSpecifier.fromXmlElement(it, namespaces)
                    else if (tagName == QName("urn:hl7-org:elm:r1","signature")) signature.add(TypeSpecifier.fromXmlElement(it, namespaces))
                    else if (tagName == QName("urn:hl7-org:elm:r1","source")) source = Expression.fromXmlElement(it, namespaces)
                }
                else -> {}
            }
        }
    }

    return retVal
}

fun First.toXmlElement(tagName: QName, withXsiType: Boolean = false, namespaces: Map<String, String> = mapOf(), defaultNamespaces: Map<String, String> = mapOf()): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()

    if (withXsiType) {
        // When requested, this records the concrete type so that a reader expecting a more general
        // type can tell the element is a First.
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "First"), namespaces, defaultNamespaces)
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

    this.orderBy?.let {
        attributes["orderBy"] = it
    }

    val children = mutableListOf<XmlNode>()

    // Children are written in a fixed order: annotations, the result type specifier, signatures,
    // then source. A null backing list adds no children.
    _annotation?.forEach {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces = namespaces, defaultNamespaces = defaultNamespaces))
    }

    resultTypeSpecifier?.let{
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces = namespaces, defaultNamespaces = defaultNamespaces))
    }

    _signature?.forEach {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces = namespaces, defaultNamespaces = defaultNamespaces))
    }

    source?.let{
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "source"), false, namespaces = namespaces, defaultNamespaces = defaultNamespaces))
    }

    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)

}

fun First.Companion.fromJsonObject(jsonObject: JsonObject): First {
    val jsontypeName = jsonObject["type"]?.let {
        if (it is JsonPrimitive && it.isString) it else null
    }
    
    return First().apply {
        jsonObject["localId"]?.let{
            // Only primitive, non-null values are read. The content is taken as literal text, so a
            // number such as 5 becomes the string "5", and an object or array under these keys is
            // skipped.
            if (it is JsonPrimitive && it !is JsonNull) {
               localId = it.content
            }
        }
        jsonObject["locator"]?.let{
            if (it is JsonPrimitive && it !is JsonNull) {
               locator = it.content
            }
        }
        jsonObject["resultTypeName"]?.let{
            if (it is JsonPrimitive && it !is JsonNull) {
               resultTypeName = jsonStringToQName(it.content)
            }
        }
        jsonObject["orderBy"]?.let{
            if (it is JsonPrimitive && it !is JsonNull) {
               orderBy = it.content
            }
        }
        jsonObject["annotation"]?.let{
            if(it is JsonArray) {
                // Array items that are not objects are dropped one by one instead of failing the
                // whole read.
                it.forEach{
                    if(it is JsonObject) {
                        annotation.add(CqlToElmBase.fromJsonObject(it))
                    }
                }
            }
        }
        jsonObject["resultTypeSpecifier"]?.let{
            if (it is JsonObject) {
                resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
            }
        }
        jsonObject["signature"]?.let{
            if(it is JsonArray) {
                it.forEach{
                    if(it is JsonObject) {
                        signature.add(TypeSpecifier.fromJsonObject(it))
                    }
                }
            }
        }
        jsonObject["source"]?.let{
            if (it is JsonObject) {
                source = Expression.fromJsonObject(it)
            }
        }
        
    }
}

/**
 * Null scalar properties are left out. Annotation and signature always appear as arrays, and
 * nested values are written with withType false.
 */
fun First.toJsonObject(withType: Boolean = false): JsonObject {
    val entries = mutableMapOf<String, JsonElement>()
    if (withType) {
        entries["type"] = JsonPrimitive("First")
    }
    this.localId?.let{
        entries["localId"] = JsonPrimitive(it)
    }
    this.locator?.let{
        entries["locator"] = JsonPrimitive(it)
    }
    this.resultTypeName?.let{
        // QName.toString gives "{namespace}localPart" for a namespaced name, or only the local
        // part when the namespace is empty.
        entries["resultTypeName"] = JsonPrimitive(it.toString())
    }
    this.orderBy?.let{
        entries["orderBy"] = JsonPrimitive(it)
    }
    // a null backing list is written as an empty array
    entries["annotation"] = JsonArray(
        this._annotation?.map { it.toJsonObject(false) } ?: emptyList()
    )
    this.resultTypeSpecifier?.let{
        entries["resultTypeSpecifier"] = it.toJsonObject(false)
    }
    // a null backing list is written as an empty array
    entries["signature"] = JsonArray(
        this._signature?.map { it.toJsonObject(false) } ?: emptyList()
    )
    this.source?.let{
        entries["source"] = it.toJsonObject(false)
    }
    return JsonObject(entries)
}
