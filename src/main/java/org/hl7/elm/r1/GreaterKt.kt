/*
 * Converts a Greater expression node to and from generic XML and JSON trees. Reading XML merges
 * the element's own xmlns declarations over the parent's map, reads three scalar attributes, then
 * sends each child element to a nested reader chosen by its qualified name. That merged map is
 * passed down, so every child resolves prefixes in its own scope. The JSON reader skips any entry
 * whose value has the wrong JSON kind. Both writers emit children in a fixed order: annotation,
 * resultTypeSpecifier, signature, operand.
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

fun Greater.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>
): Greater {
    // A bare "xmlns" key has no colon, so substringAfter returns the fallback "" and the default
    // namespace is stored under the empty prefix; "xmlns:a" is stored under "a".
    val namespaceOverrides = xmlElement.attributes
        .filterKeys { key -> key == "xmlns" || key.startsWith("xmlns:") }
        .mapKeys { (key, _) -> key.substringAfter(":", "") }
    
    // On a shared prefix the element's own declaration replaces the parent's. The parent's map is
    // left unchanged because plus builds a new map.
    val namespaces = namespacesFromParent.plus(namespaceOverrides)

    // this looks up the appropriate nsPrefix to check for the xsi:type attribute
    val xsiPrefix = namespaces.entries.firstOrNull { (_, value) -> value == "http://www.w3.org/2001/XMLSchema-instance" }
        ?.key
    // Without a prefix bound to the XML Schema instance namespace, type stays null; with "xsi"
    // bound, the attribute read is "xsi:type".
    val type =  xsiPrefix?.let { xsiPrefix -> xmlElement.attributes["${xsiPrefix}:type"] }
    if (type != null) {
      // TODO check type against self
    }

    val instance = Greater()

    xmlElement.attributes["localId"]?.let { value -> instance.withLocalId(value) }
    xmlElement.attributes["locator"]?.let { value -> instance.withLocator(value) }
    // The value may carry a prefix, so it is resolved against the merged map, including
    // declarations made on this element.
    xmlElement.attributes["resultTypeName"]
        ?.let { value -> xmlAttributeValueToQName(value, namespaces) }
        ?.let { value -> instance.withResultTypeName(value) }
    
    // Text and other non-element nodes are skipped, and elements with unknown names are silently
    // ignored; list children are added in document order.
    xmlElement.children.forEach { childNode -> 
        if (childNode is XmlNode.Element) {
            // The match is on namespace URI and local name, so any prefix bound to
            // "urn:hl7-org:elm:r1" matches, not only the default namespace.
            val nameQ = xmlAttributeValueToQName(childNode.tagName, namespaces)
            if (nameQ == QName("urn:hl7-org:elm:r1", "annotation")) {
                val value = CqlToElmBase.fromXmlElement(childNode, namespaces)
                instance.annotation.add(value)
            } else if (nameQ == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
                val value = TypeSpecifier.fromXmlElement(childNode, namespaces)
                instance.withResultTypeSpecifier(value)
            } else if (nameQ == QName("urn:hl7-org:elm:r1", "signature")) {
                val value = TypeSpecifier.fromXmlElement(childNode, namespaces)
                instance.signature.add(value)
            } else if (nameQ == QName("urn:hl7-org:elm:r1", "operand")) {
                val value = Expression.fromXmlElement(childNode, namespaces)
                instance.operand.add(value)
            }
        }
    }

    return instance
}


/**
 * The caller picks the tag name, so the same node can be written under any element name. Nested
 * children are always written with withXsiType false.
 */
fun Greater.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element {
  val attributes = mutableMapOf<String, String>()

  if (withXsiType) {
    // Always write the xsi namespace with tag name as 'type'
    val xsiTypeAttr = qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)
    // The attribute name and its value both get their prefixes from the supplied namespace maps
    // rather than from fixed text.
    val xsiTypeValue = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Greater"), namespaces, defaultNamespaces)
    attributes[xsiTypeAttr] = xsiTypeValue
  }

  this.localId?.also { value -> attributes["localId"] = value }
  this.locator?.also { value -> attributes["locator"] = value }
  this.resultTypeName?.also { value -> attributes["resultTypeName"] = qNameToXmlAttributeValue(value, namespaces, defaultNamespaces) }
  
  val children = mutableListOf<XmlNode>()
  // This reads the nullable backing list, so a null list writes no annotation elements.
  this._annotation?.forEach { childValue -> 
      children += childValue.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)
  }
  this.resultTypeSpecifier?.also { item -> children += item.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces) }
  this._signature?.forEach { childValue -> 
      children += childValue.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces)
  }
  this._operand?.forEach { childValue -> 
      children += childValue.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces)
  }
  // The tag name is also converted from a QName to prefixed text through the same maps.
  return XmlNode.Element(
      tagName = qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
      attributes = attributes,
      children = children
  )
}

fun Greater.Companion.fromJsonObject(
    jsonObject: JsonObject
): Greater {
    // The "type" entry is looked up, but it never changes the result: a Greater is always built.
    val type = jsonObject["type"]
    if (type != null) {
        if (type is JsonPrimitive) {
            if (type.isString) {
                // TODO check for a inherited or equivalent type
            }
        }
    }

    val instance = Greater()
    // JsonNull is itself a JsonPrimitive and its content is the text "null", so the second check
    // stops a null from being stored as that string.
    jsonObject["localId"]?.also { value ->
        if (value is JsonPrimitive && value !is JsonNull) {
            instance.withLocalId(value.content)
        }
    }
    jsonObject["locator"]?.also { value ->
        if (value is JsonPrimitive && value !is JsonNull) {
            instance.withLocator(value.content)
        }
    }
    jsonObject["resultTypeName"]?.also { value ->
        if (value is JsonPrimitive && value !is JsonNull) {
            instance.withResultTypeName(jsonStringToQName(value.content))
        }
    }

    // A non-array value, or an array item that is not an object, is dropped without error.
    jsonObject["annotation"]?.also { annotationArray ->
        if (annotationArray is JsonArray) {
            annotationArray.forEach { annotationUnknown -> 
                if (annotationUnknown is JsonObject) {
                    val annotation = CqlToElmBase.fromJsonObject(annotationUnknown)
                    instance.annotation.add(annotation)
                }
            }
        }
    }
    jsonObject["resultTypeSpecifier"]?.also { resultTypeSpecifierUnknown ->
        if (resultTypeSpecifierUnknown is JsonObject) {
            val resultTypeSpecifier = TypeSpecifier.fromJsonObject(resultTypeSpecifierUnknown)
            instance.withResultTypeSpecifier(resultTypeSpecifier)
        }
    }
    jsonObject["signature"]?.also { signatureArray ->
        if (signatureArray is JsonArray) {
            signatureArray.forEach { signatureUnknown -> 
                if (signatureUnknown is JsonObject) {
                    val signature = TypeSpecifier.fromJsonObject(signatureUnknown)
                    instance.signature.add(signature)
                }
            }
        }
    }
    jsonObject["operand"]?.also { operandArray ->
        if (operandArray is JsonArray) {
            operandArray.forEach { operandUnknown -> 
                if (operandUnknown is JsonObject) {
                    val operand = Expression.fromJsonObject(operandUnknown)
                    instance.operand.add(operand)
                }
            }
        }
    }
    return instance
}

/**
 * Scalar fields are left out when they are null, but the three list fields are always written.
 */
fun Greater.toJsonObject(
  withType: Boolean
): JsonObject {
    val jsonObjectBuilder = mutableMapOf<String, JsonElement>()
    if (withType) {
      // Only requested callers get the discriminator; nested children are written with false.
      jsonObjectBuilder["type"] = JsonPrimitive("Greater")
    }

    this.localId?.also { value ->
      jsonObjectBuilder["localId"] = JsonPrimitive(value)
    }
    this.locator?.also { value ->
      jsonObjectBuilder["locator"] = JsonPrimitive(value)
    }
    // QName.toString gives "{uri}local" when there is a namespace, e.g. QName("urn:x", "Integer")
    // becomes "{urn:x}Integer", and just "Integer" when there is none.
    this.resultTypeName?.also { value ->
      jsonObjectBuilder["resultTypeName"] = JsonPrimitive(value.toString())
    }
    
    // Through orEmpty, a null list writes "annotation": [], and the reader then adds nothing.
    val annotation = this._annotation?.map { annotation -> annotation.toJsonObject(false) }.orEmpty()
    jsonObjectBuilder["annotation"] = JsonArray(annotation)
    this.resultTypeSpecifier?.also { value ->
      jsonObjectBuilder["resultTypeSpecifier"] = value.toJsonObject(false)
    }
    
    val signature = this._signature?.map { signature -> signature.toJsonObject(false) }.orEmpty()
    jsonObjectBuilder["signature"] = JsonArray(signature)
    
    val operand = this._operand?.map { operand -> operand.toJsonObject(false) }.orEmpty()
    jsonObjectBuilder["operand"] = JsonArray(operand)
    
    return JsonObject(jsonObjectBuilder)
}
