/*
 * Converts ToString expression nodes to and from the XML node tree and JSON objects of the shared
 * serializing layer. Both readers build an empty ToString, copy the localId, locator and
 * resultTypeName scalars, then fill annotation, resultTypeSpecifier, signature and operand by
 * recursing into the matching companion readers; the writers emit the same four nested properties
 * in that order. XML reading resolves prefixes through a namespace map inherited from the parent
 * and extended here, which is passed down to every child.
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

public fun ToString.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>):
    ToString = run {
    // Local xmlns declarations override the parent's on the same prefix, since the right side of +
    // wins; a bare xmlns maps to the empty-string key via substringAfter's default, and xmlns:e
    // maps to e.
    val namespaces: kotlin.collections.Map<kotlin.String, kotlin.String> = namespacesFromParent +
        xmlElement.attributes.filterKeys { key -> key == "xmlns" || key.startsWith("xmlns:") }.mapKeys { (fullName) ->
        fullName.substringAfter(":", "") }
    // Takes the first prefix bound to the XML Schema instance URI, or null when none is in scope.
    val xsiNamespace: kotlin.collections.Map.Entry<kotlin.String, kotlin.String>? =
        namespaces.entries.firstOrNull { (_, url) ->
        url == "http://www.w3.org/2001/XMLSchema-instance" }
    val xsiPrefix: kotlin.String? = xsiNamespace?.key
    // The xsi:type attribute is looked up but does not affect the created instance
    xsiPrefix?.let { prfx -> xmlElement.attributes["${prfx}:type"] }
    val result: ToString = ToString()
    xmlElement.attributes["localId"]?.let(fun(it: kotlin.String) { result.localId = it })
    xmlElement.attributes["locator"]?.let(fun(it: kotlin.String) { result.locator = it })
    xmlElement.attributes["resultTypeName"]?.let(fun(it: kotlin.String) {
            result.resultTypeName = xmlAttributeValueToQName(it, namespaces);
          })
    // Non-element children and unrecognised tags are skipped since the when has no else branch;
    // annotation and signature entries accumulate in document order, while a repeated
    // resultTypeSpecifier or operand keeps the last one.
    for (child in xmlElement.children) {
      if (child is XmlNode.Element) {
        // Tags are compared as resolved QNames, so any prefix bound to the ELM namespace matches.
        val childName = xmlAttributeValueToQName(child.tagName, namespaces)
        when (childName) {
            QName("urn:hl7-org:elm:r1", "annotation") -> result.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
            QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> result.resultTypeSpecifier =
              TypeSpecifier.fromXmlElement(child, namespaces)
            QName("urn:hl7-org:elm:r1", "signature") -> result.signature.add(TypeSpecifier.fromXmlElement(child,
              namespaces))
            QName("urn:hl7-org:elm:r1", "operand") -> result.operand = Expression.fromXmlElement(child, namespaces)
        }
      }
    }
    result
}

public fun ToString.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>): XmlNode.Element =
    run {
    // buildMap keeps insertion order, so xsi:type comes first when requested, followed by localId,
    // locator and resultTypeName.
    val attributes: kotlin.collections.Map<kotlin.String, kotlin.String> = buildMap {
      if(withXsiType) {
        put(qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces,
            defaultNamespaces), qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "ToString"), namespaces,
            defaultNamespaces))
      }
      localId?.let { put("localId", it) }
      locator?.let { put("locator", it) }
      resultTypeName?.let { put("resultTypeName", qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)) }
    }
    val children: kotlin.collections.List<XmlNode> = buildList {
      // Nested nodes are written with withXsiType false; the nullable backing lists are read
      // directly, so a null list adds no children.
      _annotation?.forEach { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces,
          defaultNamespaces)) }
      resultTypeSpecifier?.let { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false,
          namespaces, defaultNamespaces)) }
      _signature?.forEach { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces,
          defaultNamespaces)) }
      operand?.let { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces,
          defaultNamespaces)) }
    }
    XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

public fun ToString.Companion.fromJsonObject(jsonObject: JsonObject): ToString = run {
    // The "type" property is inspected but does not affect the created instance
    jsonObject[("type")]?.let { if(it is JsonPrimitive && it.isString) { } }
    val result: ToString = ToString()
    // JsonNull is itself a JsonPrimitive, so the extra check keeps a JSON null from being stored
    // as its content text.
    jsonObject[("localId")]?.let { if(it is JsonPrimitive && it !is JsonNull) { result.localId = it.content } }
    jsonObject[("locator")]?.let { if(it is JsonPrimitive && it !is JsonNull) { result.locator = it.content } }
    jsonObject[("resultTypeName")]?.let { if(it is JsonPrimitive && it !is JsonNull) { result.resultTypeName =
          jsonStringToQName(it.content) } }
    // A non-array value is ignored and array entries that are not objects are skipped; valid
    // entries append to the existing list.
    jsonObject[("annotation")]?.let { if(it is JsonArray) { it.forEach { element ->
                if (element is JsonObject) { result.annotation.add(CqlToElmBase.fromJsonObject(element)) }
                } } }
    jsonObject[("resultTypeSpecifier")]?.let { if(it is JsonObject) { result.resultTypeSpecifier =
          TypeSpecifier.fromJsonObject(it) } }
    jsonObject[("signature")]?.let { if(it is JsonArray) { it.forEach { element ->
                if (element is JsonObject) { result.signature.add(TypeSpecifier.fromJsonObject(element)) }
                } } }
    jsonObject[("operand")]?.let { if(it is JsonObject) { result.operand = Expression.fromJsonObject(it) } }
    result
}

/**
 * Null scalars and a null resultTypeSpecifier or operand are omitted, but annotation and signature
 * are always written, as empty arrays when unset; nested objects get withType false.
 */
public fun ToString.toJsonObject(withType: Boolean): JsonObject = run {
    val properties: kotlin.collections.Map<String, JsonElement> = buildMap {
      if(withType) {
        put("type", JsonPrimitive("ToString"))
      }
      localId?.let { put("localId", JsonPrimitive(it)) }
      locator?.let { put("locator", JsonPrimitive(it)) }
      resultTypeName?.let { put("resultTypeName", JsonPrimitive(it.toString())) }
      put("annotation", JsonArray(_annotation?.map {
          it.toJsonObject(false)
        } ?: emptyList()))
      resultTypeSpecifier?.let { put("resultTypeSpecifier", it.toJsonObject(false)) }
      put("signature", JsonArray(_signature?.map {
          it.toJsonObject(false)
        } ?: emptyList()))
      operand?.let { put("operand", it.toJsonObject(false)) }
    }
    JsonObject(properties)
}
