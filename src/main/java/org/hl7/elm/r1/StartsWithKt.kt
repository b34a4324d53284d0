/*
 * Converts StartsWith expression nodes to and from XML element trees and JSON objects. Reading XML
 * merges this element's namespace declarations over those inherited from its parent. It then maps
 * attributes and child elements in the urn:hl7-org:elm:r1 namespace onto the object's properties,
 * and hands nested annotation, type specifier and operand nodes to their own converters. Writing
 * reverses this: scalar attributes come first, then children in the order annotation,
 * resultTypeSpecifier, signature, operand. The JSON pair uses the same property names as keys.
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

fun StartsWith.Companion.fromXmlElement(
  xmlElement: XmlNode.Element,
  namespacesFromParent: Map<String, String>
): StartsWith {

  // The default declaration "xmlns" has no colon, so substringAfter returns the empty fallback and
  // the default namespace is stored under key "". For example, "xmlns:t" = "urn:x" becomes "t" to
  // "urn:x".
  val namespaceOverrides =
      xmlElement
          .attributes
          .filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
          .map { it.key.substringAfter(":", "") to it.value }
          .toMap()

  // Map plus keeps right-hand values, so a prefix redeclared on this element overrides the
  // parent's binding here and for all children.
  val namespaces = namespacesFromParent + namespaceOverrides

  // The xsi:type attribute is looked up but not used
  val xsiType: String? =
      namespaces
          .entries
          .firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }
          ?.key
          ?.let { xsiNs -> xmlElement.attributes["$xsiNs:type"] }
  return (StartsWith())
    .apply {
      xmlElement.attributes["localId"]?.let { localId = it }
      xmlElement.attributes["locator"]?.let { locator = it }
      xmlElement.attributes["resultTypeName"]?.let {
        // The attribute holds a prefixed name, which is resolved against the merged namespaces
        // rather than those of the parent alone.
        resultTypeName = xmlAttributeValueToQName(it, namespaces)
      }
      xmlElement.children.forEach {
        if (it is XmlNode.Element) {
          // Matching uses the resolved namespace URI and local name, not the literal prefix.
          // Element children with other names, and all non-element nodes, are ignored.
          val qname = xmlAttributeValueToQName(it.tagName, namespaces)
          when (qname) {
            QName("urn:hl7-org:elm:r1", "annotation") -> {
              // Annotation, signature and operand entries are appended in document order. A
              // repeated resultTypeSpecifier keeps only the last one.
              annotation.add(org.hl7.cql_annotations.r1.CqlToElmBase.fromXmlElement(it, namespaces))
            }
            QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> {
              resultTypeSpecifier = org.hl7.elm.r1.TypeSpecifier.fromXmlElement(it, namespaces)
            }
            QName("urn:hl7-org:elm:r1", "signature") -> {
              signature.add(org.hl7.elm.r1.TypeSpecifier.fromXmlElement(it, namespaces))
            }
            QName("urn:hl7-org:elm:r1", "operand") -> {
              operand.add(org.hl7.elm.r1.Expression.fromXmlElement(it, namespaces))
            }
          }
        }
      }
    }
}

fun StartsWith.toXmlElement(
  tagName: QName,
  withXsiType: Boolean,
  namespaces: Map<String, String>,
  defaultNamespaces: Map<String, String>
): XmlNode.Element {
  val attributes: MutableMap<String, String> = mutableMapOf()

  if (withXsiType) {
    // When requested, this writes an xsi:type attribute naming StartsWith, with prefixes chosen by
    // qNameToXmlAttributeValue from the two namespace maps.
    attributes[qNameToXmlAttributeValue(  QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue( QName("urn:hl7-org:elm:r1", "StartsWith"), namespaces, defaultNamespaces)
  }

  localId?.let { attributes.put("localId", it) }

  locator?.let { attributes.put("locator", it) }

  resultTypeName?.let { attributes.put("resultTypeName", qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)) }

  val children = mutableListOf<XmlNode>()

  // The backing lists are read directly, so a null list produces no children.
  _annotation?.forEach {
    // Nested elements are written with withXsiType false, so only the outer element can carry a
    // type attribute.
    children.add( it.toXmlElement( QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
  }

  this.resultTypeSpecifier?.let {
    children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
  }

  _signature?.forEach {
    children.add( it.toXmlElement( QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces))
  }

  _operand?.forEach {
    children.add( it.toXmlElement( QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces))
  }

  return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces ,defaultNamespaces), attributes, children)
}

/**
 * Fields that are missing or have the wrong JSON shape are skipped and keep their default values.
 */
fun StartsWith.Companion.fromJsonObject(jsonObject: JsonObject): StartsWith {
  // The "type" entry is checked but not used
  val potentialType = jsonObject["type"]
  if (potentialType is JsonPrimitive && potentialType.isString) {
  }
  return (StartsWith()).apply {
    jsonObject["localId"]?.let { value ->
      (value as? JsonPrimitive)?.let {
        // JsonNull is itself a JsonPrimitive, so this check keeps a literal null from being stored
        // as its content "null".
        if (it !is JsonNull) localId = it.content
      }
    }
    jsonObject["locator"]?.let { value ->
      (value as? JsonPrimitive)?.let {
        if (it !is JsonNull) locator = it.content
      }
    }
    jsonObject["resultTypeName"]?.let { value ->
      (value as? JsonPrimitive)?.let {
        // This parses the text that toJsonObject produces with QName.toString.
        if (it !is JsonNull) resultTypeName = jsonStringToQName(it.content)
      }
    }
    (jsonObject["annotation"] as? JsonArray)?.forEach{
      // Array entries that are not objects are dropped without error.
      if (it is JsonObject) {
        annotation.add(org.hl7.cql_annotations.r1.CqlToElmBase.fromJsonObject(it))
      }
    }
      if (jsonObject["resultTypeSpecifier"] is JsonObject) {
        resultTypeSpecifier = org.hl7.elm.r1.TypeSpecifier.fromJsonObject((jsonObject["resultTypeSpecifier"] as JsonObject))
      }
    (jsonObject["signature"] as? JsonArray)?.forEach{
      if (it is JsonObject) {
        signature.add(org.hl7.elm.r1.TypeSpecifier.fromJsonObject(it))
      }
    }
    (jsonObject["operand"] as? JsonArray)?.forEach{
      if (it is JsonObject) {
        operand.add(org.hl7.elm.r1.Expression.fromJsonObject(it))
      }
    }
  }
}

fun StartsWith.toJsonObject(withType: Boolean): JsonObject {
  val elements = mutableMapOf<String, JsonElement>()

  if (withType) {
    // The discriminator is written only on request. Nested objects below pass false.
    elements["type"] = JsonPrimitive("StartsWith")
  }

  localId?.let { elements.put("localId", JsonPrimitive(it)) }

  locator?.let { elements.put("locator", JsonPrimitive(it)) }

  // QName.toString gives "{namespaceURI}localPart", or only localPart when the namespace is empty.
  resultTypeName?.let { elements.put("resultTypeName", JsonPrimitive(it.toString())) }

  // List properties are always written, as an empty array when the backing field is null. The
  // single resultTypeSpecifier, by contrast, is omitted when null.
  elements.put("annotation", JsonArray(_annotation?.map { it.toJsonObject(false) } ?: emptyList()))

  this.resultTypeSpecifier?.let {
    elements.put("resultTypeSpecifier",it.toJsonObject(false))
  }

  elements.put("signature", JsonArray(_signature?.map { it.toJsonObject(false) } ?: emptyList()))

  elements.put("operand", JsonArray(_operand?.map { it.toJsonObject(false) } ?: emptyList()))

  return JsonObject(elements)
}
