/*
 * Converts ConvertsToInteger nodes between ELM XML element trees and JSON objects, in both
 * directions. Each reader starts from an empty ConvertsToInteger and fills only the properties it
 * finds, skipping anything with an unknown name or the wrong shape. Each writer emits only
 * non-null properties and hands nested values to the matching extension functions of their own
 * types, always without a type marker. XML reading passes a prefix-to-namespace map down the tree
 * so that QName-valued attributes and tag names resolve against the declarations in scope.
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
import org.cqframework.cql.shared.serializing.XmlNode.Element
import org.hl7.cql_annotations.r1.CqlToElmBase
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement

public fun ConvertsToInteger.Companion.fromXmlElement(xmlElement: Element, namespacesFromParent: kotlin.collections.Map<kotlin.String, kotlin.String>): ConvertsToInteger {
      // Adds this element's namespace declarations to the inherited ones, keyed by prefix: xmlns
      // is stored under the empty prefix and xmlns:a under a. Entries declared here replace the
      // parent's entries for the same prefix, as XML scoping requires.
      val namespaces = namespacesFromParent + xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }.map { it.key.substringAfter(":", "") to it.value }.toMap()
      val xsiMap = namespaces.entries.firstOrNull{ it.value == "http://www.w3.org/2001/XMLSchema-instance" }
      xsiMap?.key?.let { xsiPrefix ->
        xmlElement.attributes["$xsiPrefix:type"]?.let { typeAttribute ->
        }
      }
      val result = ConvertsToInteger()
      xmlElement.attributes["localId"]?.let { result.localId = it }
      xmlElement.attributes["locator"]?.let { result.locator = it }
      // The attribute text is a prefixed name, so it is resolved with the merged map; a value such
      // as t:Integer needs t to be declared on this element or an ancestor.
      xmlElement.attributes["resultTypeName"]?.let { result.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
      xmlElement.children.forEach { node ->
        when(node) {
          is Element -> {
            // Child tags are also resolved to QNames, so matching works whatever prefix the
            // document uses. Children with other names, and nodes that are not elements, are
            // skipped.
            val qName = xmlAttributeValueToQName(node.tagName, namespaces)
            when(qName) {
              // Repeated annotation and signature children accumulate in document order. A
              // repeated resultTypeSpecifier or operand keeps only the last one read.
              QName("urn:hl7-org:elm:r1", "annotation") -> result.annotation.add(CqlToElmBase.fromXmlElement(node, namespaces))
              QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> result.resultTypeSpecifier = TypeSpecifier.fromXmlElement(node, namespaces)
              QName("urn:hl7-org:elm:r1", "signature") -> result.signature.add(TypeSpecifier.fromXmlElement(node, namespaces))
              QName("urn:hl7-org:elm:r1", "operand") -> result.operand = Expression.fromXmlElement(node, namespaces)
            }
          }
          else -> Unit
        }
      }
      return result
    }

public fun ConvertsToInteger.toXmlElement(tagName: javax.xml.namespace.QName, withXsiType: kotlin.Boolean, namespaces: kotlin.collections.Map<kotlin.String, kotlin.String>, defaultNamespaces: kotlin.collections.Map<kotlin.String, kotlin.String>): Element {
      val attributes = mutableMapOf<String, String>()
      // When withXsiType is set, an xsi:type attribute names this type. Nested children are always
      // written with false.
      if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "ConvertsToInteger"), namespaces, defaultNamespaces)
      }
      localId?.let { attributes.set("localId", it) }
      locator?.let { attributes.set("locator", it) }
      resultTypeName?.let { attributes.set("resultTypeName", qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)) }
      val children = mutableListOf<XmlNode>()
      // Children are written in a fixed order (annotation, resultTypeSpecifier, signature,
      // operand), whatever order they were read in. A null backing list produces no children.
      _annotation?.let { it.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) } }
      resultTypeSpecifier?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
      _signature?.let { it.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces)) } }
      operand?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces)) }
      return Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
    }

public fun ConvertsToInteger.Companion.fromJsonObject(jsonObject: JsonObject): ConvertsToInteger {
      jsonObject["type"]?.let { element ->
        when(element) {
          is JsonPrimitive -> {
            if (element.isString) {
            }
          }
          else -> Unit
        }
      }
      val result = ConvertsToInteger()
      jsonObject["localId"]?.let {
        when(it) {
          is JsonPrimitive -> {
            // JsonNull is itself a JsonPrimitive, so it is excluded here to leave the property
            // null. A numeric value such as 7 still becomes the string 7 through content.
            if (it !is JsonNull) result.localId = it.content
          }
          else -> Unit
        }
      }
      jsonObject["locator"]?.let {
        when(it) {
          is JsonPrimitive -> {
            if (it !is JsonNull) result.locator = it.content
          }
          else -> Unit
        }
      }
      jsonObject["resultTypeName"]?.let {
        when(it) {
          is JsonPrimitive -> {
            if (it !is JsonNull) result.resultTypeName = jsonStringToQName(it.content)
          }
          else -> Unit
        }
      }
      jsonObject["annotation"]?.let {
            when(it) {
              is JsonArray -> {
                // Array entries that are not objects are dropped instead of failing the whole
                // read; the same holds for signature below.
                it.forEach {
                  when(it) {
                    is JsonObject -> {
                      result.annotation.add(CqlToElmBase.fromJsonObject(it))
                    }
                    else -> Unit
                  }
                }
              }
              else -> Unit
            }
          }
      jsonObject["resultTypeSpecifier"]?.let {
            when(it) {
              is JsonObject -> {
                result.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
              }
              else -> Unit
            }
          }
      jsonObject["signature"]?.let {
            when(it) {
              is JsonArray -> {
                it.forEach {
                  when(it) {
                    is JsonObject -> {
                      result.signature.add(TypeSpecifier.fromJsonObject(it))
                    }
                    else -> Unit
                  }
                }
              }
              else -> Unit
            }
          }
      jsonObject["operand"]?.let {
            when(it) {
              is JsonObject -> {
                result.operand = Expression.fromJsonObject(it)
              }
              else -> Unit
            }
          }
      return result
    }

public fun ConvertsToInteger.toJsonObject(withType: kotlin.Boolean): JsonObject {
      val tuples = mutableMapOf<String, JsonElement>()
      if (withType) {
        tuples["type"] = JsonPrimitive("ConvertsToInteger")
      }
      localId?.let { tuples["localId"] = JsonPrimitive(it) }
      locator?.let { tuples["locator"] = JsonPrimitive(it) }
      // QName.toString gives the {namespace}localPart form, or only the local part when the
      // namespace is empty, instead of a prefixed name.
      resultTypeName?.let { tuples["resultTypeName"] = JsonPrimitive(it.toString()) }
      // Unlike the XML output, a null annotation or signature backing list still yields an empty
      // array, so these two keys are always present.
      _annotation?.let { tuples["annotation"] = JsonArray(it.map { it.toJsonObject(false) }) } ?: run { tuples["annotation"] = JsonArray(listOf()) }
      resultTypeSpecifier?.let { tuples["resultTypeSpecifier"] = it.toJsonObject(false) }
      _signature?.let { tuples["signature"] = JsonArray(it.map { it.toJsonObject(false) }) } ?: run { tuples["signature"] = JsonArray(listOf()) }
      operand?.let { tuples["operand"] = it.toJsonObject(false) }
      return JsonObject(tuples)
    }
