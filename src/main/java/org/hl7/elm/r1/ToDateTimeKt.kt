/*
 * Converts `ToDateTime` nodes to and from XML elements and JSON objects. Each reader builds a
 * fresh `ToDateTime` and copies `localId`, `locator` and `resultTypeName`. It then hands each
 * nested child element or JSON property, by name, to the matching reader of `CqlToElmBase`,
 * `TypeSpecifier` or `Expression`. The writers walk the same fields in the same order and call
 * each nested value's own writer with its type marker turned off. The XML reader passes a
 * namespace map from parent to child so that prefixed tag names and QName attribute values resolve
 * against every declaration in scope.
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
import org.cqframework.cql.shared.serializing.XmlNode.Element
import org.hl7.cql_annotations.r1.CqlToElmBase
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement

public fun ToDateTime.Companion.fromXmlElement(xmlElement: Element, namespacesFromParent: Map<String,
    String>): ToDateTime {
  // Picks out this element's own namespace declarations, both the default `xmlns` and prefixed
  // `xmlns:p` forms.
  val namespaceAttributes = xmlElement.attributes.filter { (k,_) -> k == "xmlns" || k.startsWith("xmlns:")
  }
  // For a key with no colon, `substringAfter` returns its fallback, so `xmlns` maps to the prefix
  // "" and `xmlns:e` maps to "e".
  val namespaceFromTagName = namespaceAttributes.mapKeys { (k,_) -> k.substringAfter(":","") }
  // The right-hand map wins on duplicate keys, so a prefix redeclared on this element shadows the
  // parent's binding for the element and its whole subtree.
  val namespaces = namespacesFromParent + namespaceFromTagName
  val xsiTypeUri = "http://www.w3.org/2001/XMLSchema-instance"
  val xsiPrefix = namespaces.entries.find { (_,uri) -> uri == xsiTypeUri }?.key
  val xsiValue = if (xsiPrefix != null) xmlElement.attributes["$xsiPrefix:type"] else null
  val result = ToDateTime()
  xmlElement.attributes["localId"]?.also { result.localId = it }
  xmlElement.attributes["locator"]?.also { result.locator = it }
  xmlElement.attributes["resultTypeName"]?.also { result.resultTypeName =
      xmlAttributeValueToQName(it, namespaces) }
  // Text and other non-element children are ignored. Tag names are resolved to full QNames, so any
  // prefix bound to the ELM namespace matches, and unknown tags are skipped. Repeated `annotation`
  // or `signature` children append in document order, while a repeated `operand` or
  // `resultTypeSpecifier` keeps only the last one.
  xmlElement.children.forEach { childNode ->
    if (childNode is Element) {
      xmlAttributeValueToQName(childNode.tagName, namespaces).also { qName ->
    when (qName) { 
      QName("urn:hl7-org:elm:r1","annotation") -> {
        result.annotation.add(CqlToElmBase.fromXmlElement(childNode,namespaces))
      }
      QName("urn:hl7-org:elm:r1","resultTypeSpecifier") -> {
        result.resultTypeSpecifier = TypeSpecifier.fromXmlElement(childNode,namespaces)
      }
      QName("urn:hl7-org:elm:r1","signature") -> {
        result.signature.add(TypeSpecifier.fromXmlElement(childNode,namespaces))
      }
      QName("urn:hl7-org:elm:r1","operand") -> {
        result.operand = Expression.fromXmlElement(childNode,namespaces)
      }
      }
    }
    }
  }
  return result
}

public fun ToDateTime.toXmlElement(
  tagName: QName,
  withXsiType: Boolean,
  namespaces: Map<String, String>,
  defaultNamespaces: Map<String, String>
): Element {
  val attributes = mutableMapOf<String, String>()
  if (withXsiType) {
    // Only when `withXsiType` is set does the element get an `xsi:type` attribute naming
    // `ToDateTime`. Both the attribute name and its value get prefixes chosen by
    // `qNameToXmlAttributeValue` from `namespaces` and `defaultNamespaces`.
    attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance","type"), namespaces, defaultNamespaces)] =
    qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1","ToDateTime"), namespaces, defaultNamespaces)
  }
  localId?.also { attributes["localId"] = it }
  locator?.also { attributes["locator"] = it }
  resultTypeName?.also { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
  val children = mutableListOf<XmlNode>()
  // Reads the backing list `_annotation`, so a null list adds no children. Nested elements are
  // written without `xsi:type` because their tag name already fixes their role.
  _annotation?.mapTo(children) { it.toXmlElement(QName("urn:hl7-org:elm:r1","annotation"), false, namespaces, defaultNamespaces) }
  resultTypeSpecifier?.also { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1","resultTypeSpecifier"), false, namespaces, defaultNamespaces))  }
  _signature?.mapTo(children) { it.toXmlElement(QName("urn:hl7-org:elm:r1","signature"), false, namespaces, defaultNamespaces) }
  operand?.also { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1","operand"), false, namespaces, defaultNamespaces))  }
  // Child order is always annotations, then `resultTypeSpecifier`, then signatures, then
  // `operand`.
  return Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)}

public fun ToDateTime.Companion.fromJsonObject(jsonObject: JsonObject): ToDateTime {
  val typePropertyValue = jsonObject["type"]
  // A missing or non-string `type` property falls back to "ToDateTime".
  val typeValue = (typePropertyValue as? JsonPrimitive)?.takeIf { it.isString }?.content ?: "ToDateTime"
  val result = ToDateTime()
  // A JSON null clears the field. A number or boolean primitive is kept as its text, so 7 becomes
  // "7".
  jsonObject["localId"]?.also { result.localId = (it as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content }
  jsonObject["locator"]?.also { result.locator = (it as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content }
  jsonObject["resultTypeName"]?.also { result.resultTypeName = (it as?
      JsonPrimitive)?.takeIf { it !is JsonNull }?.content?.let { jsonStringToQName(it) } }
  // A non-array value is ignored, and array entries that are not objects are skipped.
  jsonObject["annotation"]?.also { (it as? JsonArray)?.forEach { if (it is JsonObject) result.annotation.add(CqlToElmBase.fromJsonObject(it)) } }
  jsonObject["resultTypeSpecifier"]?.also { result.resultTypeSpecifier = (it as?
      JsonObject)?.let { TypeSpecifier.fromJsonObject(it) } }
  jsonObject["signature"]?.also { (it as? JsonArray)?.forEach { if (it is JsonObject) result.signature.add(TypeSpecifier.fromJsonObject(it)) } }
  jsonObject["operand"]?.also { result.operand = (it as? JsonObject)?.let { Expression.fromJsonObject(it) } }
  return result
}

public fun ToDateTime.toJsonObject(withType: Boolean): JsonObject {
  val jsonMap: MutableMap<String, JsonElement> = mutableMapOf()
  if (withType) {
    jsonMap["type"] = JsonPrimitive("ToDateTime")
  }
  localId?.also { jsonMap["localId"] = JsonPrimitive(it) }
  locator?.also { jsonMap["locator"] = JsonPrimitive(it) }
  // `QName.toString` gives the `{namespaceURI}localPart` form, or just the local part when there
  // is no namespace.
  resultTypeName?.also { jsonMap["resultTypeName"] = JsonPrimitive(it.toString()) }
  // Annotation and signature arrays are always written, empty when the backing list is null.
  // Scalar fields, by contrast, are left out when null.
  jsonMap["annotation"] = JsonArray(_annotation?.map { it.toJsonObject(false) } ?: emptyList())
  resultTypeSpecifier?.also { jsonMap["resultTypeSpecifier"] = it.toJsonObject(false) }
  jsonMap["signature"] = JsonArray(_signature?.map { it.toJsonObject(false) } ?: emptyList())
  operand?.also { jsonMap["operand"] = it.toJsonObject(false) }
  return JsonObject(jsonMap)}
