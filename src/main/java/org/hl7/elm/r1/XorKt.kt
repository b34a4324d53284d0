/*
 * Converts Xor expression nodes to and from ELM XML and JSON trees. The XML reader merges
 * namespace declarations down the tree and resolves each child tag to a qualified name. It then
 * sends annotation, resultTypeSpecifier, signature and operand children to the matching parsers,
 * and the writer emits them back in that fixed order. The JSON pair maps the same properties to
 * object members, converting nested nodes through their own readers and writers.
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

fun Xor.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Xor {
  val attributes = xmlElement.attributes;
  // Element declarations are added after the parent map, so a prefix redeclared on this element
  // wins; a plain "xmlns" key maps to the empty prefix and "xmlns:x" maps to "x".
  val namespaces = namespacesFromParent + attributes
    .filterKeys { it == "xmlns" || it.startsWith("xmlns:") }
    .mapKeys { it.key.substringAfter(":", "") };
  // Builds the attribute name for xsi:type from whichever prefix is bound to the XML Schema
  // instance namespace, e.g. a binding for prefix xsi gives "xsi:type"; with no such binding the
  // name stays null.
  val xsiAttribute = namespaces
    .entries
    .find { it.value == "http://www.w3.org/2001/XMLSchema-instance" }
    ?.key
    ?.let { "$it:type" };
  attributes[xsiAttribute]
    ?.let {
      // the xsi:type value is looked up but not validated
    }
  val retVal = Xor();
  attributes["localId"]?.let { retVal.localId = it }
  attributes["locator"]?.let { retVal.locator = it }
  attributes["resultTypeName"]?.let { retVal.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
  // Only element children are considered; text nodes and elements with unrecognised names are
  // skipped. Repeated list children keep document order, while a repeated resultTypeSpecifier
  // keeps only the last one read.
  xmlElement.children.forEach { element -> if (element is XmlNode.Element) {
    // Resolving the tag against the merged namespaces makes matching depend on the namespace URI,
    // not on the prefix written in the document.
    val elementQName = xmlAttributeValueToQName(element.tagName, namespaces);
    if (elementQName == QName("urn:hl7-org:elm:r1", "annotation")) {
      retVal.annotation.add(CqlToElmBase.fromXmlElement(element, namespaces))
    }
    else if (elementQName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
      retVal.resultTypeSpecifier = TypeSpecifier.fromXmlElement(element, namespaces)
    }
    else if (elementQName == QName("urn:hl7-org:elm:r1", "signature")) {
      retVal.signature.add(TypeSpecifier.fromXmlElement(element, namespaces))
    }
    else if (elementQName == QName("urn:hl7-org:elm:r1", "operand")) {
      retVal.operand.add(Expression.fromXmlElement(element, namespaces))
    }
  } }
  return retVal;
}

fun Xor.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
  val attributes = mutableMapOf<String, String>();
  // The xsi:type attribute lets a reader recognise an Xor when the element sits in a slot typed by
  // a supertype; nested children are always written without it.
  if (withXsiType) {
    attributes.put(
      qNameToXmlAttributeValue(
        QName(
          "http://www.w3.org/2001/XMLSchema-instance",
          "type"
        ), namespaces, defaultNamespaces
      ),
      qNameToXmlAttributeValue(
        QName("urn:hl7-org:elm:r1", "Xor"), namespaces, defaultNamespaces
      )
    )
  }
  this@toXmlElement.localId?.let { attributes.put("localId", it) }
  this@toXmlElement.locator?.let { attributes.put("locator", it) }
  this@toXmlElement.resultTypeName?.let { attributes.put("resultTypeName", qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)) }
  val children = mutableListOf<XmlNode>();
  // Children are emitted as annotation, resultTypeSpecifier, signature, operand regardless of the
  // order they were read in; a null backing list produces no elements.
  this@toXmlElement._annotation?.forEach { e -> children.add(e.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
  this@toXmlElement.resultTypeSpecifier?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
  this@toXmlElement._signature?.forEach { e -> children.add(e.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces)) }
  this@toXmlElement._operand?.forEach { e -> children.add(e.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces)) }
  return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children);
}

fun Xor.Companion.fromJsonObject(jsonObject: JsonObject): Xor {
  // the "type" member is inspected but not validated
  jsonObject.get("type")?.let { elem -> if (elem is JsonPrimitive && elem.isString) { } }
  val retVal = Xor();
  // JsonNull is itself a JsonPrimitive, so it has to be excluded explicitly; a numeric value such
  // as 5 passes the check and is stored as the string "5".
  jsonObject.get("localId")?.let { if (it is JsonPrimitive && it !is JsonNull) { retVal.localId = it.content } }
  jsonObject.get("locator")?.let { if (it is JsonPrimitive && it !is JsonNull) { retVal.locator = it.content } }
  jsonObject.get("resultTypeName")?.let { if (it is JsonPrimitive && it !is JsonNull) { retVal.resultTypeName = jsonStringToQName(it.content) } }
  // Members of the wrong JSON kind, and array entries that are not objects, are skipped without
  // error.
  jsonObject.get("annotation")?.let { if (it is JsonArray) {
    it.forEach { elem -> if (elem is JsonObject) { retVal.annotation.add(CqlToElmBase.fromJsonObject(elem)) } }
  } }
  jsonObject.get("resultTypeSpecifier")?.let { if (it is JsonObject) { retVal.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it) } }
  jsonObject.get("signature")?.let { if (it is JsonArray) {
    it.forEach { elem -> if (elem is JsonObject) { retVal.signature.add(TypeSpecifier.fromJsonObject(elem)) } }
  } }
  jsonObject.get("operand")?.let { if (it is JsonArray) {
    it.forEach { elem -> if (elem is JsonObject) { retVal.operand.add(Expression.fromJsonObject(elem)) } }
  } }
  return retVal;
}

fun Xor.toJsonObject(withType: Boolean): JsonObject {
  val members = mutableMapOf<String, JsonElement>();
  // Only the outermost call tags the object with its type; every nested node is written with
  // withType false.
  if (withType) { members.put("type", JsonPrimitive("Xor")) }
  this@toJsonObject.localId?.let { members.put("localId", JsonPrimitive(it)) }
  this@toJsonObject.locator?.let { members.put("locator", JsonPrimitive(it)) }
  // QName.toString yields the {namespace}local form, e.g. {urn:hl7-org:elm:r1}Boolean.
  this@toJsonObject.resultTypeName?.let { members.put("resultTypeName", JsonPrimitive(it.toString())) }
  // List members are always written, as an empty array when the backing list is null, whereas
  // absent scalar properties are left out entirely.
  members.put("annotation", JsonArray((this@toJsonObject._annotation?.map { e -> e.toJsonObject(false) } ?: listOf())))
  this@toJsonObject.resultTypeSpecifier?.let { members.put("resultTypeSpecifier", it.toJsonObject(false)) }
  members.put("signature", JsonArray((this@toJsonObject._signature?.map { e -> e.toJsonObject(false) } ?: listOf())))
  members.put("operand", JsonArray((this@toJsonObject._operand?.map { e -> e.toJsonObject(false) } ?: listOf())))
  return JsonObject(members);
}
