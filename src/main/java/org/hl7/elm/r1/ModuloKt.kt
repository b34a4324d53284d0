/*
 * Converts Modulo nodes between an XML element tree and JSON objects, in both directions. The XML
 * reader merges this element's xmlns declarations into the prefix map it inherits, reads the
 * attributes, then routes each child element by its resolved qualified name into annotation,
 * resultTypeSpecifier, signature or operand. The XML writer emits the same fields back and hands
 * the namespace maps down to each child. The JSON pair does the same with object keys. Nested
 * values go through their own types' fromXmlElement/toXmlElement or fromJsonObject/toJsonObject.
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

public fun Modulo.Companion.fromXmlElement(
  xmlElement: XmlNode.Element,
  namespacesFromParent: Map<String, String>,
): Modulo {
 // A bare "xmlns" maps to the empty prefix, because substringAfter returns "" when there is no
 // colon. For example, "xmlns:a" gives prefix "a".
 val namespaceOverrides = xmlElement.attributes
     .filter { (name, _) ->
         name == "xmlns" || name.startsWith("xmlns:")
     }
     .map { (name, value) ->
       name.substringAfter(":", "") to value
     }
     .toMap()
 // On a shared prefix, the right-hand map wins, so declarations on this element override inherited
 // ones. The merged map is then passed down to every child.
 val namespaces = namespacesFromParent + namespaceOverrides

 // Finds whichever prefix is bound to the XML Schema instance namespace. If no prefix is bound to
 // it, this is null and so is xsiType.
 val xsiPrefix = namespaces.entries
    .find { (_, value) -> value == "http://www.w3.org/2001/XMLSchema-instance" }
    ?.key

 val xsiType = xsiPrefix
     ?.let { prefix -> xmlElement.attributes["$prefix:type"] }

 val instance: Modulo = Modulo().apply {
  xmlElement.attributes["localId"]?.let { this.localId = it }
  xmlElement.attributes["locator"]?.let { this.locator = it }
  // The QName is resolved with the merged map, so a prefix declared on this same element applies.
  xmlElement.attributes["resultTypeName"]?.let { this.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
}

 // filterIsInstance keeps only element children, so text and other node kinds are dropped.
 xmlElement.children
     .filterIsInstance<XmlNode.Element>()
     .forEach { childElement ->
       val nodeName = xmlAttributeValueToQName(childElement.tagName, namespaces)
       // Matching is by namespace URI and local name, not by prefix. Children with any other name
       // fall through the when and are ignored without error.
       when(nodeName) {
         // Repeated list elements are appended in document order.
         QName("urn:hl7-org:elm:r1", "annotation") -> instance.annotation
             .add(CqlToElmBase.fromXmlElement(childElement, namespaces))
         // This is a single-valued field, so if the element repeats, the last occurrence wins.
         QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> instance.resultTypeSpecifier = 
             TypeSpecifier.fromXmlElement(childElement, namespaces)
         QName("urn:hl7-org:elm:r1", "signature") -> instance.signature
             .add(TypeSpecifier.fromXmlElement(childElement, namespaces))
         QName("urn:hl7-org:elm:r1", "operand") -> instance.operand
             .add(Expression.fromXmlElement(childElement, namespaces))
       }
     }

  return instance
}

public fun Modulo.toXmlElement(
  tagName: QName,
  withXsiType: Boolean,
  namespaces: Map<String, String>,
  defaultNamespaces: Map<String, String>,
): XmlNode.Element {

 // The xsi:type attribute is written only when withXsiType is true. Both its name and its value
 // are turned into prefixed strings through the namespace maps.
 val attributes: MutableMap<String, String> = mutableMapOf<String, String>().apply {
     if(withXsiType) {
            put(
                qNameToXmlAttributeValue(
                    QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
                    namespaces,
                    defaultNamespaces
                ),
                qNameToXmlAttributeValue(
                    QName("urn:hl7-org:elm:r1", "Modulo"),
                    namespaces,
                    defaultNamespaces,
                )
            )
     }
     this@toXmlElement.localId?.let { put("localId", it) }
     this@toXmlElement.locator?.let { put("locator", it) }
     this@toXmlElement.resultTypeName?.let { put("resultTypeName", qNameToXmlAttributeValue(it, namespaces, defaultNamespaces))}
 }
 val children = mutableListOf<XmlNode>()
  // Children are written in a fixed order: annotation, resultTypeSpecifier, signature, operand. A
  // null backing list writes nothing, and every child is written with withXsiType false.
  this@toXmlElement._annotation?.forEach { children.add(it.toXmlElement(
      QName("urn:hl7-org:elm:r1","annotation"),
      false,
      namespaces,
      defaultNamespaces,
  )) }
  this@toXmlElement.resultTypeSpecifier?.let { children.add(it.toXmlElement(
      QName("urn:hl7-org:elm:r1","resultTypeSpecifier"),
      false,
      namespaces,
      defaultNamespaces,
  )) }
  this@toXmlElement._signature?.forEach { children.add(it.toXmlElement(
      QName("urn:hl7-org:elm:r1","signature"),
      false,
      namespaces,
      defaultNamespaces,
  )) }
  this@toXmlElement._operand?.forEach { children.add(it.toXmlElement(
      QName("urn:hl7-org:elm:r1","operand"),
      false,
      namespaces,
      defaultNamespaces,
  )) }

 return XmlNode.Element(
     tagName = qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
     attributes = attributes,
     children = children, )
}

public fun Modulo.Companion.fromJsonObject(jsonObject: JsonObject): Modulo {

 jsonObject["type"]?.let {
   if (it is JsonPrimitive && it.isString) {
     // The type name is read but not used here.
   }
 }

 val instance = Modulo().apply {
  jsonObject["localId"]?.let {
   // JsonNull is itself a JsonPrimitive, so it is excluded explicitly. A number or boolean would
   // be stored as its content text.
   if (it is JsonPrimitive && it !is JsonNull) this.localId = it.content
  }
  jsonObject["locator"]?.let {
   if (it is JsonPrimitive && it !is JsonNull) this.locator = it.content
  }
  jsonObject["resultTypeName"]?.let {
   if (it is JsonPrimitive && it !is JsonNull) this.resultTypeName = jsonStringToQName(it.content)
  }
}
 (jsonObject["annotation"] as? JsonArray)?.forEach {
  // Array items that are not objects are skipped.
  if(it is JsonObject) {
    instance.annotation.add(CqlToElmBase.fromJsonObject(it))
  }
 }
 (jsonObject["resultTypeSpecifier"] as? JsonObject)?.let {
  instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
 }
 (jsonObject["signature"] as? JsonArray)?.forEach {
  if(it is JsonObject) {
    instance.signature.add(TypeSpecifier.fromJsonObject(it))
  }
 }
 (jsonObject["operand"] as? JsonArray)?.forEach {
  if(it is JsonObject) {
    instance.operand.add(Expression.fromJsonObject(it))
  }
 }

  return instance
}

public fun Modulo.toJsonObject(withType: Boolean): JsonObject {

 val entries: MutableMap<String, JsonElement> = mutableMapOf<String, JsonElement>().apply {
     if(withType) {
        // Nested values are always written with withType false, so only this top-level object gets
        // "type".
        put("type", JsonPrimitive("Modulo"))
     }
     this@toJsonObject.localId?.let { put("localId", JsonPrimitive(it)) }
     this@toJsonObject.locator?.let { put("locator", JsonPrimitive(it)) }
     // QName.toString gives the "{namespaceURI}localPart" form, which the reader turns back into a
     // QName with jsonStringToQName.
     this@toJsonObject.resultTypeName?.let { put("resultTypeName", JsonPrimitive(it.toString())) }
 }

  val annotationElements = this@toJsonObject._annotation?.map {
    it.toJsonObject(false)
  } ?: emptyList()
  // A null list is still written, as an empty array, whereas a null resultTypeSpecifier is left
  // out entirely.
  entries["annotation"] = JsonArray(annotationElements)

  this@toJsonObject.resultTypeSpecifier?.let { entries["resultTypeSpecifier"] = it.toJsonObject(false) }

  val signatureElements = this@toJsonObject._signature?.map {
    it.toJsonObject(false)
  } ?: emptyList()
  entries["signature"] = JsonArray(signatureElements)

  val operandElements = this@toJsonObject._operand?.map {
    it.toJsonObject(false)
  } ?: emptyList()
  entries["operand"] = JsonArray(operandElements)

 return JsonObject(entries)
}
