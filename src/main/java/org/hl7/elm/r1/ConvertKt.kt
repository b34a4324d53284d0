/*
 * Converts Convert nodes between XML element trees and JSON objects, in both directions. The XML
 * reader merges the parent's namespace prefixes with this element's own xmlns declarations. It
 * resolves attribute values and child tag names against that merged map and passes the map down to
 * every child reader. The XML writer turns names back into prefixed strings using namespace maps
 * supplied by the caller. The JSON reader quietly skips entries of the wrong JSON kind.
 * Annotations, type specifiers and operands are delegated to the converters of their own types.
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
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.toXmlElement
import org.hl7.cql_annotations.r1.toJsonObject

public fun Convert.Companion.fromXmlElement(xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>): Convert {
  // Keeps only namespace declarations and keys them by prefix: "xmlns:a" becomes "a", while a
  // plain "xmlns" has no colon and so maps to the empty key for the default namespace.
  val namespaceOverrides: Map<String, String> = xmlElement.attributes.filter {
      it.key == "xmlns" || it.key?.startsWith("xmlns:") == true }.mapKeys { it.key.substringAfter(
      ":", "") }
  // With map addition, a declaration on this element wins over a parent's declaration for the same
  // prefix.
  val namespaces: Map<String, String> = namespacesFromParent + namespaceOverrides
  // Finds whichever prefix is bound to the XML Schema instance namespace and reads the attribute
  // "<prefix>:type"; the result is null when no prefix is bound or the attribute is absent.
  val xsiType: String? = namespaces.entries.find { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.let {
      it.key }?.let { xsiAlias ->
      xmlElement.attributes["${xsiAlias}:type"]
  }
  
  val result: Convert = Convert()
  xmlElement.attributes["localId"]?.let {result.localId = it }
  xmlElement.attributes["locator"]?.let {result.locator = it }
  xmlElement.attributes["resultTypeName"]?.let {result.resultTypeName = xmlAttributeValueToQName(it,
      namespaces) }
  xmlElement.attributes["toType"]?.let {result.toType = xmlAttributeValueToQName(it, namespaces) }
  // Children that are not elements, such as text, are skipped. Element children matching none of
  // the five ELM names below are ignored. Repeated annotation or signature children are appended
  // in document order, while a repeated resultTypeSpecifier, operand or toTypeSpecifier overwrites
  // the earlier one, so the last one wins.
  for (child in xmlElement.children) {
    if (child !is XmlNode.Element) {
      continue
    }
    // Tag names resolve through the same prefix map, so a tag "e:operand" matches only when "e" is
    // bound to urn:hl7-org:elm:r1 in this element or an ancestor.
    val childQName: QName = xmlAttributeValueToQName(child.tagName, namespaces)
    when {
      childQName == QName("urn:hl7-org:elm:r1", "annotation")->result.annotation.add(child
          .let{CqlToElmBase.fromXmlElement(it, namespaces)})
      childQName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")->result.resultTypeSpecifier =
          child.let{TypeSpecifier.fromXmlElement(it, namespaces)}
      childQName == QName("urn:hl7-org:elm:r1", "signature")->result.signature.add(child.let{TypeSpecifier.fromXmlElement(it, namespaces)})
      childQName == QName("urn:hl7-org:elm:r1", "operand")->result.operand =
          child.let{Expression.fromXmlElement(it, namespaces)}
      childQName == QName("urn:hl7-org:elm:r1", "toTypeSpecifier")->result.toTypeSpecifier =
          child.let{TypeSpecifier.fromXmlElement(it, namespaces)}
      else -> {
      }
    }
  }
  return result
}

public fun Convert.toXmlElement(
  tagName: QName,
  withXsiType: Boolean,
  namespaces: Map<String, String>,
  defaultNamespaces: Map<String, String>,
): XmlNode.Element {
  val xmlAttributes: MutableMap<String, String> = mutableMapOf<String, String>()
  // Only the caller decides whether the xsi:type attribute naming Convert is written; every nested
  // child below is written with this flag false.
  if (withXsiType) {
    xmlAttributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance",
        "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName(
        "urn:hl7-org:elm:r1", "Convert"), namespaces, defaultNamespaces)
  }
  if (localId != null) xmlAttributes["localId"] = localId!!
  if (locator != null) xmlAttributes["locator"] = locator!!
  if (resultTypeName != null) xmlAttributes["resultTypeName"] =
      qNameToXmlAttributeValue(resultTypeName!!, namespaces, defaultNamespaces)
  if (toType != null) xmlAttributes["toType"] = qNameToXmlAttributeValue(toType!!, namespaces,
      defaultNamespaces)
  
  val xmlChildren: MutableList<XmlNode> = mutableListOf<XmlNode>()
  // Iterates the backing list only when it is non-null, adding one "annotation" child per entry in
  // list order.
  _annotation?.let {xsList -> for (x: CqlToElmBase in xsList) {
    xmlChildren.add(x.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces,
        defaultNamespaces)) }
  }
  this.resultTypeSpecifier?.let {xmlChildren.add(it.toXmlElement(QName("urn:hl7-org:elm:r1",
      "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
  _signature?.let {xsList -> for (x: TypeSpecifier in xsList) {
    xmlChildren.add(x.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces,
        defaultNamespaces)) }
  }
  this.operand?.let {xmlChildren.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false,
      namespaces, defaultNamespaces)) }
  this.toTypeSpecifier?.let {xmlChildren.add(it.toXmlElement(QName("urn:hl7-org:elm:r1",
      "toTypeSpecifier"), false, namespaces, defaultNamespaces)) }
  
  // Children come out in a fixed order: annotations, resultTypeSpecifier, signatures, operand,
  // toTypeSpecifier. The element name is the tagName resolved to a prefixed string through the
  // same namespace maps.
  return org.cqframework.cql.shared.serializing.XmlNode.Element(qNameToXmlAttributeValue(tagName,
      namespaces, defaultNamespaces), xmlAttributes, xmlChildren)
}

public fun Convert.Companion.fromJsonObject(jsonObject: JsonObject): Convert {
  val result: Convert = Convert()

  jsonObject["type"].run { this as? JsonPrimitive }?.takeIf { it.isString }
  
  // A value is taken only when it is a non-null primitive, and content gives its text. A JSON
  // null, object or array under these keys leaves the field unset.
  jsonObject["localId"]?.let {if (it is JsonPrimitive && it !is JsonNull) { result.localId =
      it.content }}
  jsonObject["locator"]?.let {if (it is JsonPrimitive && it !is JsonNull) { result.locator =
      it.content }}
  // The text is parsed with jsonStringToQName, which reads the form the writer produces with
  // QName.toString.
  jsonObject["resultTypeName"]?.let {if (it is JsonPrimitive && it !is JsonNull) { result.resultTypeName = jsonStringToQName(it.content)
  }}
  jsonObject["toType"]?.let {if (it is JsonPrimitive && it !is JsonNull) { result.toType =
      jsonStringToQName(it.content) }}
  // Array entries that are not objects are dropped; a non-array value under this key adds nothing.
  jsonObject["annotation"]?.let {if (it is JsonArray) { for (x: JsonElement in it) {
    if (x is JsonObject) { result.annotation.add(x.let {CqlToElmBase.fromJsonObject(it)}) } } }}
  jsonObject["resultTypeSpecifier"]?.let {if (it is JsonObject) {
      result.resultTypeSpecifier = it.let {TypeSpecifier.fromJsonObject(it)} }}
  jsonObject["signature"]?.let {if (it is JsonArray) { for (x: JsonElement in it) {
    if (x is JsonObject) { result.signature.add(x.let {TypeSpecifier.fromJsonObject(it)}) } } }}
  jsonObject["operand"]?.let {if (it is JsonObject) {
      result.operand = it.let {Expression.fromJsonObject(it)} }}
  jsonObject["toTypeSpecifier"]?.let {if (it is JsonObject) {
      result.toTypeSpecifier = it.let {TypeSpecifier.fromJsonObject(it)} }}
  return result
}

/**
 * The withType flag adds the "type" discriminator "Convert" only at this level, since nested
 * objects are written with false. Scalar and single-object fields are omitted when null.
 */
public fun Convert.toJsonObject(withType: Boolean): JsonObject {
  val entries: MutableMap<String, JsonElement> = mutableMapOf<String, JsonElement>()
  if (withType) {
    entries["type"] = JsonPrimitive("Convert")
  }
  
  if (localId != null) entries["localId"] = JsonPrimitive(localId!!)
  if (locator != null) entries["locator"] = JsonPrimitive(locator!!)
  if (resultTypeName != null) entries["resultTypeName"] = JsonPrimitive(resultTypeName!!.toString())
  if (toType != null) entries["toType"] = JsonPrimitive(toType!!.toString())
  // The annotation and signature keys are always written, as an empty array when the backing list
  // is null.
  entries["annotation"] = JsonArray(_annotation?.let {xsList ->
      xsList.map {x -> x.toJsonObject(false) } } ?: emptyList())
  if (resultTypeSpecifier != null) entries["resultTypeSpecifier"] = resultTypeSpecifier!!.toJsonObject(false)
  entries["signature"] = JsonArray(_signature?.let {xsList ->
      xsList.map {x -> x.toJsonObject(false) } } ?: emptyList())
  if (operand != null) entries["operand"] = operand!!.toJsonObject(false)
  if (toTypeSpecifier != null) entries["toTypeSpecifier"] = toTypeSpecifier!!.toJsonObject(false)
  return JsonObject(entries)
}
