/*
 * Converts Expand nodes to and from XML element trees and JSON objects, handling both directions
 * in each format. Scalar members (localId, locator, resultTypeName) travel as XML attributes or
 * JSON primitives, and the annotation, resultTypeSpecifier, signature and operand members travel
 * as nested elements or objects. Nested values are delegated to the fromXmlElement, toXmlElement,
 * fromJsonObject and toJsonObject functions of CqlToElmBase, TypeSpecifier and Expression. On
 * read, XML child tags resolve against the namespace map passed down from the parent, merged with
 * this element's own declarations.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import org.cqframework.cql.shared.serializing.XmlNode
import org.cqframework.cql.shared.serializing.jsonStringToQName
import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName
import org.hl7.cql_annotations.r1.CqlToElmBase
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement
import kotlin.collections.List

public fun Expand.Companion.fromXmlElement(
  xmlElement: XmlNode.Element,
  namespacesFromParent: Map<String, String>,
): Expand {
  // A bare "xmlns" has no colon, so substringAfter falls back to "" and maps the default prefix;
  // "xmlns:a" maps prefix "a".
  val namespaceOverrides = xmlElement.attributes.filter {
    it.key == "xmlns" || it.key.startsWith("xmlns:")
  }.map { it.key.substringAfter(":", "") to it.value }.toMap()

  // The right-hand map wins on key clashes, so a prefix redeclared on this element shadows the
  // parent's binding.
  val namespaces = namespacesFromParent + namespaceOverrides
  val xsiUri = "http://www.w3.org/2001/XMLSchema-instance"
  val xsiPrefix = namespaces.entries.firstOrNull { it.value == xsiUri }?.key
  val xsiType = xsiPrefix?.let { prefix -> xmlElement.attributes["$prefix:type"] }

  val result = Expand()

  // attributes defined directly on this element
  xmlElement.attributes["localId"]?.let { result.localId = it }
  xmlElement.attributes["locator"]?.let { result.locator = it }
  xmlElement.attributes["resultTypeName"]?.let {
    // The attribute holds a prefixed name, so it must be resolved with the merged map rather than
    // the parent's alone.
    result.resultTypeName = xmlAttributeValueToQName(it, namespaces)
  }

  // child elements
  xmlElement.children.filterIsInstance<XmlNode.Element>().forEach { childElement ->
    val qName = xmlAttributeValueToQName(childElement.tagName, namespaces)
    // Tags are compared as resolved QNames, so any prefix bound to the ELM namespace matches. Tags
    // in other namespaces, unknown tags and text nodes are silently skipped.
    when (qName) {
      QName("urn:hl7-org:elm:r1", "annotation") -> {
        val child = CqlToElmBase.fromXmlElement(childElement, namespaces)
        result.annotation.add(child)
      }
      QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> {
        val child = TypeSpecifier.fromXmlElement(childElement, namespaces)
        // A single-valued slot, so if the tag repeats, the last occurrence wins.
        result.resultTypeSpecifier = child
      }
      QName("urn:hl7-org:elm:r1", "signature") -> {
        val child = TypeSpecifier.fromXmlElement(childElement, namespaces)
        result.signature.add(child)
      }
      QName("urn:hl7-org:elm:r1", "operand") -> {
        val child = Expression.fromXmlElement(childElement, namespaces)
        result.operand.add(child)
      }
      else -> {}
    }
  }
  return result
}

public fun Expand.toXmlElement(
  tagName: QName,
  withXsiType: Boolean,
  namespaces: Map<String, String>,
  defaultNamespaces: Map<String, String>,
): XmlNode.Element {
  val attributes: MutableMap<String, String> = mutableMapOf()
  // Adds an xsi:type attribute whose value names Expand, with the prefix chosen by
  // qNameToXmlAttributeValue from the two namespace maps.
  if (withXsiType) {
    attributes[
      qNameToXmlAttributeValue(
        QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
        namespaces,
        defaultNamespaces,
      )
    ] =
      qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Expand"), namespaces, defaultNamespaces)
  }
  this.localId?.let { attributes["localId"] = it }
  this.locator?.let { attributes["locator"] = it }
  this.resultTypeName?.let {
    attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)
  }

  val children: MutableList<XmlNode> = mutableListOf()
  // Children are emitted in a fixed order: annotation, resultTypeSpecifier, signature, then
  // operand. A null backing list writes no elements.
  this._annotation?.forEach { annotation ->
    children.add(
      annotation
        .toXmlElement(
          QName("urn:hl7-org:elm:r1", "annotation"),
          false,
          namespaces,
          defaultNamespaces,
        )
    )
  }
  this.resultTypeSpecifier?.let { resultTypeSpecifier ->
    children.add(
      resultTypeSpecifier
        .toXmlElement(
          QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"),
          false,
          namespaces,
          defaultNamespaces,
        )
    )
  }
  this._signature?.forEach { signature ->
    children.add(
      signature
        .toXmlElement(
          QName("urn:hl7-org:elm:r1", "signature"),
          false,
          namespaces,
          defaultNamespaces,
        )
    )
  }
  this._operand?.forEach { operand ->
    children.add(
      operand.toXmlElement(
        QName("urn:hl7-org:elm:r1", "operand"),
        false,
        namespaces,
        defaultNamespaces,
      )
    )
  }
  // The element's own tag is also rendered through the namespace maps, so it may carry a prefix.
  return XmlNode.Element(
    qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
    attributes,
    children,
  )
}

public fun Expand.Companion.fromJsonObject(jsonObject: JsonObject): Expand {
  val result = Expand()

  // Any "type" member is read but has no effect on the result.
  jsonObject["type"]?.let { if (it is JsonPrimitive && it.isString) { } }
  (jsonObject["localId"] as? JsonPrimitive)?.let { if (it !is JsonNull) result.localId = it.content }
  (jsonObject["locator"] as? JsonPrimitive)?.let { if (it !is JsonNull) result.locator = it.content }
  (jsonObject["resultTypeName"] as? JsonPrimitive)?.let {
    // A JSON null is itself a JsonPrimitive, so the cast alone would let it through; this check
    // leaves the field unset instead.
    if (it !is JsonNull) result.resultTypeName = jsonStringToQName(it.content)
  }
  (jsonObject["annotation"] as? JsonArray)?.forEach { element ->
    (element as? JsonObject)?.let {
      result.annotation.add(CqlToElmBase.fromJsonObject(it))
    }
  }
  (jsonObject["resultTypeSpecifier"] as? JsonObject)?.let {
    result.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
  }
  (jsonObject["signature"] as? JsonArray)?.forEach { element ->
    (element as? JsonObject)?.let {
      result.signature.add(TypeSpecifier.fromJsonObject(it))
    }
  }
  (jsonObject["operand"] as? JsonArray)?.forEach { element ->
    (element as? JsonObject)?.let {
      result.operand.add(Expression.fromJsonObject(it))
    }
  }
  return result
}

public fun Expand.toJsonObject(withType: Boolean): JsonObject {
  val members: MutableMap<String, JsonElement> = mutableMapOf()
  if (withType) {
    members["type"] = JsonPrimitive("Expand")
  }
  this.localId?.let {
    members["localId"] = JsonPrimitive(it)
  }
  this.locator?.let {
    members["locator"] = JsonPrimitive(it)
  }
  this.resultTypeName?.let {
    // QName.toString gives the "{namespace}local" form, e.g. QName("urn:hl7-org:elm:r1",
    // "Integer") becomes "{urn:hl7-org:elm:r1}Integer".
    members["resultTypeName"] = JsonPrimitive(it.toString())
  }
  val annotationArray: List<JsonElement> = (this._annotation ?: listOf()).map {
    it.toJsonObject(withType = false)
  }
  // Unlike null scalars, which are omitted, the three list members are always written, as an empty
  // array when there are no items.
  members["annotation"] = JsonArray(annotationArray)
  this.resultTypeSpecifier?.let {
    members["resultTypeSpecifier"] = it.toJsonObject(withType = false)
  }
  val signatureArray: List<JsonElement> = (this._signature ?: listOf()).map {
    it.toJsonObject(withType = false)
  }
  members["signature"] = JsonArray(signatureArray)
  val operandArray: List<JsonElement> = (this._operand ?: listOf()).map {
    it.toJsonObject(withType = false)
  }
  members["operand"] = JsonArray(operandArray)
  return JsonObject(members)
}
