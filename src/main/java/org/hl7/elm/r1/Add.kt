/*
 * Converts the ELM Add node between its in-memory object form and XML and JSON trees, and gives it
 * chainable setters and structural equality. The class inherits all of its fields from
 * BinaryExpression and adds none, so each converter handles only the inherited localId, locator,
 * resultTypeName, annotation, resultTypeSpecifier, signature and operand. The two read functions
 * build a fresh Add and fill whatever they find, and the two write functions emit only what is
 * set. Nested annotations, type specifiers and operands are handed to their own types' converters
 * with the same namespace maps.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.serializing.XmlNode
import org.cqframework.cql.shared.serializing.jsonStringToQName
import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement
import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Add : org.hl7.elm.r1.BinaryExpression() {
  /**
   * Each with-method assigns the field and returns this typed as Add, so calls can be chained
   * without losing the subtype.
   */
  override fun withLocalId(value: String?): Add {
    this.localId = value
    return this
  }
  override fun withLocator(value: String?): Add {
    this.locator = value
    return this
  }
  override fun withResultTypeName(value: QName?): Add {
    this.resultTypeName = value
    return this
  }
  /**
   * The list-taking setters store a new mutable copy, so later changes to the caller's list do not
   * reach this node.
   */
  override fun withAnnotation(values: List<CqlToElmBase>): Add {
    this.annotation = values.toMutableList()
    return this
  }
  override fun withResultTypeSpecifier(value: TypeSpecifier?): Add {
    this.resultTypeSpecifier = value
    return this
  }
  override fun withSignature(values: List<TypeSpecifier>): Add {
    this.signature = values.toMutableList()
    return this
  }
  override fun withOperand(values: List<Expression>): Add {
    this.operand = values.toMutableList()
    return this
  }
  /**
   * Equality needs the other object to be an Add and then relies entirely on the inherited
   * comparison, because Add has no fields of its own.
   */
  override fun equals(other: Any?): Boolean {
    if (other is Add) {
      if (!super.equals(other)) {
        return false
      }
      return true
    }
    return false
  }
  /**
   * Returns the inherited hash unchanged, which keeps it consistent with equals.
   */
  override fun hashCode(): Int {
    var result = 0
    result = super.hashCode()
    return result
  }
  companion object
}

/**
 * Reads an Add from an XML element whose prefixes resolve through the parent's namespace bindings
 * plus any declared on this element.
 */
fun org.hl7.elm.r1.Add.Companion.fromXmlElement(
        xmlElement: XmlNode.Element,
        namespacesFromParent: Map<String, String>
): org.hl7.elm.r1.Add {
  // Turns declarations into prefix-to-URI pairs: "xmlns" becomes the empty prefix (the default
  // namespace) and "xmlns:a" becomes "a".
  val namespaceOverrides: Map<String, String> = xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:")}.map { it.key.substringAfter(":","") to it.value }.toMap()
  // Map addition lets this element's declarations override the parent's for the same prefix, as
  // XML scoping requires.
  val namespaces: Map<String, String> = namespacesFromParent + namespaceOverrides
  // Finds whichever prefix is bound to the XML Schema instance namespace, or null if none is, so
  // "xsi:type" can be looked up under any prefix.
  val xmlSchemaInstanceNamespaceQualifier: String? = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
  // The declared xsi:type is looked up but not validated.
  xmlSchemaInstanceNamespaceQualifier?.let { xmlElement.attributes[it + ":type"] }
  val __result = org.hl7.elm.r1.Add()
  xmlElement.attributes["localId"]?.let { __localId: String ->
    __result.localId = __localId
  }
  xmlElement.attributes["locator"]?.let { __locator: String ->
    __result.locator = __locator
  }
  xmlElement.attributes["resultTypeName"]?.let { __resultTypeName: String ->
    __result.resultTypeName = xmlAttributeValueToQName(__resultTypeName, namespaces)
  }
  // Only element children are read, and each tag is resolved to a full QName so a match does not
  // depend on the prefix used in the document.
  xmlElement.children.forEach { __xmlChildNode: XmlNode ->
    if (__xmlChildNode is XmlNode.Element) {
      val __xmlChildNodeTagName: QName = xmlAttributeValueToQName(__xmlChildNode.tagName, namespaces)
      when(__xmlChildNodeTagName) {
        // Repeated annotation, signature and operand elements are appended in document order,
        // while unrecognised tags are silently skipped.
        QName("urn:hl7-org:elm:r1", "annotation") -> __result.annotation.add(org.hl7.cql_annotations.r1.CqlToElmBase.Companion.fromXmlElement(__xmlChildNode, namespaces))
        // The resultTypeSpecifier is a single value, so if it appears more than once the last one
        // wins.
        QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> __result.resultTypeSpecifier = org.hl7.elm.r1.TypeSpecifier.Companion.fromXmlElement(__xmlChildNode, namespaces)
        QName("urn:hl7-org:elm:r1", "signature") -> __result.signature.add(org.hl7.elm.r1.TypeSpecifier.Companion.fromXmlElement(__xmlChildNode, namespaces))
        QName("urn:hl7-org:elm:r1", "operand") -> __result.operand.add(org.hl7.elm.r1.Expression.Companion.fromXmlElement(__xmlChildNode, namespaces))
        else -> { /*ignored*/ }
      }
    }
  }
  return __result
}

/**
 * Writes this node as an element named tagName, with scalar fields as attributes and nested nodes
 * as child elements.
 */
fun org.hl7.elm.r1.Add.toXmlElement(
        tagName: QName,
        withXsiType: Boolean,
        namespaces: Map<String, String>,
        defaultNamespaces: Map<String, String>
): XmlNode.Element {
  val __attributes: MutableMap<String, String> = mutableMapOf()
  // With withXsiType set, an xsi:type attribute naming Add is added so a reader expecting a base
  // type can tell the concrete kind.
  if(withXsiType) { __attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Add"), namespaces, defaultNamespaces) }
  this.localId?.let { __localId: String ->
    __attributes["localId"] = __localId
  }
  this.locator?.let { __locator: String ->
    __attributes["locator"] = __locator
  }
  this.resultTypeName?.let { __resultTypeName: javax.xml.namespace.QName ->
    __attributes["resultTypeName"] = qNameToXmlAttributeValue(__resultTypeName, namespaces, defaultNamespaces)
  }
  val __children: MutableList<XmlNode> = mutableListOf()
  // Children go out in a fixed order (annotations, resultTypeSpecifier, signatures, operands), and
  // a null or empty list adds nothing.
  this._annotation?.let { if(it.isEmpty().not()) { __children.addAll(it.map { it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces) }) } }
  this.resultTypeSpecifier?.let { __resultTypeSpecifier: org.hl7.elm.r1.TypeSpecifier-> __children.add(__resultTypeSpecifier.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
  this._signature?.let { if(it.isEmpty().not()) { __children.addAll(it.map { it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces) }) } }
  this._operand?.let { if(it.isEmpty().not()) { __children.addAll(it.map { it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces) }) } }
  return XmlNode.Element(tagName = qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), __attributes, __children)
}

/**
 * Reads an Add from a JSON object and ignores any key whose value has the wrong JSON shape rather
 * than failing.
 */
fun org.hl7.elm.r1.Add.Companion.fromJsonObject(
        jsonObject: kotlinx.serialization.json.JsonObject
): org.hl7.elm.r1.Add {
  // The declared type is read but not validated.
  jsonObject["type"]?.let { if (it is kotlinx.serialization.json.JsonPrimitive && it.isString) { } }
  val __result = org.hl7.elm.r1.Add()
  // A JSON null is a primitive too, so it is excluded explicitly to keep the field null instead of
  // setting its text.
  jsonObject["localId"]?.let { if (it is kotlinx.serialization.json.JsonPrimitive && it !is kotlinx.serialization.json.JsonNull) { __result.localId = it.content } }
  jsonObject["locator"]?.let { if (it is kotlinx.serialization.json.JsonPrimitive && it !is kotlinx.serialization.json.JsonNull) { __result.locator = it.content } }
  jsonObject["resultTypeName"]?.let { if (it is kotlinx.serialization.json.JsonPrimitive && it !is kotlinx.serialization.json.JsonNull) { __result.resultTypeName = jsonStringToQName(it.content) } }
  // Array entries that are not objects are skipped, so a mixed array yields only its object
  // elements.
  jsonObject["annotation"]?.let { if (it is kotlinx.serialization.json.JsonArray) { it.forEach { if (it is kotlinx.serialization.json.JsonObject) { __result.annotation.add(org.hl7.cql_annotations.r1.CqlToElmBase.Companion.fromJsonObject(it)) } } } }
  jsonObject["resultTypeSpecifier"]?.let { if(it is kotlinx.serialization.json.JsonObject) { __result.resultTypeSpecifier = org.hl7.elm.r1.TypeSpecifier.Companion.fromJsonObject(it) } }
  jsonObject["signature"]?.let { if (it is kotlinx.serialization.json.JsonArray) { it.forEach { if (it is kotlinx.serialization.json.JsonObject) { __result.signature.add(org.hl7.elm.r1.TypeSpecifier.Companion.fromJsonObject(it)) } } } }
  jsonObject["operand"]?.let { if (it is kotlinx.serialization.json.JsonArray) { it.forEach { if (it is kotlinx.serialization.json.JsonObject) { __result.operand.add(org.hl7.elm.r1.Expression.Companion.fromJsonObject(it)) } } } }
  return __result
}

/**
 * Writes this node as a JSON object and adds a "type" discriminator only when withType is true.
 */
fun org.hl7.elm.r1.Add.toJsonObject(withType: Boolean): kotlinx.serialization.json.JsonObject {
  val __kvPairs: MutableMap<String, kotlinx.serialization.json.JsonElement> = mutableMapOf()
  if (withType) { __kvPairs["type"] = kotlinx.serialization.json.JsonPrimitive("Add") }
  this.localId?.let { kotlinx.serialization.json.JsonPrimitive(it).let { __kvPairs.put("localId", it) } }
  this.locator?.let { kotlinx.serialization.json.JsonPrimitive(it).let { __kvPairs.put("locator", it) } }
  // QName.toString gives the "{namespaceURI}localPart" form, which jsonStringToQName reads back on
  // input.
  this.resultTypeName?.let { kotlinx.serialization.json.JsonPrimitive(it.toString()).let { __kvPairs.put("resultTypeName", it) } }
  // Unlike the XML writer, the list fields are always written, and null or empty lists become an
  // empty JSON array.
  this._annotation.let { it -> it?.map { it.toJsonObject(false) } ?: emptyList() }.let { kotlinx.serialization.json.JsonArray(it).let { __kvPairs.put("annotation", it) } }
  this.resultTypeSpecifier?.let { it.toJsonObject(false).let { __kvPairs.put("resultTypeSpecifier", it) } }
  this._signature.let { it -> it?.map { it.toJsonObject(false) } ?: emptyList() }.let { kotlinx.serialization.json.JsonArray(it).let { __kvPairs.put("signature", it) } }
  this._operand.let { it -> it?.map { it.toJsonObject(false) } ?: emptyList() }.let { kotlinx.serialization.json.JsonArray(it).let { __kvPairs.put("operand", it) } }
  return kotlinx.serialization.json.JsonObject(__kvPairs)
}
