/*
 * Converts ConvertQuantity nodes to and from XML element trees and JSON objects, using one reader
 * and one writer for each format. The XML reader adds this element's namespace declarations to
 * those of its parent, turns child tag names into qualified names, and passes each known child to
 * the reader of the nested type. The XML writer emits those children in a fixed order. The JSON
 * pair follows the same pattern, using arrays for the list fields. Unknown XML children and JSON
 * values of the wrong shape are skipped without raising an error.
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

fun ConvertQuantity.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): ConvertQuantity {
    // A declaration on this element replaces an inherited one with the same prefix. The map key is
    // the text after the colon, so "xmlns:a" becomes "a" and a bare "xmlns" becomes an empty
    // prefix.
    val currentNamespaces = namespacesFromParent + xmlElement.attributes
        .filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
        .mapKeys { it.key.substringAfter(":", "") }

    // Takes the first prefix bound to the XML Schema instance namespace, or null when no such
    // prefix is declared.
    val xsiPrefix = currentNamespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
    if (xsiPrefix != null) {
        // The xsi:type attribute is looked up but not validated
        xmlElement.attributes["$xsiPrefix:type"]?.let { }
    }

    val element = ConvertQuantity()
    xmlElement.attributes["localId"]?.also { element.localId = it }
    xmlElement.attributes["locator"]?.also { element.locator = it }
    // The prefix is resolved against currentNamespaces, so declarations on this same element are
    // included.
    xmlElement.attributes["resultTypeName"]?.also { element.resultTypeName = xmlAttributeValueToQName(it, currentNamespaces) }
    xmlElement.children
        .forEach { xmlNode ->
            when (xmlNode) {
                is XmlNode.Element -> {
                    // Matching is on the namespace URI rather than the prefix, so any prefix bound
                    // to urn:hl7-org:elm:r1 matches.
                    when (xmlAttributeValueToQName(xmlNode.tagName, currentNamespaces)) {
                        // Repeated children (annotation, signature, operand) are appended in
                        // document order. For the single resultTypeSpecifier, the last occurrence
                        // wins.
                        QName("urn:hl7-org:elm:r1", "annotation") -> element.annotation.add(CqlToElmBase.fromXmlElement(xmlNode, currentNamespaces))
                        QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> element.resultTypeSpecifier = TypeSpecifier.fromXmlElement(xmlNode, currentNamespaces)
                        QName("urn:hl7-org:elm:r1", "signature") -> element.signature.add(TypeSpecifier.fromXmlElement(xmlNode, currentNamespaces))
                        QName("urn:hl7-org:elm:r1", "operand") -> element.operand.add(Expression.fromXmlElement(xmlNode, currentNamespaces))
                        else -> {}
                    }
                }
                else -> {}
            }
        }
    return element
}

/**
 * When withXsiType is true, an xsi:type naming ConvertQuantity is added. Nested children are
 * always written with false.
 */
fun ConvertQuantity.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "ConvertQuantity"), namespaces, defaultNamespaces)
    }
    localId?.also { attributes["localId"] = it }
    locator?.also { attributes["locator"] = it }
    resultTypeName?.also { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
    val children = mutableListOf<XmlNode>()
    // An unset list produces no child elements at all.
    _annotation?.forEach { item ->
        children.add(item.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
    }
    resultTypeSpecifier?.also { child ->
        children.add(child.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
    }
    _signature?.forEach { item ->
        children.add(item.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces))
    }
    _operand?.forEach { item ->
        children.add(item.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces))
    }
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

fun ConvertQuantity.Companion.fromJsonObject(jsonObject: JsonObject): ConvertQuantity {
    // The "type" entry is inspected but not validated
    jsonObject["type"]?.also { element -> if (element is JsonPrimitive && element.isString) { } }
    val element = ConvertQuantity()
    // A JSON null or a non-primitive value leaves the field null, even if a value was set before.
    jsonObject["localId"]?.also { element.localId = (it as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content }
    jsonObject["locator"]?.also { element.locator = (it as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content }
    jsonObject["resultTypeName"]?.also { element.resultTypeName = (it as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content?.let{jsonStringToQName(it)} }
    // A non-array value is ignored, and array items that are not objects are skipped.
    jsonObject["annotation"]?.also { json -> (json as? JsonArray)?.forEach { (it as? JsonObject)?.let { item -> element.annotation.add(CqlToElmBase.fromJsonObject(item)) } } }
    jsonObject["resultTypeSpecifier"]?.also { json -> element.resultTypeSpecifier = (json as? JsonObject)?.let{TypeSpecifier.fromJsonObject(it)} }
    jsonObject["signature"]?.also { json -> (json as? JsonArray)?.forEach { (it as? JsonObject)?.let { item -> element.signature.add(TypeSpecifier.fromJsonObject(item)) } } }
    jsonObject["operand"]?.also { json -> (json as? JsonArray)?.forEach { (it as? JsonObject)?.let { item -> element.operand.add(Expression.fromJsonObject(item)) } } }
    return element
}

/**
 * When withType is true, the output gets "type": "ConvertQuantity".
 */
fun ConvertQuantity.toJsonObject(withType: Boolean): JsonObject {
    return JsonObject(
        mutableMapOf<String, JsonElement>().also { map ->
            if (withType) {
                map["type"] = JsonPrimitive("ConvertQuantity")
            }
            localId?.also { map["localId"] = JsonPrimitive(it) }
            locator?.also { map["locator"] = JsonPrimitive(it) }
            // QName.toString gives "{uri}local", or just the local part when there is no
            // namespace.
            resultTypeName?.also { map["resultTypeName"] = JsonPrimitive(it.toString()) }
            // List fields are always written, as empty arrays when unset, while null scalar fields
            // are left out.
            map["annotation"] = JsonArray((_annotation?: emptyList()).map{it.toJsonObject(false)})
            resultTypeSpecifier?.also { map["resultTypeSpecifier"] = it.toJsonObject(false) }
            map["signature"] = JsonArray((_signature?: emptyList()).map{it.toJsonObject(false)})
            map["operand"] = JsonArray((_operand?: emptyList()).map{it.toJsonObject(false)})
        }
    )
}
