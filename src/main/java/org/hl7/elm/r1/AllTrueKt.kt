/*
 * Converts AllTrue nodes between the XmlNode tree and kotlinx JSON objects, in both directions.
 * The XML reader folds any xmlns declarations on the element into the parent's prefix map and
 * passes the merged map down to nested readers. The XML and JSON writers emit fields in a fixed
 * order and ask nested values to leave out their own type marker. Fields that are absent on input
 * keep the defaults of a new AllTrue().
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

fun AllTrue.Companion.fromXmlElement(
  xmlElement: XmlNode.Element,
  namespacesFromParent: Map<String, String>
): AllTrue {
  val attributes = xmlElement.attributes
  // Local declarations override the parent's because the right side of map plus wins. The key
  // "xmlns" becomes the default-prefix key "", since substringAfter with no colon returns the
  // fallback, and "xmlns:a" becomes "a".
  val namespaces =
    namespacesFromParent +
      attributes
        .filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
        .map { it.key.substringAfter(":", "") to it.value }
        .toMap()
  val xsiType =
    namespaces.entries
      .firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }
      ?.let { attributes.getOrElse(it.key + ":type") { null } }
  val target = AllTrue()
  attributes.getOrElse("localId") { null }?.let { target.localId = it }
  attributes.getOrElse("locator") { null }?.let { target.locator = it }
  attributes
    .getOrElse("resultTypeName") { null }
    ?.let { target.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
  attributes.getOrElse("path") { null }?.let { target.path = it }
  xmlElement.children.forEach { child ->
    if (child is XmlNode.Element) {
      // The child tag is resolved through the merged prefixes, so any prefix bound to the ELM
      // namespace matches. Children with other names are silently skipped because the when has no
      // else branch.
      val childQName = xmlAttributeValueToQName(child.tagName, namespaces)
      when (childQName) {
        // Repeated annotation and signature children accumulate in document order. A repeated
        // resultTypeSpecifier or source replaces the earlier one.
        QName("urn:hl7-org:elm:r1", "annotation") ->
          target.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
        QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") ->
          target.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
        QName("urn:hl7-org:elm:r1", "signature") ->
          target.signature.add(TypeSpecifier.fromXmlElement(child, namespaces))
        QName("urn:hl7-org:elm:r1", "source") ->
          target.source = Expression.fromXmlElement(child, namespaces)
      }
    }
  }
  return target
}
fun AllTrue.toXmlElement(
  tagName: QName,
  withXsiType: Boolean,
  namespaces: Map<String, String>,
  defaultNamespaces: Map<String, String>
): XmlNode.Element {
  val attributes: MutableMap<String, String> = mutableMapOf()
  // The xsi:type attribute names AllTrue, and both names get prefixes from namespaces and
  // defaultNamespaces. Nested children are written with false, so only this element can carry it.
  if (withXsiType) {
    attributes.put(
      qNameToXmlAttributeValue(
        QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
        namespaces,
        defaultNamespaces
      ),
      qNameToXmlAttributeValue(
        QName("urn:hl7-org:elm:r1", "AllTrue"),
        namespaces,
        defaultNamespaces
      )
    )
  }
  localId?.let { attributes.put("localId", it) }
  locator?.let { attributes.put("locator", it) }
  resultTypeName?.let {
    attributes.put("resultTypeName", qNameToXmlAttributeValue(it, namespaces, defaultNamespaces))
  }
  path?.let { attributes.put("path", it) }
  val children: MutableList<XmlNode> = mutableListOf()
  // Children follow a fixed order: annotation, resultTypeSpecifier, signature, then source. A null
  // backing list adds no children.
  _annotation?.forEach { item ->
    children.add(
      item.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)
    )
  }
  resultTypeSpecifier?.let { item ->
    children.add(
      item.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)
    )
  }
  _signature?.forEach { item ->
    children.add(
      item.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces)
    )
  }
  source?.let { item ->
    children.add(
      item.toXmlElement(QName("urn:hl7-org:elm:r1", "source"), false, namespaces, defaultNamespaces)
    )
  }
  return XmlNode.Element(
    qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
    attributes,
    children
  )
}
fun AllTrue.Companion.fromJsonObject(jsonObject: JsonObject): AllTrue {
  val typeDiscriminator: JsonElement? = jsonObject["type"]
  if (typeDiscriminator != null && typeDiscriminator is JsonPrimitive && typeDiscriminator.isString) {}
  val target = AllTrue()
  // Any non-null primitive is accepted, and its text form is used. For example, a number 5 becomes
  // the string "5".
  jsonObject["localId"]?.let { jsonValue ->
    if (jsonValue is JsonPrimitive && jsonValue !is JsonNull) {
      target.localId = jsonValue.content
    }
  }
  jsonObject["locator"]?.let { jsonValue ->
    if (jsonValue is JsonPrimitive && jsonValue !is JsonNull) {
      target.locator = jsonValue.content
    }
  }
  jsonObject["resultTypeName"]?.let { jsonValue ->
    if (jsonValue is JsonPrimitive && jsonValue !is JsonNull) {
      // This parses the text that toJsonObject writes through QName.toString, which has the form
      // {namespace}localPart when a namespace is set.
      target.resultTypeName = jsonStringToQName(jsonValue.content)
    }
  }
  jsonObject["path"]?.let { jsonValue ->
    if (jsonValue is JsonPrimitive && jsonValue !is JsonNull) {
      target.path = jsonValue.content
    }
  }
  jsonObject["annotation"]?.let { jsonValue ->
    if (jsonValue is JsonArray) {
      // Array items that are not objects are dropped without error.
      jsonValue.forEach { item ->
        if (item is JsonObject) {
          target.annotation.add(org.hl7.cql_annotations.r1.CqlToElmBase.fromJsonObject(item))
        }
      }
    }
  }
  jsonObject["resultTypeSpecifier"]?.let { jsonValue ->
    if (jsonValue is JsonObject) {
      target.resultTypeSpecifier = org.hl7.elm.r1.TypeSpecifier.fromJsonObject(jsonValue)
    }
  }
  jsonObject["signature"]?.let { jsonValue ->
    if (jsonValue is JsonArray) {
      jsonValue.forEach { item ->
        if (item is JsonObject) {
          target.signature.add(org.hl7.elm.r1.TypeSpecifier.fromJsonObject(item))
        }
      }
    }
  }
  jsonObject["source"]?.let { jsonValue ->
    if (jsonValue is JsonObject) {
      target.source = org.hl7.elm.r1.Expression.fromJsonObject(jsonValue)
    }
  }
  return target
}
fun AllTrue.toJsonObject(withType: Boolean): JsonObject {
  val fields: MutableMap<String, JsonElement> = mutableMapOf()
  if (withType) {
    // Nested values are written with withType false, so only this top-level object gets the "type"
    // marker.
    fields.put("type", JsonPrimitive("AllTrue"))
  }
  localId?.let { fields.put("localId", JsonPrimitive(it)) }
  locator?.let { fields.put("locator", JsonPrimitive(it)) }
  resultTypeName?.let { fields.put("resultTypeName", JsonPrimitive(it.toString())) }
  path?.let { fields.put("path", JsonPrimitive(it)) }
  // The annotation and signature arrays are always written, as [] when their backing list is null.
  // Null scalar and single-object fields are omitted instead.
  fields.put("annotation", JsonArray(_annotation?.map { it.toJsonObject(false) } ?: emptyList()))
  resultTypeSpecifier?.let { fields.put("resultTypeSpecifier", it.toJsonObject(false)) }
  fields.put("signature", JsonArray(_signature?.map { it.toJsonObject(false) } ?: emptyList()))
  source?.let { fields.put("source", it.toJsonObject(false)) }
  return JsonObject(fields)
}
