/*
 * Converts IdentifierRef between XML element trees and JSON objects, in both directions. The XML
 * reader merges namespace declarations inherited from the parent with those on this element.
 * Prefixed attribute values and child tag names are resolved against that merged map, which is
 * also handed to the nested annotation and resultTypeSpecifier readers. Both writers emit non-null
 * scalar fields as attributes or entries, then the annotations, then the result type specifier.
 * Nested values are written without a type marker, and the top level adds one only when asked.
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

public fun IdentifierRef.Companion.fromXmlElement(xmlElement: XmlNode.Element,
      namespacesFromParent: Map<String, String>): IdentifierRef {
      // A bare xmlns is stored under the empty prefix, because substringAfter with an empty
      // default returns "" when there is no colon. xmlns:foo is stored under foo.
      val namespaceOverrides = xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }.map {
            it.key.substringAfter(":", "") to it.value }.toMap()
      // The right-hand map wins on duplicate keys, so a prefix redeclared here shadows the
      // parent's binding for this element and for everything read beneath it.
      val namespaces = namespacesFromParent + namespaceOverrides

      val xsiNsPrefix = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
      val xsiTypeAttribute = if (xsiNsPrefix != null) xmlElement.attributes["$xsiNsPrefix:type"] else null

      val ret = IdentifierRef()

      xmlElement.attributes["localId"]?.let { ret.localId = it }
      xmlElement.attributes["locator"]?.let { ret.locator = it }
      xmlElement.attributes["resultTypeName"]?.let { ret.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
      xmlElement.attributes["name"]?.let { ret.name = it }
      xmlElement.attributes["libraryName"]?.let { ret.libraryName = it }

      for (child in xmlElement.children) {
            // Text and other non-element nodes are skipped, and element children whose name
            // matches neither case below are ignored.
            if (child !is XmlNode.Element) {
                  continue
            }
            val childElementName = xmlAttributeValueToQName(child.tagName, namespaces)
            if (childElementName == QName("urn:hl7-org:elm:r1", "annotation")) {
                  // Each annotation element is appended in document order, so several annotations
                  // are all kept.
                  ret.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
                  continue
            }
            if (childElementName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
                  // This is a plain assignment, so if several resultTypeSpecifier elements appear,
                  // the last one wins.
                  ret.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
                  continue
            }
      }
      return ret
}

public fun IdentifierRef.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>,
      defaultNamespaces: Map<String, String>): XmlNode.Element {
      val attributes = mutableMapOf<String, String>()

      // Adds an xsi:type attribute naming IdentifierRef, so a reader can tell the concrete type
      // when the tag name alone does not say it.
      if (withXsiType) {
            attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces,
                  defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "IdentifierRef"), namespaces, defaultNamespaces)
      }

      this.localId?.let { attributes["localId"] = it }
      this.locator?.let { attributes["locator"] = it }
      this.resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces,
            defaultNamespaces) }
      this.name?.let { attributes["name"] = it }
      this.libraryName?.let { attributes["libraryName"] = it }

      val children = mutableListOf<XmlNode>()

      // Reads the backing field, so a null list emits no annotation children. Annotations are
      // written before the result type specifier.
      this._annotation?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
      this.resultTypeSpecifier?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }

      return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

public fun IdentifierRef.Companion.fromJsonObject(jsonObject: JsonObject): IdentifierRef {
      jsonObject["type"]?.also {
            if (it is JsonPrimitive && it.isString) {}
      }

      val ret = IdentifierRef()

      // JsonNull is itself a JsonPrimitive, so it has to be excluded explicitly. A non-string
      // primitive is taken by its content, so the number 5 becomes "5".
      jsonObject["localId"]?.also { n ->
            if (n is JsonPrimitive && n !is JsonNull) {
                  ret.localId = n.content
            }
      }
      jsonObject["locator"]?.also { n ->
            if (n is JsonPrimitive && n !is JsonNull) {
                  ret.locator = n.content
            }
      }
      jsonObject["resultTypeName"]?.also { n ->
            if (n is JsonPrimitive && n !is JsonNull) {
                  ret.resultTypeName = jsonStringToQName(n.content)
            }
      }
      jsonObject["name"]?.also { n ->
            if (n is JsonPrimitive && n !is JsonNull) {
                  ret.name = n.content
            }
      }
      jsonObject["libraryName"]?.also { n ->
            if (n is JsonPrimitive && n !is JsonNull) {
                  ret.libraryName = n.content
            }
      }
      jsonObject["annotation"]?.also { n ->
            if (n is JsonArray) {
                  for (v in n) {
                        // Array items that are not objects are skipped instead of failing the
                        // read.
                        if (v is JsonObject) {
                              ret.annotation.add(CqlToElmBase.fromJsonObject(v))
                        }
                  }
            }
      }
      jsonObject["resultTypeSpecifier"]?.also { n ->
            if (n is JsonObject) {
                  // A resultTypeSpecifier that is not an object is ignored and leaves the field
                  // null.
                  ret.resultTypeSpecifier = TypeSpecifier.fromJsonObject(n)
            }
      }
      return ret
}

public fun IdentifierRef.toJsonObject(withType: Boolean): JsonObject {
      val entries = mutableMapOf<String, JsonElement>()

      if (withType) {
            entries["type"] = JsonPrimitive("IdentifierRef")
      }

      this.localId?.also { entries["localId"] = JsonPrimitive(it) }
      this.locator?.also { entries["locator"] = JsonPrimitive(it) }
      // QName.toString gives the {namespaceURI}localPart form, or just localPart when the
      // namespace is empty.
      this.resultTypeName?.also { entries["resultTypeName"] = JsonPrimitive(it.toString()) }
      this.name?.also { entries["name"] = JsonPrimitive(it) }
      this.libraryName?.also { entries["libraryName"] = JsonPrimitive(it) }

      val any = _annotation

      // The annotation key is always written, as an empty array when no annotations are held.
      entries["annotation"] = JsonArray(any?.map { it.toJsonObject(false) } ?: listOf())
      this.resultTypeSpecifier?.also { entries["resultTypeSpecifier"] = it.toJsonObject(false) }
      return JsonObject(entries)
}
