/*
 * Converts a Tuple to and from XML element trees and JSON objects. The XML reader builds a
 * namespace scope from the parent's prefixes plus the element's own xmlns attributes, then
 * resolves each child's tag to a qualified name and hands it to the reader for the matching nested
 * type. The XML writer turns qualified names into prefixed strings using the caller's maps. The
 * JSON reader skips fields of an unexpected shape, and the JSON writer always emits both lists.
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

public fun Tuple.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent:
    Map<String, String>): Tuple {
  val namespaceDecls = xmlElement.attributes.filter { it.key == "xmlns" ||
      it.key.startsWith("xmlns:") }
  // The bare "xmlns" has no colon, so substringAfter returns its "" default and it becomes the
  // default-namespace key, while "xmlns:a" becomes "a".
  val namespaceOverrides = namespaceDecls.mapKeys { it.key.substringAfter(":", "") }
  // Map plus lets the right-hand map win, so a prefix redeclared on this element shadows the
  // parent's binding for this subtree.
  val namespaces =namespacesFromParent + namespaceOverrides

  val xsiaUri = "http://www.w3.org/2001/XMLSchema-instance"
  val xsiPrefix = namespaces.entries.firstOrNull { it.value == xsiaUri }?.key
  val xsiType = xsiPrefix?.let { xmlElement.attributes[it + ":type"] }

  return Tuple().also { instance -> 
    xmlElement.attributes["localId"]?.let { instance.localId = it }
    xmlElement.attributes["locator"]?.let { instance.locator = it }
    xmlElement.attributes["resultTypeName"]?.let { instance.resultTypeName = xmlAttributeValueToQName(it, namespaces)}
    // Non-element nodes such as text, and elements whose resolved name matches none of the three
    // branches, are skipped.
    xmlElement.children.forEach {
      if (it is XmlNode.Element) {
        // With a default namespace of urn:hl7-org:elm:r1 in scope, the unprefixed tag "element"
        // resolves to QName("urn:hl7-org:elm:r1", "element") and takes the third branch.
        val tagName = xmlAttributeValueToQName(it.tagName, namespaces)
        when (tagName) {
          QName("urn:hl7-org:elm:r1", "annotation") -> { 
            // Repeated annotation and element children are appended in document order, but a
            // repeated resultTypeSpecifier keeps only the last one read.
            instance.annotation.add(org.hl7.cql_annotations.r1.CqlToElmBase.fromXmlElement(it, namespaces))
          }
          QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> {
            instance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(it, namespaces)
          }
          QName("urn:hl7-org:elm:r1", "element") -> {
            instance.element.add(TupleElement.fromXmlElement(it, namespaces))
          }
        }
      }
    }
  }
}

public fun Tuple.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>): XmlNode.Element {
  val attributes = mutableMapOf<String, String>()
  // The xsi:type attribute names this element as a Tuple, which lets a reader expecting a more
  // general type pick the right class.
  if (withXsiType) {
    attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
        namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Tuple"), namespaces, defaultNamespaces)
  }

  this.localId?.let { attributes.set("localId" ,it) }
  this.locator?.let { attributes.set("locator" ,it) }
  this.resultTypeName?.let { attributes.set("resultTypeName"
      ,qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)) }
  val children = buildList<XmlNode> {
    // This reads the backing fields, so a list that was never set adds no children. Children are
    // written as annotations, then the specifier, then elements.
    this@toXmlElement._annotation?.forEach {
      add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces,
          defaultNamespaces))
    }
    this@toXmlElement.resultTypeSpecifier?.let {
      add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces,
          defaultNamespaces))
    }
    this@toXmlElement._element?.forEach {
      add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "element"), false, namespaces,
          defaultNamespaces))
    }
  }
  return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

public fun Tuple.Companion.fromJsonObject(jsonObject: JsonObject): Tuple {
  // The "type" discriminator is inspected but not otherwise used
  jsonObject["type"]?.let {
    if (it is JsonPrimitive && it.isString) {
    }
  }
  return Tuple().also { instance -> 
    jsonObject["localId"]?.let { 
      // Any non-null primitive is accepted, and its content is the raw text, so the number 5
      // becomes "5".
      if (it is JsonPrimitive && it !is JsonNull) {
        instance.localId = it.content
      }
    }
    jsonObject["locator"]?.let { 
      if (it is JsonPrimitive && it !is JsonNull) {
        instance.locator = (it as JsonPrimitive).content
      }
    }
    jsonObject["resultTypeName"]?.let { 
      if (it is JsonPrimitive && it !is JsonNull) {
        // toJsonObject writes this field with QName.toString(), which gives forms like
        // "{urn:hl7-org:elm:r1}Tuple".
        instance.resultTypeName = jsonStringToQName((it as JsonPrimitive).content)
      }
    }
    jsonObject["annotation"]?.let {
      // A non-array value is ignored, and array entries that are not objects are skipped.
      if (it is JsonArray)
        it.forEach {
          if (it is JsonObject) {
            instance.annotation.add(org.hl7.cql_annotations.r1.CqlToElmBase.fromJsonObject(it))
          }
        }
    }
    jsonObject["resultTypeSpecifier"]?.let {
      if (it is JsonObject) {
        instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
      }
    }
    jsonObject["element"]?.let {
      if (it is JsonArray)
        it.forEach {
          if (it is JsonObject) {
            instance.element.add(TupleElement.fromJsonObject(it))
          }
        }
    }
  }
}

/**
 * withType adds "type": "Tuple". Nested values are always written without their own type key.
 */
public fun Tuple.toJsonObject(withType: Boolean): JsonObject {
  return JsonObject(buildMap<String, JsonElement> {
    if (withType) {
      put("type", JsonPrimitive("Tuple"))
    }
    this@toJsonObject.localId?.let { put("localId", JsonPrimitive(it)) }
    this@toJsonObject.locator?.let { put("locator", JsonPrimitive(it)) }
    this@toJsonObject.resultTypeName?.let { put("resultTypeName",
        JsonPrimitive(it.toString())) }
    // The key is present even when the backing list is null, holding an empty array in that case.
    put("annotation", JsonArray(this@toJsonObject._annotation?.map { it.toJsonObject(false) }
        ?: listOf()))
    this@toJsonObject.resultTypeSpecifier?.let { put("resultTypeSpecifier", it.toJsonObject(false))
        }
    put("element", JsonArray(this@toJsonObject._element?.map { it.toJsonObject(false) } ?:
        listOf()))
  })
}
