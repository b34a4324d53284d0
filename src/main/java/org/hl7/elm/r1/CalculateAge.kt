/*
 * Models a unary ELM expression that carries an optional date-time precision, and converts it to
 * and from XML elements and JSON objects. The class holds the state. Its fluent with* setters
 * assign a field and return the same instance, so calls can be chained. Four extension functions,
 * on the companion and on the instance, do the conversion. Each reader starts from a fresh
 * CalculateAge and fills only the fields it finds. Each writer emits only non-null fields, except
 * that JSON output writes the two list fields even when they are empty. Nested annotation, type
 * specifier and operand values are handed to those types' own converters.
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
import kotlin.collections.List
import org.cqframework.cql.shared.JsOnlyExport

/**
 * Unary operator with a precision. The overrides narrow the return type so that chained with*
 * calls keep the CalculateAge type.
 */
@JsOnlyExport
open class CalculateAge : UnaryExpression() {

    /**
     * Optional; when null, no precision attribute or JSON field is written, and it takes part in
     * equals and hashCode.
     */
    var precision: DateTimePrecision? = null

    override fun withLocalId(value: String?): CalculateAge {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): CalculateAge {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): CalculateAge {
        this.resultTypeName = value
        return this
    }

    /**
     * Copies the given list into a new mutable list, so later changes to the caller's list do not
     * reach this node.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): CalculateAge {
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): CalculateAge {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): CalculateAge {
        this.signature = values.toMutableList()
        return this
    }

    override fun withOperand(value: Expression?): CalculateAge {
        this.operand = value
        return this
    }

    open fun withPrecision(value: DateTimePrecision?): CalculateAge {
        this.precision = value
        return this
    }

    /**
     * Requires the other object to be a CalculateAge, then defers to the inherited comparison, and
     * only then compares precision.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is CalculateAge) return false
        if (!super.equals(other)) return false
        if (precision != other.precision) return false
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // Folds precision in with the usual 31 multiplier, and a null precision adds 0; with an
        // inherited hash of 7 and no precision the result is 31 * 7 = 217.
        result = 31 * result + (precision?.hashCode() ?: 0)
        return result
    }

    companion object {}
}

public fun CalculateAge.Companion.fromXmlElement(xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>): CalculateAge {
  // Adds this element's namespace declarations to those inherited from the parent, keyed by
  // prefix: xmlns:elm becomes key elm, and a bare xmlns gets an empty key. Because the local map
  // is added last, a prefix redeclared here overrides the parent's binding.
  val namespaces: Map<String, String> = namespacesFromParent + xmlElement.attributes.entries
      .filter({ entry -> entry.key == "xmlns" || entry.key.startsWith("xmlns:") }).associate({ it.key.substringAfter(":", "") to it.value })
  val attributes: Map<String, String> = xmlElement.attributes
  // xsi:type
  val xsiType: String? = namespaces.entries.firstOrNull {
      it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.let {
      attributes["${it.key}:type"] }
  val returnValue: CalculateAge = CalculateAge()
  attributes["localId"]?.let { value ->
    returnValue.localId = value }
  attributes["locator"]?.let { value ->
    returnValue.locator = value }
  attributes["resultTypeName"]?.let { value ->
    returnValue.resultTypeName = xmlAttributeValueToQName(value, namespaces) }
  attributes["precision"]?.let { value ->
    returnValue.precision = DateTimePrecision.fromValue(value) }
  // Codegen Slice Body Property: resultTypeSpecifier
  // Codegen Slice Body Property: operand
  // Codegen Simple Array Property: annotation
  // Codegen Simple Array Property: signature
  xmlElement.children.forEach { childXmlNode ->
    if (childXmlNode is XmlNode.Element) {
      // Each child element's tag is resolved to a qualified name and matched within the ELM
      // namespace. Text nodes, unknown tags and tags in other namespaces are skipped.
      if (xmlAttributeValueToQName(childXmlNode.tagName, namespaces) == QName("urn:hl7-org:elm:r1", "annotation")) {
        // Repeated annotation and signature children are appended in document order.
        returnValue.annotation.add(org.hl7.cql_annotations.r1.CqlToElmBase.fromXmlElement(childXmlNode, namespaces))
      }
      else if (xmlAttributeValueToQName(childXmlNode.tagName, namespaces) == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
        // A single-valued child, so if it appears more than once, the last occurrence wins.
        returnValue.resultTypeSpecifier = TypeSpecifier.fromXmlElement(childXmlNode, namespaces)
      }
      else if (xmlAttributeValueToQName(childXmlNode.tagName, namespaces) == QName("urn:hl7-org:elm:r1", "signature")) {
        returnValue.signature.add(TypeSpecifier.fromXmlElement(childXmlNode, namespaces))
      }
      else if (xmlAttributeValueToQName(childXmlNode.tagName, namespaces) == QName("urn:hl7-org:elm:r1", "operand")) {
        // Same last-one-wins rule as resultTypeSpecifier.
        returnValue.operand = Expression.fromXmlElement(childXmlNode, namespaces)
      }
    } }
  return returnValue
}

/**
 * tagName lets a parent write this node under its own element name, such as operand. withXsiType
 * adds an xsi:type attribute naming the concrete type CalculateAge.
 */
public fun CalculateAge.toXmlElement(tagName: QName = QName("urn:hl7-org:elm:r1", "CalculateAge"),
    withXsiType: Boolean = false, namespaces: Map<String, String> = emptyMap(),
    defaultNamespaces: Map<String, String> = emptyMap()): XmlNode.Element {
  val attributes: MutableMap<String, String> = mutableMapOf()
  if (withXsiType)
  attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
      namespaces, defaultNamespaces)] =
      qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "CalculateAge"), namespaces,
      defaultNamespaces)
  this.localId?.let { value -> attributes["localId"] = value }
  this.locator?.let { value -> attributes["locator"] = value }
  this.resultTypeName?.let { value ->
    attributes["resultTypeName"] = qNameToXmlAttributeValue(value, namespaces, defaultNamespaces)
    }
  // Writes the enum's value() string rather than its Kotlin name.
  this.precision?.let { value -> attributes["precision"] = value.value() }
  // Codegen Slice Body Property: resultTypeSpecifier
  // Codegen Slice Body Property: operand
  val children: MutableList<XmlNode> = mutableListOf()
  // Children are emitted in a fixed order: annotations, resultTypeSpecifier, signatures, then
  // operand. Each nested node is written with withXsiType false.
  this._annotation?.forEach { child ->
    children.add(child.toXmlElement(tagName = QName("urn:hl7-org:elm:r1", "annotation"),
        withXsiType = false, namespaces = namespaces, defaultNamespaces = defaultNamespaces)) }
  // Codegen Simple Property: resultTypeSpecifier
  this.resultTypeSpecifier?.let { value ->
    children.add(value.toXmlElement(tagName =
        QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), withXsiType = false, namespaces = namespaces,
        defaultNamespaces = defaultNamespaces)) }
  this._signature?.forEach { child ->
    children.add(child.toXmlElement(tagName = QName("urn:hl7-org:elm:r1", "signature"),
        withXsiType = false, namespaces = namespaces, defaultNamespaces = defaultNamespaces)) }
  // Codegen Simple Property: operand
  this.operand?.let { value ->
    children.add(value.toXmlElement(tagName = QName("urn:hl7-org:elm:r1", "operand"),
        withXsiType = false, namespaces = namespaces, defaultNamespaces = defaultNamespaces)) }
  // The element name goes through the same prefix mapping as the attribute values, so the
  // namespaces maps decide which prefix is written.
  return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
      attributes, children)
}

/**
 * Reads each known key on its own. Missing keys, JSON null and values of the wrong shape leave the
 * field at its default instead of failing.
 */
public fun CalculateAge.Companion.fromJsonObject(jsonObject: JsonObject): CalculateAge {
  val discriminator: JsonElement? = jsonObject["type"]
  val returnValue: CalculateAge = CalculateAge()
  jsonObject["localId"]?.let { value ->
      if (value is JsonPrimitive && value !is JsonNull) returnValue.localId = value.content }
  jsonObject["locator"]?.let { value ->
      if (value is JsonPrimitive && value !is JsonNull) returnValue.locator = value.content }
  jsonObject["resultTypeName"]?.let { value ->
      if (value is JsonPrimitive && value !is JsonNull) returnValue.resultTypeName =
      jsonStringToQName(value.content) }
  jsonObject["precision"]?.let { value ->
      if (value is JsonPrimitive && value !is JsonNull) returnValue.precision =
      DateTimePrecision.fromValue(value.content) }
  // Array entries that are not JSON objects are skipped without error.
  jsonObject["annotation"]?.let { value ->
      if (value is JsonArray) value.forEach { item ->
          if (item is JsonObject) returnValue.annotation.add(CqlToElmBase.fromJsonObject(item)) } }
  jsonObject["resultTypeSpecifier"]?.let { value ->
      if (value is JsonObject) returnValue.resultTypeSpecifier = TypeSpecifier.fromJsonObject(value) }
  jsonObject["signature"]?.let { value ->
      if (value is JsonArray) value.forEach { item ->
          if (item is JsonObject) returnValue.signature.add(TypeSpecifier.fromJsonObject(item)) } }
  jsonObject["operand"]?.let { value ->
      if (value is JsonObject) returnValue.operand = Expression.fromJsonObject(value) }
  return returnValue
}

/**
 * withType adds a type field naming CalculateAge. Nested values are written with withType false.
 */
public fun CalculateAge.toJsonObject(withType: Boolean = false): JsonObject {
  val fields: MutableMap<String, JsonElement> = mutableMapOf()
  if (withType)
  fields["type"] = JsonPrimitive("CalculateAge")
  this.localId?.let { value -> fields["localId"] = JsonPrimitive(value) }
  this.locator?.let { value -> fields["locator"] = JsonPrimitive(value) }
  // Uses QName.toString(), which renders a namespaced name as {namespace}localPart.
  this.resultTypeName?.let { value -> fields["resultTypeName"] = JsonPrimitive(value.toString()) }
  this.precision?.let { value -> fields["precision"] = JsonPrimitive(value.value()) }
  // Unlike the scalar fields, the two list fields are written even when the backing list is null,
  // as empty arrays, so the output always holds annotation and signature keys.
  fields["annotation"] = JsonArray(this._annotation?.map { value -> value.toJsonObject(false) }
      ?: listOf())
  this.resultTypeSpecifier?.let { value -> fields["resultTypeSpecifier"] = value.toJsonObject(false) }
  fields["signature"] = JsonArray(this._signature?.map { value -> value.toJsonObject(false) }
      ?: listOf())
  this.operand?.let { value -> fields["operand"] = value.toJsonObject(false) }
  return JsonObject(fields)
}
