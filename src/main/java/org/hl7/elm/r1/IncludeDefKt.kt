/*
 * Reads and writes IncludeDef nodes as XML elements and as JSON objects. The attributes localId,
 * locator, resultTypeName, localIdentifier, mediaType, path and version map to properties of the
 * same names. The annotation and resultTypeSpecifier children become nested nodes, parsed and
 * written through the CqlToElmBase and TypeSpecifier functions of the same names. The readers
 * resolve element names with the merged namespace map and pass over anything they do not
 * recognize, and the writers omit null fields.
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

public fun IncludeDef.Companion.fromXmlElement(
  xmlElement: XmlNode.Element,
  namespacesFromParent: Map<String, String>,
): IncludeDef {
  // Namespace declarations on this element override those inherited from the parent
  val namespaceOverrides =
      xmlElement.attributes
          .filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
          .map { it.key.substringAfter(":", "") to it.value }
          .toMap()
  // "xmlns" has been mapped to the empty key and "xmlns:p" to "p"; on a duplicate key the
  // right-hand map wins, so the local declaration takes effect.
  val namespaces = namespacesFromParent + namespaceOverrides
  // The first prefix bound to the XML Schema instance URI, so with xsi bound the attribute read is
  // "xsi:type".
  val xsiPrefix =
      namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
  val xsiType = xsiPrefix?.let { prefix -> xmlElement.attributes[prefix + ":type"] }

  val instance = IncludeDef()
  // Attributes are copied as raw strings, and an absent attribute leaves the property's default in
  // place.
  xmlElement.attributes["localId"]?.also { instance.localId = it }
  xmlElement.attributes["locator"]?.also { instance.locator = it }
  xmlElement.attributes["resultTypeName"]?.also {
    instance.resultTypeName = xmlAttributeValueToQName(it, namespaces)
  }
  xmlElement.attributes["localIdentifier"]?.also { instance.localIdentifier = it }
  xmlElement.attributes["mediaType"]?.also { instance.mediaType = it }
  xmlElement.attributes["path"]?.also { instance.path = it }
  xmlElement.attributes["version"]?.also { instance.version = it }
  // when compares resolved QNames by equals. Non-element nodes and unknown tags fall through;
  // annotations accumulate in document order, and a second resultTypeSpecifier replaces the first.
  xmlElement.children.forEach {
    if (it is XmlNode.Element) {
      when (xmlAttributeValueToQName(it.tagName, namespaces)) {
        QName("urn:hl7-org:elm:r1", "annotation") -> {
          instance.annotation.add(CqlToElmBase.fromXmlElement(it, namespaces))
        }
        QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> {
          instance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(it, namespaces)
        }
        else -> {}
      }
    }
  }
  return instance
}

/**
 * Writes attributes for the non-null scalar fields and child elements for annotations and the
 * result type specifier, all under the ELM namespace.
 */
public fun IncludeDef.toXmlElement(
  tagName: QName,
  withXsiType: Boolean,
  namespaces: Map<String, String>,
  defaultNamespaces: Map<String, String>,
): XmlNode.Element {
  val attributes: MutableMap<String, String> = mutableMapOf()
  if (withXsiType) {
    attributes[
        qNameToXmlAttributeValue(
            QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
            namespaces,
            defaultNamespaces,
        )] =
        qNameToXmlAttributeValue(
            QName("urn:hl7-org:elm:r1", "IncludeDef"),
            namespaces,
            defaultNamespaces,
        )
  }
  localId?.also { attributes["localId"] = it }
  locator?.also { attributes["locator"] = it }
  resultTypeName?.also {
    attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)
  }
  localIdentifier?.also { attributes["localIdentifier"] = it }
  // Reads the backing field, so the default media type is not written when it was never set.
  _mediaType?.also { attributes["mediaType"] = it }
  path?.also { attributes["path"] = it }
  version?.also { attributes["version"] = it }
  val children: MutableList<XmlNode> = mutableListOf()
  // Annotations are written before resultTypeSpecifier, each under the ELM annotation tag and
  // without xsi:type.
  _annotation?.forEach {
    children.add(
        it.toXmlElement(
            QName("urn:hl7-org:elm:r1", "annotation"),
            false,
            namespaces,
            defaultNamespaces,
        ),
    )
  }
  resultTypeSpecifier?.also {
    children.add(
        it.toXmlElement(
            QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"),
            false,
            namespaces,
            defaultNamespaces,
        ),
    )
  }
  return XmlNode.Element(
      qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
      attributes,
      children,
  )
}

/**
 * Scalars are read only from non-null JSON primitives, because JsonNull is a JsonPrimitive
 * subtype; nested values are read only from objects.
 */
public fun IncludeDef.Companion.fromJsonObject(jsonObject: JsonObject): IncludeDef {
  jsonObject["type"]?.also {
    if (it is JsonPrimitive && it.isString) {}
  }

  val instance = IncludeDef()
  jsonObject["localId"]?.also { if (it is JsonPrimitive && it !is JsonNull) instance.localId = it.content }
  jsonObject["locator"]?.also { if (it is JsonPrimitive && it !is JsonNull) instance.locator = it.content }
  jsonObject["resultTypeName"]?.also {
    if (it is JsonPrimitive && it !is JsonNull) instance.resultTypeName = jsonStringToQName(it.content)
  }
  jsonObject["localIdentifier"]?.also {
    if (it is JsonPrimitive && it !is JsonNull) instance.localIdentifier = it.content
  }
  // Assigned through the mediaType property, whereas both writers read the _mediaType backing
  // field.
  jsonObject["mediaType"]?.also { if (it is JsonPrimitive && it !is JsonNull) instance.mediaType = it.content }
  jsonObject["path"]?.also { if (it is JsonPrimitive && it !is JsonNull) instance.path = it.content }
  jsonObject["version"]?.also { if (it is JsonPrimitive && it !is JsonNull) instance.version = it.content }
  jsonObject["annotation"]?.also {
    if (it is JsonArray) {
      it.forEach { if (it is JsonObject) {
        instance.annotation.add(CqlToElmBase.fromJsonObject(it))
      } }
    }
  }
  jsonObject["resultTypeSpecifier"]?.also {
    if (it is JsonObject) instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
  }
  return instance
}

/**
 * mutableMapOf keeps insertion order, so keys come out as added: type, then the scalars,
 * annotation and resultTypeSpecifier.
 */
public fun IncludeDef.toJsonObject(withType: Boolean): JsonObject {
  val entries = mutableMapOf<String, JsonElement>()
  if (withType) {
    entries["type"] = JsonPrimitive("IncludeDef")
  }
  localId?.also { entries["localId"] = JsonPrimitive(it) }
  locator?.also { entries["locator"] = JsonPrimitive(it) }
  resultTypeName?.also { entries["resultTypeName"] = JsonPrimitive(it.toString()) }
  localIdentifier?.also { entries["localIdentifier"] = JsonPrimitive(it) }
  // As in the XML writer, the backing field is read, so a mediaType that was never set is left
  // out.
  _mediaType?.also { entries["mediaType"] = JsonPrimitive(it) }
  path?.also { entries["path"] = JsonPrimitive(it) }
  version?.also { entries["version"] = JsonPrimitive(it) }
  // annotation is always written, as an empty array when there are none.
  entries["annotation"] = JsonArray(_annotation?.map { it.toJsonObject(false) } ?: listOf())
  resultTypeSpecifier?.also { entries["resultTypeSpecifier"] = it.toJsonObject(false) }
  return JsonObject(entries)
}
