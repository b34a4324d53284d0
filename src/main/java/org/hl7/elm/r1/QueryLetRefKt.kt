/*
 * Converts QueryLetRef to and from JSON objects and XML element trees. Both readers start from an
 * empty QueryLetRef and copy only the keys or attributes that are present, so anything absent
 * stays null or, for annotation, empty. Nested annotation and resultTypeSpecifier values are
 * handed to the CqlToElmBase and TypeSpecifier converters in both directions. The XML reader and
 * writer take namespace maps, which are needed to turn prefixed tag and attribute text into QNames
 * and back.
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

fun QueryLetRef.Companion.fromJsonObject(jsonObject: JsonObject): QueryLetRef {
    val target = jsonObject["type"]
    if (target != null) {
        if (target is JsonPrimitive && target.isString) {
        }
    }
    val result = QueryLetRef()
    
    // A JSON null is itself a JsonPrimitive, so the extra check leaves localId unset instead of
    // storing the text null. content turns any other primitive into text, so a number 7 becomes
    // "7".
    var element = jsonObject["localId"]
    if (element != null) {
        if (element is JsonPrimitive && element !is JsonNull) {
            result.localId = element.content
        }
    }
    
    element = jsonObject["locator"]
    if (element != null) {
        if (element is JsonPrimitive && element !is JsonNull) {
            result.locator = element.content
        }
    }
    
    element = jsonObject["resultTypeName"]
    if (element != null) {
        if (element is JsonPrimitive && element !is JsonNull) {
            result.resultTypeName = jsonStringToQName(element.content)
        }
    }
    
    element = jsonObject["name"]
    if (element != null) {
        if (element is JsonPrimitive && element !is JsonNull) {
            result.name = element.content
        }
    }
    
    // Items are appended in array order and entries that are not objects are skipped; a value that
    // is not an array leaves annotation empty.
    element = jsonObject["annotation"]
    if (element != null) {
        if (element is JsonArray) {
            for (item in element) {
                if (item is JsonObject) {
                    result.annotation.add(CqlToElmBase.fromJsonObject(item))
                }
            }
        }
    }
    
    // Any value that is not an object, including null, leaves resultTypeSpecifier unset.
    element = jsonObject["resultTypeSpecifier"]
    if (element != null) {
        if (element is JsonObject) {
            result.resultTypeSpecifier = TypeSpecifier.fromJsonObject(element)
        }
    }
    return result
}
    
/**
 * withType adds a "type" key naming QueryLetRef, while nested annotation and resultTypeSpecifier
 * values are always written without one.
 */
fun QueryLetRef.toJsonObject(withType: Boolean): JsonObject {
    val jsonMap = mutableMapOf<String, JsonElement>()
    if (withType) {
        jsonMap["type"] = JsonPrimitive("QueryLetRef")
    }
    var target = this.localId
    if (target != null) {
        jsonMap["localId"] = JsonPrimitive(target)
    }
    
    target = this.locator
    if (target != null) {
        jsonMap["locator"] = JsonPrimitive(target)
    }
    
    if (this.resultTypeName != null) {
        jsonMap["resultTypeName"] = JsonPrimitive(this.resultTypeName.toString())
    }
    
    target = this.name
    if (target != null) {
        jsonMap["name"] = JsonPrimitive(target)
    }
    
    // Unlike the other keys, annotation is always written, as an empty array when there are none,
    // and null backing storage counts as empty.
    jsonMap["annotation"] = JsonArray((this._annotation ?: listOf()).map { it.toJsonObject(false) })
            
    if (this.resultTypeSpecifier != null) {
        jsonMap["resultTypeSpecifier"] = this.resultTypeSpecifier!!.toJsonObject(false)
    }
            
    return JsonObject(jsonMap)
}
    
fun QueryLetRef.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): QueryLetRef {
    // Only namespace declarations are kept: "xmlns" maps to the empty prefix and "xmlns:e" to "e".
    // Because the right side of + wins, a prefix declared on this element overrides the same
    // prefix inherited from the parent.
    val attributes = xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
    var namespaces = namespacesFromParent +
            attributes.mapKeys { it.key.substringAfter(":", "") }.toMap()
    val xsiNsKey = namespaces.entries.firstOrNull {
        it.value == "http://www.w3.org/2001/XMLSchema-instance"
    }?.key
    if (xsiNsKey != null) {
        xmlElement.attributes["$xsiNsKey:type"]
    }

    val result = QueryLetRef()
    
    // Attribute values are taken as raw strings, and a missing attribute leaves the field null.
    var target = xmlElement.attributes["localId"]
    if (target != null) {
        result.localId = target
    }
    
    target = xmlElement.attributes["locator"]
    if (target != null) {
        result.locator = target
    }
    
    target = xmlElement.attributes["resultTypeName"]
    if (target != null) {
        // The merged map is passed, so a prefix declared on this element or on any ancestor is
        // available when the value is turned into a QName.
        result.resultTypeName = xmlAttributeValueToQName(target, namespaces)
    }
    
    target = xmlElement.attributes["name"]
    if (target != null) {
        result.name = target
    }
    
    // Only element children are read. Each tag is resolved to a QName and compared with the ELM
    // namespace, so other tags, and these local names under another namespace, are ignored.
    // Annotations accumulate in document order, while a repeated resultTypeSpecifier replaces the
    // earlier one.
    for (childElement in (xmlElement.children.filterIsInstance<XmlNode.Element>())) {
        val tagQName = xmlAttributeValueToQName(childElement.tagName, namespaces)
        if (tagQName == QName("urn:hl7-org:elm:r1", "annotation")) {
            result.annotation.add(CqlToElmBase.fromXmlElement(childElement, namespaces))
        }
        else if (tagQName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
            result.resultTypeSpecifier = TypeSpecifier.fromXmlElement(childElement, namespaces)
        }
    }
    return result
}
    
/**
 * namespaces and defaultNamespaces are passed unchanged to every QName formatting call and to each
 * nested writer, so all prefixes in the tree come from the same maps.
 */
fun QueryLetRef.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    
    // Marks the element as a QueryLetRef through an xsi:type attribute, with both the attribute
    // name and its value formatted as prefixed QNames.
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = 
                qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "QueryLetRef"), namespaces, defaultNamespaces)
    }
    
    if (this.localId != null) {
        attributes["localId"] = this.localId!!
    }
    
    if (this.locator != null) {
        attributes["locator"] = this.locator!!
    }
    
    if (this.resultTypeName != null) {
        attributes["resultTypeName"] = qNameToXmlAttributeValue(this.resultTypeName!!, namespaces, defaultNamespaces)
    }
    
    if (this.name != null) {
        attributes["name"] = this.name!!
    }
    // Children are written with the annotations first, in list order, then the
    // resultTypeSpecifier, each under a fixed ELM tag name.
    val childElements = mutableListOf<XmlNode>()
                
    (this._annotation ?: listOf()).forEach {
        childElements.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
    }
    
    if (this.resultTypeSpecifier != null) {
        childElements.add(this.resultTypeSpecifier!!.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
    }
    // The element's own tag is formatted with the same maps, so its prefix agrees with those used
    // for the attributes and children.
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, childElements)
}
