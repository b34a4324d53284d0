/*
 * Converts an ELM Start node to and from XML element trees and JSON objects. Reading XML builds a
 * namespace map from the parent's map plus this element's own declarations, and that map resolves
 * both the resultTypeName attribute and every child tag name. Writing does the reverse, emitting
 * attributes first and then child elements in a fixed order. Nested annotation, type specifier and
 * operand nodes are delegated to their own fromXmlElement/toXmlElement and
 * fromJsonObject/toJsonObject functions, so one call handles a whole subtree.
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

fun Start.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>
): Start {
    // Picks out the xmlns declarations on this element and keys them by prefix; a bare "xmlns" has
    // no colon, so substringAfter returns the empty fallback and the default namespace is stored
    // under "".
    val namespaceOverrides =
        xmlElement
        .attributes
        .filterKeys { name -> name == "xmlns" || name.startsWith("xmlns:") }
        .mapKeys { (name, _) -> name.substringAfter(":", "") }
    // Map plus replaces existing keys, so a prefix redeclared on this element overrides the
    // parent's binding for this element and everything below it.
    val namespaces = namespacesFromParent + namespaceOverrides
    val xsiNamespace = namespaces.entries.firstOrNull { (_, namespace) -> namespace == "http://www.w3.org/2001/XMLSchema-instance" }
    val xsiTypeAttributeName = xsiNamespace?.let { (prefix, _) -> "$prefix:type" }
    xsiTypeAttributeName?.let { xmlElement.attributes[it] }
    
    return Start().also {
        xmlElement.attributes["localId"]?.let { _localId -> it.localId = _localId }
        xmlElement.attributes["locator"]?.let { _locator -> it.locator = _locator }
        xmlElement.attributes["resultTypeName"]?.let { _resultTypeName -> 
            it.resultTypeName = xmlAttributeValueToQName(_resultTypeName, namespaces)
        }
        
        for (childXmlNode in xmlElement.children) {
            if (childXmlNode is XmlNode.Element) {
                // Child tags are compared as resolved QNames, so any prefix bound to the ELM
                // namespace matches; elements whose names match none of the four cases are
                // skipped, and non-element children such as text are ignored.
                val childName = xmlAttributeValueToQName(childXmlNode.tagName, namespaces)
                when (childName) {
                    // Annotation and signature elements append, so repeats accumulate in document
                    // order, while repeated resultTypeSpecifier or operand elements overwrite each
                    // other and the last one wins.
                    QName("urn:hl7-org:elm:r1", "annotation") -> it.annotation.add(CqlToElmBase.fromXmlElement(childXmlNode, namespaces))
                    QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> it.resultTypeSpecifier = TypeSpecifier.fromXmlElement(childXmlNode, namespaces)
                    QName("urn:hl7-org:elm:r1", "signature") -> it.signature.add(TypeSpecifier.fromXmlElement(childXmlNode, namespaces))
                    QName("urn:hl7-org:elm:r1", "operand") -> it.operand = Expression.fromXmlElement(childXmlNode, namespaces)
                }
            }
        }
    }
}

fun Start.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    // When requested, writes an xsi:type attribute naming the ELM Start type, with both QNames
    // turned into prefixed attribute values through the namespace maps.
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1","Start"), namespaces, defaultNamespaces)
    }
    localId?.let { attributes["localId"] = it }
    locator?.let { attributes["locator"] = it }
    resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
    
    // Children are emitted as annotations, then resultTypeSpecifier, then signatures, then
    // operand; nested elements are always written without xsi:type.
    val children = mutableListOf<XmlNode>()
    _annotation?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
    resultTypeSpecifier?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    _signature?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces)) }
    operand?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces)) }
    
    return XmlNode.Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes,
        children
    )
}

fun Start.Companion.fromJsonObject(jsonObject: JsonObject): Start {
    jsonObject["type"]?.let { jsonType ->
        if (jsonType is JsonPrimitive && jsonType.isString) {
            // The type discriminator is not used when reading.
        }
    }
    return Start().also {
        // JsonNull is itself a JsonPrimitive, so the extra check is what keeps a JSON null from
        // being stored; a numeric or boolean primitive is stored as its text content.
        jsonObject["localId"]?.let { jsonLocalId ->
            if (jsonLocalId is JsonPrimitive && jsonLocalId !is JsonNull) {
                it.localId = jsonLocalId.content
            }
        }
        jsonObject["locator"]?.let { jsonLocator ->
            if (jsonLocator is JsonPrimitive && jsonLocator !is JsonNull) {
                it.locator = jsonLocator.content
            }
        }
        jsonObject["resultTypeName"]?.let { jsonResultTypeName ->
            if (jsonResultTypeName is JsonPrimitive && jsonResultTypeName !is JsonNull) {
                it.resultTypeName = jsonStringToQName(jsonResultTypeName.content)
            }
        }
        
        jsonObject["annotation"]?.let { jsonAnnotationArray ->
            if (jsonAnnotationArray is JsonArray) {
                // Entries that are not JSON objects are skipped silently rather than rejected.
                jsonAnnotationArray.forEach { jsonAnnotation ->
                    if (jsonAnnotation is JsonObject) {
                        it.annotation.add(CqlToElmBase.fromJsonObject(jsonAnnotation))
                    }
                }
            }
        }
        jsonObject["resultTypeSpecifier"]?.let { jsonResultTypeSpecifier ->
            if (jsonResultTypeSpecifier is JsonObject) {
                it.resultTypeSpecifier = TypeSpecifier.fromJsonObject(jsonResultTypeSpecifier)
            }
        }
        
        jsonObject["signature"]?.let { jsonSignatureArray ->
            if (jsonSignatureArray is JsonArray) {
                jsonSignatureArray.forEach { jsonSignature ->
                    if (jsonSignature is JsonObject) {
                        it.signature.add(TypeSpecifier.fromJsonObject(jsonSignature))
                    }
                }
            }
        }
        // An operand given in any form other than an object leaves the operand unset.
        jsonObject["operand"]?.let { jsonOperand ->
            if (jsonOperand is JsonObject) {
                it.operand = Expression.fromJsonObject(jsonOperand)
            }
        }
    }
}

fun Start.toJsonObject(
    withType: Boolean
): JsonObject {
    val fields = mutableMapOf<String, JsonElement>()
    if (withType) {
        // The "type" discriminator is only written on request; nested values are always written
        // without one.
        fields["type"] = JsonPrimitive("Start")
    }
    localId?.let { fields["localId"] = JsonPrimitive(it) }
    locator?.let { fields["locator"] = JsonPrimitive(it) }
    // QName.toString gives the "{namespace}localPart" form, or just the local part when the
    // namespace is empty.
    resultTypeName?.let { fields["resultTypeName"] = JsonPrimitive(it.toString()) }
    // Unlike the optional scalar fields, annotation and signature are always written, as an empty
    // array when the backing list is null.
    _annotation.let { fields["annotation"] = JsonArray(it?.map { it.toJsonObject(false) } ?: emptyList()) }
    resultTypeSpecifier?.let { fields["resultTypeSpecifier"] = it.toJsonObject(false) }
    _signature.let { fields["signature"] = JsonArray(it?.map { it.toJsonObject(false) } ?: emptyList()) }
    operand?.let { fields["operand"] = it.toJsonObject(false) }
    return JsonObject(fields)
}
