/*
 * Defines the ELM Power node and converts it to and from XML and JSON trees. The class itself only
 * adds fluent setters and type-specific equality on top of its binary-expression base. The
 * companion extensions build a fresh Power by reading its attributes, then its child elements or
 * JSON members, into the inherited fields. The writers walk the same fields in a fixed order.
 * Element and attribute names are resolved through a prefix-to-URI map that each element extends
 * with its own xmlns declarations before its children are read.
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
 * Power declares no fields of its own, so all its state and serialized content come from the
 * inherited expression fields.
 */
@JsOnlyExport
open class Power : org.hl7.elm.r1.BinaryExpression() {
  override fun withLocalId(value: String?): Power {
    this.localId = value
    return this
  }
  override fun withLocator(value: String?): Power {
    this.locator = value
    return this
  }
  override fun withResultTypeName(value: QName?): Power {
    this.resultTypeName = value
    return this
  }
  /**
   * toMutableList copies the argument, so later changes to the caller's list do not reach this
   * node.
   */
  override fun withAnnotation(values: List<CqlToElmBase>): Power {
    this.annotation = values.toMutableList()
    return this
  }
  override fun withResultTypeSpecifier(value: TypeSpecifier?): Power {
    this.resultTypeSpecifier = value
    return this
  }
  override fun withSignature(values: List<TypeSpecifier>): Power {
    this.signature = values.toMutableList()
    return this
  }
  override fun withOperand(values: List<Expression>): Power {
    this.operand = values.toMutableList()
    return this
  }
  /**
   * Only another Power can be equal, and then only if the inherited comparison agrees, since no
   * extra fields exist to compare.
   */
  override fun equals(other: Any?): Boolean {
    if (other is Power) {
      if (!super.equals(other)) {
        return false
      }
      return true
    }
    return false
  }
  override fun hashCode(): Int {
    var result = 0
    result = super.hashCode()
    return result
  }
  companion object
}

fun Power.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Power {
    // Namespace declarations on this element override those inherited from the parent
    val namespaceOverrides = xmlElement.attributes.filter {
        it.key == "xmlns" || it.key.startsWith("xmlns:")
    }.map {
        it.key.substringAfter(":", "") to it.value
    }.toMap()

    val namespaces = namespacesFromParent + namespaceOverrides

    val actualTypeName = namespaces.entries.firstOrNull { 
        it.value == "http://www.w3.org/2001/XMLSchema-instance"
    }?.key?.let {
        xmlElement.attributes["$it:type"]
    }

    val ret = Power()

    xmlElement.attributes["localId"]?.let { ret.localId = it }
    xmlElement.attributes["locator"]?.let { ret.locator = it }
    xmlElement.attributes["resultTypeName"]?.let { ret.resultTypeName = xmlAttributeValueToQName(it, namespaces) }

    // Only element children are visited, and an element whose name matches none of the four cases
    // below is skipped without error.
    for (it in xmlElement.children.filterIsInstance<XmlNode.Element>()) {
        // QName equality compares namespace URI and local name only, so a child matches whatever
        // prefix the document bound to the ELM namespace.
        val tagName = xmlAttributeValueToQName(it.tagName, namespaces)

        if (tagName == QName("urn:hl7-org:elm:r1", "annotation")) {
            ret.annotation.add(CqlToElmBase.fromXmlElement(it, namespaces))
            continue
        } 
        
        // Unlike the list fields, a repeated resultTypeSpecifier element replaces the earlier one,
        // so the last one in document order is kept.
        if (tagName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
            ret.resultTypeSpecifier = TypeSpecifier.fromXmlElement(it, namespaces)
            continue
        } 
        
        if (tagName == QName("urn:hl7-org:elm:r1", "signature")) {
            ret.signature.add(TypeSpecifier.fromXmlElement(it, namespaces))
            continue
        } 
        
        if (tagName == QName("urn:hl7-org:elm:r1", "operand")) {
            ret.operand.add(Expression.fromXmlElement(it, namespaces))
            continue
        } 
        
    }
    return ret
}

fun Power.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes: MutableMap<String, String> = mutableMapOf()
    // The xsi:type attribute is written only on request, and nested values are always written with
    // false, so only the outer element gets it.
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Power"), namespaces, defaultNamespaces)
    }
    localId?.let { attributes.put("localId", it) }
    locator?.let { attributes.put("locator", it) }
    resultTypeName?.let { attributes.put("resultTypeName", qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)) }
    val children: MutableList<XmlNode> = mutableListOf()
    // Children are emitted in a fixed order (annotation, resultTypeSpecifier, signature, operand),
    // whatever order they were read in, and a null backing list emits nothing.
    _annotation?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
    resultTypeSpecifier?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    _signature?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces)) }
    _operand?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces)) }
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

fun Power.Companion.fromJsonObject(jsonObject: JsonObject): Power {
    val typeName = jsonObject["type"]

    if (typeName is JsonPrimitive && typeName.isString) {
    }

    val ret = Power()
    jsonObject["localId"]?.let {
        // JsonNull is itself a JsonPrimitive, so it has to be excluded explicitly; numbers and
        // booleans pass and are stored as their text content.
        if (it is JsonPrimitive && it !is JsonNull) {
            ret.localId = it.content
        }
    }
    jsonObject["locator"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            ret.locator = it.content
        }
    }
    jsonObject["resultTypeName"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            ret.resultTypeName = jsonStringToQName(it.content)
        }
    }
    // A member that is not an array is ignored, as is any array item that is not an object, so bad
    // input drops values rather than failing.
    jsonObject["annotation"]?.let {
        if (it is JsonArray) {
            for (item in it) {
                if (item is JsonObject) {
                    ret.annotation.add(CqlToElmBase.fromJsonObject(item))
                }
            }
        }
    }
    jsonObject["resultTypeSpecifier"]?.let {
        if (it is JsonObject) {
            ret.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
        }
    }
    jsonObject["signature"]?.let {
        if (it is JsonArray) {
            for (item in it) {
                if (item is JsonObject) {
                    ret.signature.add(TypeSpecifier.fromJsonObject(item))
                }
            }
        }
    }
    jsonObject["operand"]?.let {
        if (it is JsonArray) {
            for (item in it) {
                if (item is JsonObject) {
                    ret.operand.add(Expression.fromJsonObject(item))
                }
            }
        }
    }
    return ret
}

fun Power.toJsonObject(withType: Boolean): JsonObject {
        val children: MutableMap<String, JsonElement> = mutableMapOf()
        if (withType) {
            children.put("type", JsonPrimitive("Power"))
        }
        localId?.let { children.put("localId", JsonPrimitive(it)) }
        locator?.let { children.put("locator", JsonPrimitive(it)) }
        // QName.toString renders a namespaced name as "{uri}local", so the prefix used in XML is
        // not kept in JSON.
        resultTypeName?.let { children.put("resultTypeName", JsonPrimitive(it.toString())) }
        // List members are always written, as an empty array when the backing list is null, while
        // scalar members are left out when null.
        val annotationChildren = _annotation?.map { it.toJsonObject(false) } ?: listOf()
        children.put("annotation", JsonArray(annotationChildren))
        resultTypeSpecifier?.let { children.put("resultTypeSpecifier", it.toJsonObject(false)) }
        val signatureChildren = _signature?.map { it.toJsonObject(false) } ?: listOf()
        children.put("signature", JsonArray(signatureChildren))
        val operandChildren = _operand?.map { it.toJsonObject(false) } ?: listOf()
        children.put("operand", JsonArray(operandChildren))
        return JsonObject(children)
}
