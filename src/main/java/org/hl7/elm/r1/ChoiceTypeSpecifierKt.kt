/*
 * Serializes and deserializes a ChoiceTypeSpecifier to and from XML elements and JSON objects. The
 * two readers create an empty specifier and fill localId, locator, resultTypeName, the
 * annotations, an optional resultTypeSpecifier and the list of choice specifiers, delegating
 * nested nodes to the TypeSpecifier and CqlToElmBase readers. The two writers emit the same fields
 * and call the nested writers without type tagging. The XML reader passes the merged namespace map
 * down, so prefixes declared on an ancestor still resolve in descendants.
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

fun ChoiceTypeSpecifier.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): ChoiceTypeSpecifier {
    // Each xmlns or xmlns:p attribute becomes a prefix-to-URI pair, with the bare form under the
    // empty prefix. Adding the pairs to the parent map lets this element's declarations override
    // inherited ones.
    val namespaces = namespacesFromParent + xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }.map { it.key.substringAfter(":", "") to it.value }
    val xsiSchemaInstanceNsPrefix = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
    val typeNameAttrValue = xsiSchemaInstanceNsPrefix?.let { xmlElement.attributes[it + ":type"] }
    /* TODO: compare to actual type name */

    val result = ChoiceTypeSpecifier()
    xmlElement.attributes["localId"]?.let { result.localId = it }
    xmlElement.attributes["locator"]?.let { result.locator = it }
    // resultTypeName is a prefixed name, so it is resolved against the merged namespaces rather
    // than stored as raw text.
    xmlElement.attributes["resultTypeName"]?.let { result.resultTypeName = xmlAttributeValueToQName(it, namespaces) }

    for (xmlChild in xmlElement.children) {
        if (xmlChild is XmlNode.Element) {
            // Matching is on the resolved QName, so only the URI that the tag's prefix maps to
            // matters, not the prefix itself. Unrecognised children and non-element nodes add
            // nothing.
            when (xmlAttributeValueToQName(xmlChild.tagName, namespaces)) {
                // Annotations and choices are appended in document order.
                QName("urn:hl7-org:elm:r1", "annotation") -> result.annotation.add(CqlToElmBase.fromXmlElement(xmlChild, namespaces))
                // A repeated resultTypeSpecifier child replaces the earlier one.
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> result.resultTypeSpecifier = TypeSpecifier.fromXmlElement(xmlChild, namespaces)
                QName("urn:hl7-org:elm:r1", "choice") -> result.choice.add(TypeSpecifier.fromXmlElement(xmlChild, namespaces))
            }
        }
    }

    return result
}

fun ChoiceTypeSpecifier.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val xmlAttributes = mutableMapOf<String, String>()
    if (withXsiType) {
        // The xsi:type attribute name and its value are both turned into prefixed text through the
        // same namespace maps, so the output depends on which prefixes those maps provide.
        xmlAttributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(
                QName("urn:hl7-org:elm:r1", "ChoiceTypeSpecifier"), namespaces, defaultNamespaces)
    }
    localId?.let { xmlAttributes["localId"] = it }
    locator?.let { xmlAttributes["locator"] = it }
    resultTypeName?.let { xmlAttributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }

    val xmlChildren = mutableListOf<XmlNode>()
    // Reading the backing fields means a list that was never created adds no children.
    _annotation?.forEach { xmlChildren.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
    resultTypeSpecifier?.let { xmlChildren.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    _choice?.forEach { xmlChildren.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "choice"), false, namespaces, defaultNamespaces)) }

    // The element's own tag name is converted the same way as the attribute QNames.
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), xmlAttributes, xmlChildren)
}

fun ChoiceTypeSpecifier.Companion.fromJsonObject(jsonObject: JsonObject): ChoiceTypeSpecifier {
    jsonObject["type"]
            ?.let { it as? JsonPrimitive }?.let { if (it.isString) {
                // TODO: Compare to actual type
            } }
    val result = ChoiceTypeSpecifier()
    // The as? casts turn a value of the wrong type into null, so it is ignored. JsonNull still
    // passes the cast because it is a JsonPrimitive, hence the extra check.
    jsonObject["localId"]?.let { it as? JsonPrimitive }?.let { if (it !is JsonNull) result.localId = it.content }
    jsonObject["locator"]?.let { it as? JsonPrimitive }?.let { if (it !is JsonNull) result.locator = it.content }
    jsonObject["resultTypeName"]?.let { it as? JsonPrimitive }?.let { if (it !is JsonNull) result.resultTypeName = jsonStringToQName(it.content) }
    jsonObject["annotation"]?.let { it as? JsonArray }?.forEach { (it as? JsonObject)?.let { result.annotation.add(CqlToElmBase.fromJsonObject(it)) } }
    // Only an object is accepted here; an array or a primitive leaves resultTypeSpecifier null.
    jsonObject["resultTypeSpecifier"]?.let { it as? JsonObject }?.let { result.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it) }
    jsonObject["choice"]?.let { it as? JsonArray }?.forEach { (it as? JsonObject)?.let { result.choice.add(TypeSpecifier.fromJsonObject(it)) } }
    return result
}

fun ChoiceTypeSpecifier.toJsonObject(withType: Boolean): JsonObject {
    val map = mutableMapOf<String, JsonElement>()
    if (withType) {
        map["type"] = JsonPrimitive("ChoiceTypeSpecifier")
    }
    // Null scalars are omitted from the output entirely rather than written as JSON null.
    localId?.let { map["localId"] = JsonPrimitive(it) }
    locator?.let { map["locator"] = JsonPrimitive(it) }
    // QName.toString() yields "{namespaceURI}localPart", or only the local part when there is no
    // namespace.
    resultTypeName?.let { map["resultTypeName"] = JsonPrimitive(it.toString()) }
    // "annotation" and "choice" are always written, as empty arrays when there are none.
    val annotationElements = _annotation?.map { it.toJsonObject(false) } ?: listOf()
    map["annotation"] = JsonArray(annotationElements)
    // Nested specifiers are written without their own "type" property.
    resultTypeSpecifier?.let { map["resultTypeSpecifier"] = it.toJsonObject(false) }
    val choiceElements = _choice?.map { it.toJsonObject(false) } ?: listOf()
    map["choice"] = JsonArray(choiceElements)
    return JsonObject(map)
}
