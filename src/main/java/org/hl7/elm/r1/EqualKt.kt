/*
 * Converts Equal expression nodes to and from XML element trees and JSON objects. Both readers
 * start from an empty Equal and copy in each recognised attribute or child, and hand nested
 * annotations, type specifiers and operands to those types' own converters. Unrecognised keys and
 * elements are ignored. Both writers emit scalar properties only when they are non-null. The XML
 * functions pass a prefix-to-URI namespace map through every recursive call, so child names
 * resolve against the declarations in scope.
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

fun Equal.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Equal {
  // Adds this element's xmlns declarations to the inherited map, keyed by prefix. A default
  // declaration has no colon, so substringAfter gives it the empty key. Map plus lets the right
  // side win, so a local redeclaration of a prefix overrides the parent's binding.
  val namespaces = namespacesFromParent + xmlElement.attributes.filterKeys { k -> k == "xmlns" || k.startsWith("xmlns:") }.mapKeys { it.key.substringAfter(":", "") }
  // the xsi:type attribute is looked up but not used
  val xsiTypeName = namespaces.entries.firstOrNull { (_, v) -> v == "http://www.w3.org/2001/XMLSchema-instance" }?.let { xmlElement.attributes["${it.key}:type"] }
  val _Equal = Equal()
  xmlElement.attributes["localId"]?.let { _Equal.localId = it }
  xmlElement.attributes["locator"]?.let { _Equal.locator = it }
  // The attribute holds a prefixed name, so it is resolved against the in-scope namespaces built
  // above rather than read as plain text.
  xmlElement.attributes["resultTypeName"]?.let { _Equal.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
  // OperatorExpression inherited properties for Equal
  // default accessors: elm:annotation -> annotation
  // default accessors: elm:resultTypeSpecifier -> resultTypeSpecifier
  // default accessors: elm:signature -> signature
  // default accessors: elm:operand -> operand
  xmlElement.children.filterIsInstance<XmlNode.Element>().forEach {
      // Tag names become full QNames, so matching depends on the namespace URI and not on
      // whichever prefix the document uses.
      val qName = xmlAttributeValueToQName(it.tagName, namespaces)
      // Repeated annotation, signature and operand children are appended in document order. A
      // repeated resultTypeSpecifier keeps only the last one. Children in another namespace or
      // with other local names match no branch and are dropped.
      when {
        qName == QName("urn:hl7-org:elm:r1", "annotation") -> _Equal.annotation.add(CqlToElmBase.fromXmlElement(it, namespaces))
        // annotationAccessors: elm:annotation -> annotation
        // OperatorExpression inherited properties for Equal
        qName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> _Equal.resultTypeSpecifier = TypeSpecifier.fromXmlElement(it, namespaces)
        // contentAccessors: elm:resultTypeSpecifier -> resultTypeSpecifier
        qName == QName("urn:hl7-org:elm:r1", "signature") -> _Equal.signature.add(TypeSpecifier.fromXmlElement(it, namespaces))
        // contentAccessors: elm:signature -> signature
        qName == QName("urn:hl7-org:elm:r1", "operand") -> _Equal.operand.add(Expression.fromXmlElement(it, namespaces))
        // contentAccessors: elm:operand -> operand
      }
    }
  return _Equal
}

/**
 * The caller chooses the tag. withXsiType adds an xsi:type naming elm Equal, while every nested
 * child is written with withXsiType false.
 */
fun Equal.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element {
  val attributes = mutableMapOf<String, String>()
  if (withXsiType) {
    attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Equal"), namespaces, defaultNamespaces)
  }
  // Children are appended in a fixed order: annotations, then resultTypeSpecifier, then
  // signatures, then operands. A null or empty list adds no elements.
  val children = mutableListOf<XmlNode>()  
  localId?.let { attributes["localId"] = it }
  locator?.let { attributes["locator"] = it }
  resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
  // OperatorExpression inherited properties for Equal
  // default accessors: elm:annotation -> annotation
  // default accessors: elm:resultTypeSpecifier -> resultTypeSpecifier
  // default accessors: elm:signature -> signature
  // default accessors: elm:operand -> operand
  _annotation?.let { children += it.map { x -> x.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces) } }
  // annotationAccessors: elm:annotation -> annotation
  // OperatorExpression inherited properties for Equal
  resultTypeSpecifier?.let { children += it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces) }
  // contentAccessors: elm:resultTypeSpecifier -> resultTypeSpecifier
  _signature?.let { children += it.map { x -> x.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces) } }
  // contentAccessors: elm:signature -> signature
  _operand?.let { children += it.map { x -> x.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces) } }
  // contentAccessors: elm:operand -> operand
  return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

/**
 * A key whose value has the wrong shape is skipped. Scalars must be non-null primitives and
 * collections must be arrays. Within an array only object entries are converted, so [{...}, 3]
 * yields one item.
 */
fun Equal.Companion.fromJsonObject(jsonObject: JsonObject): Equal {
  val _Equal = Equal()
  // the `type` property is read but not validated
  jsonObject["type"]?.let { if (it is JsonPrimitive && it.isString) { } }
  // content returns the primitive's text, so a numeric localId such as 7 is stored as the string
  // "7".
  jsonObject["localId"]?.let { if (it is JsonPrimitive && it !is JsonNull) { _Equal.localId = it.content } }
  jsonObject["locator"]?.let { if (it is JsonPrimitive && it !is JsonNull) { _Equal.locator = it.content } }
  // JSON carries no namespace declarations, so the string alone determines the QName here.
  jsonObject["resultTypeName"]?.let { if (it is JsonPrimitive && it !is JsonNull) { _Equal.resultTypeName = jsonStringToQName(it.content) } }
  jsonObject["annotation"]?.let { if (it is JsonArray) { it.filterIsInstance<JsonObject>().forEach { _Equal.annotation.add(CqlToElmBase.fromJsonObject(it)) } } }
  // annotationAccessors: elm:annotation -> annotation
  // OperatorExpression inherited properties for Equal
  val resultTypeSpecifier = jsonObject["resultTypeSpecifier"]
  // Any non-object value, JSON null included, leaves resultTypeSpecifier unset.
  if (resultTypeSpecifier is JsonObject) {
    _Equal.resultTypeSpecifier = TypeSpecifier.fromJsonObject(resultTypeSpecifier)
  }
  // contentAccessors: elm:resultTypeSpecifier -> resultTypeSpecifier
  jsonObject["signature"]?.let { if (it is JsonArray) { it.filterIsInstance<JsonObject>().forEach { _Equal.signature.add(TypeSpecifier.fromJsonObject(it)) } } }
  // contentAccessors: elm:signature -> signature
  jsonObject["operand"]?.let { if (it is JsonArray) { it.filterIsInstance<JsonObject>().forEach { _Equal.operand.add(Expression.fromJsonObject(it)) } } }
  // contentAccessors: elm:operand -> operand
  return _Equal
}

/**
 * withType adds type "Equal" at this level only; nested objects are always written without a type.
 */
fun Equal.toJsonObject(withType: Boolean): JsonObject {
  val jsonObject = mutableMapOf<String, JsonElement>()
  if (withType) {
    jsonObject["type"] = JsonPrimitive("Equal")
  }
  localId?.let { jsonObject["localId"] = JsonPrimitive(it) }
  locator?.let { jsonObject["locator"] = JsonPrimitive(it) }
  // QName.toString gives the {namespaceURI}localPart form, or just the local part when the URI is
  // empty.
  resultTypeName?.let { jsonObject["resultTypeName"] = JsonPrimitive(it.toString()) }
  // Unlike the XML writer, the JSON writer always emits annotation, signature and operand, as an
  // empty array when the backing list is null or empty.
  jsonObject["annotation"] = JsonArray(_annotation?.map { it.toJsonObject(withType = false) }?.toMutableList() ?: mutableListOf())
  // annotationAccessors: elm:annotation -> annotation
  // OperatorExpression inherited properties for Equal
  // contentAccessors: elm:resultTypeSpecifier -> resultTypeSpecifier
  resultTypeSpecifier?.let { jsonObject["resultTypeSpecifier"] = it.toJsonObject(withType = false) }
  jsonObject["signature"] = JsonArray(_signature?.map { it.toJsonObject(withType = false) }?.toMutableList() ?: mutableListOf())
  // contentAccessors: elm:signature -> signature
  jsonObject["operand"] = JsonArray(_operand?.map { it.toJsonObject(withType = false) }?.toMutableList() ?: mutableListOf())
  // contentAccessors: elm:operand -> operand
  return JsonObject(jsonObject)
}
