/*
 * Converts a ConvertsToQuantity node to and from ELM XML and JSON trees, using extension functions
 * on the class and its companion. Each reader creates an empty instance. It fills the scalar
 * attributes localId, locator and resultTypeName, then the child nodes annotation,
 * resultTypeSpecifier, signature and operand, handing each child to that type's own reader. The
 * writers visit the same fields in the same order. They pass false for the type flag to every
 * child, so only the outermost call can tag its output with the concrete element type.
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

/**
 * Namespace declarations on this element are merged over those inherited from the parent, so a
 * prefix redeclared here wins. The merged map is passed to every child, so nested QNames resolve
 * in the same scope.
 */
public fun ConvertsToQuantity.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): ConvertsToQuantity {
  var attributes = xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
  // The key "xmlns" has no colon and maps to the empty prefix, which is the default namespace,
  // while "xmlns:a" maps to "a".
  var namespaces = namespacesFromParent + attributes.mapKeys { it.key.substringAfter(":", "") }
  var xsiType = namespaces.entries.find { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key?.let { xmlElement.attributes["${it}:type"] }
  var instance = ConvertsToQuantity()
  val localId = xmlElement.attributes["localId"]
  if (localId != null) {
    instance.localId = localId
  }
  val locator = xmlElement.attributes["locator"]
  if (locator != null) {
    instance.locator = locator
  }
  val resultTypeName = xmlElement.attributes["resultTypeName"]
  if (resultTypeName != null) {
    instance.resultTypeName = xmlAttributeValueToQName(resultTypeName, namespaces)
  }
  // Text and other non-element children are skipped. Tags are compared as resolved QNames, so any
  // prefix bound to the ELM namespace matches, and unknown tags are ignored. Repeated annotation
  // or signature children accumulate in document order, while a repeated resultTypeSpecifier or
  // operand keeps only the last one.
  for (el in xmlElement.children) {
    if (el is XmlNode.Element) {
      val tagName = xmlAttributeValueToQName(el.tagName, namespaces)
      when(tagName) {
        QName("urn:hl7-org:elm:r1", "annotation") -> {
          instance.annotation.add(CqlToElmBase.fromXmlElement(el, namespaces))
        }
        QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> {
          instance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(el, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "signature") -> {
          instance.signature.add(TypeSpecifier.fromXmlElement(el, namespaces))
        }
        QName("urn:hl7-org:elm:r1", "operand") -> {
          instance.operand = Expression.fromXmlElement(el, namespaces)
        }
      }
    }
  }
  return instance
}

public fun ConvertsToQuantity.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
  val attributes = mutableMapOf<String, String>()
  // The xsi:type attribute is written only when the caller asks for it. Its prefix and value
  // prefix are chosen from the namespaces and defaultNamespaces maps.
  if (withXsiType) attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "ConvertsToQuantity"), namespaces, defaultNamespaces)
  if (this.localId != null) {
    attributes["localId"] = this.localId!!
  }
  if (this.locator != null) {
    attributes["locator"] = this.locator!!
  }
  if (this.resultTypeName != null) {
    attributes["resultTypeName"] = qNameToXmlAttributeValue(this.resultTypeName!!, namespaces, defaultNamespaces)
  }
  val elements = mutableListOf<XmlNode.Element>()
  // The backing list is read directly, so a null list simply produces no annotation children.
  if (this._annotation != null) {
    for (element in this._annotation!!) {
      elements.add(element.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
    }
  }
  if (this.resultTypeSpecifier != null) {
    elements.add(this.resultTypeSpecifier!!.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
  }
  if (this._signature != null) {
    for (element in this._signature!!) {
      elements.add(element.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces))
    }
  }
  if (this.operand != null) {
    elements.add(this.operand!!.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces))
  }
  // Children come out in a fixed order: annotations, resultTypeSpecifier, signatures, operand.
  return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, elements)
}

public fun ConvertsToQuantity.Companion.fromJsonObject(jsonObject: JsonObject): ConvertsToQuantity {
  val type = jsonObject["type"]
  if (type != null) {
    if (type is JsonPrimitive && type.isString) {
    }
  }
  var instance = ConvertsToQuantity()
  val localId = jsonObject["localId"]
  if (localId != null) {
    // JsonNull is itself a JsonPrimitive, so it is excluded explicitly. Other primitives, such as
    // numbers or booleans, are taken by their content text.
    if (localId is JsonPrimitive && localId != JsonNull) {
      instance.localId = localId.content
    }
  }
  val locator = jsonObject["locator"]
  if (locator != null) {
    if (locator is JsonPrimitive && locator != JsonNull) {
      instance.locator = locator.content
    }
  }
  val resultTypeName = jsonObject["resultTypeName"]
  if (resultTypeName != null) {
    if (resultTypeName is JsonPrimitive && resultTypeName != JsonNull) {
      // The string read here is the one toJsonObject writes with QName.toString, which has the
      // form "{namespaceURI}localPart" when a namespace is set.
      instance.resultTypeName = jsonStringToQName(resultTypeName.content)
    }
  }
  val annotation = jsonObject["annotation"]
  if (annotation != null) {
    // A value that is not an array is ignored, and array entries that are not objects are skipped
    // without error. The same holds for signature below.
    if (annotation is JsonArray) {
      for (el in annotation) {
        if (el is JsonObject) {
          instance.annotation.add(CqlToElmBase.fromJsonObject(el))
        }
      }
    }
  }
  val resultTypeSpecifier = jsonObject["resultTypeSpecifier"]
  if (resultTypeSpecifier != null) {
    if (resultTypeSpecifier is JsonObject) {
      instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(resultTypeSpecifier)
    }
  }
  val signature = jsonObject["signature"]
  if (signature != null) {
    if (signature is JsonArray) {
      for (el in signature) {
        if (el is JsonObject) {
          instance.signature.add(TypeSpecifier.fromJsonObject(el))
        }
      }
    }
  }
  val operand = jsonObject["operand"]
  if (operand != null) {
    if (operand is JsonObject) {
      instance.operand = Expression.fromJsonObject(operand)
    }
  }
  return instance
}

public fun ConvertsToQuantity.toJsonObject(withType: Boolean): JsonObject {
  val entries = mutableListOf<Pair<String, JsonElement>>()
  // The "type" entry names the concrete class and is added only when requested. Nested values are
  // always written without it.
  if (withType) {
    entries.add("type" to JsonPrimitive("ConvertsToQuantity"))
  }
  if (this.localId != null) {
    entries.add("localId" to JsonPrimitive(this.localId!!))
  }
  if (this.locator != null) {
    entries.add("locator" to JsonPrimitive(this.locator!!))
  }
  if (this.resultTypeName != null) {
    entries.add("resultTypeName" to JsonPrimitive(this.resultTypeName!!.toString()))
  }
  // annotation and signature are always written, as an empty array when the backing list is null.
  // Null scalar and single-object fields are left out entirely.
  entries.add("annotation" to JsonArray(this._annotation?.map{ it.toJsonObject(false) } ?: emptyList()))
  if (this.resultTypeSpecifier != null) {
    entries.add("resultTypeSpecifier" to this.resultTypeSpecifier!!.toJsonObject(false))
  }
  entries.add("signature" to JsonArray(this._signature?.map{ it.toJsonObject(false) } ?: emptyList()))
  if (this.operand != null) {
    entries.add("operand" to this.operand!!.toJsonObject(false))
  }
  // Every key is distinct, so toMap drops nothing.
  return JsonObject(entries.toMap())
}
