/*
 * Converts ConvertsToDecimal nodes to and from an XML element tree and a JSON object. The XML
 * reader merges the element's own namespace declarations with those passed down from its parent.
 * It uses that map to resolve prefixed attribute values and child tag names into qualified names,
 * and passes the same map into the readers for CqlToElmBase, TypeSpecifier and Expression
 * children. Both writers emit the scalar attributes first, then the children in a fixed order:
 * annotation, resultTypeSpecifier, signature, operand.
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

fun ConvertsToDecimal.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): ConvertsToDecimal {
    // Merge any local namespaces with the namespaces from the parent
    val namespacesFromAttrs = xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }.map {
        // A bare xmlns attribute is stored under an empty prefix, and xmlns:x is stored under the
        // prefix x.
        val namespace = if (it.key.contains(":")) it.key.substringAfter(":") else ""
        namespace to it.value
    }.toMap()
    // Map addition lets the right side win, so a prefix declared on this element shadows the
    // parent's binding for this element and everything passed down from it.
    val namespaces = namespacesFromParent + namespacesFromAttrs
    // todo: check if the type attribute matches the class being decoded?
    val attr_xsiType = namespaces.entries.find { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key?.let { xsiNamespace ->
        xmlElement.attributes[xsiNamespace + ":" + "type"]
    }
    // The node starts with its defaults, and only attributes and children that appear in the XML
    // are assigned.
    val __returnValue = ConvertsToDecimal()
    // read ELM attributes
    
    run {
        xmlElement.attributes["localId"]?.let {
            __returnValue.localId = it
        }
    }
    
    run {
        xmlElement.attributes["locator"]?.let {
            __returnValue.locator = it
        }
    }
    
    run {
        xmlElement.attributes["resultTypeName"]?.let {
            // The attribute holds a prefixed name such as t:Decimal, which is resolved against the
            // merged map, so the prefix must be declared here or on an ancestor.
            __returnValue.resultTypeName = xmlAttributeValueToQName(it, namespaces)
        }
    }
    // read ELM elements
    xmlElement.children.forEach { child ->
        if (child is XmlNode.Element) {
            // Tags are resolved to QNames before matching, so a child matches by namespace URI
            // whatever prefix the document uses. Children with other names or namespaces fall to
            // the else branch and are dropped.
            when (xmlAttributeValueToQName(child.tagName, namespaces)) {
                QName("urn:hl7-org:elm:r1", "annotation") ->  {
                    // annotation and signature append one entry per repeated child, in document
                    // order. resultTypeSpecifier and operand hold one value, so a later duplicate
                    // child replaces an earlier one.
                    __returnValue.annotation += (CqlToElmBase.fromXmlElement(child, namespaces))
                }
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") ->  {
                    __returnValue.resultTypeSpecifier = (TypeSpecifier.fromXmlElement(child, namespaces))
                }
                QName("urn:hl7-org:elm:r1", "signature") ->  {
                    __returnValue.signature += (TypeSpecifier.fromXmlElement(child, namespaces))
                }
                QName("urn:hl7-org:elm:r1", "operand") ->  {
                    __returnValue.operand = (Expression.fromXmlElement(child, namespaces))
                }
                else -> null // TODO - probably throw an error of some kind?
            }
        }
    }
    return __returnValue
}

fun ConvertsToDecimal.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    // write ELM attributes
    if (withXsiType) {
        // Both the xsi:type attribute name and its value are rendered as prefixed strings through
        // namespaces and defaultNamespaces.
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "ConvertsToDecimal"), namespaces, defaultNamespaces)
    }
    
    localId?.let { attributes["localId"] = it }
    
    
    locator?.let { attributes["locator"] = it }
    
    resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }

    val children = mutableListOf<XmlNode>()
    // write ELM elements
    
    _annotation?.forEach { 
        // Nested children are always written without an xsi:type attribute.
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
    }
    
    resultTypeSpecifier?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
    }
    
    _signature?.forEach { 
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces))
    }
    
    operand?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces))
    }
    // The element's own tag is resolved with the same namespace maps as its attributes.
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

fun ConvertsToDecimal.Companion.fromJsonObject(jsonObject: JsonObject): ConvertsToDecimal {
    val __returnValue = ConvertsToDecimal()
    jsonObject["type"]?.let { jsonType: JsonElement ->
        if (jsonType is JsonPrimitive && jsonType.isString) {
        }
    }
    
    // In kotlinx.serialization, JsonNull is a JsonPrimitive whose content is "null", so this check
    // keeps a JSON null from being stored as that text.
    jsonObject["localId"]?.let { json ->
        if (json is JsonPrimitive && json !is JsonNull) {
            __returnValue.localId = json.content
        }
    }
    
    
    jsonObject["locator"]?.let { json ->
        if (json is JsonPrimitive && json !is JsonNull) {
            __returnValue.locator = json.content
        }
    }
    
    
    jsonObject["resultTypeName"]?.let { json ->
        if (json is JsonPrimitive && json !is JsonNull) {
            // The JSON form is the text produced by toJsonObject from QName.toString.
            __returnValue.resultTypeName = jsonStringToQName(json.content)
        }
    }
    
    // read each of the child element collections
    jsonObject["annotation"]?.let { array ->
        if (array is JsonArray) {
            // Array entries that are not objects are skipped without an error.
            array.forEach { jsonObj ->
                if (jsonObj is JsonObject) {
                    __returnValue.annotation += CqlToElmBase.fromJsonObject(jsonObj)
                }
            }
        }
    }
    
    // A resultTypeSpecifier value that is not an object leaves the field unset.
    jsonObject["resultTypeSpecifier"]?.let { jsonObj ->
        if (jsonObj is JsonObject) {
            __returnValue.resultTypeSpecifier = TypeSpecifier.fromJsonObject(jsonObj)
        }
    }
    
    jsonObject["signature"]?.let { array ->
        if (array is JsonArray) {
            array.forEach { jsonObj ->
                if (jsonObj is JsonObject) {
                    __returnValue.signature += TypeSpecifier.fromJsonObject(jsonObj)
                }
            }
        }
    }
    
    jsonObject["operand"]?.let { jsonObj ->
        if (jsonObj is JsonObject) {
            __returnValue.operand = Expression.fromJsonObject(jsonObj)
        }
    }
    
    return __returnValue
}

/**
 * Writes the same keys that fromJsonObject reads. When withType is true, it adds a "type" entry
 * naming this class, and every nested object is written without one.
 */
fun ConvertsToDecimal.toJsonObject(withType: Boolean): JsonObject {
    val entries = mutableMapOf<String, JsonElement>()
    
    if (withType) {
        entries.put("type", JsonPrimitive("ConvertsToDecimal"))
    }
    localId?.let {
        entries.put("localId", JsonPrimitive(it))
    }
    locator?.let {
        entries.put("locator", JsonPrimitive(it))
    }
    
    // QName.toString gives {namespaceURI}localPart, for example {urn:hl7-org:elm:r1}Decimal, or
    // only the local part when the namespace is empty.
    resultTypeName?.let { entries.put("resultTypeName", JsonPrimitive(it.toString())) }
    
    // Unlike the optional fields, annotation is always present in the output, written as an empty
    // array when _annotation is null.
    entries.put("annotation", JsonArray(_annotation?.map { it.toJsonObject(false) } ?: listOf()))
    resultTypeSpecifier?.let { entries.put("resultTypeSpecifier", it.toJsonObject(false)) }
    
    // signature follows the same rule as annotation: an empty array is written when _signature is
    // null.
    entries.put("signature", JsonArray(_signature?.map { it.toJsonObject(false) } ?: listOf()))
    operand?.let { entries.put("operand", it.toJsonObject(false)) }
    
    return JsonObject(entries)
}
