/*
 * Converts a PopulationStdDev to and from an XML element tree and a JSON object. The two readers
 * start from an empty PopulationStdDev, copy the scalar fields (localId, locator, resultTypeName
 * and path), and append or set nested values by handing them to the converters of their own types.
 * The two writers output the same fields, with children always in the order annotation,
 * resultTypeSpecifier, signature and source. Nested values are always written with the type flag
 * set to false. Only the top-level call can add a type marker.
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
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toXmlElement
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.toJsonObject

public fun PopulationStdDev.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent:
  Map<String, String>): PopulationStdDev {
  // Turns xmlns declarations into prefix-to-URI entries. A bare "xmlns" has no colon, so
  // substringAfter returns "" and it maps the default namespace; "xmlns:a" maps prefix "a".
  val namespaceOverrides: Map<String, String> = xmlElement.attributes.filter { it.key == "xmlns" ||
      it.key.startsWith("xmlns:") }.map { it.key.substringAfter(":", "") to it.value }.toMap()
  // Map plus lets a declaration on this element replace the parent's binding for the same prefix,
  // while the other inherited prefixes stay in force.
  val namespaces: Map<String, String> = namespacesFromParent + namespaceOverrides
  // Takes the first prefix bound to the XML Schema instance URI. If no prefix is bound to it, this
  // is null and so is xsiType.
  val namespaceForSchemaInstance: String? = namespaces.entries.find { it.value ==
      "http://www.w3.org/2001/XMLSchema-instance" }?.key
  // The xsi:type attribute is read, but no subtype is selected from it
  val xsiType: String? = namespaceForSchemaInstance?.let { xmlElement.attributes["$it:type"] }

  val result: PopulationStdDev = PopulationStdDev()
  xmlElement.attributes["localId"]?.let { result.localId = it }
  xmlElement.attributes["locator"]?.let { result.locator = it }
  // The attribute value is a prefixed name, so it is resolved through the merged namespace map
  // built above.
  xmlElement.attributes["resultTypeName"]?.let { result.resultTypeName = xmlAttributeValueToQName(it,
      namespaces) }
  xmlElement.attributes["path"]?.let { result.path = it }
  for (child in xmlElement.children) {
    when(child) {
      is XmlNode.Element -> {
        // Children are matched by resolved QName, so any prefix bound to the ELM namespace works.
        // Elements with other names or namespaces, and non-element nodes such as text, are
        // skipped.
        when(xmlAttributeValueToQName(child.tagName, namespaces)) {
          // Each annotation and signature element is appended. For resultTypeSpecifier and source,
          // a later duplicate overwrites the earlier one.
          QName("urn:hl7-org:elm:r1", "annotation") -> result.annotation.add(CqlToElmBase.fromXmlElement(child,
              namespaces))
          QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") ->
              result.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
          QName("urn:hl7-org:elm:r1", "signature") -> result.signature.add(TypeSpecifier.fromXmlElement(child,
              namespaces))
          QName("urn:hl7-org:elm:r1", "source") -> result.source = Expression.fromXmlElement(child, namespaces)
        }
      }
      else -> {}
    }
  }
  return result
}

public fun PopulationStdDev.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces:
  Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
  val attributes: MutableMap<String, String> = mutableMapOf()
  // The xsi:type attribute names PopulationStdDev and is added only when the caller asks for it.
  if (withXsiType) {
    attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
        namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1",
        "PopulationStdDev"), namespaces, defaultNamespaces)
  }
  this.localId?.let { attributes["localId"] = it }
  this.locator?.let { attributes["locator"] = it }
  this.resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces,
      defaultNamespaces) }
  this.path?.let { attributes["path"] = it }
  val children: MutableList<XmlNode> = mutableListOf()
  // This reads the backing _annotation list, so a null list adds no children. The same holds for
  // _signature below.
  this._annotation?.let { items -> items.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1",
      "annotation"), false, namespaces, defaultNamespaces)) } }
  this.resultTypeSpecifier?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1",
      "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
  this._signature?.let { items -> items.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1",
      "signature"), false, namespaces, defaultNamespaces)) } }
  this.source?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "source"), false,
      namespaces, defaultNamespaces)) }
  // The tag name is turned into its prefixed form with the same namespace maps used for the
  // attributes.
  return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes,
      children)
}

public fun PopulationStdDev.Companion.fromJsonObject(jsonObject: JsonObject): PopulationStdDev {
  // The "type" entry is read, but no subtype is selected from it
  val classType: String? = jsonObject["type"]?.let { if (it is JsonPrimitive && it.isString) it.content else
      null }
  val result: PopulationStdDev = PopulationStdDev()
  // JsonNull is itself a JsonPrimitive, so it is excluded explicitly. Numbers and booleans are
  // still accepted, stored as their text content.
  jsonObject["localId"]?.let { if (it is JsonPrimitive && it !is JsonNull) result.localId = it.content }
  jsonObject["locator"]?.let { if (it is JsonPrimitive && it !is JsonNull) result.locator = it.content }
  jsonObject["resultTypeName"]?.let { if (it is JsonPrimitive && it !is JsonNull) result.resultTypeName =
      jsonStringToQName(it.content) }
  jsonObject["path"]?.let { if (it is JsonPrimitive && it !is JsonNull) result.path = it.content }
  // A value that is not an array is ignored, and so is any non-object element inside the array.
  // The rest are appended in array order.
  jsonObject["annotation"]?.let { if (it is JsonArray) { it.forEach { if (it is JsonObject)
      result.annotation.add(CqlToElmBase.fromJsonObject(it)) } } }
  jsonObject["resultTypeSpecifier"]?.let { if (it is JsonObject) result.resultTypeSpecifier =
      TypeSpecifier.fromJsonObject(it) }
  jsonObject["signature"]?.let { if (it is JsonArray) { it.forEach { if (it is JsonObject)
      result.signature.add(TypeSpecifier.fromJsonObject(it)) } } }
  jsonObject["source"]?.let { if (it is JsonObject) result.source = Expression.fromJsonObject(it) }
  return result
}

public fun PopulationStdDev.toJsonObject(withType: Boolean): JsonObject {
  val entries: MutableMap<String, JsonElement> = mutableMapOf()
  if (withType) {
    entries["type"] = JsonPrimitive("PopulationStdDev")
  }
  this.localId?.let { entries["localId"] = JsonPrimitive(it) }
  this.locator?.let { entries["locator"] = JsonPrimitive(it) }
  // QName.toString gives "{namespaceURI}localPart", or only localPart when there is no namespace.
  // This is the text that jsonStringToQName reads back.
  this.resultTypeName?.let { entries["resultTypeName"] = JsonPrimitive(it.toString()) }
  this.path?.let { entries["path"] = JsonPrimitive(it) }
  // Unlike the optional keys, annotation and signature are always written, as [] when their list
  // is null or empty.
  entries["annotation"] = JsonArray((this._annotation ?: emptyList()).map { it.toJsonObject(false) })
  this.resultTypeSpecifier?.let { entries["resultTypeSpecifier"] = it.toJsonObject(false) }
  entries["signature"] = JsonArray((this._signature ?: emptyList()).map { it.toJsonObject(false) })
  this.source?.let { entries["source"] = it.toJsonObject(false) }
  return JsonObject(entries)
}
