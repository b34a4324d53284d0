/*
 * Converts Ends nodes to and from XML element trees and JSON objects. Each reader builds a fresh
 * Ends and fills the scalar fields from attributes or keys. It then appends the list children and
 * sets the single result type specifier by calling the readers of the nested types. The writers do
 * the reverse with the same names, and XML reading passes the merged namespace map down to the
 * nested readers.
 */
@file:JvmName("EndsKt")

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

public fun Ends.Companion.fromXmlElement(xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>): Ends {
  // Namespace declarations on this element override those inherited from the parent
  val namespaceOverrides = xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }.map {
      // A bare xmlns key yields the empty prefix and xmlns:elm yields elm, so both forms land in
      // one prefix-to-URI map.
      it.key.substringAfter(":", "") to it.value }.toMap()
  // Copying leaves the parent's map unchanged while this element's declarations are layered on
  // top.
  val namespaces: MutableMap<String, String> = namespacesFromParent.toMutableMap()
  namespaces.putAll(namespaceOverrides)
  // The xsi:type attribute is looked up but does not change the created type
  namespaces.entries.find { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key?.let {
      xsiPrefix -> xmlElement.attributes["$xsiPrefix:type"] }
  val instance = Ends()
  xmlElement.attributes["localId"]?.let { instance.localId = it }
  xmlElement.attributes["locator"]?.let { instance.locator = it }
  xmlElement.attributes["resultTypeName"]?.let { instance.resultTypeName =
      xmlAttributeValueToQName(it, namespaces) }
  xmlElement.attributes["precision"]?.let { instance.precision = DateTimePrecision.fromValue(it) }
  // Child nodes that are not elements are skipped, and so are elements whose resolved name matches
  // none of the four ELM names below, without any error.
  xmlElement.children.forEach {
    when (it) {
      is XmlNode.Element -> when {
        // Each tag is resolved against the merged namespaces and compared by namespace URI and
        // local name.
        xmlAttributeValueToQName(it.tagName, namespaces) == QName("urn:hl7-org:elm:r1", "annotation")
        -> {
          instance.annotation.add(CqlToElmBase.fromXmlElement(it, namespaces))
        }
        xmlAttributeValueToQName(it.tagName, namespaces) == QName("urn:hl7-org:elm:r1",
            "resultTypeSpecifier") -> {
          // Only one result type specifier is kept, so a later element replaces an earlier one,
          // while the list fields grow in document order.
          instance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(it, namespaces)
        }
        xmlAttributeValueToQName(it.tagName, namespaces) == QName("urn:hl7-org:elm:r1", "signature")
        -> {
          instance.signature.add(TypeSpecifier.fromXmlElement(it, namespaces))
        }
        xmlAttributeValueToQName(it.tagName, namespaces) == QName("urn:hl7-org:elm:r1", "operand") ->
            {
          instance.operand.add(Expression.fromXmlElement(it, namespaces))
        }
      }
      else -> Unit
    }
  }
  return instance
}

/**
 * Attributes are written first, then children in a fixed order: annotations, result type
 * specifier, signatures, operands. Null or empty lists produce no child elements.
 */
public fun Ends.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>): XmlNode.Element {
  val attributes = mutableMapOf<String, String>()
  if (withXsiType) {
    // The xsi:type value names Ends in the ELM namespace, recording the concrete type on the
    // element.
    attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
        namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1",
        "Ends"), namespaces, defaultNamespaces)
  }
  this.localId?.let { attributes["localId"] = it }
  this.locator?.let { attributes["locator"] = it }
  this.resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces,
      defaultNamespaces) }
  this.precision?.let { attributes["precision"] = it.value() }
  val children = mutableListOf<XmlNode>()
  // Nested children never carry xsi:type here, since false is passed for each one.
  this._annotation?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"),
      false, namespaces, defaultNamespaces)) }
  this.resultTypeSpecifier?.let {
      children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false,
      namespaces, defaultNamespaces)) }
  this._signature?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"),
      false, namespaces, defaultNamespaces)) }
  this._operand?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false,
      namespaces, defaultNamespaces)) }
  return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes,
      children)
}

/**
 * JSON null and entries of the wrong JSON kind are skipped. JsonNull is itself a JsonPrimitive, so
 * the as? cast alone would let it through, which is why takeIf follows.
 */
public fun Ends.Companion.fromJsonObject(jsonObject: JsonObject): Ends {
  // The "type" entry is read but does not change the created type
  jsonObject["type"]?.let { if (it is JsonPrimitive && it.isString) it.content else null }
  val instance = Ends()
  (jsonObject["localId"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content?.let {
      instance.localId = it }
  (jsonObject["locator"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content?.let {
      instance.locator = it }
  (jsonObject["resultTypeName"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content?.let {
      instance.resultTypeName = jsonStringToQName(it) }
  (jsonObject["precision"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content?.let {
      instance.precision = DateTimePrecision.fromValue(it) }
  (jsonObject["annotation"] as? JsonArray)?.forEach {
    when (it) {
      is JsonObject -> {
        instance.annotation.add(CqlToElmBase.fromJsonObject(it))
      }
      else -> Unit
    }
  }
  (jsonObject["resultTypeSpecifier"] as? JsonObject)?.let {
      instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it) }
  (jsonObject["signature"] as? JsonArray)?.forEach {
    when (it) {
      is JsonObject -> {
        instance.signature.add(TypeSpecifier.fromJsonObject(it))
      }
      else -> Unit
    }
  }
  (jsonObject["operand"] as? JsonArray)?.forEach {
    when (it) {
      is JsonObject -> {
        instance.operand.add(org.hl7.elm.r1.Expression.fromJsonObject(it))
      }
      else -> Unit
    }
  }
  return instance
}

/**
 * Scalar keys are left out when null, but annotation, signature and operand are always written, as
 * an empty array when the list is null.
 */
public fun Ends.toJsonObject(withType: Boolean): JsonObject {
  val jsonMap = mutableMapOf<String, JsonElement>()
  if (withType) {
    jsonMap["type"] = JsonPrimitive("Ends")
  }
  this.localId?.let { jsonMap["localId"] = JsonPrimitive(it) }
  this.locator?.let { jsonMap["locator"] = JsonPrimitive(it) }
  // QName.toString gives the {namespace}localPart form, for example {urn:hl7-org:elm:r1}Integer.
  this.resultTypeName?.let { jsonMap["resultTypeName"] = JsonPrimitive(it.toString()) }
  this.precision?.let { jsonMap["precision"] = JsonPrimitive(it.value()) }
  // Nested objects are written without their own type key because false is passed.
  jsonMap["annotation"] = JsonArray(this._annotation?.map { it.toJsonObject(false) } ?: listOf())
  this.resultTypeSpecifier?.let { jsonMap["resultTypeSpecifier"] = it.toJsonObject(false) }
  jsonMap["signature"] = JsonArray(this._signature?.map { it.toJsonObject(false) } ?: listOf())
  jsonMap["operand"] = JsonArray(this._operand?.map { it.toJsonObject(false) } ?: listOf())
  return JsonObject(jsonMap)
}
