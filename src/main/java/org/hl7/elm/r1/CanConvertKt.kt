/*
 * Reads and writes CanConvert nodes in two forms, XML element trees and JSON objects. Both readers
 * start from an empty CanConvert and fill only the fields whose attribute, child or key is
 * present. Nested annotation, type specifier and operand values are handed to the matching readers
 * and writers of those types. Both writers emit only non-null scalar fields and pass false down,
 * so nested nodes carry no type marker. XML reading carries a prefix-to-namespace map from each
 * parent to its children, while JSON reading needs no such context.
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

fun CanConvert.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): CanConvert {
    // Collects this element's namespace declarations keyed by prefix. For example, xmlns="urn:a"
    // gives key "" because substringAfter returns its default "" when there is no colon, and
    // xmlns:elm="urn:b" gives key "elm".
    val namespaceOverrides = xmlElement.attributes.filterKeys { it == "xmlns" || it.startsWith("xmlns:") }.mapKeys { it.key.substringAfter(":", "") }
    // Map addition lets a declaration on this element replace the parent's binding for the same
    // prefix; this merged map is what the child elements receive.
    val namespaces = namespacesFromParent + namespaceOverrides
    // The prefix is found by value, so the first prefix bound to the XML Schema instance namespace
    // is used, and it is null when none is bound.
    val xsiPrefix = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
    // The xsi:type attribute is looked up but not used for this concrete type
    xsiPrefix?.let { prefix -> xmlElement.attributes["$prefix:type"]?.let { } }
    val result = CanConvert()
    xmlElement.attributes["localId"]?.let { value -> result.localId = value }
    xmlElement.attributes["locator"]?.let { value -> result.locator = value }
    // QName-valued attributes are resolved through the merged map, so a prefixed value such as
    // elm:Integer depends on the declarations in scope here or above.
    xmlElement.attributes["resultTypeName"]?.let { value -> result.resultTypeName = xmlAttributeValueToQName(value, namespaces) }
    xmlElement.attributes["toType"]?.let { value -> result.toType = xmlAttributeValueToQName(value, namespaces) }
    // Non-element children such as text are skipped. Element names outside the ELM namespace, or
    // not listed below, are ignored without error.
    for (child in xmlElement.children) {
    		if (child is XmlNode.Element) {
    			val tagName = xmlAttributeValueToQName(child.tagName, namespaces)
    			when {
    				// Repeated annotation and signature elements append in document order, while a
    				// repeated single-valued child such as operand keeps only the last one read.
    				tagName == QName("urn:hl7-org:elm:r1", "annotation") -> { result.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces)) }
    				tagName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> { result.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces) }
    				tagName == QName("urn:hl7-org:elm:r1", "signature") -> { result.signature.add(TypeSpecifier.fromXmlElement(child, namespaces)) }
    				tagName == QName("urn:hl7-org:elm:r1", "operand") -> { result.operand = Expression.fromXmlElement(child, namespaces) }
    				tagName == QName("urn:hl7-org:elm:r1", "toTypeSpecifier") -> { result.toTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces) }
    			}
    		}
    }
    return result
}

/**
 * When withXsiType is true, an xsi:type attribute naming CanConvert is added. Every nested child
 * is written with false.
 */
fun CanConvert.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
    		attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "CanConvert"), namespaces, defaultNamespaces)
    }
    this.localId?.let { value -> attributes["localId"] = value }
    this.locator?.let { value -> attributes["locator"] = value }
    this.resultTypeName?.let { value -> attributes["resultTypeName"] = qNameToXmlAttributeValue(value, namespaces, defaultNamespaces) }
    this.toType?.let { value -> attributes["toType"] = qNameToXmlAttributeValue(value, namespaces, defaultNamespaces) }
    val children = mutableListOf<XmlNode>()
    // Children are emitted in a fixed order: annotation, resultTypeSpecifier, signature, operand,
    // toTypeSpecifier. A null list backing field or a null single value produces no element.
    this._annotation?.forEach { item -> children.add(item.toXmlElement(QName("urn:hl7-org:elm:r1","annotation"), false, namespaces, defaultNamespaces)) }
    this.resultTypeSpecifier?.let { item -> children.add(item.toXmlElement(QName("urn:hl7-org:elm:r1","resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    this._signature?.forEach { item -> children.add(item.toXmlElement(QName("urn:hl7-org:elm:r1","signature"), false, namespaces, defaultNamespaces)) }
    this.operand?.let { item -> children.add(item.toXmlElement(QName("urn:hl7-org:elm:r1","operand"), false, namespaces, defaultNamespaces)) }
    this.toTypeSpecifier?.let { item -> children.add(item.toXmlElement(QName("urn:hl7-org:elm:r1","toTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    // The tag name is turned into its prefixed string form using the same maps as the attributes.
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

fun CanConvert.Companion.fromJsonObject(jsonObject: JsonObject): CanConvert {
    val jsonType = jsonObject["type"];
    when (jsonType) {
    		is JsonPrimitive -> {
    			val value = jsonType
    			if (value.isString) { } else { }
    		}
    	    else -> { }
    }
    val result = CanConvert()
    // For each scalar key, an explicit JSON null leaves the field unset just like a missing key,
    // and a non-primitive value is ignored. A number primitive is read by its text, so 5 becomes
    // "5".
    val jsonLocalId = jsonObject["localId"]
    when (jsonLocalId) {
    		is JsonPrimitive -> {
    			val value = jsonLocalId
    			when {
    				value is JsonNull -> { }
    				else -> {
    					result.localId = value.content
    				}
    			}
    		}
    	    else -> { }
    }
    val jsonLocator = jsonObject["locator"]
    when (jsonLocator) {
    		is JsonPrimitive -> {
    			val value = jsonLocator
    			when {
    				value is JsonNull -> { }
    				else -> {
    					result.locator = value.content
    				}
    			}
    		}
    	    else -> { }
    }
    val jsonResultTypeName = jsonObject["resultTypeName"]
    when (jsonResultTypeName) {
    		is JsonPrimitive -> {
    			val value = jsonResultTypeName
    			when {
    				value is JsonNull -> { }
    				else -> {
    					// QName fields arrive as strings and are rebuilt by jsonStringToQName; any
    					// non-null primitive is passed in as its text.
    					result.resultTypeName = jsonStringToQName(value.content)
    				}
    			}
    		}
    	    else -> { }
    }
    val jsonToType = jsonObject["toType"]
    when (jsonToType) {
    		is JsonPrimitive -> {
    			val value = jsonToType
    			when {
    				value is JsonNull -> { }
    				else -> {
    					result.toType = jsonStringToQName(value.content)
    				}
    			}
    		}
    	    else -> { }
    }
    // Array items that are not JSON objects are skipped, and a value that is not an array leaves
    // the list untouched.
    val jsonAnnotation = jsonObject["annotation"]
    when (jsonAnnotation) {
    		is JsonArray -> {
    			val value = jsonAnnotation
    			value.forEach { item -> when {
    				item is JsonObject -> {
    					result.annotation.add(CqlToElmBase.fromJsonObject(item))
    				}
    			} }
    		}
    	    else -> { }
    }
    // A single nested value is read only when it is given as a JSON object; any other value leaves
    // the field null.
    val jsonResultTypeSpecifier = jsonObject["resultTypeSpecifier"]
    when (jsonResultTypeSpecifier) {
    		is JsonObject -> {
    			val value = jsonResultTypeSpecifier
    			result.resultTypeSpecifier = TypeSpecifier.fromJsonObject(value)
    		}
    	    else -> { }
    }
    val jsonSignature = jsonObject["signature"]
    when (jsonSignature) {
    		is JsonArray -> {
    			val value = jsonSignature
    			value.forEach { item -> when {
    				item is JsonObject -> {
    					result.signature.add(TypeSpecifier.fromJsonObject(item))
    				}
    			} }
    		}
    	    else -> { }
    }
    val jsonOperand = jsonObject["operand"]
    when (jsonOperand) {
    		is JsonObject -> {
    			val value = jsonOperand
    			result.operand = Expression.fromJsonObject(value)
    		}
    	    else -> { }
    }
    val jsonToTypeSpecifier = jsonObject["toTypeSpecifier"]
    when (jsonToTypeSpecifier) {
    		is JsonObject -> {
    			val value = jsonToTypeSpecifier
    			result.toTypeSpecifier = TypeSpecifier.fromJsonObject(value)
    		}
    	    else -> { }
    }
    return result
}

/**
 * When withType is true, a "type" key naming CanConvert is added; nested objects are always
 * written without one.
 */
fun CanConvert.toJsonObject(withType: Boolean): JsonObject {
    val result = mutableMapOf<String, JsonElement>()
    if (withType) {
    		result["type"] = JsonPrimitive("CanConvert")
    }
    this.localId?.let { result["localId"] = JsonPrimitive(it) }
    this.locator?.let { result["locator"] = JsonPrimitive(it) }
    // QNames are written via toString, which for javax.xml.namespace.QName gives
    // {namespaceURI}localPart, or just the local part when the namespace is empty.
    this.resultTypeName?.let { result["resultTypeName"] = JsonPrimitive(it.toString()) }
    this.toType?.let { result["toType"] = JsonPrimitive(it.toString()) }
    // The annotation and signature keys are always written, as an empty array when the backing
    // list is null. Absent scalars and single children are left out instead.
    result["annotation"] = JsonArray(this._annotation?.map { item -> item.toJsonObject(false) } ?: emptyList())
    this.resultTypeSpecifier?.let { result["resultTypeSpecifier"] = it.toJsonObject(false) }
    result["signature"] = JsonArray(this._signature?.map { item -> item.toJsonObject(false) } ?: emptyList())
    this.operand?.let { result["operand"] = it.toJsonObject(false) }
    this.toTypeSpecifier?.let { result["toTypeSpecifier"] = it.toJsonObject(false) }
    return JsonObject(result)
}
