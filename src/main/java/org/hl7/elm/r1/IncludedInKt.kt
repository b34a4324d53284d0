/*
 * Converts IncludedIn nodes between XmlNode.Element and JsonObject trees. Besides localId, locator
 * and resultTypeName, the node carries a precision attribute, which is read with
 * DateTimePrecision.fromValue and written with value(). It also has annotation,
 * resultTypeSpecifier, signature and operand children. Reading merges the element's namespace
 * declarations over the parent's map and dispatches each child element on its resolved QName.
 * Writing emits children in the order annotation, resultTypeSpecifier, signature, operand, each
 * without xsi:type.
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

/**
 * Builds a IncludedIn from an ELM XML element. Namespace declarations on this element override those
 * inherited from the parent, and the merged map is passed down to every child.
 */
fun IncludedIn.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): IncludedIn {
	// Maps "xmlns" to the empty prefix and "xmlns:p" to "p", using substringAfter with an empty
	// default.
	val namespaceOverrides = xmlElement.attributes.filter {
			it.key == "xmlns" || it.key.startsWith("xmlns:")
		}.map { Pair(it.key.substringAfter(":", ""), it.value) }.toMap()
	// On a shared prefix the right-hand map wins, so this element's declarations take precedence
	// for it and its children.
	val namespaces = namespacesFromParent + namespaceOverrides
	// Builds the attribute name from the prefix bound to the XML Schema instance URI, for example
	// "xsi:type"; it is null when no prefix is bound.
	val xsiTypeAttributeName = namespaces.entries.firstOrNull {
			it.value == "http://www.w3.org/2001/XMLSchema-instance"
		}?.key?.let {
			"$it:type"
		}
	val xsiType = xsiTypeAttributeName?.let { xmlElement.attributes[it] }
	// TODO: check/use the xsiType
	val instance: IncludedIn = IncludedIn()
	xmlElement.attributes["localId"]?.let {
			instance.localId = it
		}
	xmlElement.attributes["locator"]?.let {
			instance.locator = it
		}
	xmlElement.attributes["resultTypeName"]?.let {
			instance.resultTypeName = xmlAttributeValueToQName(it, namespaces)
		}
	// The text is converted by DateTimePrecision.fromValue, the counterpart of the value() call
	// used by both writers.
	xmlElement.attributes["precision"]?.let {
			instance.precision = DateTimePrecision.fromValue(it)
		}
	// Element children are checked against the ELM names in turn; text nodes and unknown tags are
	// passed over.
	xmlElement.children.forEach {
			if (it is XmlNode.Element) {
				val name = xmlAttributeValueToQName(it.tagName, namespaces)
				if (name == QName("urn:hl7-org:elm:r1", "annotation")
				) {
					instance.annotation.add(CqlToElmBase.fromXmlElement(it, namespaces))
				}
				else if (name == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")
				) {
					instance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(it, namespaces)
				}
				else if (name == QName("urn:hl7-org:elm:r1", "signature")
				) {
					instance.signature.add(TypeSpecifier.fromXmlElement(it, namespaces))
				}
				else if (name == QName("urn:hl7-org:elm:r1", "operand")
				) {
					// Operands are appended in document order, and the writer keeps that order, so
					// the sequence of operands survives a round trip.
					instance.operand.add(Expression.fromXmlElement(it, namespaces))
				}
			}
		}
	return instance
}

/**
 * Writes the non-null scalars as attributes and the nested nodes as child elements, turning QNames
 * into prefixed text with qNameToXmlAttributeValue.
 */
fun IncludedIn.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
	val attributes = mutableMapOf<String, String>()
	if (withXsiType) {
		attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] =
			qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "IncludedIn"), namespaces,
				defaultNamespaces)
	}
	localId?.let {
			attributes["localId"] = it
		}
	locator?.let {
			attributes["locator"] = it
		}
	resultTypeName?.let {
			attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)
		}
	// precision is written as the text from value(), the same form that fromValue reads back.
	precision?.let {
			attributes["precision"] = it.value()
		}
	val children = mutableListOf<XmlNode>()
	_annotation?.forEach {
			children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces,
				defaultNamespaces))
		}
	resultTypeSpecifier?.let {
			children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
		}
	_signature?.forEach {
			children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces,
				defaultNamespaces))
		}
	// When _operand is null, no operand children are written at all.
	_operand?.forEach {
			children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces,
				defaultNamespaces))
		}
	return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
		attributes, children)
}

/**
 * Needs no namespace handling: each key is looked up by name, and missing or wrongly shaped values
 * leave the defaults.
 */
fun IncludedIn.Companion.fromJsonObject(jsonObject: JsonObject): IncludedIn {
	val instance: IncludedIn = IncludedIn()
	jsonObject["localId"]?.let {
			// JsonNull is a JsonPrimitive subtype, so a JSON null is excluded here and leaves
			// localId unset.
			if (it is JsonPrimitive && it !is JsonNull) {
				instance.localId = it.content
			}
		}
	jsonObject["locator"]?.let {
			if (it is JsonPrimitive && it !is JsonNull) {
				instance.locator = it.content
			}
		}
	jsonObject["resultTypeName"]?.let {
			if (it is JsonPrimitive && it !is JsonNull) {
				instance.resultTypeName = jsonStringToQName(it.content)
			}
		}
	jsonObject["precision"]?.let {
			if (it is JsonPrimitive && it !is JsonNull) {
				instance.precision = DateTimePrecision.fromValue(it.content)
			}
		}
	jsonObject["annotation"]?.let {
			if (it is JsonArray) {
				it.forEach {
					if (it is JsonObject) {
						instance.annotation.add(CqlToElmBase.fromJsonObject(it))
					}
				}
			}
		}
	jsonObject["resultTypeSpecifier"]?.let {
			if (it is JsonObject) {
				instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
			}
		}
	jsonObject["signature"]?.let {
			if (it is JsonArray) {
				it.forEach {
					if (it is JsonObject) {
						instance.signature.add(TypeSpecifier.fromJsonObject(it))
					}
				}
			}
		}
	// Non-object entries in the operand array are skipped, so the number of operands can be
	// smaller than the array's size.
	jsonObject["operand"]?.let {
			if (it is JsonArray) {
				it.forEach {
					if (it is JsonObject) {
						instance.operand.add(Expression.fromJsonObject(it))
					}
				}
			}
		}
	return instance
}

/**
 * mutableMapOf keeps insertion order, so the output keys follow the order of assignment below.
 */
fun IncludedIn.toJsonObject(withType: Boolean): JsonObject {
	val entries = mutableMapOf<String, JsonElement>()
	if (withType) {
		entries["type"] = JsonPrimitive("IncludedIn")
	}
	localId?.let {
			entries["localId"] = JsonPrimitive(it)
		}
	locator?.let {
			entries["locator"] = JsonPrimitive(it)
		}
	resultTypeName?.let {
			entries["resultTypeName"] = JsonPrimitive(it.toString())
		}
	precision?.let {
			entries["precision"] = JsonPrimitive(it.value())
		}
	// The three list fields are always emitted, as empty arrays when their backing lists are null,
	// while the scalars and resultTypeSpecifier are left out when null.
	entries["annotation"] =  JsonArray((_annotation?.map {
			it.toJsonObject(false)
		}?.toList() ?: emptyList()))
	resultTypeSpecifier?.let {
			entries["resultTypeSpecifier"] = it.toJsonObject(false)
		}
	entries["signature"] =  JsonArray((_signature?.map {
			it.toJsonObject(false)
		}?.toList() ?: emptyList()))
	entries["operand"] =  JsonArray((_operand?.map {
			it.toJsonObject(false)
		}?.toList() ?: emptyList()))
	return JsonObject(entries)
}
