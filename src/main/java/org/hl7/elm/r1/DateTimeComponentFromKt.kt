/*
 * Converts a DateTimeComponentFrom to and from an XML node tree and a JSON object. Each reader
 * builds a new instance and fills only the fields present in the input, skipping unknown keys,
 * unknown elements and text. Each writer emits only the scalar fields that are not null, and hands
 * the nested annotation, resultTypeSpecifier, signature and operand values to those types' own
 * converters. While reading XML, the namespace map passes from parent to child, so prefixes
 * resolve against every xmlns declaration in scope. Nested values are written with the type flag
 * set to false, so only the top-level call can tag its output with a type.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import org.cqframework.cql.shared.serializing.XmlNode
import org.cqframework.cql.shared.serializing.jsonStringToQName
import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName
import org.hl7.cql_annotations.r1.CqlToElmBase
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement
import kotlin.collections.List

public fun DateTimeComponentFrom.Companion.fromXmlElement(xmlElement: XmlNode.Element,
        namespacesFromParent: Map<String, String>): DateTimeComponentFrom {
  // Gathers the xmlns declarations on this element: "xmlns" becomes key "" (substringAfter returns
  // its default when there is no colon), and "xmlns:a" becomes key "a".
  val namespaceOverrides: Map<String, String> = xmlElement.attributes.entries.filter(
      fun(it: Map.Entry<String, String>): Boolean {
    return it.key == "xmlns" || it.key.startsWith("xmlns:")
  }).map(
  fun(it: Map.Entry<String, String>): Pair<String, String> {
    return it.key.substringAfter(":", "") to it.value
  }).toMap()
  // On a key clash the right-hand map wins, so a prefix redeclared here shadows the parent's
  // binding for this element and its children.
  val namespaces: Map<String, String> = namespacesFromParent + namespaceOverrides
  // Takes the first prefix bound to the XML Schema instance namespace and reads "<prefix>:type";
  // the result is null if no such prefix or attribute exists.
  val derivedTypeName = namespaces.entries.firstOrNull(
  fun(it: Map.Entry<String, String>): Boolean {
    return it.value == "http://www.w3.org/2001/XMLSchema-instance"
  })?.key?.let(fun(xsiPrefix: String): String? {
    return xmlElement.attributes["${xsiPrefix}:type"]
  })
  val returnVal: DateTimeComponentFrom = DateTimeComponentFrom()
  xmlElement.attributes["localId"]?.let(fun(it: String) {
    returnVal.localId = it
  })
  xmlElement.attributes["locator"]?.let(fun(it: String) {
    returnVal.locator = it
  })
  xmlElement.attributes["resultTypeName"]?.let(fun(it: String) {
    // The prefix in a value such as "t:Integer" resolves against the namespaces in scope for this
    // element, including its own overrides.
    returnVal.resultTypeName = xmlAttributeValueToQName(it, namespaces)
  })
  xmlElement.attributes["precision"]?.let(fun(it: String) {
    // fromValue matches case-sensitively, so "year" throws IllegalArgumentException and aborts the
    // whole parse.
    returnVal.precision = DateTimePrecision.fromValue(it)
  })
  val rest: List<XmlNode> = xmlElement.children
  rest.forEach(fun(it: XmlNode) {
    // Inside an anonymous function, return exits only that call, so it works like continue: text
    // nodes and unrecognised elements are skipped.
    when (it) {
      is XmlNode.Text -> return
      is XmlNode.Element -> {
        // Tags are compared as resolved QNames, so any prefix bound to the ELM namespace matches.
        when(xmlAttributeValueToQName(it.tagName, namespaces)) {
          QName("urn:hl7-org:elm:r1", "annotation") -> returnVal.annotation.add(CqlToElmBase.fromXmlElement(it,
              namespaces)) 
          // A repeated single-valued child overwrites the earlier one, so the last one wins;
          // annotation and signature children accumulate in document order.
          QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> returnVal.resultTypeSpecifier =
              TypeSpecifier.fromXmlElement(it, namespaces) 
          QName("urn:hl7-org:elm:r1", "signature") -> returnVal.signature.add(TypeSpecifier.fromXmlElement(it,
              namespaces)) 
          QName("urn:hl7-org:elm:r1", "operand") -> returnVal.operand = Expression.fromXmlElement(it, namespaces) 
          else -> return
        }
      }
      else -> return
    }
  })
  return returnVal
}

public fun DateTimeComponentFrom.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>,
        defaultNamespaces: Map<String, String>): XmlNode.Element {
  val attributes: MutableMap<String, String> = mutableMapOf<String, String>()
  if (withXsiType) {
    // Both the attribute name and its value are prefixed through the same namespaces and
    // defaultNamespaces used for every other qualified name in the output.
    attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces,
        defaultNamespaces)] =
        qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "DateTimeComponentFrom"), namespaces, defaultNamespaces)
  }
  this.localId?.let(fun(it: String) {
    attributes["localId"] = it
  })
  this.locator?.let(fun(it: String) {
    attributes["locator"] = it
  })
  this.resultTypeName?.let(fun(it: QName) {
    attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)
  })
  this.precision?.let(fun(it: DateTimePrecision) {
    attributes["precision"] = it.value()
  })
  val children: MutableList<XmlNode> = mutableListOf()
  // A null or empty backing list adds no children. Child order is always annotation,
  // resultTypeSpecifier, signature, operand, whatever order was read.
  this._annotation?.forEach(fun(it: CqlToElmBase) {
    children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
  })
  this.resultTypeSpecifier?.let(fun(it: TypeSpecifier) {
    children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces,
        defaultNamespaces))
  })
  this._signature?.forEach(fun(it: TypeSpecifier) {
    children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces))
  })
  this.operand?.let(fun(it: Expression) {
    children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces))
  })
  // The tag name is prefixed the same way as the attributes, so the caller decides which namespace
  // the element is written under.
  return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

public fun DateTimeComponentFrom.Companion.fromJsonObject(jsonObject: JsonObject): DateTimeComponentFrom {
  // Reads "type" as text only when it is a primitive; an absent key, object or array gives null.
  val derivedTypeName: String? = when {
    jsonObject["type"] == null -> null
    jsonObject["type"] is JsonPrimitive -> {
      val dataVal = jsonObject["type"] as JsonPrimitive
      if (dataVal.isString) {
        if (dataVal is JsonNull) {
          null
        } else {
          dataVal.content
        }
      } else {
        dataVal.content
      }
    }

    else -> null
  }
  val returnVal: DateTimeComponentFrom = DateTimeComponentFrom()
  when {
    // For each scalar key, an absent key or JSON null leaves the field unset, and an object or
    // array value is silently ignored; the values of these when expressions are discarded.
    jsonObject["localId"] == null -> null
    jsonObject["localId"] is JsonPrimitive -> {
      val dataVal = jsonObject["localId"] as JsonPrimitive
      if (dataVal is JsonNull) {
        null
      } else {
        // content is the primitive's literal text, so a numeric localId of 5 is stored as the
        // string "5".
        returnVal.localId = dataVal.content
      }
    }
    else -> null
  }
  when {
    jsonObject["locator"] == null -> null
    jsonObject["locator"] is JsonPrimitive -> {
      val dataVal = jsonObject["locator"] as JsonPrimitive
      if (dataVal is JsonNull) {
        null
      } else {
        returnVal.locator = dataVal.content
      }
    }
    else -> null
  }
  when {
    jsonObject["resultTypeName"] == null -> null
    jsonObject["resultTypeName"] is JsonPrimitive -> {
      val dataVal = jsonObject["resultTypeName"] as JsonPrimitive
      if (dataVal is JsonNull) {
        null
      } else {
        // Reads the string with jsonStringToQName; toJsonObject below writes QName.toString() for
        // this field.
        returnVal.resultTypeName = jsonStringToQName(dataVal.content)
      }
    }
    else -> null
  }
  when {
    jsonObject["precision"] == null -> null
    jsonObject["precision"] is JsonPrimitive -> {
      val dataVal = jsonObject["precision"] as JsonPrimitive
      if (dataVal is JsonNull) {
        null
      } else {
        // Same strict, case-sensitive lookup as the XML path; an unknown precision string throws.
        returnVal.precision = DateTimePrecision.fromValue(dataVal.content)
      }
    }
    else -> null
  }
  when {
    // Inside the array, non-object entries are skipped; a value that is not an array is ignored.
    jsonObject["annotation"] != null -> {
      val arr: JsonElement = jsonObject["annotation"]!!
      when (arr) {
        is JsonArray -> {
          arr.jsonArray.forEach(fun(it: JsonElement) {
            when (it) {
              is JsonObject -> returnVal.annotation.add(CqlToElmBase.fromJsonObject(it))
              else -> return
            }
          })
        }
        else -> null
      }
    }
    else -> null
  }
  when {
    // A non-object value leaves resultTypeSpecifier null rather than failing.
    jsonObject["resultTypeSpecifier"] != null -> {
      val obj: JsonElement = jsonObject["resultTypeSpecifier"]!!
      when (obj) {
        is JsonObject -> returnVal.resultTypeSpecifier = TypeSpecifier.fromJsonObject(obj)
        else -> null
      }
    }
    else -> null
  }
  when {
    jsonObject["signature"] != null -> {
      val arr: JsonElement = jsonObject["signature"]!!
      when (arr) {
        is JsonArray -> {
          arr.jsonArray.forEach(fun(it: JsonElement) {
            when (it) {
              is JsonObject -> returnVal.signature.add(TypeSpecifier.fromJsonObject(it))
              else -> return
            }
          })
        }
        else -> null
      }
    }
    else -> null
  }
  when {
    jsonObject["operand"] != null -> {
      val obj: JsonElement = jsonObject["operand"]!!
      when (obj) {
        is JsonObject -> returnVal.operand = Expression.fromJsonObject(obj)
        else -> null
      }
    }
    else -> null
  }
  return returnVal
}

public fun DateTimeComponentFrom.toJsonObject(withType: Boolean): JsonObject {
  val map = mutableMapOf<String, JsonElement>()
  if (withType) {
    // Adds the "type" key with the simple type name, which is the key fromJsonObject reads into
    // derivedTypeName.
    map["type"] = JsonPrimitive("DateTimeComponentFrom")
  }
  this.localId?.let(fun(it: String) {
    map["localId"] = JsonPrimitive(it)
  })
  this.locator?.let(fun(it: String) {
    map["locator"] = JsonPrimitive(it)
  })
  this.resultTypeName?.let(fun(it: QName) {
    // QName.toString() gives "{uri}local", or just "local" when the namespace URI is empty.
    map["resultTypeName"] = JsonPrimitive(it.toString())
  })
  this.precision?.let(fun(it: DateTimePrecision) {
    map["precision"] = JsonPrimitive(it.value())
  })
  // annotation and signature are always written, as [] when the backing list is null or empty.
  // Null scalar fields, by contrast, are omitted.
  map["annotation"] = JsonArray((this._annotation?.map(fun(it: CqlToElmBase): JsonObject {
        return it.toJsonObject(false)
      }) ?: emptyList()))
  this.resultTypeSpecifier?.let(fun(it: TypeSpecifier) {
    map["resultTypeSpecifier"] = it.toJsonObject(false)
  })
  map["signature"] = JsonArray((this._signature?.map(fun(it: TypeSpecifier): JsonObject {
        return it.toJsonObject(false)
      }) ?: emptyList()))
  this.operand?.let(fun(it: Expression) {
    map["operand"] = it.toJsonObject(false)
  })
  return JsonObject(map)
}
