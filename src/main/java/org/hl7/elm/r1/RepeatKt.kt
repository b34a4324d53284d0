/*
 * Converts a Repeat node to and from XML elements and JSON objects. The XML reader merges the
 * parent's namespace declarations with the element's own. It uses that map to resolve tag names
 * and the resultTypeName attribute, and passes it down to nested readers. The XML writer renders
 * names through caller-supplied prefix maps instead. Both writers emit children in the order
 * annotation, resultTypeSpecifier, source, element, and add the node's type only when asked;
 * nested values are always written without it.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import org.cqframework.cql.shared.serializing.XmlNode
import org.cqframework.cql.shared.serializing.XmlNode.Element
import org.cqframework.cql.shared.serializing.jsonStringToQName
import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName
import org.hl7.cql_annotations.r1.CqlToElmBase
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement
import kotlin.collections.List

public fun Repeat.Companion.fromXmlElement(xmlElement: Element, namespacesFromParent: Map<String, String>): Repeat {
  val namespacesFromAttributes = xmlElement.attributes.filterKeys{ it == "xmlns" || it.startsWith("xmlns:") }
  // Maps each declared prefix to its namespace URI and lays that over the parent's map, so a local
  // declaration wins on a clash: parent a→u1 plus xmlns:a="u2" gives a→u2.
  val namespaceUriToPrefixMap = (namespacesFromAttributes.map{ (it.key.substringAfter(":", "")) to
    it.value }.toMap()).let { map: Map<String, String> -> (namespacesFromParent + map) }
  val xsiNamespacePrefix = ((namespaceUriToPrefixMap.entries).find{ it.value ==
    "http://www.w3.org/2001/XMLSchema-instance" })?.key
  return (Repeat()).apply {
    // Plain string attributes are copied as they are; a missing attribute leaves the property
    // null.
    this@apply.localId = xmlElement.attributes["localId"]?.let{ it }
    this@apply.locator = xmlElement.attributes["locator"]?.let{ it }
    this@apply.resultTypeName = xmlElement.attributes["resultTypeName"]?.let{
      xmlAttributeValueToQName(it, namespaceUriToPrefixMap) }
    this@apply.scope = xmlElement.attributes["scope"]?.let{ it }
    // Only element children are read, so text and other nodes are skipped, as are tags other than
    // the four ELM names matched below. Annotations accumulate, while a repeated
    // resultTypeSpecifier, source or element tag overwrites the earlier one.
    xmlElement.children.forEach { child ->
      if (child is Element) {
        when (xmlAttributeValueToQName(child.tagName, namespaceUriToPrefixMap)) {
          QName("urn:hl7-org:elm:r1", "annotation") -> this@apply.annotation.add(CqlToElmBase.fromXmlElement(child,
              namespaceUriToPrefixMap))
          QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> this@apply.resultTypeSpecifier =
              TypeSpecifier.fromXmlElement(child, namespaceUriToPrefixMap)
          QName("urn:hl7-org:elm:r1", "source") -> this@apply.source = Expression.fromXmlElement(child,
              namespaceUriToPrefixMap)
          QName("urn:hl7-org:elm:r1", "element") -> this@apply.element = Expression.fromXmlElement(child,
              namespaceUriToPrefixMap)
        }
      }
    }
  }
}

public fun Repeat.toXmlElement(
  tagName: QName,
  withXsiType: Boolean,
  namespaces: Map<String, String>,
  defaultNamespaces: Map<String, String>,
): Element {
  val attributeMap: MutableMap<String, String> = mutableMapOf()
  // The xsi:type attribute names the concrete type Repeat for a reader that cannot tell it from
  // tagName alone.
  if (withXsiType) {
    attributeMap[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
        namespaces, defaultNamespaces)] =
        qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Repeat"),
        namespaces, defaultNamespaces)
  }
  this.localId?.let{ attributeMap["localId"] = it }
  this.locator?.let{ attributeMap["locator"] = it }
  this.resultTypeName?.let{ attributeMap["resultTypeName"] = qNameToXmlAttributeValue(it,
      namespaces, defaultNamespaces) }
  this.scope?.let{ attributeMap["scope"] = it }
  val childElements: MutableList<XmlNode> = mutableListOf()
  // Nested values pass false for withXsiType and share the same prefix maps as this element.
  this._annotation?.forEach{ childElements.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false,
      namespaces, defaultNamespaces)) }
  this.resultTypeSpecifier?.let{ childElements.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"),
      false, namespaces, defaultNamespaces)) }
  this.source?.let{ childElements.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "source"), false,
      namespaces, defaultNamespaces)) }
  this.element?.let{ childElements.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "element"), false,
      namespaces, defaultNamespaces)) }
  // The element's own tag is the caller's tagName, rendered through the same maps as the
  // attributes.
  return Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
      attributeMap, childElements)
}

public fun Repeat.Companion.fromJsonObject(jsonObject: JsonObject): Repeat {
  val typeValue: String? = (jsonObject["type"]).let{ if (it != null) {
    if (it is JsonPrimitive && it.isString) { it.content } else { null }
  } else { null } }
  // Scalars are filled first, then the nested values. A non-array annotation value is skipped, and
  // so is any annotation item that is not a JSON object.
  return (Repeat()).apply {
    // Any non-null JSON primitive is taken as text, so a number or boolean becomes its string
    // form; objects, arrays and JSON null give null.
    this@apply.localId = (jsonObject["localId"]).let{ if (it != null) { if (it is JsonPrimitive && !(it is
        JsonNull)) { it.content } else { null } } else { null } }
    this@apply.locator = (jsonObject["locator"]).let{ if (it != null) { if (it is JsonPrimitive && !(it is JsonNull)) {
        it.content } else { null } } else { null } }
    this@apply.resultTypeName = (jsonObject["resultTypeName"]).let{ if (it != null) { if (it is JsonPrimitive && !(it
        is JsonNull)) { jsonStringToQName(it.content) } else { null } } else { null } }
    this@apply.scope = (jsonObject["scope"]).let{ if (it != null) { if (it is JsonPrimitive && !(it is JsonNull)) {
        it.content } else { null } } else { null } }
    (jsonObject["annotation"]).let{ if (it is JsonArray) { it.forEach{ item -> if (item is
        JsonObject) { this@apply.annotation.add(CqlToElmBase.fromJsonObject(item)) } } } }
    (jsonObject["resultTypeSpecifier"]).let{ if (it != null) { if (it is JsonObject) {
        // A nested value is parsed only when it is a JSON object; otherwise the property keeps the
        // default it had on the new Repeat.
        TypeSpecifier.fromJsonObject(it) } else { null } } else { null } }?.let{ this.resultTypeSpecifier = it }
    (jsonObject["source"]).let{ if (it != null) { if (it is JsonObject) { Expression.fromJsonObject(it) } else { null
        } } else { null } }?.let{ this.source = it }
    (jsonObject["element"]).let{ if (it != null) { if (it is JsonObject) { Expression.fromJsonObject(it) } else { null
        } } else { null } }?.let{ this.element = it }
  }
}

public fun Repeat.toJsonObject(withType: Boolean): JsonObject {
  val jsonObjectMap: MutableMap<String, JsonElement> = mutableMapOf()
  // The type key names the concrete class for a reader; nested values pass false and carry no type
  // key.
  if (withType) {
    jsonObjectMap["type"] = JsonPrimitive("Repeat")
  }
  this.localId?.let{ jsonObjectMap["localId"] = JsonPrimitive(it) }
  this.locator?.let{ jsonObjectMap["locator"] = JsonPrimitive(it) }
  // QName.toString gives {namespaceURI}localPart, or just localPart when the QName has no
  // namespace.
  this.resultTypeName?.let{ jsonObjectMap["resultTypeName"] = JsonPrimitive(it.toString()) }
  this.scope?.let{ jsonObjectMap["scope"] = JsonPrimitive(it) }
  // annotation is always written, as an empty array when there is no list. The other keys are left
  // out when their property is null.
  val annotationJsonArray: List<JsonElement> = this._annotation?.map{ it.toJsonObject(false) } ?: emptyList()
  jsonObjectMap["annotation"] = JsonArray(annotationJsonArray)
  this.resultTypeSpecifier?.let{ jsonObjectMap["resultTypeSpecifier"] = it.toJsonObject(false) }
  this.source?.let{ jsonObjectMap["source"] = it.toJsonObject(false) }
  this.element?.let{ jsonObjectMap["element"] = it.toJsonObject(false) }
  return JsonObject(jsonObjectMap)
}
