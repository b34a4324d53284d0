/*
 * Converts the abstract NaryExpression to and from XML and JSON by dispatching on a type marker to
 * the five concrete subclasses: Union, Coalesce, Concatenate, Intersect and Except. Reading relies
 * on the xsi:type attribute or the JSON "type" string, and a missing or unknown value ends in an
 * error. Writing picks the subclass by its runtime type and always turns its type marker on. Any
 * other instance is written field by field in the fixed order annotation, resultTypeSpecifier,
 * signature, operand.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import org.cqframework.cql.shared.serializing.XmlNode
import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName
import org.hl7.cql_annotations.r1.CqlToElmBase
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement
import kotlin.collections.List

fun NaryExpression.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>):
  NaryExpression {
  // Namespace declarations on this element override those inherited from the parent
  val namespaces = namespacesFromParent +
    xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }.map {
      // A bare xmlns maps to the empty prefix and xmlns:ex maps to ex. The merged map is passed
      // down so that child elements resolve prefixes the same way.
      it.key.substringAfter(":", "") to it.value
    }.toMap()
  // The XSI prefix is found by its namespace URI rather than assumed to be xsi, so a document that
  // binds it to x is read through x:type.
  val xsi = namespaces.entries.find { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
  val type = xsi?.let { xmlElement.attributes[it + ":type"] }
  if (type != null) {
    // For example, with ex bound to urn:hl7-org:elm:r1, the value ex:Union resolves to
    // QName(urn:hl7-org:elm:r1, Union) and matches the first branch.
    val qName = xmlAttributeValueToQName(type, namespaces)
    return when (qName) {
      QName("urn:hl7-org:elm:r1","Union") -> Union.fromXmlElement(xmlElement, namespaces)
      QName("urn:hl7-org:elm:r1","Coalesce") -> Coalesce.fromXmlElement(xmlElement, namespaces)
      QName("urn:hl7-org:elm:r1","Concatenate") -> Concatenate.fromXmlElement(xmlElement, namespaces)
      QName("urn:hl7-org:elm:r1","Intersect") -> Intersect.fromXmlElement(xmlElement, namespaces)
      QName("urn:hl7-org:elm:r1","Except") -> Except.fromXmlElement(xmlElement, namespaces)
      else -> error("Cannot deserialize abstract class org.hl7.elm.r1.NaryExpression")
    }
  }
  // Without an xsi:type the concrete subclass cannot be chosen, so reading fails here as well.
  error("Cannot deserialize abstract class org.hl7.elm.r1.NaryExpression")
}

fun NaryExpression.Companion.fromJsonObject(jsonObject: JsonObject): NaryExpression {
  // A missing type key, a non-primitive value or a non-string primitive such as a number all yield
  // null and fall to the error branch.
  return when ((jsonObject["type"] as? JsonPrimitive)?.takeIf { it.isString }?.content) {
    "Union" -> Union.fromJsonObject(jsonObject)
    "Coalesce" -> Coalesce.fromJsonObject(jsonObject)
    "Concatenate" -> Concatenate.fromJsonObject(jsonObject)
    "Intersect" -> Intersect.fromJsonObject(jsonObject)
    "Except" -> Except.fromJsonObject(jsonObject)
    else -> error("Cannot deserialize abstract class org.hl7.elm.r1.NaryExpression")
  }
}

fun NaryExpression.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>,
  defaultNamespaces: Map<String, String>): XmlNode.Element {
  // Subclass writers get true whatever withXsiType says, so the concrete type is always recorded
  // and fromXmlElement can read it back.
  return when(this) {
    is Union -> this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    is Coalesce -> this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    is Concatenate -> this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    is Intersect -> this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    is Except -> this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    else -> {
      val attributes =
        mutableMapOf<String, String>()
      // Both the attribute name and its value are QNames rendered with prefixes taken from
      // namespaces or defaultNamespaces.
      if (withXsiType) attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance",
        "type"), namespaces, defaultNamespaces)] =
        qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1","NaryExpression"), namespaces,
            defaultNamespaces)
      this.localId?.let { attributes["localId"] =
        it }
      this.locator?.let { attributes["locator"] =
        it }
      this.resultTypeName?.let { attributes["resultTypeName"] =
        qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
      val children =
        mutableListOf<XmlNode.Element>()
      // The order of these additions fixes the element order in the output. Nested children are
      // written with withXsiType set to false.
      this._annotation?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1","annotation"), false,
          namespaces, defaultNamespaces)) }
      this.resultTypeSpecifier?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1",
          "resultTypeSpecifier"), false, namespaces,
          defaultNamespaces)) }
      this._signature?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1","signature"), false,
          namespaces, defaultNamespaces)) }
      this._operand?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1","operand"),
          false, namespaces, defaultNamespaces)) }
      XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
          attributes, children)
    }
  }
}

fun NaryExpression.toJsonObject(withType: Boolean): JsonObject {
  // As in the XML writer, subclasses always emit their type, whatever withType says.
  return when(this) {
    is Union -> this.toJsonObject(true)
    is Coalesce -> this.toJsonObject(true)
    is Concatenate -> this.toJsonObject(true)
    is Intersect -> this.toJsonObject(true)
    is Except -> this.toJsonObject(true)
        else -> {
      val entries = mutableMapOf<String, JsonElement>()
      if (withType) entries["type"] =
          JsonPrimitive("NaryExpression")
      this.localId?.let { entries["localId"] =
          JsonPrimitive(it) }
      this.locator?.let { entries["locator"] =
          JsonPrimitive(it) }
      // This uses QName.toString, which renders as {namespace}localPart rather than the prefixed
      // form the XML writer produces.
      this.resultTypeName?.let { entries["resultTypeName"] =
          JsonPrimitive(it.toString()) }
      // The three list fields are always present and appear as an empty array when unset. Scalar
      // fields are left out when null.
      entries["annotation"] =
          JsonArray(this._annotation?.map { it.toJsonObject(false) } ?: listOf())
      this.resultTypeSpecifier?.let { entries["resultTypeSpecifier"] =
          it.toJsonObject(false) }
      entries["signature"] =
          JsonArray(this._signature?.map { it.toJsonObject(false) } ?: listOf())
      entries["operand"] =
          JsonArray(this._operand?.map { it.toJsonObject(false) } ?: listOf())
      JsonObject(entries)
    }
  }
}
