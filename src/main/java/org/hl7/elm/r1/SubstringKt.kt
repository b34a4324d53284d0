/*
 * Converts Substring nodes to and from XML element trees and JSON objects. Reading XML merges the
 * parent's namespace bindings with the element's own xmlns declarations. It then fills a new
 * instance from attributes and from child elements matched by qualified name in the ELM namespace.
 * Nested annotation, type specifier and expression children go to their own converters, which get
 * the merged map. Writing builds attributes first and then children in a set order, and the JSON
 * pair uses the same key names.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonArray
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

fun Substring.Companion.fromXmlElement(xmlElement: XmlNode.Element,
		namespacesFromParent: Map<String, String>): Substring {
	// A bare "xmlns" maps to prefix "" because substringAfter returns the given default when there
	// is no colon, and "xmlns:elm" maps to "elm".
	val namespaceOverrides = xmlElement.attributes
		.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
		.map { it.key.substringAfter(":", "") to it.value }.toMap()
	// Map addition lets the element's own declaration win when it rebinds a prefix already bound
	// by the parent.
	val namespaces = namespacesFromParent + namespaceOverrides
	// The xsi:type attribute name uses whichever prefix is bound to the XMLSchema-instance
	// namespace, for example "xsi:type" or "x:type". It stays null when no prefix is bound.
	val xsiTypeAttributeName = namespaces.entries
		.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }
		?.let { "${it.key}:type" }
	val xsiType = xsiTypeAttributeName?.let { xmlElement.attributes[it] }

	val instance = Substring()

	xmlElement.attributes["localId"]?.let { instance.localId = it }
	xmlElement.attributes["locator"]?.let { instance.locator = it }
	// Prefixes in the value are resolved against the merged map, so a prefix declared on this
	// element is honoured.
	xmlElement.attributes["resultTypeName"]?.let { instance.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
	for (element in xmlElement.children) {
		// Text and other non-element nodes between children are skipped.
		if (element !is XmlNode.Element) continue
		// Comparing resolved QNames makes matching independent of which prefix the document chose
		// for the ELM namespace.
		val name = xmlAttributeValueToQName(element.tagName, namespaces)
		// Unknown child names are ignored. Repeated annotation or signature children accumulate in
		// order, while a repeated single-valued child keeps the last one read.
		when {
			name == QName("urn:hl7-org:elm:r1", "annotation") -> instance.annotation.add(CqlToElmBase.fromXmlElement(element,
					namespaces))
			name == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> instance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(element,
					namespaces)
			name == QName("urn:hl7-org:elm:r1", "signature") -> instance.signature.add(TypeSpecifier.fromXmlElement(element,
					namespaces))
			name == QName("urn:hl7-org:elm:r1", "stringToSub") -> instance.stringToSub = Expression.fromXmlElement(element,
					namespaces)
			name == QName("urn:hl7-org:elm:r1", "startIndex") -> instance.startIndex = Expression.fromXmlElement(element,
					namespaces)
			name == QName("urn:hl7-org:elm:r1", "length") -> instance.length = Expression.fromXmlElement(element,
					namespaces)
		}
	}
	return instance
}

fun Substring.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>,
		defaultNamespaces: Map<String, String>): XmlNode.Element {
	val attributes = mutableMapOf<String, String>()
	if (withXsiType) {
		// The attribute name and the value "Substring" both get prefixes chosen by
		// qNameToXmlAttributeValue from the two namespace maps.
		attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance",
            "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1",
        "Substring"), namespaces, defaultNamespaces)
	}
	localId?.let { attributes["localId"] = it }
	locator?.let { attributes["locator"] = it }
	resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }

	val children = mutableListOf<XmlNode>()
	// Reading the nullable backing list means a node whose list was never created emits no
	// annotation children.
	_annotation?.forEach {
	    children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
	}
	// Nested nodes are written with withXsiType false.
	resultTypeSpecifier?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"),
			false, namespaces, defaultNamespaces)) }
	_signature?.forEach {
	    children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces))
	}
	stringToSub?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "stringToSub"), false, namespaces,
			defaultNamespaces)) }
	startIndex?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "startIndex"), false, namespaces,
			defaultNamespaces)) }
	length?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "length"), false, namespaces,
			defaultNamespaces)) }

	return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
			attributes, children)
}

fun Substring.Companion.fromJsonObject(jsonObject: JsonObject): Substring {
	jsonObject["type"]?.let { if (it is JsonPrimitive && it.isString) {} }

	val instance = Substring()
	// JsonNull is itself a JsonPrimitive, so it is excluded explicitly. Numeric or boolean
	// primitives are stored as their text content.
	jsonObject["localId"]?.let { if (it is JsonPrimitive && it !is JsonNull) instance.localId = it.content }
	jsonObject["locator"]?.let { if (it is JsonPrimitive && it !is JsonNull) instance.locator = it.content }
	// The text is parsed back into a QName by jsonStringToQName, the counterpart of the toString
	// form written by toJsonObject.
	jsonObject["resultTypeName"]?.let { if (it is JsonPrimitive && it !is JsonNull) instance.resultTypeName = jsonStringToQName(it.content) }
	// Entries that are not objects, or a value that is not an array, are skipped without error.
	jsonObject["annotation"]?.let { if (it is JsonArray) it.forEach { if (it is JsonObject) instance.annotation.add(CqlToElmBase.fromJsonObject(it)) } }
	jsonObject["resultTypeSpecifier"]?.let { if (it is JsonObject) instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it) }
	jsonObject["signature"]?.let { if (it is JsonArray) it.forEach { if (it is JsonObject) instance.signature.add(TypeSpecifier.fromJsonObject(it)) } }
	jsonObject["stringToSub"]?.let { if (it is JsonObject) instance.stringToSub = Expression.fromJsonObject(it) }
	jsonObject["startIndex"]?.let { if (it is JsonObject) instance.startIndex = Expression.fromJsonObject(it) }
	jsonObject["length"]?.let { if (it is JsonObject) instance.length = Expression.fromJsonObject(it) }
	return instance
}

fun Substring.toJsonObject(withType: Boolean): JsonObject = JsonObject(buildMap {
	if (withType) put("type", JsonPrimitive("Substring"))
	localId?.let { put("localId", JsonPrimitive(it)) }
	locator?.let { put("locator", JsonPrimitive(it)) }
	resultTypeName?.let { put("resultTypeName", JsonPrimitive(it.toString())) }
	// Annotation and signature are always written, as an empty array when the backing list is
	// null, while the other optional fields are left out when null.
	put("annotation", JsonArray(_annotation?.map { it.toJsonObject(false) } ?: listOf()))
	resultTypeSpecifier?.let { put("resultTypeSpecifier", it.toJsonObject(false)) }
	put("signature", JsonArray(_signature?.map { it.toJsonObject(false) } ?: listOf()))
	stringToSub?.let { put("stringToSub", it.toJsonObject(false)) }
	startIndex?.let { put("startIndex", it.toJsonObject(false)) }
	length?.let { put("length", it.toJsonObject(false)) }
})
