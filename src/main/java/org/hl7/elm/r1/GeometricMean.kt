/*
 * Models an ELM aggregate expression node and converts it to and from XML and JSON. The class adds
 * no state: its with* methods set inherited properties and return the same instance for chaining.
 * fromXmlElement and fromJsonObject build an empty node and fill attributes, then child values,
 * handing nested values to each type's own converter. toXmlElement and toJsonObject write the same
 * fields back in the same order. The JSON writer emits annotation and signature arrays even when
 * empty, while the XML writer omits them.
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
import org.cqframework.cql.shared.JsOnlyExport
import kotlin.collections.List

/**
 * All state lives in AggregateExpression; each override narrows the return type to GeometricMean
 * so a chain of with* calls keeps the concrete type.
 */
@JsOnlyExport
open class GeometricMean: AggregateExpression() {
    override fun withLocalId(value: String?): GeometricMean {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): GeometricMean {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): GeometricMean {
        this.resultTypeName = value
        return this
    }

    override fun withPath(value: String?): GeometricMean {
        this.path = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): GeometricMean {
        // toMutableList builds a new list, so later edits to the caller's list do not reach this
        // node, and the parsers can add to it.
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): GeometricMean {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): GeometricMean {
        this.signature = values.toMutableList()
        return this
    }

    override fun withSource(value: Expression?): GeometricMean {
        this.source = value
        return this
    }

    /**
     * GeometricMean adds no fields, so equality is the inherited comparison plus a GeometricMean type check.
     */
    override fun equals(other: Any?): Boolean {
        if (other is GeometricMean) {
            if (!super.equals(other)) {
                return false
            }
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        var result = 0
        // Matches equals by using only the inherited hash, so equal GeometricMeans hash alike.
        result = super.hashCode()
        return result
    }

    companion object
}

/**
 * namespacesFromParent maps prefixes to URIs from enclosing elements; an xmlns declaration becomes
 * key "" and xmlns:x becomes "x", and a prefix declared here replaces the parent's because the
 * right-hand map of + wins.
 */
public fun GeometricMean.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent:
    Map<String, String>): GeometricMean {
  // Parse namespace attributes from the current element and merge it with the namespaces map from
  // the parent, if any.
  val namespaces = namespacesFromParent + xmlElement.attributes.filter { it.key == "xmlns" ||
      it.key.startsWith("xmlns:") }.map { it.key.substringAfter(":", "") to it.value }.toMap()

  // Look up the xsi:type of the element; it is not used for this concrete type.
  val xsiPrefix = namespaces.filter { (_, namespace) -> namespace ==
      "http://www.w3.org/2001/XMLSchema-instance" }.keys.firstOrNull()

  if (xsiPrefix != null) {
    val xsiTypeValue = xmlElement.attributes[xsiPrefix + ":type"]

    if (xsiTypeValue != null) {
    }
  }

  // Attributes absent from the element leave their properties null.
  val result = GeometricMean()
  // Parse attributes in declared order

  xmlElement.attributes["localId"]?.let { attributeValue ->
    result.localId = attributeValue
  }

  xmlElement.attributes["locator"]?.let { attributeValue ->
    result.locator = attributeValue
  }

  // Uses the merged map so a prefix declared on this same element resolves.
  xmlElement.attributes["resultTypeName"]?.let { attributeValue ->
    result.resultTypeName = xmlAttributeValueToQName(attributeValue, namespaces)
  }

  xmlElement.attributes["path"]?.let { attributeValue ->
    result.path = attributeValue
  }

  // Parse child elements in declared order

  xmlElement.children.forEach { child ->
    when (child) {
      is XmlNode.Element -> {
        // Only four tags in the ELM namespace are recognised; any other element, and any
        // non-element node, is ignored. Repeated annotation or signature children append in
        // document order, while a repeated resultTypeSpecifier or source keeps the last one.
        val childTag = xmlAttributeValueToQName(child.tagName, namespaces)
        when (childTag) {
          QName("urn:hl7-org:elm:r1", "annotation") -> {
            result.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
          }
          QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> {
            result.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
          }
          QName("urn:hl7-org:elm:r1", "signature") -> {
            result.signature.add(TypeSpecifier.fromXmlElement(child, namespaces))
          }
          QName("urn:hl7-org:elm:r1", "source") -> {
            result.source = Expression.fromXmlElement(child, namespaces)
          }
        }
      }
      else -> {}
    }
  }
  return result
}

/**
 * withXsiType adds an xsi:type naming GeometricMean; nested values here are written with false,
 * and the same namespaces and defaultNamespaces maps produce every prefixed name.
 */
public fun GeometricMean.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces:
    Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
  val xmlAttributes: MutableMap<String, String> = mutableMapOf()

  if (withXsiType) {
    xmlAttributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance",
        "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1",
        "GeometricMean"), namespaces, defaultNamespaces)
  }
  this.localId?.let {
    xmlAttributes["localId"] = it
  }
  this.locator?.let {
    xmlAttributes["locator"] = it
  }
  this.resultTypeName?.let {
    xmlAttributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)
  }
  this.path?.let {
    xmlAttributes["path"] = it
  }

  val xmlChildren: MutableList<XmlNode> = mutableListOf()
  // A null list writes no children, and an empty list writes none either.
  this._annotation?.let { list ->
    list.forEach {
      xmlChildren.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces,
          defaultNamespaces))
    }
  }
  this.resultTypeSpecifier?.let {
    xmlChildren.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces,
        defaultNamespaces))
  }
  this._signature?.let { list ->
    list.forEach {
      xmlChildren.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces,
          defaultNamespaces))
    }
  }
  this.source?.let {
    xmlChildren.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "source"), false, namespaces,
        defaultNamespaces))
  }
  // The tag name is rendered through the same namespace maps as the xsi:type attribute.
  return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), xmlAttributes,
      xmlChildren)
}

/**
 * Attribute values are read only from JSON primitives; an object or array in an attribute slot is
 * skipped. A number is kept as its text, so "localId": 5 gives "5".
 */
public fun GeometricMean.Companion.fromJsonObject(jsonObject: JsonObject): GeometricMean {
  // The type discriminator is read but not used for this concrete type.
  jsonObject["type"]?.let { jsonElement ->
    if (jsonElement is JsonPrimitive && jsonElement.isString) {
    }
  }

  val result = GeometricMean()
  // Parse attributes in declared order

  jsonObject["localId"]?.let { jsonElement ->
    when (jsonElement) {
      is JsonPrimitive -> {
        // JsonNull is itself a JsonPrimitive whose content is the text "null"; without this check
        // a JSON null would set localId to "null" instead of leaving it unset.
        if (jsonElement !is JsonNull) {
          result.localId = jsonElement.content
        }
      }
      else -> {}
    }
  }

  jsonObject["locator"]?.let { jsonElement ->
    when (jsonElement) {
      is JsonPrimitive -> {
        if (jsonElement !is JsonNull) {
          result.locator = jsonElement.content
        }
      }
      else -> {}
    }
  }

  jsonObject["resultTypeName"]?.let { jsonElement ->
    when (jsonElement) {
      is JsonPrimitive -> {
        if (jsonElement !is JsonNull) {
          // Reads the text that toJsonObject writes with QName.toString.
          result.resultTypeName = jsonStringToQName(jsonElement.content)
        }
      }
      else -> {}
    }
  }

  jsonObject["path"]?.let { jsonElement ->
    when (jsonElement) {
      is JsonPrimitive -> {
        if (jsonElement !is JsonNull) {
          result.path = jsonElement.content
        }
      }
      else -> {}
    }
  }

  // Parse children in declared order

  jsonObject["annotation"]?.let { jsonElement ->
    when (jsonElement) {
      is JsonArray -> {
        // Array entries that are not objects are dropped without error.
        jsonElement.forEach {
          when (it) {
            is JsonObject -> {
              result.annotation.add(CqlToElmBase.fromJsonObject(it))
            }
            else -> {}
          }
        }
      }
      else -> {}
    }
  }

  // A value that is not an object, including null, leaves resultTypeSpecifier unset.
  jsonObject["resultTypeSpecifier"]?.let { jsonElement ->
    when (jsonElement) {
      is JsonObject -> {
        result.resultTypeSpecifier = TypeSpecifier.fromJsonObject(jsonElement)
      }
      else -> {}
    }
  }

  jsonObject["signature"]?.let { jsonElement ->
    when (jsonElement) {
      is JsonArray -> {
        jsonElement.forEach {
          when (it) {
            is JsonObject -> {
              result.signature.add(TypeSpecifier.fromJsonObject(it))
            }
            else -> {}
          }
        }
      }
      else -> {}
    }
  }

  jsonObject["source"]?.let { jsonElement ->
    when (jsonElement) {
      is JsonObject -> {
        result.source = Expression.fromJsonObject(jsonElement)
      }
      else -> {}
    }
  }
  return result
}

/**
 * withType adds a "type" discriminator; nested values are written with false.
 */
public fun GeometricMean.toJsonObject(withType: Boolean): JsonObject {
  val jsonProperties: MutableMap<String, JsonElement> = mutableMapOf()

  if (withType) {
    jsonProperties["type"] = JsonPrimitive("GeometricMean")
  }
  this.localId?.let {
    jsonProperties["localId"] = JsonPrimitive(it)
  }
  this.locator?.let {
    jsonProperties["locator"] = JsonPrimitive(it)
  }
  this.resultTypeName?.let {
    // QName.toString gives "{namespaceURI}localPart", or just the local part when the namespace is
    // empty.
    jsonProperties["resultTypeName"] = JsonPrimitive(it.toString())
  }
  this.path?.let {
    jsonProperties["path"] = JsonPrimitive(it)
  }
  this._annotation?.let { list ->
    jsonProperties["annotation"] = JsonArray(list.map { it.toJsonObject(false) })
  } ?: kotlin.run {
    // A null list still yields "annotation": [], so fromJsonObject reads it back as an empty list,
    // not a missing one.
    jsonProperties["annotation"] = JsonArray(listOf())
  }
  this.resultTypeSpecifier?.let {
    jsonProperties["resultTypeSpecifier"] = it.toJsonObject(false)
  }
  this._signature?.let { list ->
    jsonProperties["signature"] = JsonArray(list.map { it.toJsonObject(false) })
  } ?: kotlin.run {
    // Same as annotation: signature is always present in the output.
    jsonProperties["signature"] = JsonArray(listOf())
  }
  this.source?.let {
    jsonProperties["source"] = it.toJsonObject(false)
  }
  return JsonObject(jsonProperties)
}
