/*
 * Converts Total nodes between XML elements, JSON objects and the in-memory object, in both
 * directions. The readers build a fresh Total and copy over only the attributes or keys that are
 * present. They recurse into annotation and resultTypeSpecifier through the matching CqlToElmBase
 * and TypeSpecifier converters. The writers emit only non-null fields. The XML reader passes a
 * prefix-to-namespace-URI map down the tree so that prefixed attribute values and child tag names
 * resolve to QNames.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.serializing.jsonStringToQName
import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName
import org.cqframework.cql.shared.serializing.XmlNode
import org.hl7.cql_annotations.r1.CqlToElmBase
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

fun Total.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Total {
  // Collects this element's own namespace declarations keyed by prefix:
  // xmlns:elm="urn:hl7-org:elm:r1" yields key "elm", while a bare xmlns yields the empty key,
  // which holds the default namespace.
  var namespaces = xmlElement.attributes.entries.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }.associate { Pair(it.key.substringAfter(":", ""), it.value) }
  // The element's declarations sit on the right of the plus, so they override a parent binding of
  // the same prefix, as XML scoping requires.
  namespaces =  namespacesFromParent + namespaces
  val xsiPrefix = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
  val xsiType = if (xsiPrefix != null) xmlElement.attributes[xsiPrefix + ":" + "type"] else null
  return Total().also { newInstance ->
    xmlElement.attributes["localId"]?.let { newInstance.localId = it }
    xmlElement.attributes["locator"]?.let { newInstance.locator = it }
    xmlElement.attributes["resultTypeName"]?.let { newInstance.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
    xmlElement.attributes["scope"]?.let { newInstance.scope = it }
    // Children are matched by their resolved QName, so any prefix bound to the ELM namespace
    // works. Unrecognised children are ignored, each annotation child is appended, and if
    // resultTypeSpecifier repeats, the last one wins.
    xmlElement.children.filterIsInstance<XmlNode.Element>().forEach {
      when (xmlAttributeValueToQName(it.tagName, namespaces)) {
        QName("urn:hl7-org:elm:r1", "annotation") -> newInstance.annotation.add(CqlToElmBase.fromXmlElement(it, namespaces))
        QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> newInstance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(it, namespaces)
      }
    }
  }
}

fun Total.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>) : XmlNode.Element {
  val attributes = mutableMapOf<String, String>()
  if (withXsiType) {
    // Only the caller can request xsi:type for this element; the nested children below are always
    // written with false.
    attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Total"), namespaces, defaultNamespaces)
  }
  localId?.let { attributes["localId"] = it }
  locator?.let { attributes["locator"] = it }
  resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
  scope?.let { attributes["scope"] = it }
  val children = mutableListOf<XmlNode>()
  _annotation?.forEach { children += it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces) }
  resultTypeSpecifier?.let { children += it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces) }
  return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

/**
 * JsonNull is itself a JsonPrimitive, so each scalar key is checked against it explicitly. An
 * explicit null leaves the field unset rather than storing the text "null", and non-string
 * primitives such as numbers are kept as their content text.
 */
fun Total.Companion.fromJsonObject(jsonObject: JsonObject): Total {
  jsonObject["type"]?.let { if (it is JsonPrimitive && it.isString) {} }
  return Total().also { newInstance ->
    (jsonObject["localId"])?.let { if (it is JsonPrimitive && it !is JsonNull) newInstance.localId = it.content }
    (jsonObject["locator"])?.let { if (it is JsonPrimitive && it !is JsonNull) newInstance.locator = it.content }
    (jsonObject["resultTypeName"])?.let { if (it is JsonPrimitive && it !is JsonNull) newInstance.resultTypeName = jsonStringToQName(it.content) }
    (jsonObject["scope"])?.let { if (it is JsonPrimitive && it !is JsonNull) newInstance.scope = it.content }
    (jsonObject["annotation"])?.let { if (it is JsonArray) {
      // Array entries that are not JSON objects are skipped without error.
      it.forEach {
        if (it is JsonObject) newInstance.annotation.add(CqlToElmBase.fromJsonObject(it))
      }
    } }
    (jsonObject["resultTypeSpecifier"])?.let { if (it is JsonObject) newInstance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it) }
  }
}

fun Total.toJsonObject(withType: Boolean) : JsonObject {
  val result = mutableMapOf<String, JsonElement>()
  if (withType) {
    result["type"] = JsonPrimitive("Total")
  }
  localId?.let { result["localId"] = JsonPrimitive(it) }
  locator?.let { result["locator"] = JsonPrimitive(it) }
  // QName.toString writes the form {namespaceURI}localPart, or just the local part when the
  // namespace URI is empty.
  resultTypeName?.let { result["resultTypeName"] = JsonPrimitive(it.toString()) }
  scope?.let { result["scope"] = JsonPrimitive(it) }
  // The annotation key is always written, as an empty array when no annotations were ever set, so
  // the output never omits it.
  result["annotation"] = JsonArray(
    _annotation?.map { it.toJsonObject(false) } ?: listOf()
  )
  resultTypeSpecifier?.let { result["resultTypeSpecifier"] = it.toJsonObject(false) } 
  return JsonObject(result)
}
