/*
 * Converts `After` nodes to and from generic XML element trees and kotlinx JSON objects. The two
 * readers build a fresh `After` and fill only the fields present in the input. Nested annotation,
 * type specifier and operand nodes go to their own type's converters, so one call handles a whole
 * subtree. The XML reader carries a namespace map from parent to child, which resolves prefixed
 * names. The writers are the reverse pair: XML output needs the caller's prefix maps, and JSON
 * output marks the node with a "type" entry when asked.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import org.cqframework.cql.shared.serializing.jsonStringToQName
import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName
import org.cqframework.cql.shared.serializing.XmlNode
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement

fun After.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): After {
  // Only `xmlns` and `xmlns:*` attributes count as declarations, and each maps a prefix to a
  // namespace URI.
  val namespaceDeclarations = xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
  // `substringAfter(":", "")` turns `xmlns:a` into prefix "a` and a bare `xmlns` into the empty
  // prefix, which stands for the default namespace.
  val namespaceOverrides = namespaceDeclarations.map { it.key.substringAfter(":", "") to it.value }.toMap()
  // Map addition lets this element's declarations replace the parent's for the same prefix; for
  // example, a parent `a→X` with a local `a→Y` gives `a→Y`.
  val namespaces = namespacesFromParent + namespaceOverrides
  val typeNamespacePrefix = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
  typeNamespacePrefix?.let { xmlElement.attributes[it + ":type"] }
  return After().apply {
    xmlElement.attributes["localId"]?.let { this.localId = it }
    xmlElement.attributes["locator"]?.let { this.locator = it }
    // The QName is resolved against the merged map, so a prefix declared on this same element is
    // usable here.
    xmlElement.attributes["resultTypeName"]?.let { this.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
    xmlElement.attributes["precision"]?.let { this.precision = org.hl7.elm.r1.DateTimePrecision.fromValue(it) }
    // Text and other non-element children are skipped.
    for (childNode in xmlElement.children) {
      if (childNode is XmlNode.Element) {
        // Child tags are matched by resolved namespace and local name, not by their literal
        // prefix.
        val childNodeTagName = xmlAttributeValueToQName(childNode.tagName, namespaces)
        when (childNodeTagName) {
          // Repeated annotation, signature and operand children are appended in document order; a
          // repeated `resultTypeSpecifier` keeps only the last one. Unknown tags fall to the empty
          // `else` branch.
          QName("urn:hl7-org:elm:r1", "annotation") -> { this.annotation.add(org.hl7.cql_annotations.r1.CqlToElmBase.fromXmlElement(childNode, namespaces)) }
          QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> { this.resultTypeSpecifier = org.hl7.elm.r1.TypeSpecifier.fromXmlElement(childNode, namespaces) }
          QName("urn:hl7-org:elm:r1", "signature") -> { this.signature.add(org.hl7.elm.r1.TypeSpecifier.fromXmlElement(childNode, namespaces)) }
          QName("urn:hl7-org:elm:r1", "operand") -> { this.operand.add(org.hl7.elm.r1.Expression.fromXmlElement(childNode, namespaces)) }
          else -> {}
        }
      }
    }
  }
}

/**
 * `withXsiType` adds `xsi:type` naming `After`; nested children are always written with `false`.
 * Child order is fixed: annotations, result type specifier, signatures, operands.
 */
fun After.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element =
        XmlNode.Element(
            qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
            buildMap {
              if (withXsiType) {
                put(
                        qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces),
                        qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "After"), namespaces, defaultNamespaces))
              }
              localId?.let { put("localId", it) }
              locator?.let { put("locator", it) }
              resultTypeName?.let { put("resultTypeName", qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)) }
              precision?.let { put("precision", it.value()) }
            },
            buildList {
              // A null backing list emits no elements, the same as an empty list.
              _annotation?.forEach { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
              resultTypeSpecifier?.let { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
              _signature?.forEach { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces)) }
              _operand?.forEach { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces)) }
            }
        )

/**
 * An entry of the wrong JSON kind is ignored rather than rejected, and within arrays only object
 * items are read.
 */
fun After.Companion.fromJsonObject(jsonObject: JsonObject): After =
        After().apply {
          jsonObject["type"]?.let { if (it is JsonPrimitive && it.isString) { } }
          // `JsonNull` is itself a `JsonPrimitive`, so it is excluded explicitly and a null value
          // leaves the field unset.
          jsonObject["localId"]?.let { if (it is JsonPrimitive && it !is JsonNull) { this.localId = it.content } }
          jsonObject["locator"]?.let { if (it is JsonPrimitive && it !is JsonNull) { this.locator = it.content } }
          jsonObject["resultTypeName"]?.let { if (it is JsonPrimitive && it !is JsonNull) { this.resultTypeName = jsonStringToQName(it.content) } }
          jsonObject["precision"]?.let { if (it is JsonPrimitive && it !is JsonNull) { this.precision = org.hl7.elm.r1.DateTimePrecision.fromValue(it.content) } }
          jsonObject["annotation"]?.let { if (it is JsonArray) { it.forEach { if (it is JsonObject) { this.annotation.add(org.hl7.cql_annotations.r1.CqlToElmBase.fromJsonObject(it)) } } } }
          jsonObject["resultTypeSpecifier"]?.let { if (it is JsonObject) { this.resultTypeSpecifier = org.hl7.elm.r1.TypeSpecifier.fromJsonObject(it) } }
          jsonObject["signature"]?.let { if (it is JsonArray) { it.forEach { if (it is JsonObject) { this.signature.add(org.hl7.elm.r1.TypeSpecifier.fromJsonObject(it)) } } } }
          jsonObject["operand"]?.let { if (it is JsonArray) { it.forEach { if (it is JsonObject) { this.operand.add(org.hl7.elm.r1.Expression.fromJsonObject(it)) } } } }
        }

fun After.toJsonObject(withType: Boolean): JsonObject =
        JsonObject(buildMap {
          if (withType) { put("type", JsonPrimitive("After")) }
          localId?.let { put("localId", JsonPrimitive(it)) }
          locator?.let { put("locator", JsonPrimitive(it)) }
          // `QName.toString()` yields the `{namespaceURI}localPart` form, which
          // `jsonStringToQName` reads back.
          resultTypeName?.let { put("resultTypeName", JsonPrimitive(it.toString())) }
          precision?.let { put("precision", JsonPrimitive(it.value())) }
          // List fields are always written, as `[]` when the backing list is null, while null
          // scalars are omitted.
          put("annotation", JsonArray(_annotation?.map { it.toJsonObject(false) } ?: listOf()))
          resultTypeSpecifier?.let { put("resultTypeSpecifier", it.toJsonObject(false)) }
          put("signature", JsonArray(_signature?.map { it.toJsonObject(false) } ?: listOf()))
          put("operand", JsonArray(_operand?.map { it.toJsonObject(false) } ?: listOf()))
        })
