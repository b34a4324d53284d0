/*
 * Converts Case nodes to and from XML element trees and JSON objects, as extension functions on
 * Case and its companion. Each reader builds an empty Case, copies the scalar fields localId,
 * locator and resultTypeName, and hands each nested value to the matching reader of CqlToElmBase,
 * TypeSpecifier, Expression or CaseItem. The writers visit the same fields in the same order and
 * call each child's writer with type marking turned off. XML reading passes a prefix-to-namespace
 * map down the tree, so QName values in tag names and attributes resolve against the scope in
 * effect at each element.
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
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement

/**
 * Creates a Case from an XML element
 *
 * @param xmlElement The XML element to create the Case from
 * @param namespacesFromParent The namespaces from the parent element
 * @return The new Case
 */
fun Case.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>,
) : Case {

    // Collects this element's namespace declarations. A bare "xmlns" maps to the empty prefix,
    // because substringAfter returns its "" default when there is no colon, and "xmlns:ex" maps to
    // "ex".
    val namespaceOverrides = xmlElement.attributes.filter {
        it.key == "xmlns" || it.key.startsWith("xmlns:")
    }.map {
        it.key.substringAfter(":", "") to it.value
    }.toMap()

    // Map plus lets a local declaration replace an inherited one with the same prefix. For
    // example, a parent binding "" to A and this element declaring xmlns=B gives "" -> B for this
    // subtree.
    val namespaces = namespacesFromParent + namespaceOverrides

    // Finds whichever prefix is bound to the XML Schema instance namespace. The xsi:type value
    // fetched below is discarded, so it never changes the class that is built, and the result is
    // always a Case.
    val typeNamespaceKey = namespaces.entries
        .firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }
        ?.key
    typeNamespaceKey?.let {
        xmlElement.attributes["$it:type"]?.let { }
    }

    val _retVal = Case()

    xmlElement.attributes["localId"]?.also {
        _retVal.localId = it
    }

    xmlElement.attributes["locator"]?.also {
        _retVal.locator = it
    }

    xmlElement.attributes["resultTypeName"]?.also {
        // The prefixed attribute text is resolved against the merged map, so a prefix declared on
        // this element itself is honoured.
        _retVal.resultTypeName = xmlAttributeValueToQName(it, namespaces)
    }


    // Text and other non-element children are skipped, and tags outside the five known ELM names
    // are ignored. Repeated annotation or caseItem elements append in document order. A repeated
    // single child such as comparand replaces the earlier one.
    xmlElement.children.forEach {
        if (it is XmlNode.Element) {
            val name = xmlAttributeValueToQName(it.tagName, namespaces);
            if (name == QName("urn:hl7-org:elm:r1", "annotation")) {
                _retVal.annotation.add(
                    org.hl7.cql_annotations.r1.CqlToElmBase.fromXmlElement(it, namespaces)
                )
            }
            else
            if (name == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
                _retVal.resultTypeSpecifier = org.hl7.elm.r1.TypeSpecifier.fromXmlElement(it, namespaces)
            }
            else
            if (name == QName("urn:hl7-org:elm:r1", "comparand")) {
                _retVal.comparand = org.hl7.elm.r1.Expression.fromXmlElement(it, namespaces)
            }
            else
            if (name == QName("urn:hl7-org:elm:r1", "caseItem")) {
                _retVal.caseItem.add(
                    org.hl7.elm.r1.CaseItem.fromXmlElement(it, namespaces)
                )
            }
            else
            if (name == QName("urn:hl7-org:elm:r1", "else")) {
                // Backticks are needed because else is a Kotlin keyword.
                _retVal.`else` = org.hl7.elm.r1.Expression.fromXmlElement(it, namespaces)
            }
        }
    }


    return _retVal
}

/**
 * Converts a Case to an XML element
 *
 * @param this The Case this method is called on

 * @return The XML element for the Case
 */
fun Case.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>,
) : XmlNode.Element {
    val _attributes = mutableMapOf<String, String>()
    // With withXsiType, the writer emits an xsi:type attribute naming the ELM Case type. Both the
    // attribute name and its value get prefixes chosen from namespaces and defaultNamespaces.
    if (withXsiType) {
        _attributes["${qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)}"] =
            qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Case"), namespaces, defaultNamespaces)
    }
    localId?.also {
        _attributes["localId"] = it
    }
    locator?.also {
        _attributes["locator"] = it
    }
    resultTypeName?.also {
        _attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)
    }
    
    // Children are emitted as annotation, resultTypeSpecifier, comparand, caseItem, else, which is
    // the order fromXmlElement recognises them. A null list or field produces no elements.
    val children = mutableListOf<org.cqframework.cql.shared.serializing.XmlNode>()
    _annotation?.also {
        it.forEach {
            // Nested elements pass false for the type flag because the tag name already identifies
            // the role.
            children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces) )
        }
    }
    resultTypeSpecifier?.also {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces) )
    }
    comparand?.also {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "comparand"), false, namespaces, defaultNamespaces) )
    }
    _caseItem?.also {
        it.forEach {
            children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "caseItem"), false, namespaces, defaultNamespaces) )
        }
    }
    `else`?.also {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "else"), false, namespaces, defaultNamespaces) )
    }
    return org.cqframework.cql.shared.serializing.XmlNode.Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        _attributes,
        children
    )
}

/**
 * Creates a Case from a JSON object
 *
 * @param jsonObject The JSON object to create the Case from
 *
 * @return The new Case
 */
fun Case.Companion.fromJsonObject(jsonObject: JsonObject) : Case {
  // The "type" member is checked but not used, so any discriminator value still yields a Case.
  val type = jsonObject["type"]
  if (type is JsonPrimitive && type.isString) {
  }
  val _retVal = Case()
  jsonObject["localId"]?. also {
      // JsonNull is itself a JsonPrimitive, so it must be excluded explicitly. A number or boolean
      // is kept as its text, for example 7 becomes "7".
      if (it is JsonPrimitive && it !is JsonNull) {
          _retVal.localId = it.content
      }
  }
  jsonObject["locator"]?. also {
      if (it is JsonPrimitive && it !is JsonNull) {
          _retVal.locator = it.content
      }
  }
  jsonObject["resultTypeName"]?. also {
      if (it is JsonPrimitive && it !is JsonNull) {
          // jsonStringToQName parses the string form that toJsonObject writes for resultTypeName.
          _retVal.resultTypeName = jsonStringToQName(it.content)
      }
  }
  jsonObject["annotation"]?. also {
      // A non-array value, or an array entry that is not an object, is dropped without error.
      if (it is JsonArray) {
          it.forEach {
            if (it is JsonObject) {
                _retVal.annotation.add(
                org.hl7.cql_annotations.r1.CqlToElmBase.fromJsonObject(it)
                )
            }
          }
      }
  }
  jsonObject["resultTypeSpecifier"]?. also {
      if (it is JsonObject) {
          _retVal.resultTypeSpecifier = org.hl7.elm.r1.TypeSpecifier.fromJsonObject(it)
      }
  }
  jsonObject["comparand"]?. also {
      if (it is JsonObject) {
          _retVal.comparand = org.hl7.elm.r1.Expression.fromJsonObject(it)
      }
  }
  jsonObject["caseItem"]?. also {
      if (it is JsonArray) {
          it.forEach {
            if (it is JsonObject) {
                _retVal.caseItem.add(
                org.hl7.elm.r1.CaseItem.fromJsonObject(it)
                )
            }
          }
      }
  }
  jsonObject["else"]?. also {
      if (it is JsonObject) {
          _retVal.`else` = org.hl7.elm.r1.Expression.fromJsonObject(it)
      }
  }
  return _retVal
}

/**
 * Converts a Case to a JSON object
 *
 * @param this The Case this method is called on

 * @return The JSON object for the Case
 */
fun Case.toJsonObject(withType: Boolean) : JsonObject {
    return JsonObject(mutableMapOf<String, JsonElement>().also { members ->
        if (withType) { members["type"] = JsonPrimitive("Case") }
        localId?.also {
            members["localId"] = JsonPrimitive(it)
        }
        locator?.also {
            members["locator"] = JsonPrimitive(it)
        }
        resultTypeName?.also {
            // The text comes from QName's toString, which has the form "{namespaceURI}localPart",
            // for example "{urn:hl7-org:elm:r1}Integer".
            members["resultTypeName"] = JsonPrimitive("${it}")
        }
        // The annotation and caseItem members are always present, as an empty array when the list
        // is null. Null scalar and single-child fields are left out instead.
        members["annotation"] = JsonArray(
            _annotation?.map { it.toJsonObject(false) } 
            ?: listOf()
        )
        resultTypeSpecifier?.also {
            members["resultTypeSpecifier"] = it.toJsonObject(false)
        }
        comparand?.also {
            members["comparand"] = it.toJsonObject(false)
        }
        members["caseItem"] = JsonArray(
            _caseItem?.map { it.toJsonObject(false) } 
            ?: listOf()
        )
        `else`?.also {
            members["else"] = it.toJsonObject(false)
        }
    })
}
