/*
 * Converts Exists nodes to and from XML element trees and JSON objects. Each reader builds a fresh
 * Exists and copies the localId, locator and resultTypeName attributes. It then hands each nested
 * child (annotations, result type specifier, signature entries, operand) to the reader of that
 * child's type. Each writer walks the same fields in the same order and delegates to each child's
 * own writer. XML reading passes a merged namespace map down to every child so prefixed names
 * resolve, and XML writing uses the caller's namespace maps to turn QNames back into prefixed
 * strings.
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

public fun Exists.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Exists {
    // Declarations on this element override the parent's because the right-hand map wins in Map
    // plus. A bare xmlns becomes the empty-prefix key, and xmlns:elm becomes the key elm.
    val namespaces = namespacesFromParent + xmlElement.attributes.filterKeys { it == "xmlns" || it.startsWith("xmlns:") }.mapKeys { (k, _) -> k.substringAfter(":", "") }
    // The xsi:type attribute is looked up, but no subclass dispatch is done
    val xsiTypeAttr = namespaces.entries.find { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key?.let { xmlElement.attributes["$it:type"] }
    val result = Exists()
    xmlElement.attributes["localId"]?.also { result.localId = it }
    xmlElement.attributes["locator"]?.also { result.locator = it }   
    // resultTypeName holds a prefixed string, so it is resolved through the merged namespaces
    // built above rather than the parent's alone.
    xmlElement.attributes["resultTypeName"]?.also { result.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
    for (child in xmlElement.children) {
        when (child) {
            is XmlNode.Element -> {
                // Tag names are matched as resolved QNames, so any prefix bound to the ELM
                // namespace works, and unrecognised elements are dropped. Repeated annotation or
                // signature children append, while a repeated resultTypeSpecifier or operand keeps
                // the last one read.
                when (xmlAttributeValueToQName(child.tagName, namespaces)) {
                    QName("urn:hl7-org:elm:r1", "annotation") -> result.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
                    QName("urn:hl7-org:elm:r1", "resultTypeSpecifier" ) -> result.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
                    QName("urn:hl7-org:elm:r1", "signature") -> result.signature.add(TypeSpecifier.fromXmlElement(child, namespaces))
                    QName("urn:hl7-org:elm:r1", "operand" ) -> result.operand = Expression.fromXmlElement(child, namespaces)
                }
            }
            else -> { /* Ignore non-element child nodes */ }
        }
    }
    return result
}

/**
 * When withXsiType is true, an xsi:type attribute naming Exists is written. Nested children are
 * always written with false.
 */
public fun Exists.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()

    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Exists"), namespaces, defaultNamespaces)
    }
    localId?.also { attributes["localId"] = it }
    locator?.also { attributes["locator"] = it }
    resultTypeName?.also { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
    val children = mutableListOf<XmlNode>()
    // Reads the nullable _annotation and _signature, so when either is null no children of that
    // kind are written.
    _annotation?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
    resultTypeSpecifier?.also { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier" ), false, namespaces, defaultNamespaces)) }
    _signature?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces)) }
    operand?.also { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand" ), false, namespaces, defaultNamespaces)) }
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

/**
 * A value of the wrong JSON kind, such as an array for localId or a JsonNull, is skipped rather
 * than rejected. resultTypeName is parsed by jsonStringToQName because JSON carries no namespace
 * bindings.
 */
public fun Exists.Companion.fromJsonObject(jsonObject: JsonObject): Exists {
    // The type attribute is looked up, but no subclass dispatch is done
    val typeAttr = jsonObject["type"]
    val result = Exists()
    jsonObject["localId"]?.also { localId -> if (localId is JsonPrimitive && localId !is JsonNull) { result.localId = localId.content } }
    jsonObject["locator"]?.also { locator -> if (locator is JsonPrimitive && locator !is JsonNull) { result.locator = locator.content } }   
    jsonObject["resultTypeName"]?.also { resultTypeName -> if (resultTypeName is JsonPrimitive && resultTypeName !is JsonNull) { result.resultTypeName = jsonStringToQName(resultTypeName.content) } }
    // Within the annotation and signature arrays, each item that is not a JSON object is skipped
    // on its own.
    jsonObject["annotation"]?.also { annotation -> if (annotation is JsonArray) { annotation.forEach { if (it is JsonObject) result.annotation.add(CqlToElmBase.fromJsonObject(it)) } } }
    jsonObject["resultTypeSpecifier"]?.also { resultTypeSpecifier -> if (resultTypeSpecifier is JsonObject) { result.resultTypeSpecifier = TypeSpecifier.fromJsonObject(resultTypeSpecifier) } }
    jsonObject["signature"]?.also { signature -> if (signature is JsonArray) { signature.forEach { if (it is JsonObject) result.signature.add(TypeSpecifier.fromJsonObject(it)) } } }
    jsonObject["operand"]?.also { operand -> if (operand is JsonObject) { result.operand = Expression.fromJsonObject(operand) } }
    return result
}

/**
 * The annotation and signature arrays are always emitted, empty when the backing list is null,
 * while other fields appear only when set. For example, an Exists with only an operand gives
 * {"annotation":[],"signature":[],"operand":{…}}, and a resultTypeName uses QName.toString, the
 * {namespace}local form.
 */
public fun Exists.toJsonObject(withType: Boolean): JsonObject {
    val fields = mutableMapOf<String, JsonElement>()

    if (withType) {
        fields["type"] = JsonPrimitive("Exists")
    }
    localId?.also { fields["localId"] = JsonPrimitive(it) }
    locator?.also { fields["locator"] = JsonPrimitive(it) }
    resultTypeName?.also { fields["resultTypeName"] = JsonPrimitive(it.toString()) }
    fields["annotation"] = JsonArray( _annotation?.map { it.toJsonObject(false) } ?: emptyList() )
    resultTypeSpecifier?.also { fields["resultTypeSpecifier"] = it.toJsonObject(false) }
    fields["signature"] = JsonArray( _signature?.map { it.toJsonObject(false) } ?: emptyList() )
    operand?.also { fields["operand"] = it.toJsonObject(false) }
    return JsonObject(fields)
}
