/*
 * Converts MeetsBefore nodes to and from XML element trees and JSON objects, using two readers on
 * the companion and two writers on the instance. Each reader builds a default instance and copies
 * every scalar attribute that is present. It then walks the child elements or arrays and hands
 * each nested node to the matching reader of CqlToElmBase, TypeSpecifier or Expression. The
 * writers mirror this: scalars first, then annotation, resultTypeSpecifier, signature and operand,
 * with nested nodes written without a type marker. XML reading passes a prefix-to-namespace map
 * down the tree, so children resolve prefixes declared on their ancestors.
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

fun MeetsBefore.Companion.fromXmlElement(
  xmlElement: XmlNode.Element,
  namespacesFromParent: Map<String, String>,
): MeetsBefore {
  // An xmlns:elm declaration yields the key elm, and because the right side of + wins, a prefix
  // redeclared on this element overrides the one inherited from the parent.
  val namespacePrefixes = namespacesFromParent +
      xmlElement.attributes.filterKeys { it == "xmlns" || it.startsWith("xmlns:") }
          .mapKeys { it.key.substringAfter(":", "") }
  // This is whichever prefix is bound to the XML Schema instance namespace, or null when none is
  // in scope, in which case no xsi:type lookup happens.
  val xsiTypePrefix = namespacePrefixes.entries.find {
      it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
  // The xsi:type attribute is looked up but not used
  val xsiTypeName = xsiTypePrefix?.let { xmlElement.attributes["$it:type"] }
  // Attributes that are absent leave the field at whatever the constructor set.
  val instance = MeetsBefore()
  xmlElement.attributes["localId"]?.let { instance.localId = it }
  xmlElement.attributes["locator"]?.let { instance.locator = it }
  xmlElement.attributes["resultTypeName"]?.let { instance.resultTypeName =
      xmlAttributeValueToQName(it, namespacePrefixes) }
  xmlElement.attributes["precision"]?.let { instance.precision =
      DateTimePrecision.fromValue(it) }
  // Parse child elements and add them to the instance
  xmlElement.children.forEach { child ->
    if (child is XmlNode.Element) {
      // Child tag names go through the same prefix map, so a child is matched by namespace URI and
      // local name rather than by the prefix text written in the document.
      val childName = xmlAttributeValueToQName(child.tagName, namespacePrefixes)
      // annotation, signature and operand are appended to, so repeated elements accumulate in
      // document order, while a repeated resultTypeSpecifier replaces the earlier one.
      when (childName) {
        QName("urn:hl7-org:elm:r1", "annotation") -> instance.annotation.add(
            CqlToElmBase.fromXmlElement(child, namespacePrefixes))
        QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") ->
            instance.resultTypeSpecifier =
            TypeSpecifier.fromXmlElement(child, namespacePrefixes)
        QName("urn:hl7-org:elm:r1", "signature") -> instance.signature.add(
            TypeSpecifier.fromXmlElement(child, namespacePrefixes))
        QName("urn:hl7-org:elm:r1", "operand") -> instance.operand.add(
            Expression.fromXmlElement(child, namespacePrefixes))
        else -> {
          // Unknown child element
        }
      }
    }
  }
  return instance
}

fun MeetsBefore.toXmlElement(
  tagName: QName,
  withXsiType: Boolean,
  namespaces: Map<String, String>,
  defaultNamespaces: Map<String, String>,
): XmlNode.Element {
  val attributes = mutableMapOf<String, String>()
  // The xsi:type attribute is only written when the caller asks for it, naming MeetsBefore in the
  // ELM namespace.
  if (withXsiType) {
    attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] =
        qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "MeetsBefore"), namespaces,
        defaultNamespaces)
  }
  localId?.let { attributes.put("localId", it) }
  locator?.let { attributes.put("locator", it) }
  resultTypeName?.let { attributes.put("resultTypeName", qNameToXmlAttributeValue(it,
      namespaces, defaultNamespaces)) }
  precision?.let { attributes.put("precision", it.value()) }

  val children = mutableListOf<XmlNode>()
  // Reads the backing lists directly, so a null list adds no children; the fixed order here is the
  // child element order of the output.
  _annotation?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"),
      false, namespaces, defaultNamespaces)) }
  resultTypeSpecifier?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1",
      "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
  _signature?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"),
      false, namespaces, defaultNamespaces)) }
  _operand?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false,
      namespaces, defaultNamespaces)) }
  return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
      attributes, children)
}

fun MeetsBefore.Companion.fromJsonObject(jsonObject: JsonObject): MeetsBefore {
  val jsonType = jsonObject["type"]
  if (jsonType is JsonPrimitive && jsonType.isString) {
    // The type discriminator is accepted but not used
  }
  // Array items that are not JSON objects are skipped silently.
  val instance = MeetsBefore()
  (jsonObject["localId"] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.let { instance.localId =
      it.content }
  (jsonObject["locator"] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.let { instance.locator =
      it.content }
  (jsonObject["resultTypeName"] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.let {
      // Parses the string form that toJsonObject produces with QName.toString, such as
      // {urn:hl7-org:elm:r1}Boolean.
      instance.resultTypeName = jsonStringToQName(it.content) }
  (jsonObject["precision"] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.let {
      instance.precision = DateTimePrecision.fromValue(it.content) }
  (jsonObject["annotation"] as? JsonArray)?.forEach { item ->
      (item as? JsonObject)?.let { instance.annotation.add(CqlToElmBase.fromJsonObject(it)) } }
  (jsonObject["resultTypeSpecifier"] as? JsonObject)?.let { instance.resultTypeSpecifier =
      TypeSpecifier.fromJsonObject(it) }
  (jsonObject["signature"] as? JsonArray)?.forEach { item ->
      (item as? JsonObject)?.let { instance.signature.add(TypeSpecifier.fromJsonObject(it)) } }
  (jsonObject["operand"] as? JsonArray)?.forEach { item ->
      (item as? JsonObject)?.let { instance.operand.add(Expression.fromJsonObject(it)) } }
  return instance
}

fun MeetsBefore.toJsonObject(withType: Boolean): JsonObject {
  val entries = mutableMapOf<String, JsonElement>()
  if (withType) {
    // Only the caller decides whether to add the discriminator; nested nodes below are always
    // written with false.
    entries["type"] = JsonPrimitive("MeetsBefore")
  }
  localId?.let { entries["localId"] = JsonPrimitive(it) }
  locator?.let { entries["locator"] = JsonPrimitive(it) }
  resultTypeName?.let { entries["resultTypeName"] = JsonPrimitive(it.toString()) }
  precision?.let { entries["precision"] = JsonPrimitive(it.value()) }
  // Unlike the scalars, which are omitted when null, the list keys are always present, written as
  // an empty array when the backing list is null.
  entries["annotation"] = JsonArray(_annotation?.map { it.toJsonObject(false) } ?: emptyList())
  resultTypeSpecifier?.let { entries["resultTypeSpecifier"] = it.toJsonObject(false) }
  entries["signature"] = JsonArray(_signature?.map { it.toJsonObject(false) } ?: emptyList())
  entries["operand"] = JsonArray(_operand?.map { it.toJsonObject(false) } ?: emptyList())
  return JsonObject(entries)
}
