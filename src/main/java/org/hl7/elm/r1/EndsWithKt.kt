/*
 * Converts EndsWith nodes to and from ELM XML elements and JSON objects, through extension
 * functions on the class and its companion. The XML reader merges namespace declarations down the
 * tree and matches child elements by namespace-qualified name. The XML writer emits scalar fields
 * as attributes and list and type fields as child elements in a fixed order. The JSON pair maps
 * each property to a key of the same name, skipping values of the wrong shape on read and omitting
 * null scalars on write. Nested annotations, type specifiers and operands are handed to their own
 * converters.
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

public fun EndsWith.Companion.fromXmlElement(
  xmlElement: XmlNode.Element,
  namespacesFromParent: Map<String, String>,
): EndsWith {
  // Keeps only namespace declarations and maps each one to its prefix: "xmlns" becomes the empty
  // prefix "" through substringAfter's fallback, and "xmlns:t" becomes "t".
  val namespacesFromSelf = xmlElement.attributes.filterKeys { attributeName ->
      attributeName == "xmlns" || attributeName.startsWith("xmlns:") }
      .map { (attrName, value) -> attrName.substringAfter(":", "") to value }.toMap()
  // Because it is on the right side of +, this element's own declarations override a parent's
  // binding for the same prefix.
  val namespaces = namespacesFromParent + namespacesFromSelf
  val xsiNamespaceKey = namespaces.entries.find { (_, v) -> v == "http://www.w3.org/2001/XMLSchema-instance"
      }?.key
  val xsiType = if (xsiNamespaceKey == null) null
      else xmlElement.attributes["$xsiNamespaceKey:type"]
  val returnVal = EndsWith()
  val localId = xmlElement.attributes["localId"]
  if (localId != null) {
    returnVal.localId = localId
  }

  val locator = xmlElement.attributes["locator"]
  if (locator != null) {
    returnVal.locator = locator
  }

  val resultTypeName = xmlElement.attributes["resultTypeName"]
  if (resultTypeName != null) {
    // Resolved with the merged prefix map, so a prefixed value can use a declaration from this
    // element or from any ancestor passed in.
    returnVal.resultTypeName = xmlAttributeValueToQName(resultTypeName, namespaces)
  }

  // Text and other non-element children are skipped, and elements whose qualified name matches
  // none of the four tags are ignored. List fields are appended in document order, while a
  // repeated resultTypeSpecifier keeps the last one.
  for (childXmlElement in xmlElement.children) {
    if (childXmlElement !is XmlNode.Element) {
      continue
    }
    // Comparing resolved QNames rather than raw tag text lets "operand" under a default ELM
    // namespace and "elm:operand" with a declared prefix match alike.
    val childXmlElementQName = xmlAttributeValueToQName(childXmlElement.tagName, namespaces)
    if (childXmlElementQName == QName("urn:hl7-org:elm:r1", "annotation")) {
      // The merged map is passed down so nested elements inherit this element's declarations.
      returnVal.annotation.add(CqlToElmBase.fromXmlElement(childXmlElement, namespaces))
      continue
    }

    if (childXmlElementQName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
      returnVal.resultTypeSpecifier = TypeSpecifier.fromXmlElement(childXmlElement, namespaces)
      continue
    }

    if (childXmlElementQName == QName("urn:hl7-org:elm:r1", "signature")) {
      returnVal.signature.add(TypeSpecifier.fromXmlElement(childXmlElement, namespaces))
      continue
    }

    if (childXmlElementQName == QName("urn:hl7-org:elm:r1", "operand")) {
      returnVal.operand.add(Expression.fromXmlElement(childXmlElement, namespaces))
      continue
    }

  }
  return returnVal
}

public fun EndsWith.toXmlElement(
  tagName: QName,
  withXsiType: Boolean,
  namespaces: Map<String, String>,
  defaultNamespaces: Map<String, String>,
): XmlNode.Element {
  val attributes = mutableMapOf<String, String>()
  // Only this element gets an xsi:type naming EndsWith; every child below is written with
  // withXsiType false.
  if (withXsiType) {
    attributes.put(qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
        namespaces, defaultNamespaces), qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "EndsWith"),
        namespaces, defaultNamespaces))
  }

  val localId = this.localId
  if (localId != null) {
    attributes.put("localId", localId)
  }

  val locator = this.locator
  if (locator != null) {
    attributes.put("locator", locator)
  }

  val resultTypeName = this.resultTypeName
  if (resultTypeName != null) {
    attributes.put("resultTypeName",
        qNameToXmlAttributeValue(resultTypeName, namespaces, defaultNamespaces))
  }

  // Children are emitted in the order annotation, resultTypeSpecifier, signature, operand,
  // whatever order they were read in, and a null backing list yields no children.
  val children = mutableListOf<XmlNode>()
  for (item in this._annotation ?: listOf<CqlToElmBase>()) {
    children.add(item.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces,
        defaultNamespaces))
  }

  if (this.resultTypeSpecifier != null) {
    val resultTypeSpecifier = this.resultTypeSpecifier!!
    children.add(resultTypeSpecifier.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false,
        namespaces, defaultNamespaces))
  }

  for (item in this._signature ?: listOf<TypeSpecifier>()) {
    children.add(item.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces))
  }

  for (item in this._operand ?: listOf<Expression>()) {
    children.add(item.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces))
  }

  return XmlNode.Element(
      qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
      attributes,
      children
  )
}

public fun EndsWith.Companion.fromJsonObject(jsonObject: JsonObject): EndsWith {
  val jsonObjectType = jsonObject["type"]
  if (jsonObjectType is JsonPrimitive && jsonObjectType.isString) {
    // the type field is read but not checked against this class
  }

  val returnVal = EndsWith()
  val jsonObjectLocalId = jsonObject["localId"]
  // JsonNull is itself a JsonPrimitive, so it is excluded explicitly. Any other primitive is taken
  // by its content, so the number 5 becomes the string "5".
  if (jsonObjectLocalId != null && (jsonObjectLocalId is JsonPrimitive && jsonObjectLocalId !is JsonNull)) {
    returnVal.localId = jsonObjectLocalId.content
  }

  val jsonObjectLocator = jsonObject["locator"]
  if (jsonObjectLocator != null && (jsonObjectLocator is JsonPrimitive && jsonObjectLocator !is JsonNull)) {
    returnVal.locator = jsonObjectLocator.content
  }

  val jsonObjectResultTypeName = jsonObject["resultTypeName"]
  if (jsonObjectResultTypeName != null && (jsonObjectResultTypeName is JsonPrimitive &&
      jsonObjectResultTypeName !is JsonNull)) {
    returnVal.resultTypeName =
        jsonStringToQName(jsonObjectResultTypeName.content)
  }

  val jsonObjectAnnotation = jsonObject["annotation"]
  // A value that is not an array is ignored, and items that are not JSON objects are dropped one
  // by one.
  if (jsonObjectAnnotation != null && jsonObjectAnnotation is JsonArray) {
    for (item in jsonObjectAnnotation) {
      if (item !is JsonObject) {
        continue
      }
      returnVal.annotation.add(CqlToElmBase.fromJsonObject(item))
    }

  }

  val jsonObjectResultTypeSpecifier = jsonObject["resultTypeSpecifier"]
  // Only an object is accepted; a string or array here leaves resultTypeSpecifier unset.
  if (jsonObjectResultTypeSpecifier != null && jsonObjectResultTypeSpecifier is JsonObject) {
    returnVal.resultTypeSpecifier =
        TypeSpecifier.fromJsonObject(jsonObjectResultTypeSpecifier)
  }

  val jsonObjectSignature = jsonObject["signature"]
  if (jsonObjectSignature != null && jsonObjectSignature is JsonArray) {
    for (item in jsonObjectSignature) {
      if (item !is JsonObject) {
        continue
      }
      returnVal.signature.add(TypeSpecifier.fromJsonObject(item))
    }

  }

  val jsonObjectOperand = jsonObject["operand"]
  if (jsonObjectOperand != null && jsonObjectOperand is JsonArray) {
    for (item in jsonObjectOperand) {
      if (item !is JsonObject) {
        continue
      }
      returnVal.operand.add(Expression.fromJsonObject(item))
    }

  }

  return returnVal
}

public fun EndsWith.toJsonObject(withType: Boolean): JsonObject {
  val properties = mutableMapOf<String, JsonElement>()
  // Only the top-level object gets a type tag; nested items are serialized with withType false.
  if (withType) {
    properties.put("type", JsonPrimitive("EndsWith"))
  }

  if (this.localId != null) {
    properties.put("localId", JsonPrimitive(this.localId!!))
  }

  if (this.locator != null) {
    properties.put("locator", JsonPrimitive(this.locator!!))
  }

  if (this.resultTypeName != null) {
    // QName.toString() yields "{namespaceURI}localPart", or just the local part when the namespace
    // is empty, and fromJsonObject reads this key with jsonStringToQName.
    properties.put("resultTypeName",
        JsonPrimitive(this.resultTypeName!!.toString()))
  }

  val annotationJson = (this._annotation ?: listOf<CqlToElmBase>()).map { it.toJsonObject(false)
      }
  // Unlike the null-checked scalars, the three list keys are always written, as [] when the list
  // is null or empty.
  properties.put("annotation", JsonArray(annotationJson))
  if (this.resultTypeSpecifier != null) {
    properties.put("resultTypeSpecifier", this.resultTypeSpecifier!!.toJsonObject(false))
  }

  val signatureJson = (this._signature ?: listOf<TypeSpecifier>()).map { it.toJsonObject(false)
      }
  properties.put("signature", JsonArray(signatureJson))
  val operandJson = (this._operand ?: listOf<Expression>()).map { it.toJsonObject(false) }
  properties.put("operand", JsonArray(operandJson))
  return JsonObject(properties)
}
