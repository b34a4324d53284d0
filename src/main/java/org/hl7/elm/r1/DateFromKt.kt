/*
 * Converts DateFrom ELM nodes to and from XML element trees and JSON objects. Each reader builds a
 * fresh DateFrom, sets its scalar attributes, then fills nested parts by handing each child to the
 * matching reader of CqlToElmBase, TypeSpecifier or Expression. Each writer works the other way,
 * calling the children's writers with the type marker switched off. XML reading passes a
 * prefix-to-URI map down the tree so nested prefixed names resolve, while XML writing turns QNames
 * into prefixed text using the namespaces and defaultNamespaces maps it is given.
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

/**
 * Builds the namespace map by turning "xmlns" into key "" and "xmlns:a" into "a", so a parent's
 * prefix that is declared again here gets the new URI.
 */
fun DateFrom.Companion.fromXmlElement(
  xmlElement: XmlNode.Element,
  namespacesFromParent: Map<String, String>
): DateFrom {
  // Namespace declarations on this element override those inherited from the parent
  val namespaces = namespacesFromParent + xmlElement
      .attributes
      .filter { (it.key == "xmlns") || it.key.startsWith("xmlns:") }
      .map { it.key.substringAfter(":", "") to it.value }
      .toMap()

  // Finds the prefix bound to the XML Schema instance URI and reads "<prefix>:type". For example,
  // with xmlns:xsi bound to that URI this reads "xsi:type". With no such binding, type is null.
  val type = namespaces.entries.find {
    it.value == "http://www.w3.org/2001/XMLSchema-instance"
  }?.key?.let {
    xmlElement.attributes["$it:type"]
  }

  return DateFrom().also { instance ->
    xmlElement.attributes["localId"]?.let { instance.localId = it }
    xmlElement.attributes["locator"]?.let { instance.locator = it }
    xmlElement.attributes["resultTypeName"]?.let { instance.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
    for (node in xmlElement.children) {
      if (node is XmlNode.Element) {
        // Matches on the resolved QName rather than the raw tag, so "elm:operand" and a
        // default-namespace "operand" both match. Text nodes and unknown tags are skipped.
        when (xmlAttributeValueToQName(node.tagName, namespaces)) {
          // Repeated annotation and signature elements are appended in document order. For
          // resultTypeSpecifier and operand, a later element replaces an earlier one.
          QName("urn:hl7-org:elm:r1", "annotation") -> instance.annotation.add(CqlToElmBase.fromXmlElement(node, namespaces))
          QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> instance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(node, namespaces)
          QName("urn:hl7-org:elm:r1", "signature") -> instance.signature.add(TypeSpecifier.fromXmlElement(node, namespaces))
          QName("urn:hl7-org:elm:r1", "operand") -> instance.operand = Expression.fromXmlElement(node, namespaces)
        }
      }
    }
  }
}

fun DateFrom.toXmlElement(
  tagName: QName,
  withXsiType: Boolean,
  namespaces: Map<String, String>,
  defaultNamespaces: Map<String, String>
): XmlNode.Element {
  val attributes = mutableMapOf<String, String>()
  // Adds xsi:type="DateFrom", with both QNames turned into prefixed text, so a reader can tell the
  // concrete type.
  if (withXsiType) {
    attributes[qNameToXmlAttributeValue(
        QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
        namespaces,
        defaultNamespaces
    )] = qNameToXmlAttributeValue(
        QName("urn:hl7-org:elm:r1", "DateFrom"),
        namespaces,
        defaultNamespaces
    )
  }
  this.localId?.let { value -> attributes["localId"] = value }
  this.locator?.let { value -> attributes["locator"] = value }
  this.resultTypeName?.let { value -> attributes["resultTypeName"] = qNameToXmlAttributeValue(value, namespaces, defaultNamespaces) }
  val children = mutableListOf<XmlNode.Element>()
  // Children are written in a fixed order (annotation, resultTypeSpecifier, signature, operand),
  // whatever order they were read in, and each child is written without xsi:type.
  this@toXmlElement._annotation?.forEach { v -> children.add(v.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"),false, namespaces, defaultNamespaces)) }
  this@toXmlElement.resultTypeSpecifier?.let { v -> children.add(v.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"),false, namespaces, defaultNamespaces)) }
  this@toXmlElement._signature?.forEach { v -> children.add(v.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"),false, namespaces, defaultNamespaces)) }
  this@toXmlElement.operand?.let { v -> children.add(v.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"),false, namespaces, defaultNamespaces)) }
  return XmlNode.Element(
      tagName = qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
      attributes = attributes,
      children = children
  )
}

fun DateFrom.Companion.fromJsonObject(jsonObject: JsonObject): DateFrom {
  val type = (jsonObject["type"] as? JsonPrimitive)?.let { it.content }
  return DateFrom().also { instance ->
    jsonObject["localId"].let { value -> if (value is JsonPrimitive && value !is JsonNull) { instance.localId = value.let { it.content } } }
    jsonObject["locator"].let { value -> if (value is JsonPrimitive && value !is JsonNull) { instance.locator = value.let { it.content } } }
    jsonObject["resultTypeName"].let { value -> if (value is JsonPrimitive && value !is JsonNull) { instance.resultTypeName = value.let { jsonStringToQName(it.content) } } }
    // A missing or non-array value leaves the list unchanged, and array items that are not objects
    // are dropped.
    jsonObject["annotation"].let { it as? JsonArray }?.forEach { if (it is JsonObject) { instance.annotation.add(CqlToElmBase.fromJsonObject(it)) } }
    jsonObject["resultTypeSpecifier"].let { it as? JsonObject }?.let { instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it) }
    jsonObject["signature"].let { it as? JsonArray }?.forEach { if (it is JsonObject) { instance.signature.add(TypeSpecifier.fromJsonObject(it)) } }
    jsonObject["operand"].let { it as? JsonObject }?.let { instance.operand = Expression.fromJsonObject(it) }
  }
}

/**
 * When withType is true, adds "type":"DateFrom". Nested objects are always written without a type.
 */
fun DateFrom.toJsonObject(withType: Boolean): JsonObject {
  val jsonProperties = mutableMapOf<String, JsonElement>()
  if (withType) {
    jsonProperties["type"] = JsonPrimitive("DateFrom")
  }
  this.localId?.let { value -> jsonProperties["localId"] = JsonPrimitive(value) }
  this.locator?.let { value -> jsonProperties["locator"] = JsonPrimitive(value) }
  // QName.toString gives the "{namespaceURI}localPart" form, or just the local part when the
  // namespace is empty.
  this.resultTypeName?.let { value -> jsonProperties["resultTypeName"] = JsonPrimitive(value.toString()) }
  // Unlike the scalar fields, annotation and signature are always present, written as an empty
  // array when the backing list is null.
  jsonProperties["annotation"] = JsonArray((this@toJsonObject._annotation ?: listOf()).map { item -> item.toJsonObject(false) })
  this@toJsonObject.resultTypeSpecifier?.let { value -> jsonProperties["resultTypeSpecifier"] = value.toJsonObject(false) }
  jsonProperties["signature"] = JsonArray((this@toJsonObject._signature ?: listOf()).map { item -> item.toJsonObject(false) })
  this@toJsonObject.operand?.let { value -> jsonProperties["operand"] = value.toJsonObject(false) }
  return JsonObject(jsonProperties)
}
