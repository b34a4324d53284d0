/*
 * Reads and writes HighBoundary nodes as XML element trees and as JSON objects, with a reader on
 * the companion and a writer on the instance for each format. The XML reader merges namespace
 * declarations into the map passed down from the parent, resolves child tag names to QNames and
 * sends each known child to the matching list or field. The writer emits attributes first, then
 * children in the order annotation, resultTypeSpecifier, signature, operand. The JSON pair uses
 * the same key names, and the writer always emits the three list keys, even when they are empty.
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

public fun HighBoundary.Companion.fromXmlElement(
  xmlElement: XmlNode.Element,
  namespacesFromParent: Map<String, String>,
): HighBoundary {
  // The element's own xmlns declarations are layered over the parent's: "xmlns" becomes key ""
  // (the default namespace) and "xmlns:t" becomes key "t". Because `+` keeps the right-hand value,
  // a prefix redeclared here overrides the parent's binding.
  val namespaces =
    namespacesFromParent +
      xmlElement.attributes
        .filterKeys { it == "xmlns" || it.startsWith("xmlns:") }
        .mapKeys { it.key.substringAfter(":", "") }

  // Look up the prefix for the XML Schema Instance namespace
  val xmlSchemaInstType =
    namespaces.entries
      .firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }
      ?.key
      ?.let { xsiPrefix -> xmlElement.attributes["$xsiPrefix:type"] }
  val result = HighBoundary()
  // A missing attribute leaves the field as HighBoundary() initialised it.
  xmlElement.attributes["localId"]?.let { result.localId = it }

  xmlElement.attributes["locator"]?.let { result.locator = it }

  xmlElement.attributes["resultTypeName"]?.let {
    // The prefix is resolved against the merged map, so "t:Integer" works when xmlns:t is declared
    // on this element or on any ancestor.
    result.resultTypeName = xmlAttributeValueToQName(it, namespaces)
  }

  // Children receive the merged map, so nested elements inherit every declaration in scope here.
  var namespacesUsedIfExists = namespaces
  for (child in xmlElement.children) {
    if (child is XmlNode.Element) {
      // Text and other non-element nodes are skipped by the check above, and elements whose QName
      // matches none of the four branches are ignored. Repeated annotation, signature or operand
      // elements append in document order, and a second resultTypeSpecifier replaces the first.
      when (xmlAttributeValueToQName(child.tagName, namespacesUsedIfExists)) {
        QName("urn:hl7-org:elm:r1", "annotation") -> {
          result.annotation.add(CqlToElmBase.fromXmlElement(child, namespacesUsedIfExists))
        }
        QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> {
          result.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespacesUsedIfExists)
        }
        QName("urn:hl7-org:elm:r1", "signature") -> {
          result.signature.add(TypeSpecifier.fromXmlElement(child, namespacesUsedIfExists))
        }
        QName("urn:hl7-org:elm:r1", "operand") -> {
          result.operand.add(Expression.fromXmlElement(child, namespacesUsedIfExists))
        }
      }
    }
  }
  return result
}

public fun HighBoundary.toXmlElement(
  tagName: QName,
  withXsiType: Boolean,
  namespaces: Map<String, String>,
  defaultNamespaces: Map<String, String>,
): XmlNode.Element {
  val attributes = mutableMapOf<String, String>()
  // Both the attribute name and its value are rendered as prefixed names using the supplied
  // namespace maps.
  if (withXsiType) {
    attributes[
      qNameToXmlAttributeValue(
        QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
        namespaces,
        defaultNamespaces,
      )] =
      qNameToXmlAttributeValue(
        QName("urn:hl7-org:elm:r1", "HighBoundary"),
        namespaces,
        defaultNamespaces,
      )
  }
  localId?.let { attributes["localId"] = it }

  locator?.let { attributes["locator"] = it }

  resultTypeName?.let {
    attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)
  }

  // Null backing lists produce no child elements, and every nested child is written without an
  // xsi:type attribute.
  val children = mutableListOf<XmlNode>()
  _annotation?.forEach { child ->
    children.add(
      child.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)
    )
  }
  resultTypeSpecifier?.let { child ->
    children.add(
      child.toXmlElement(
        QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"),
        false,
        namespaces,
        defaultNamespaces,
      )
    )
  }
  _signature?.forEach { child ->
    children.add(
      child.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces)
    )
  }
  _operand?.forEach { child ->
    children.add(
      child.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces)
    )
  }
  return XmlNode.Element(
    qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
    attributes,
    children,
  )
}

public fun HighBoundary.Companion.fromJsonObject(jsonObject: JsonObject): HighBoundary {
  // The "type" key is ignored
  if (jsonObject["type"].let { it is JsonPrimitive && it.isString }) {}

  val result = HighBoundary()
  jsonObject["localId"]?.let {
    // JsonNull is itself a JsonPrimitive, so it is excluded explicitly; otherwise its content
    // would be stored as the text "null". Objects or arrays under this key are ignored.
    if (it is JsonPrimitive && it !is JsonNull) result.localId = it.content
  }

  jsonObject["locator"]?.let {
    if (it is JsonPrimitive && it !is JsonNull) result.locator = it.content
  }

  jsonObject["resultTypeName"]?.let {
    if (it is JsonPrimitive && it !is JsonNull) result.resultTypeName = jsonStringToQName(it.content)
  }

  jsonObject["annotation"]?.let {
    if (it is JsonArray) {
      // Array entries that are not objects are skipped, so the other entries keep their relative
      // order.
      for (child in it) {
        if (child is JsonObject) {
          result.annotation.add(CqlToElmBase.fromJsonObject(child))
        }
      }
    }
  }
  jsonObject["resultTypeSpecifier"]?.let {
    // Any non-object value here leaves resultTypeSpecifier unset.
    if (it is JsonObject) {
      result.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
    }
  }

  jsonObject["signature"]?.let {
    if (it is JsonArray) {
      for (child in it) {
        if (child is JsonObject) {
          result.signature.add(TypeSpecifier.fromJsonObject(child))
        }
      }
    }
  }

  jsonObject["operand"]?.let {
    if (it is JsonArray) {
      for (child in it) {
        if (child is JsonObject) {
          result.operand.add(Expression.fromJsonObject(child))
        }
      }
    }
  }

  return result
}

public fun HighBoundary.toJsonObject(withType: Boolean): JsonObject {
  val kvPairs = buildMap<String, JsonElement> {
    if (withType) {
      put("type", JsonPrimitive("HighBoundary"))
    }
    localId?.let { put("localId", JsonPrimitive(it)) }

    locator?.let { put("locator", JsonPrimitive(it)) }

    // QName.toString gives the "{namespace}local" form, for example "{urn:hl7-org:elm:r1}Integer",
    // or just the local part when there is no namespace.
    resultTypeName?.let { put("resultTypeName", JsonPrimitive(it.toString())) }

    // The list keys are always written, as an empty array when the backing list is null, so
    // reading the result back yields empty lists rather than absent ones.
    put("annotation", _annotation?.map { it.toJsonObject(false) }.orEmpty().let { JsonArray(it) })
    resultTypeSpecifier?.let { put("resultTypeSpecifier", it.toJsonObject(false)) }

    put("signature", _signature?.map { it.toJsonObject(false) }.orEmpty().let { JsonArray(it) })

    put("operand", _operand?.map { it.toJsonObject(false) }.orEmpty().let { JsonArray(it) })
  }
  return JsonObject(kvPairs)
}
