/*
 * Converts ELM OperandRef nodes to and from XML element trees and JSON objects. The XML reader
 * merges namespace declarations onto those of the parent, copies attributes into a new OperandRef,
 * and hands annotation and resultTypeSpecifier child elements to the CqlToElmBase and
 * TypeSpecifier converters. The XML writer does the reverse: it builds the attributes first, then
 * the annotation children, then the type specifier. The JSON pair uses the same field names as
 * keys. Nested objects are written with their own type tag turned off.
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

fun OperandRef.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): OperandRef {
    // Namespace declarations on this element override those inherited from the parent
    val namespaces: Map<String, String> = namespacesFromParent
        .plus(xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }.mapKeys { it.key.substringAfter(":", "") })
    // The xsi:type attribute is looked up but not used
    namespaces.entries.find { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key?.let {
        xmlElement.attributes[it + ":type"]
    }
    val instance = OperandRef()
    // An absent attribute leaves the field at the default of a new OperandRef, rather than setting
    // it to null.
    xmlElement.attributes["localId"]?.let { instance.localId = it }
    xmlElement.attributes["locator"]?.let { instance.locator = it }
    // The prefixed value is resolved through the merged map, so this has to run after the
    // namespaces have been combined.
    xmlElement.attributes["resultTypeName"]?.let { instance.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
    xmlElement.attributes["name"]?.let { instance.name = it }
    for (xmlChild in xmlElement.children) {
        if (xmlChild !is XmlNode.Element) continue
        // A child written as p:annotation matches below only if prefix p maps to
        // urn:hl7-org:elm:r1; children with any other name are passed over without error.
        val childTagName = xmlAttributeValueToQName(xmlChild.tagName, namespaces)
        when (childTagName) {
            // Annotations are appended in document order, so repeated annotation elements
            // accumulate.
            QName("urn:hl7-org:elm:r1","annotation") -> instance.annotation.add(
                CqlToElmBase.fromXmlElement(xmlChild, namespaces)
            )
            // If several resultTypeSpecifier elements appear, each one overwrites the previous and
            // the last one is kept.
            QName("urn:hl7-org:elm:r1","resultTypeSpecifier") -> instance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(
                xmlChild,
                namespaces
            )
        }
    }
    return instance
}

fun OperandRef.toXmlElement(
    tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>,
): XmlNode.Element {
    val attributes: MutableMap<String, String> = mutableMapOf()
    // The xsi:type attribute names OperandRef in the ELM namespace, which lets a reader that
    // expects a base type find the concrete type.
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] =
            qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "OperandRef"), namespaces, defaultNamespaces)
    }
    localId?.let { attributes["localId"] = it }
    locator?.let { attributes["locator"] = it }
    resultTypeName?.let {
        attributes["resultTypeName"] =
            qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)
    }
    name?.let { attributes["name"] = it }
    val children = mutableListOf<XmlNode>()
    // A null backing list emits no annotation children, and annotations are always written before
    // the resultTypeSpecifier.
    _annotation?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
    resultTypeSpecifier?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
    }
    // The element's own tag is turned into a prefixed name through the same namespace maps that
    // are used for the attributes.
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

fun OperandRef.Companion.fromJsonObject(jsonObject: JsonObject): OperandRef {
    // The "type" entry is inspected but not used
    jsonObject["type"]
        ?.let {
            if (it is JsonPrimitive && it.isString) {
            }
        }
    val instance = OperandRef()
    val localIdJson = jsonObject["localId"]
    // JsonNull is itself a JsonPrimitive, so this check skips an explicit null. A number or
    // boolean is still accepted as its text, so 5 becomes "5".
    if (localIdJson is JsonPrimitive && localIdJson !is JsonNull) {
        instance.localId = localIdJson.content
    }
    val locatorJson = jsonObject["locator"]
    if (locatorJson is JsonPrimitive && locatorJson !is JsonNull) {
        instance.locator = locatorJson.content
    }
    val resultTypeNameJson = jsonObject["resultTypeName"]
    if (resultTypeNameJson is JsonPrimitive && resultTypeNameJson !is JsonNull) {
        // The string is parsed back into a QName; it is the same text that toJsonObject writes
        // with QName.toString.
        instance.resultTypeName = jsonStringToQName(resultTypeNameJson.content)
    }
    val nameJson = jsonObject["name"]
    if (nameJson is JsonPrimitive && nameJson !is JsonNull) {
        instance.name = nameJson.content
    }
    val annotationJson = jsonObject["annotation"]
    // An annotation value that is not an array is ignored, and array elements that are not objects
    // are skipped.
    if (annotationJson is JsonArray) {
        annotationJson.forEach {
            if (it is JsonObject) {
                instance.annotation.add(CqlToElmBase.fromJsonObject(it))
            }
        }
    }
    val resultTypeSpecifierJson = jsonObject["resultTypeSpecifier"]
    if (resultTypeSpecifierJson is JsonObject) {
        instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(resultTypeSpecifierJson)
    }
    return instance
}

fun OperandRef.toJsonObject(withType: Boolean): JsonObject {
    val contents: MutableMap<String, JsonElement> = mutableMapOf()
    if (withType) {
        // The type tag is added only when the caller asks for it; the nested objects below pass
        // false.
        contents["type"] = JsonPrimitive("OperandRef")
    }
    localId?.let {contents["localId"] = JsonPrimitive(it)}
    locator?.let {contents["locator"] = JsonPrimitive(it)}
    // QName.toString gives "{namespace}local", or just "local" when there is no namespace.
    resultTypeName?.let { contents["resultTypeName"] = JsonPrimitive(it.toString()) }
    name?.let {contents["name"] = JsonPrimitive(it)}
    // Unlike the other optional fields, annotation is always present, as an empty array when there
    // are none.
    contents["annotation"] = JsonArray(_annotation?.map{it.toJsonObject(false)} ?: listOf())
    resultTypeSpecifier?.let {contents["resultTypeSpecifier"] = it.toJsonObject(false)}

    return JsonObject(contents)
}
