/*
 * Converts CodeFilterElement to and from the XML node form of the shared serializing layer and to
 * and from kotlinx JSON objects. Reading XML merges namespace declarations down the tree, copies
 * plain attributes, resolves resultTypeName as a qualified name, and passes child elements to the
 * readers of CqlToElmBase, TypeSpecifier and Expression. Writing XML reverses this, nesting child
 * nodes without xsi:type. The JSON pair covers the same fields, writing nested objects without a
 * type member. Readers skip members that are missing or of the wrong shape, so those fields stay
 * null.
 */
package org.hl7.elm.r1

import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import org.hl7.cql_annotations.r1.CqlToElmBase
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement

public fun CodeFilterElement.Companion.fromXmlElement(xmlElement: org.cqframework.cql.shared.serializing.XmlNode.Element,
  namespacesFromParent: kotlin.collections.Map<kotlin.String, kotlin.String>): CodeFilterElement {
  // Keys each xmlns declaration on this element by its prefix: "xmlns" maps to the empty key for
  // the default namespace, and "xmlns:a" maps to "a".
  val namespaceOverrides: kotlin.collections.Map<kotlin.String, kotlin.String> =
      (xmlElement.attributes
      .filterKeys { it == "xmlns" || it.startsWith("xmlns:") }
      .mapKeys { it.key.substringAfter(":", "") })
  // With map plus, this element's declarations win over the parent's for the same prefix, and this
  // merged map is what every child reader receives.
  val namespaces: kotlin.collections.Map<kotlin.String, kotlin.String> = (namespacesFromParent +
      namespaceOverrides)
  val xsiTypePrefix: kotlin.String? =
      (namespaces.entries.find({ it.value ==
      "http://www.w3.org/2001/XMLSchema-instance"
      })?.key)
  val xsiTypeValue: kotlin.String? =
      (xsiTypePrefix?.let({ xmlElement.attributes["${it}:type"] }))
  return CodeFilterElement().apply {
    this@apply.localId = xmlElement.attributes["localId"]

    this@apply.locator = xmlElement.attributes["locator"]

    // The attribute holds a prefixed name, so it is resolved against the merged map that includes
    // this element's own declarations.
    this@apply.resultTypeName = xmlElement.attributes["resultTypeName"]?.let({
        org.cqframework.cql.shared.serializing.xmlAttributeValueToQName(it, namespaces) })

    this@apply.property = xmlElement.attributes["property"]

    this@apply.valueSetProperty = xmlElement.attributes["valueSetProperty"]

    this@apply.search = xmlElement.attributes["search"]

    this@apply.comparator = xmlElement.attributes["comparator"]
    // Text and other non-element children are ignored, as are elements matching none of the three
    // names. QName equality compares only namespace URI and local part, so any prefix bound to the
    // ELM namespace matches.
    xmlElement.children.forEach {
      when (it) {
        is org.cqframework.cql.shared.serializing.XmlNode.Element -> {
          val childName =
              org.cqframework.cql.shared.serializing.xmlAttributeValueToQName(it.tagName,
              namespaces)
          when {
            childName.equals(javax.xml.namespace.QName("urn:hl7-org:elm:r1", "annotation")) -> {
              // Each annotation element is appended in document order. resultTypeSpecifier and
              // value overwrite instead, so if either repeats, the last one is kept.
              this@apply.annotation.add(CqlToElmBase.fromXmlElement(it, namespaces))
            }
            childName.equals(javax.xml.namespace.QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"))
                -> {
              this@apply.resultTypeSpecifier = org.hl7.elm.r1.TypeSpecifier.fromXmlElement(it,
                  namespaces)
            }
            childName.equals(javax.xml.namespace.QName("urn:hl7-org:elm:r1", "value")) -> {
              this@apply.value = org.hl7.elm.r1.Expression.fromXmlElement(it, namespaces)
            }
          }
        }
        else -> {}
      }
    }
  }
}

public fun CodeFilterElement.toXmlElement(
  tagName: javax.xml.namespace.QName,
  withXsiType: Boolean,
  namespaces: kotlin.collections.Map<kotlin.String, kotlin.String>,
  defaultNamespaces: kotlin.collections.Map<kotlin.String, kotlin.String>
): org.cqframework.cql.shared.serializing.XmlNode.Element {
  // mutableMapOf keeps insertion order, so attributes come out in the order they are put below,
  // after the optional xsi:type.
  val attributes: kotlin.collections.MutableMap<kotlin.String, kotlin.String> = mutableMapOf()
  val children: kotlin.collections.MutableList<org.cqframework.cql.shared.serializing.XmlNode> =
      mutableListOf()
  if (withXsiType) {
    attributes.put(org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(
        javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces,
        defaultNamespaces),
        org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(
        javax.xml.namespace.QName("urn:hl7-org:elm:r1", "CodeFilterElement"), namespaces,
        defaultNamespaces))
  }
  // Null fields are left out rather than written as empty attributes.
  this.localId?.apply {
    attributes.put("localId", this)
  }

  this.locator?.apply {
    attributes.put("locator", this)
  }

  this.resultTypeName?.apply {
    attributes.put("resultTypeName", org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(
        this, namespaces, defaultNamespaces))
  }

  this.property?.apply {
    attributes.put("property", this)
  }

  this.valueSetProperty?.apply {
    attributes.put("valueSetProperty", this)
  }

  this.search?.apply {
    attributes.put("search", this)
  }

  this.comparator?.apply {
    attributes.put("comparator", this)
  }
  // Nested nodes are written with withXsiType false; their tag name marks their role. Children
  // follow the fixed order annotations, resultTypeSpecifier, value.
  this._annotation?.forEach {
    children.add(it.toXmlElement(javax.xml.namespace.QName("urn:hl7-org:elm:r1", "annotation"),
        false, namespaces, defaultNamespaces))
  }
  this.resultTypeSpecifier?.apply {
    children.add(this.toXmlElement(
        javax.xml.namespace.QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces,
        defaultNamespaces))
  }
  this.value?.apply {
    children.add(this.toXmlElement(javax.xml.namespace.QName("urn:hl7-org:elm:r1",
        "value"), false, namespaces, defaultNamespaces))
  }
  // The tag name is turned into its prefixed text form using the same namespace maps as the
  // attributes.
  return org.cqframework.cql.shared.serializing.XmlNode.Element(org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(
      tagName, namespaces, defaultNamespaces), attributes, children)
}

public fun CodeFilterElement.Companion.fromJsonObject(jsonObject: kotlinx.serialization.json.JsonObject):
    CodeFilterElement = run {
  val jsonObjType: kotlinx.serialization.json.JsonElement? = jsonObject["type"]
  if (jsonObjType is kotlinx.serialization.json.JsonPrimitive &&
        jsonObjType.isString) {
  }
  CodeFilterElement().apply {
    // A scalar is read only when the member is a JSON primitive other than null; JsonNull is
    // itself a JsonPrimitive, hence the second check. Non-string primitives yield their text, so
    // "search": 5 becomes "5".
    this@apply.localId = if (jsonObject["localId"] is kotlinx.serialization.json.JsonPrimitive &&
        jsonObject["localId"] !is kotlinx.serialization.json.JsonNull) ({ (jsonObject["localId"]!!.jsonPrimitive).content })() else null

    this@apply.locator = if (jsonObject["locator"] is kotlinx.serialization.json.JsonPrimitive &&
        jsonObject["locator"] !is kotlinx.serialization.json.JsonNull) ({ (jsonObject["locator"]!!.jsonPrimitive).content })() else null

    // Parsed from the text that toJsonObject writes with QName.toString(), of the form
    // "{namespace}local".
    this@apply.resultTypeName = if (jsonObject["resultTypeName"] is
        kotlinx.serialization.json.JsonPrimitive && jsonObject["resultTypeName"] !is
        kotlinx.serialization.json.JsonNull)
          ({ org.cqframework.cql.shared.serializing.jsonStringToQName((jsonObject["resultTypeName"]!!.jsonPrimitive).content)
        })() else null

    this@apply.property = if (jsonObject["property"] is kotlinx.serialization.json.JsonPrimitive &&
        jsonObject["property"] !is kotlinx.serialization.json.JsonNull) ({ (jsonObject["property"]!!.jsonPrimitive).content })() else null

    this@apply.valueSetProperty = if (jsonObject["valueSetProperty"] is
        kotlinx.serialization.json.JsonPrimitive && jsonObject["valueSetProperty"] !is
        kotlinx.serialization.json.JsonNull) ({ (jsonObject["valueSetProperty"]!!.jsonPrimitive).content })() else null

    this@apply.search = if (jsonObject["search"] is kotlinx.serialization.json.JsonPrimitive &&
        jsonObject["search"] !is kotlinx.serialization.json.JsonNull) ({ (jsonObject["search"]!!.jsonPrimitive).content })() else null

    this@apply.comparator = if (jsonObject["comparator"] is kotlinx.serialization.json.JsonPrimitive
        && jsonObject["comparator"] !is kotlinx.serialization.json.JsonNull) ({
          (jsonObject["comparator"]!!.jsonPrimitive).content })() else null
    // A non-array annotation member is ignored, and array entries that are not objects are
    // skipped; the others are appended in array order.
    if (jsonObject["annotation"] is kotlinx.serialization.json.JsonArray) {
      run {
        (jsonObject["annotation"]!!.jsonArray).forEach {
          if (it is kotlinx.serialization.json.JsonObject) {
            this@apply.annotation.add(CqlToElmBase.fromJsonObject(it))
          }
        }
      }
    }
    // Nested members are read only when they are JSON objects; any other shape leaves the field
    // unset.
    if (jsonObject["resultTypeSpecifier"] is kotlinx.serialization.json.JsonObject) {
      this@apply.resultTypeSpecifier = org.hl7.elm.r1.TypeSpecifier.fromJsonObject(jsonObject["resultTypeSpecifier"]!!.jsonObject)
    }
    if (jsonObject["value"] is kotlinx.serialization.json.JsonObject) {
      this@apply.value = org.hl7.elm.r1.Expression.fromJsonObject(jsonObject["value"]!!.jsonObject)
    }
  }
}

/**
 * withType adds "type": "CodeFilterElement" at this level only; nested objects are always written
 * with withType false.
 */
public fun CodeFilterElement.toJsonObject(withType: kotlin.Boolean): kotlinx.serialization.json.JsonObject =
    kotlinx.serialization.json.JsonObject(mutableMapOf<kotlin.String,
    kotlinx.serialization.json.JsonElement>().apply {
  if (withType) {
    put("type", kotlinx.serialization.json.JsonPrimitive("CodeFilterElement"))
  }
  this@toJsonObject.localId?.apply {
    put("localId", kotlinx.serialization.json.JsonPrimitive(this))
  }

  this@toJsonObject.locator?.apply {
    put("locator", kotlinx.serialization.json.JsonPrimitive(this))
  }

  // QName.toString() gives "{namespaceURI}localPart", or just the local part when the namespace is
  // empty. fromJsonObject reads this form back through jsonStringToQName.
  this@toJsonObject.resultTypeName?.apply {
    put("resultTypeName", kotlinx.serialization.json.JsonPrimitive(this.toString()))
  }

  this@toJsonObject.property?.apply {
    put("property", kotlinx.serialization.json.JsonPrimitive(this))
  }

  this@toJsonObject.valueSetProperty?.apply {
    put("valueSetProperty", kotlinx.serialization.json.JsonPrimitive(this))
  }

  this@toJsonObject.search?.apply {
    put("search", kotlinx.serialization.json.JsonPrimitive(this))
  }

  this@toJsonObject.comparator?.apply {
    put("comparator", kotlinx.serialization.json.JsonPrimitive(this))
  }
  // annotation is written on every call, as an empty array when _annotation is null. Other members
  // are left out when null.
  put("annotation", kotlinx.serialization.json.JsonArray(
      this@toJsonObject._annotation?.map { it.toJsonObject(false) } ?: emptyList()))
  this@toJsonObject.resultTypeSpecifier?.apply {
    put("resultTypeSpecifier", this.toJsonObject(false))
  }
  this@toJsonObject.value?.apply {
    put("value", this.toJsonObject(false))
  }
})
