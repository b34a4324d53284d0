/*
 * Models an ELM aggregate expression that adds no fields of its own, and converts it to and from
 * XML element trees and JSON objects. Fluent with* setters assign one inherited field and return
 * the same instance typed as Mode, so chains keep the subtype. The two readers build a fresh Mode
 * and fill only what they find. The two writers emit only the scalars that are set, and recurse
 * into nested annotations, type specifiers and the source expression through those types' own
 * converters.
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
import org.cqframework.cql.shared.JsOnlyExport
import kotlin.collections.List

/**
 * Each override assigns a field on this instance and returns it, so it changes the receiver rather
 * than making a copy.
 */
@JsOnlyExport
open class Mode: AggregateExpression() {
    override fun withLocalId(value: String?): Mode {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): Mode {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Mode {
        this.resultTypeName = value
        return this
    }

    override fun withPath(value: String?): Mode {
        this.path = value
        return this
    }

    /**
     * toMutableList makes a new list, so the caller's list and this node's annotation list can
     * change independently; withSignature does the same.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): Mode {
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Mode {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): Mode {
        this.signature = values.toMutableList()
        return this
    }

    override fun withSource(value: Expression?): Mode {
        this.source = value
        return this
    }

    /**
     * Mode adds no fields, so equality is the inherited comparison plus a Mode type check.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Mode) {
            if (!super.equals(other)) {
                return false
            }
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        var result = 0
        // Matches equals by using only the inherited hash, so equal Modes hash alike.
        result = super.hashCode()
        return result
    }

    companion object
}

/**
 * Namespace prefixes declared on this element are merged over the parent's. A plain xmlns maps to
 * the empty prefix, because substringAfter with no colon returns the empty default, and xmlns:xsi
 * maps to xsi. With a parent map holding xsi and the element declaring xmlns="urn:hl7-org:elm:r1",
 * both prefixes are visible, and a prefix declared again here takes the element's value.
 */
fun Mode.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Mode {
  val namespaces = namespacesFromParent + xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
  .map { Pair(it.key.substringAfter(":", ""), it.value) }.toMap()

  // Check to see if the xsi:type attribute is present
  val xsiType = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key?.let { xmlElement.attributes["$it:type"] }
  return when (xsiType) {
  else -> Mode().apply {
      xmlElement.attributes["localId"]?.let { this.localId = it }

      xmlElement.attributes["locator"]?.let { this.locator = it }

      // The attribute value is a prefixed name resolved against the merged map, so its prefix must
      // be declared on this element or an ancestor.
      xmlElement.attributes["resultTypeName"]?.let { this.resultTypeName = xmlAttributeValueToQName(it, namespaces) }

      xmlElement.attributes["path"]?.let { this.path = it }

      // Children are matched by their resolved tag QName, and text nodes and unrecognised tags are
      // skipped. annotation and signature entries append in document order, while a repeated
      // resultTypeSpecifier or source overwrites the earlier one, so the last one wins.
      xmlElement.children.forEach {
        if (it is XmlNode.Element) {
          when ( xmlAttributeValueToQName(it.tagName, namespaces)) {
            QName("urn:hl7-org:elm:r1", "annotation") ->  this.annotation.add(CqlToElmBase.fromXmlElement(it, namespaces))
            QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") ->  this.resultTypeSpecifier = TypeSpecifier.fromXmlElement(it, namespaces)
            QName("urn:hl7-org:elm:r1", "signature") ->  this.signature.add(TypeSpecifier.fromXmlElement(it, namespaces))
            QName("urn:hl7-org:elm:r1", "source") ->  this.source = Expression.fromXmlElement(it, namespaces)
          }
        }
      }
    }
  }
}

/**
 * Writes a Mode under the tagName the caller chooses. withXsiType adds an xsi:type naming Mode,
 * and every nested child is written without one. Prefixes for attribute and tag names come from
 * namespaces and defaultNamespaces.
 */
fun Mode.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
  val attributes: MutableMap<String, String> = mutableMapOf()
  if (withXsiType) {
    attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Mode"), namespaces, defaultNamespaces)
  }

  this.localId?.let {
    attributes.put("localId", it)
  }

  this.locator?.let {
    attributes.put("locator", it)
  }

  this.resultTypeName?.let {
    attributes.put("resultTypeName", qNameToXmlAttributeValue(it, namespaces, defaultNamespaces))
  }

  this.path?.let {
    attributes.put("path", it)
  }

  val children: MutableList<XmlNode> = mutableListOf()
  // The nullable lists are read with ?. so a null list emits no child elements. Children appear in
  // the fixed order annotation, resultTypeSpecifier, signature, source.
  this._annotation?.forEach {
    children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
  }
  this.resultTypeSpecifier?.let {
    children += it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)
  }

  this._signature?.forEach {
    children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces))
  }
  this.source?.let {
    children += it.toXmlElement(QName("urn:hl7-org:elm:r1", "source"), false,  namespaces, defaultNamespaces)
  }

  return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

/**
 * Scalar keys are read only when the value is a JsonPrimitive other than JsonNull; values of any
 * other shape are ignored rather than rejected. Array entries that are not JSON objects are
 * dropped.
 */
fun Mode.Companion.fromJsonObject(jsonObject: JsonObject): Mode {
  val fhirType = jsonObject["type"]
  return when  {
    else -> Mode().apply {
      (jsonObject["localId"] as? JsonPrimitive)?.let {
        if (it !is JsonNull) {
          this.localId = it.content
        }
      }

      (jsonObject["locator"] as? JsonPrimitive)?.let {
        if (it !is JsonNull) {
          this.locator = it.content
        }
      }

      (jsonObject["resultTypeName"] as? JsonPrimitive)?.let {
        if (it !is JsonNull) {
          this.resultTypeName = jsonStringToQName(it.content)
        }
      }

      (jsonObject["path"] as? JsonPrimitive)?.let {
        if (it !is JsonNull) {
          this.path = it.content
        }
      }

      (jsonObject["annotation"] as? JsonArray)?.forEach {
        if (it is JsonObject) {
          this.annotation.add(CqlToElmBase.fromJsonObject(it))
        }
      }

      (jsonObject["resultTypeSpecifier"] as? JsonObject)?.let {
        this.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
      }

      (jsonObject["signature"] as? JsonArray)?.forEach {
        if (it is JsonObject) {
          this.signature.add(TypeSpecifier.fromJsonObject(it))
        }
      }

      (jsonObject["source"] as? JsonObject)?.let {
        this.source = Expression.fromJsonObject(it)
      }
    }
  }
}

/**
 * The scalar fields and the nested objects are left out when null, but annotation and signature
 * are always written, as an empty array when the list is null or empty. resultTypeName uses
 * QName.toString, which gives {namespace}localPart when a namespace is set.
 */
fun Mode.toJsonObject(withType: Boolean): JsonObject {
  val attribs = mutableMapOf<String, JsonElement>()
  if(withType) {
    attribs["type"] = JsonPrimitive("Mode")
  }

  this.localId?.let{
    attribs["localId"] = JsonPrimitive(it)
  }

  this.locator?.let{
    attribs["locator"] = JsonPrimitive(it)
  }

  this.resultTypeName?.let{
    attribs["resultTypeName"] = JsonPrimitive(it.toString())
  }

  this.path?.let{
    attribs["path"] = JsonPrimitive(it)
  }

  attribs["annotation"] = JsonArray((this._annotation?.map { it.toJsonObject(false) } ?: listOf()))
  this.resultTypeSpecifier?.let{
    attribs["resultTypeSpecifier"] = it.toJsonObject(false)
  }

  attribs["signature"] = JsonArray((this._signature?.map { it.toJsonObject(false) } ?: listOf()))
  this.source?.let{
    attribs["source"] = it.toJsonObject(false)
  }

  return JsonObject(attribs)
}
