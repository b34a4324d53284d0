/*
 * Converts Negate expression nodes to and from XML element trees and JSON objects through four
 * extension functions on Negate and its companion. Each reader builds a fresh Negate and fills
 * localId, locator and resultTypeName from attributes or keys. It hands annotation,
 * resultTypeSpecifier, signature and operand sub-trees to the matching readers of CqlToElmBase,
 * TypeSpecifier and Expression. The writers visit the same fields in the same order and write
 * nested nodes with the type marker turned off. XML reading passes a prefix-to-namespace map down
 * into nested calls, while JSON uses no namespaces.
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

fun Negate.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Negate {
  // Collects namespace declarations made on this element, keyed by prefix: "xmlns:elm" becomes key
  // "elm", and a bare "xmlns" becomes key "" because substringAfter returns its default when no
  // colon is present.
  val namespaceOverrides = xmlElement.attributes.filterKeys { it == "xmlns" || it.startsWith("xmlns:") }.mapKeys { it.key.substringAfter(":", "") }
  // In a map sum the right side wins on equal keys, so a prefix redeclared here overrides the
  // parent's binding for this element and for every child it is passed to.
  val namespaces = namespacesFromParent + namespaceOverrides

  // Finds whichever prefix is bound to the XML Schema instance namespace; if several are, the
  // first in map iteration order is used.
  val xsiTypeAttributeKey = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
  if (xsiTypeAttributeKey != null) {
    when (xmlElement.attributes[xsiTypeAttributeKey + ":type"]) {
      // the xsi:type value is read but not used
      else -> {}
    }
  }

  return Negate().apply {
    val localIdValue = xmlElement.attributes["localId"]
    if (localIdValue != null) {
      localId = localIdValue
    }
    val locatorValue = xmlElement.attributes["locator"]
    if (locatorValue != null) {
      locator = locatorValue
    }
    val resultTypeNameValue = xmlElement.attributes["resultTypeName"]
    if (resultTypeNameValue != null) {
      // The attribute holds a prefixed name, so it is resolved against the merged namespaces map,
      // not just the parent's.
      resultTypeName = xmlAttributeValueToQName(resultTypeNameValue, namespaces)
    }

    // Text and other non-element children are skipped. Repeated annotation or signature elements
    // append in document order, while a repeated resultTypeSpecifier or operand overwrites the
    // earlier one, so the last wins.
    for (child in xmlElement.children) {
      if (child !is XmlNode.Element) {
        continue
      }
      // Matching is done on resolved QNames, so "elm:operand" and an unprefixed "operand" under a
      // default namespace of urn:hl7-org:elm:r1 both select the operand branch; unknown tags fall
      // through the when and are ignored.
      val childTagName = xmlAttributeValueToQName(child.tagName, namespaces)
      when {
        childTagName == QName("urn:hl7-org:elm:r1", "annotation") -> annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
        childTagName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
        childTagName == QName("urn:hl7-org:elm:r1", "signature") -> signature.add(TypeSpecifier.fromXmlElement(child, namespaces))
        childTagName == QName("urn:hl7-org:elm:r1", "operand") -> operand = Expression.fromXmlElement(child, namespaces)
      }
    }
  }
}

fun Negate.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
  val attributes = mutableMapOf<String, String>().apply {
    // Nested children are always written with withXsiType false, so only the element this call
    // starts from can carry an xsi:type attribute.
    if (withXsiType) {
      put(qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces), qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Negate"), namespaces, defaultNamespaces))
    }
    val localIdValue = localId
    if (localIdValue != null) {
      put("localId", localIdValue)
    }
    val locatorValue = locator
    if (locatorValue != null) {
      put("locator", locatorValue)
    }
    val resultTypeNameValue = resultTypeName
    if (resultTypeNameValue != null) {
      put("resultTypeName", qNameToXmlAttributeValue(resultTypeNameValue, namespaces, defaultNamespaces))
    }
  }

  val children = ArrayList<XmlNode>()
  // Reads the backing field _annotation, so when it is null no annotation elements are written.
  val annotationList = _annotation
  if (annotationList != null) {
    for (element in annotationList) {
      children.add(element.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
    }
  }
  val resultTypeSpecifierValue = resultTypeSpecifier
  if (resultTypeSpecifierValue != null) {
    children.add(resultTypeSpecifierValue.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
  }
  val signatureList = _signature
  if (signatureList != null) {
    for (element in signatureList) {
      children.add(element.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces))
    }
  }
  val operandValue = operand
  if (operandValue != null) {
    children.add(operandValue.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces))
  }

  // The tag name is turned into its prefixed string with the same two namespace maps used for the
  // attributes.
  return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

fun Negate.Companion.fromJsonObject(jsonObject: JsonObject): Negate {
  val typeElement = jsonObject["type"]
  if (typeElement != null) {
    when {
      // the type value is checked but not used
      typeElement is JsonPrimitive && typeElement.isString -> {}
      else -> {}
    }
  }

  return Negate().apply {
    val localIdElement = jsonObject["localId"]
    if (localIdElement != null) {
      when {
        // A JSON null, object or array leaves localId unset; any other primitive gives its text
        // content, so a number 5 becomes the string "5".
        localIdElement is JsonPrimitive && localIdElement !is JsonNull -> localId = localIdElement.content
        else -> {}
      }
    }
    val locatorElement = jsonObject["locator"]
    if (locatorElement != null) {
      when {
        locatorElement is JsonPrimitive && locatorElement !is JsonNull -> locator = locatorElement.content
        else -> {}
      }
    }
    val resultTypeNameElement = jsonObject["resultTypeName"]
    if (resultTypeNameElement != null) {
      when {
        // Pairs with the writer, which stores the QName via toString, giving
        // "{namespaceURI}localPart" when a namespace is set.
        resultTypeNameElement is JsonPrimitive && resultTypeNameElement !is JsonNull -> resultTypeName = jsonStringToQName(resultTypeNameElement.content)
        else -> {}
      }
    }
    val annotationElement = jsonObject["annotation"]
    if (annotationElement != null) {
      when {
        // A value that is not an array adds nothing, and array items that are not objects are
        // skipped without error.
        annotationElement is JsonArray -> for (element in annotationElement) {
        when {
          element is JsonObject -> annotation.add(CqlToElmBase.fromJsonObject(element))
          else -> {}
        }
      }
        else -> {}
      }
    }
    val resultTypeSpecifierElement = jsonObject["resultTypeSpecifier"]
    if (resultTypeSpecifierElement != null) {
      when {
        // Only a JSON object is read; any other value leaves resultTypeSpecifier unset.
        resultTypeSpecifierElement is JsonObject -> resultTypeSpecifier = TypeSpecifier.fromJsonObject(resultTypeSpecifierElement)
        else -> {}
      }
    }
    val signatureElement = jsonObject["signature"]
    if (signatureElement != null) {
      when {
        signatureElement is JsonArray -> for (element in signatureElement) {
        when {
          element is JsonObject -> signature.add(TypeSpecifier.fromJsonObject(element))
          else -> {}
        }
      }
        else -> {}
      }
    }
    val operandElement = jsonObject["operand"]
    if (operandElement != null) {
      when {
        // Only a JSON object is read as the operand; any other value leaves it unset.
        operandElement is JsonObject -> operand = Expression.fromJsonObject(operandElement)
        else -> {}
      }
    }
  }
}

/**
 * Omits localId, locator, resultTypeName, resultTypeSpecifier and operand when they are null, but
 * always writes annotation and signature.
 */
fun Negate.toJsonObject(withType: Boolean): JsonObject {
  val entries = mutableMapOf<String, JsonElement>().apply {
    if (withType) {
      put("type", JsonPrimitive("Negate"))
    }
    val localIdValue = localId
    if (localIdValue != null) {
      put("localId", JsonPrimitive(localIdValue))
    }
    val locatorValue = locator
    if (locatorValue != null) {
      put("locator", JsonPrimitive(locatorValue))
    }
    val resultTypeNameValue = resultTypeName
    if (resultTypeNameValue != null) {
      put("resultTypeName", JsonPrimitive(resultTypeNameValue.toString()))
    }
    // When _annotation is null an empty array is written, so the key is present even with no
    // annotations.
    put("annotation", JsonArray(_annotation?.map { it.toJsonObject(false) } ?: listOf()))
    val resultTypeSpecifierValue = resultTypeSpecifier
    if (resultTypeSpecifierValue != null) {
      put("resultTypeSpecifier", resultTypeSpecifierValue.toJsonObject(false))
    }
    put("signature", JsonArray(_signature?.map { it.toJsonObject(false) } ?: listOf()))
    val operandValue = operand
    if (operandValue != null) {
      put("operand", operandValue.toJsonObject(false))
    }
  }

  return JsonObject(entries)
}
