/*
 * Converts a TimezoneOffsetFrom node to and from XML element trees and JSON objects, in both
 * directions. The XML reader merges the parent's namespace map with the element's own xmlns
 * declarations. It resolves QName attributes and child tag names against that map and hands each
 * recognised child to the nested type's converter. The JSON reader works the same way on plain
 * keys. Neither reader checks the xsi:type attribute or the "type" entry, and unrecognised
 * attributes, children or keys are skipped. Both writers emit the type marker only when asked, and
 * nested values are always written without one.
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

public fun TimezoneOffsetFrom.Companion.fromXmlElement(xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>): TimezoneOffsetFrom {
  // Both the default declaration "xmlns" and prefixed ones such as "xmlns:a" are kept.
  val xmlnsAttributes = xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
  // For "xmlns" there is no colon, so substringAfter returns the empty default and the default
  // namespace is stored under the empty prefix; "xmlns:a" maps to "a".
  val namespaceOverrides = xmlnsAttributes.map { it.key.substringAfter(":", "") to it.value }.toMap()
  // Map addition lets the right side win, so a prefix redeclared on this element overrides the
  // parent's binding for this element and its children.
  val namespaces = namespacesFromParent + namespaceOverrides
  // The first prefix bound to the XML Schema instance namespace is used; if none is bound, the
  // type attribute is never looked up.
  val xsiPrefix = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
  if ((xsiPrefix != null)) {
    val typeAttribute = xmlElement.attributes["${xsiPrefix}:type"]
    if ((typeAttribute != null)) {
      // The xsi:type attribute is not validated here.
    }
  }
  val instance = TimezoneOffsetFrom()
  xmlElement.attributes["localId"]?.let {
    instance.localId = it
  }
  xmlElement.attributes["locator"]?.let {
    instance.locator = it
  }
  xmlElement.attributes["resultTypeName"]?.let {
    val value = xmlAttributeValueToQName(it, namespaces)
    instance.resultTypeName = value
  }
  xmlElement.children.forEach { child ->
    when {
      (child is XmlNode.Element) -> {
        // Tags are compared as resolved QNames, so a child matches by namespace URI whatever
        // prefix it uses.
        val name = xmlAttributeValueToQName(child.tagName, namespaces)
        when {
          (name == QName("urn:hl7-org:elm:r1", "annotation")) -> {
            val value = CqlToElmBase.fromXmlElement(child, namespaces)
            // Annotation and signature may repeat and are appended in document order, while a
            // repeated resultTypeSpecifier or operand overwrites the earlier one.
            instance.annotation.add(value)
          }
          (name == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) -> {
            val value = TypeSpecifier.fromXmlElement(child, namespaces)
            instance.resultTypeSpecifier = value
          }
          (name == QName("urn:hl7-org:elm:r1", "signature")) -> {
            val value = TypeSpecifier.fromXmlElement(child, namespaces)
            instance.signature.add(value)
          }
          (name == QName("urn:hl7-org:elm:r1", "operand")) -> {
            val value = Expression.fromXmlElement(child, namespaces)
            instance.operand = value
          }
        }
      }
    }
  }
  return instance
}

public fun TimezoneOffsetFrom.toXmlElement(
  tagName: QName,
  withXsiType: Boolean,
  namespaces: Map<String, String>,
  defaultNamespaces: Map<String, String>
): XmlNode.Element {
  val attributes = mutableMapOf<String, String>()
  if (withXsiType) {
    // Both the attribute name and its value go through the same prefix lookup, so the xsi and ELM
    // namespaces must be resolvable from the given maps.
    attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] =
        qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "TimezoneOffsetFrom"),
        namespaces, defaultNamespaces)
  }
  this.localId?.let {
    attributes["localId"] = it
  }
  this.locator?.let {
    attributes["locator"] = it
  }
  this.resultTypeName?.let {
    attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)
  }
  val children = mutableListOf<XmlNode>()
  // A null backing list produces no annotation children.
  this._annotation?.forEach {
    // Nested elements get withXsiType false, so only the outermost call can add a type attribute.
    val element = it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)
    children.add(element)
  }
  this.resultTypeSpecifier?.let {
    val element = it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)
    children.add(element)
  }
  this._signature?.forEach {
    val element = it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces)
    children.add(element)
  }
  this.operand?.let {
    val element = it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces)
    children.add(element)
  }
  // Children are always emitted in the fixed order annotation, resultTypeSpecifier, signature,
  // operand, whatever order they were read in.
  return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

public fun TimezoneOffsetFrom.Companion.fromJsonObject(jsonObject: JsonObject): TimezoneOffsetFrom {
  val typeElement = jsonObject["type"]
  if (typeElement != null) {
    if ((typeElement is JsonPrimitive) && typeElement.isString) {
      // The type entry is not validated here.
    }
  }
  val instance = TimezoneOffsetFrom()
  jsonObject["localId"]?.let {
    when {
      ((it is JsonPrimitive) && it !is JsonNull) -> instance.localId = it.content
    }
  }
  jsonObject["locator"]?.let {
    when {
      ((it is JsonPrimitive) && it !is JsonNull) -> instance.locator = it.content
    }
  }
  jsonObject["resultTypeName"]?.let {
    when {
      ((it is JsonPrimitive) && it !is JsonNull) -> instance.resultTypeName = jsonStringToQName(it.content)
    }
  }
  jsonObject["annotation"]?.let {
    when {
      (it is JsonArray) -> {
        // Array entries that are not objects are dropped without error.
        it.forEach { child ->
          when {
            (child is JsonObject) -> {
              val value = CqlToElmBase.fromJsonObject(child)
              instance.annotation.add(value)
            }
          }
        }
      }
    }
  }
  jsonObject["resultTypeSpecifier"]?.let {
    when {
      (it is JsonObject) -> {
        val value = TypeSpecifier.fromJsonObject(it)
        instance.resultTypeSpecifier = value
      }
    }
  }
  jsonObject["signature"]?.let {
    when {
      (it is JsonArray) -> {
        it.forEach { child ->
          when {
            (child is JsonObject) -> {
              val value = TypeSpecifier.fromJsonObject(child)
              instance.signature.add(value)
            }
          }
        }
      }
    }
  }
  jsonObject["operand"]?.let {
    when {
      (it is JsonObject) -> {
        val value = Expression.fromJsonObject(it)
        instance.operand = value
      }
    }
  }
  return instance
}

public fun TimezoneOffsetFrom.toJsonObject(withType: Boolean): JsonObject {
  val entries = mutableMapOf<String, JsonElement>()
  if (withType) {
    entries["type"] = JsonPrimitive("TimezoneOffsetFrom")
  }
  this.localId?.let {
    entries["localId"] = JsonPrimitive(it)
  }
  this.locator?.let {
    entries["locator"] = JsonPrimitive(it)
  }
  this.resultTypeName?.let {
    // QName.toString gives "{namespaceURI}localPart", or just the local part when the namespace is
    // empty.
    entries["resultTypeName"] = JsonPrimitive(it.toString())
  }
  val annotation = this._annotation?.map { it.toJsonObject(false) } ?: listOf()
  // Annotation is always written, as an empty array when the backing list is null, unlike the
  // optional scalar entries that are left out when null.
  entries["annotation"] = JsonArray(annotation)
  this.resultTypeSpecifier?.let {
    entries["resultTypeSpecifier"] = it.toJsonObject(false)
  }
  val signature = this._signature?.map { it.toJsonObject(false) } ?: listOf()
  // Signature follows the same rule, so readers always see the key.
  entries["signature"] = JsonArray(signature)
  this.operand?.let {
    entries["operand"] = it.toJsonObject(false)
  }
  return JsonObject(entries)
}
