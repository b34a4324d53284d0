/*
 * Converts ConvertsToLong nodes between XML element trees and JSON objects in both directions,
 * delegating each nested annotation, type specifier and operand to that type's own converter. The
 * XML reader resolves QNames against the parent's prefix map merged with any xmlns declarations on
 * the element, and the writer maps QNames back to attribute text through the namespaces and
 * defaultNamespaces it is given. Each reader starts from an empty ConvertsToLong and fills only
 * the fields present in the input. Each writer omits null scalar fields.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName
import org.cqframework.cql.shared.serializing.XmlNode
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement

/**
 * The namespaces map built here is passed down to every child converter, so declarations made on
 * this element are visible to the whole subtree.
 */
fun ConvertsToLong.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): ConvertsToLong {
    val xmlnsAttributes = mutableMapOf<String, String>()
    xmlElement.attributes.forEach {
        if (it.key == "xmlns" || it.key.startsWith("xmlns:")) xmlnsAttributes[it.key] = it.value
    }

    // Maps each declaration key to its prefix: "xmlns:a" becomes "a", and a bare "xmlns" has no
    // colon, so it becomes "" (the default namespace).
    val namespaceOverrides = xmlnsAttributes
        .entries
        .map { it.key.substringAfter(":", "") to it.value }
        .toMap()

    // Map plus keeps the right-hand value on duplicate keys, so a prefix redeclared on this
    // element replaces the parent's binding.
    val namespaces = namespacesFromParent + namespaceOverrides

    val xsiNamespacePrefix = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
    val possibleTypeAttribute: String? = xsiNamespacePrefix?.let { xmlElement.attributes[ "$it:type" ] }

    val instance = ConvertsToLong()


    // Absent attributes leave the field at its default value rather than clearing it.
    xmlElement.attributes["localId"]?.also {value -> instance.localId = value }
    xmlElement.attributes["locator"]?.also {value -> instance.locator = value }
    xmlElement.attributes["resultTypeName"]?.also {value -> instance.resultTypeName = xmlAttributeValueToQName(value, namespaces) }
    // Children are matched by resolved QName, not raw tag text, so any prefix bound to the ELM
    // namespace matches; text nodes and elements with other names are skipped.
    xmlElement.children.forEach { xmlChild ->
        when(xmlChild) {
            is org.cqframework.cql.shared.serializing.XmlNode.Element -> when (xmlAttributeValueToQName(xmlChild.tagName, namespaces)) {
                QName("urn:hl7-org:elm:r1", "annotation") -> instance.annotation.add(org.hl7.cql_annotations.r1.CqlToElmBase.fromXmlElement(xmlChild, namespaces))
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> instance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(xmlChild, namespaces)
                // Repeated annotation or signature elements are appended in document order, while
                // a repeated resultTypeSpecifier or operand keeps only the last one read.
                QName("urn:hl7-org:elm:r1", "signature") -> instance.signature.add(TypeSpecifier.fromXmlElement(xmlChild, namespaces))
                QName("urn:hl7-org:elm:r1", "operand") -> instance.operand = Expression.fromXmlElement(xmlChild, namespaces)
            }
            else -> {}
        }
    }
    return instance
}

fun ConvertsToLong.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    // The xsi:type marker lets a reader expecting a broader element type tell which subtype this
    // is; nested children are always written with false.
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "ConvertsToLong"), namespaces, defaultNamespaces)
    }
    this@toXmlElement.localId?.also { attributes["localId"] = it }
    this@toXmlElement.locator?.also { attributes["locator"] = it }
    this@toXmlElement.resultTypeName?.also { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
    val children = mutableListOf<XmlNode>()
    // Reads the backing fields, so a null list adds nothing. Children are emitted in a fixed
    // order: annotations, resultTypeSpecifier, signatures, operand.
    this@toXmlElement._annotation?.forEach { children += it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces) }
    this@toXmlElement.resultTypeSpecifier?.also { children += it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces) }
    this@toXmlElement._signature?.forEach { children += it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces) }
    this@toXmlElement.operand?.also { children += it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces) }
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

fun ConvertsToLong.Companion.fromJsonObject(jsonObject: kotlinx.serialization.json.JsonObject): ConvertsToLong {
    val possibleJsonTypeProperty = jsonObject["type"]
    possibleJsonTypeProperty?.also { jsonTypeProperty ->
        if (jsonTypeProperty is JsonPrimitive && jsonTypeProperty.isString) {
        }
    }

    val instance = ConvertsToLong()

    val possibleLocalId = jsonObject["localId"]
    // JsonNull is itself a JsonPrimitive, so the second check stops a JSON null from being stored
    // as text. The content of a non-string primitive is kept as its text, so 5 becomes "5".
    possibleLocalId?.also { possiblePrimitiveValue -> if (possiblePrimitiveValue is JsonPrimitive &&  possiblePrimitiveValue !is kotlinx.serialization.json.JsonNull) instance.localId = possiblePrimitiveValue.content }
    val possibleLocator = jsonObject["locator"]
    possibleLocator?.also { possiblePrimitiveValue -> if (possiblePrimitiveValue is JsonPrimitive &&  possiblePrimitiveValue !is kotlinx.serialization.json.JsonNull) instance.locator = possiblePrimitiveValue.content }
    val possibleResultTypeName = jsonObject["resultTypeName"]
    possibleResultTypeName?.also { possiblePrimitiveValue -> if (possiblePrimitiveValue is JsonPrimitive &&  possiblePrimitiveValue !is kotlinx.serialization.json.JsonNull) instance.resultTypeName = org.cqframework.cql.shared.serializing.jsonStringToQName(possiblePrimitiveValue.content) }
    val possibleAnnotation = jsonObject["annotation"]
    // Array items that are not objects are skipped silently, and a non-array value leaves the list
    // untouched.
    possibleAnnotation?.also { possibleAnnotationJsonArray -> if (possibleAnnotationJsonArray is JsonArray) possibleAnnotationJsonArray.forEach { arrayItem -> if (arrayItem is JsonObject) instance.annotation.add(org.hl7.cql_annotations.r1.CqlToElmBase.fromJsonObject(arrayItem)) } }
    val possibleResultTypeSpecifier = jsonObject["resultTypeSpecifier"]
    possibleResultTypeSpecifier?.also { possibleJsonObject -> if (possibleJsonObject is JsonObject) instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(possibleJsonObject) }
    val possibleSignature = jsonObject["signature"]
    possibleSignature?.also { possibleSignatureJsonArray -> if (possibleSignatureJsonArray is JsonArray) possibleSignatureJsonArray.forEach { arrayItem -> if (arrayItem is JsonObject) instance.signature.add(TypeSpecifier.fromJsonObject(arrayItem)) } }
    val possibleOperand = jsonObject["operand"]
    possibleOperand?.also { possibleJsonObject -> if (possibleJsonObject is JsonObject) instance.operand = Expression.fromJsonObject(possibleJsonObject) }
    return instance
}

fun ConvertsToLong.toJsonObject(withType: Boolean): JsonObject {
    val mutableMap = mutableMapOf<String, JsonElement>()
    // The discriminator is only the simple name, and nested objects are always written with false.
    if (withType) mutableMap["type"] = JsonPrimitive("ConvertsToLong")
    this@toJsonObject.localId?.also { mutableMap["localId"] = JsonPrimitive(it) }
    this@toJsonObject.locator?.also { mutableMap["locator"] = JsonPrimitive(it) }
    // QName.toString renders a namespaced name as "{uri}local" and a name without a namespace as
    // just the local part.
    this@toJsonObject.resultTypeName?.also { mutableMap["resultTypeName"] = JsonPrimitive(it.toString()) }
    // Unlike the scalar fields, annotation and signature are always present, as empty arrays when
    // their backing list is null.
    mutableMap["annotation"] = JsonArray(this@toJsonObject._annotation?.map { it.toJsonObject(false) } ?: emptyList())
    this@toJsonObject.resultTypeSpecifier?.also { mutableMap["resultTypeSpecifier"] = it.toJsonObject(false) }
    mutableMap["signature"] = JsonArray(this@toJsonObject._signature?.map { it.toJsonObject(false) } ?: emptyList())
    this@toJsonObject.operand?.also { mutableMap["operand"] = it.toJsonObject(false) }
    return JsonObject(mutableMap)
}
