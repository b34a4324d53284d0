/*
 * Converts a NotEqual node to and from XML element trees and JSON objects through four extension
 * functions. The XML reader merges the element's own namespace declarations with those inherited
 * from its parent. It uses that merged map to resolve the resultTypeName attribute and child tag
 * names, and passes the map down to the converters of nested annotation, type specifier and
 * operand nodes. The XML writer emits attributes first, then children in a fixed order:
 * annotation, resultTypeSpecifier, signature, operand. The JSON reader ignores keys whose values
 * have the wrong shape, and the JSON writer always emits the three list keys, even when they are
 * empty.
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

// Static extension functions
fun NotEqual.Companion.fromXmlElement(
   xmlElement: XmlNode.Element,
   namespacesFromParent: Map<String, String>
): NotEqual {
   // Only xmlns and xmlns:* attributes are collected here; every other attribute is read further
   // down by name.
   val namespaceAttributes = mutableMapOf<String, String>()
   xmlElement.attributes.forEach { (name, value) ->
      if (name == "xmlns" || name.startsWith("xmlns:")) {
         namespaceAttributes[name] = value
      }
   }
   // Each declaration is keyed by its prefix, so "xmlns:a" becomes "a" and a bare "xmlns" becomes
   // "". The right-hand map wins on duplicate keys, so a prefix redeclared on this element
   // overrides the parent's binding for this element and its children.
   val namespaces = namespacesFromParent +
      namespaceAttributes.entries
         .map { (name, uri) -> name.substringAfter(":", "") to uri }
         .toMap()

   // Picks the first prefix in map order that is bound to the XML Schema instance namespace, or
   // null when none is declared.
   val xsiNsName = namespaces.entries
      .firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
   xsiNsName?.let {
      val xsiType = xmlElement.attributes["$it:type"]
      xsiType?.let {
      }
   }

   // Fields are set only when the matching attribute or child is present; absent ones keep
   // whatever the constructor gives them.
   val obj = NotEqual()
   // Attributes
   xmlElement.attributes["localId"]?.let {
      obj.localId = it
   }
   xmlElement.attributes["locator"]?.let {
      obj.locator = it
   }
   xmlElement.attributes["resultTypeName"]?.let {
      // The attribute value is a prefixed name, which is resolved against the merged namespaces
      // rather than only the parent's.
      obj.resultTypeName = xmlAttributeValueToQName(it, namespaces)
   }

   // Elements and wrapper elements
   xmlElement.children.forEach { child ->
      when(child) {
        is XmlNode.Element -> {
          // Tags are matched by resolved namespace URI and local name, so any prefix bound to the
          // ELM namespace works. Unknown elements and text nodes are skipped.
          when(xmlAttributeValueToQName(child.tagName, namespaces)) {
             QName("urn:hl7-org:elm:r1", "annotation") -> obj.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
             // A single-valued field, so if more than one resultTypeSpecifier child is present,
             // the last one wins. The list fields on the other lines keep every child in document
             // order.
             QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> obj.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
             QName("urn:hl7-org:elm:r1", "signature") -> obj.signature.add(TypeSpecifier.fromXmlElement(child, namespaces))
             QName("urn:hl7-org:elm:r1", "operand") -> obj.operand.add(Expression.fromXmlElement(child, namespaces))
             else -> {} // Do nothing
          }
        }

        is XmlNode.Text -> {}
      }
   }
   return obj
}

fun NotEqual.toXmlElement(
   tagName: QName,
   withXsiType: Boolean,
   namespaces: Map<String, String>,
   defaultNamespaces: Map<String, String>
): XmlNode.Element {
   val attributes = mutableMapOf<String, String>()
   if (withXsiType) {
      // The attribute name and its value are both QNames rendered through the same namespace maps,
      // so the prefixes they use depend on those maps.
      attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "NotEqual"), namespaces, defaultNamespaces)
   }
   localId?.let { attributes["localId"] = it }
   locator?.let { attributes["locator"] = it }
   resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }

   val children = mutableListOf<XmlNode>()
   // A null backing list produces no children. Nested nodes are written with withXsiType false.
   this._annotation?.forEach {
      children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
   }
   resultTypeSpecifier?.let {
      children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
   }
   this._signature?.forEach {
      children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces))
   }
   this._operand?.forEach {
      children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces))
   }
   return XmlNode.Element(
      qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
      attributes,
      children
   )
}

fun NotEqual.Companion.fromJsonObject(jsonObject: JsonObject): NotEqual {
   val json_type = jsonObject["type"]
   if (json_type != null) {
      if (json_type is JsonPrimitive && json_type.isString) {
      }
   }
   val obj = NotEqual()
   // Properties
   jsonObject["localId"]?.let {
      // JsonNull is itself a JsonPrimitive, so it has to be excluded explicitly. The content of
      // any other primitive is taken as text, so the number 5 is stored as "5".
      json_localId ->
      if (json_localId is JsonPrimitive && json_localId !is JsonNull) {
         obj.localId = json_localId.content
      }
   }
   jsonObject["locator"]?.let {
      json_locator ->
      if (json_locator is JsonPrimitive && json_locator !is JsonNull) {
         obj.locator = json_locator.content
      }
   }
   jsonObject["resultTypeName"]?.let {
      json_resultTypeName ->
      if (json_resultTypeName is JsonPrimitive && json_resultTypeName !is JsonNull) {
         // This reads the string form written by toJsonObject, which uses QName.toString, for
         // example "{urn:hl7-org:elm:r1}Boolean".
         obj.resultTypeName = jsonStringToQName(json_resultTypeName.content)
      }
   }
   jsonObject["annotation"]?.let {
      json_annotation ->
      if (json_annotation is JsonArray) {
         // Array elements that are not objects are dropped without error.
         json_annotation.forEach {
            if (it is JsonObject) {
               obj.annotation.add(CqlToElmBase.fromJsonObject(it))
            }
         }
      }
   }
   jsonObject["resultTypeSpecifier"]?.let {
      json_resultTypeSpecifier ->
      if (json_resultTypeSpecifier is JsonObject) {
         obj.resultTypeSpecifier = TypeSpecifier.fromJsonObject(json_resultTypeSpecifier)
      }
   }
   jsonObject["signature"]?.let {
      json_signature ->
      if (json_signature is JsonArray) {
         json_signature.forEach {
            if (it is JsonObject) {
               obj.signature.add(TypeSpecifier.fromJsonObject(it))
            }
         }
      }
   }
   jsonObject["operand"]?.let {
      json_operand ->
      if (json_operand is JsonArray) {
         json_operand.forEach {
            if (it is JsonObject) {
               obj.operand.add(Expression.fromJsonObject(it))
            }
         }
      }
   }
   return obj
}

/**
 * When withType is true, a "type" discriminator with the value "NotEqual" is added. Nested objects
 * are always written without one.
 */
fun NotEqual.toJsonObject(withType: Boolean): JsonObject {
   val json = mutableMapOf<String, JsonElement>()
   if (withType) {
      json["type"] = JsonPrimitive("NotEqual")
   }
   localId?.let { prop_localId ->
      json["localId"] = JsonPrimitive(prop_localId)
   }
   locator?.let { prop_locator ->
      json["locator"] = JsonPrimitive(prop_locator)
   }
   resultTypeName?.let { prop_resultTypeName ->
      json["resultTypeName"] = JsonPrimitive(prop_resultTypeName.toString())
   }
   // A null list is written as an empty array rather than omitted, whereas resultTypeSpecifier
   // below is written only when non-null.
   json["annotation"] = JsonArray(this._annotation?.map {
      it.toJsonObject(false)
   } ?: emptyList())
   resultTypeSpecifier?.let { prop_resultTypeSpecifier ->
      json["resultTypeSpecifier"] = prop_resultTypeSpecifier.toJsonObject(false)
   }
   json["signature"] = JsonArray(this._signature?.map {
      it.toJsonObject(false)
   } ?: emptyList())
   json["operand"] = JsonArray(this._operand?.map {
      it.toJsonObject(false)
   } ?: emptyList())
   return JsonObject(json)
}
