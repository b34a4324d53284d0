/*
 * Converts DurationBetween values to and from an XML node tree and a JSON object. The XML reader
 * merges the element's own namespace declarations with those inherited from the parent. It then
 * copies the simple attributes and sends each child element, matched by qualified name in the ELM
 * namespace, to the matching nested reader. The JSON reader does the same by key. Both writers
 * emit the same attributes and then the children in a fixed order, and nested children are written
 * without a type marker.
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
import kotlin.collections.List

fun DurationBetween.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): DurationBetween {
    // Each "xmlns" or "xmlns:p" attribute becomes a prefix-to-URI pair. A bare "xmlns" has no
    // colon, so substringAfter returns "" and it maps to the empty prefix. For example,
    // xmlns:a="urn:x" gives "a" to "urn:x".
    val namespaceOverrides = xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }.map { it.key.substringAfter(":", "") to it.value}.toMap()
    // Map plus lets overrides replace parent entries that use the same prefix, so an inner
    // redeclaration wins; this merged map is the one handed to every child reader.
    val namespaces = namespacesFromParent + namespaceOverrides
    // The xsi:type attribute is looked up but its value is not used here
    namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key?.let { xsiPrefix -> xmlElement.attributes["$xsiPrefix:type"]?.let { _ -> } }
    return DurationBetween().apply {
        xmlElement.attributes["localId"]?.let{ localId = it }
        xmlElement.attributes["locator"]?.let{ locator = it }
        // The attribute value is a prefixed name, resolved against the merged namespaces rather
        // than the parent's alone.
        xmlElement.attributes["resultTypeName"]?.let { resultTypeName = xmlAttributeValueToQName(it, namespaces) }
        xmlElement.attributes["precision"]?.let { precision = DateTimePrecision.fromValue(it) }
        xmlElement.children.forEach{ when(it) {
            is XmlNode.Element -> {
                // Tags are compared as resolved QNames, so a match depends on the namespace URI,
                // not on the prefix used. Elements with any other name and non-element nodes are
                // ignored without error.
                when(xmlAttributeValueToQName(it.tagName, namespaces)) {
                    // List-valued children are appended, so annotation, signature and operand keep
                    // document order.
                    QName("urn:hl7-org:elm:r1", "annotation") -> annotation.add(CqlToElmBase.fromXmlElement(it, namespaces))
                    // A single-valued field, so a repeated resultTypeSpecifier child overwrites
                    // the earlier one and the last wins.
                    QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> resultTypeSpecifier = TypeSpecifier.fromXmlElement(it, namespaces)
                    QName("urn:hl7-org:elm:r1", "signature") -> signature.add(TypeSpecifier.fromXmlElement(it, namespaces))
                    QName("urn:hl7-org:elm:r1", "operand") -> operand.add(Expression.fromXmlElement(it, namespaces))
                }
            }
            else -> {}
        }}
    }
}
fun DurationBetween.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val xmlAttributes = mutableMapOf<String, String>()
    // The xsi:type attribute is added only when the caller asks for it; both its name and its
    // value are rendered as prefixed names.
    if(withXsiType) { xmlAttributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "DurationBetween"), namespaces, defaultNamespaces)}
    localId?.let { xmlAttributes["localId"] = it }
    locator?.let { xmlAttributes["locator"] = it }
    resultTypeName?.let { xmlAttributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
    // Precision is written with value(), the same string form that DateTimePrecision.fromValue
    // reads back.
    precision?.let { xmlAttributes["precision"] = it.value() }
    val xmlChildren = mutableListOf<XmlNode>()
    // A null backing list produces no child elements at all.
    if (_annotation != null) {
        // Children are written with withXsiType false, so none carries its own type attribute.
        _annotation?.forEach{ xmlChildren.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
    }
    resultTypeSpecifier?.let { xmlChildren.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    if (_signature != null) {
        _signature?.forEach{ xmlChildren.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces)) }
    }
    if (_operand != null) {
        _operand?.forEach{ xmlChildren.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces)) }
    }
    // Children appear in the order annotation, resultTypeSpecifier, signature, operand, whatever
    // order they were read in.
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), xmlAttributes, xmlChildren)
}
fun DurationBetween.Companion.fromJsonObject(jsonObject: JsonObject): DurationBetween {
    // The "type" key is inspected but has no effect; a DurationBetween is always built.
    jsonObject["type"]?.let { if(it is JsonPrimitive && it.isString) {}}
    return DurationBetween().apply {
        // JsonNull is itself a JsonPrimitive, so without this exclusion a JSON null would be
        // stored as its content text.
        jsonObject["localId"]?.let { if(it is JsonPrimitive && it !is JsonNull) { localId = it.content }}
        jsonObject["locator"]?.let { if(it is JsonPrimitive && it !is JsonNull) { locator = it.content }}
        jsonObject["resultTypeName"]?.let { if(it is JsonPrimitive && it !is JsonNull) { resultTypeName = jsonStringToQName(it.content) }}
        jsonObject["precision"]?.let { if(it is JsonPrimitive && it !is JsonNull) { precision = DateTimePrecision.fromValue(it.content) }}
        // A non-array value is skipped, and so is any array element that is not an object.
        jsonObject["annotation"]?.let { if(it is JsonArray) { it.forEach{ if(it is JsonObject) { annotation.add(CqlToElmBase.fromJsonObject(it)) }} }}
        jsonObject["resultTypeSpecifier"]?.let { if(it is JsonObject) { resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)}}
        jsonObject["signature"]?.let { if(it is JsonArray) { it.forEach{ if(it is JsonObject) { signature.add(TypeSpecifier.fromJsonObject(it)) }} }}
        jsonObject["operand"]?.let { if(it is JsonArray) { it.forEach{ if(it is JsonObject) { operand.add(Expression.fromJsonObject(it)) }} }}
    }
}
fun DurationBetween.toJsonObject(withType: Boolean): JsonObject {
    val json: List<Pair<String, JsonElement>> = mutableListOf<Pair<String, JsonElement>>().apply {
        if(withType) { add("type" to JsonPrimitive("DurationBetween"))}
        localId?.let{ add("localId" to JsonPrimitive(it))}
        locator?.let{ add("locator" to JsonPrimitive(it))}
        // QName.toString gives "{uri}local", or just local when there is no namespace;
        // jsonStringToQName reads that form back.
        resultTypeName?.let{ add("resultTypeName" to JsonPrimitive(it.toString()))}
        precision?.let{ add("precision" to JsonPrimitive(it.value()))}
        // List fields are always written, as an empty array when the backing list is null, whereas
        // absent scalars are left out.
        add("annotation" to JsonArray(((_annotation?.map{it.toJsonObject(false)}) ?: listOf())))
        resultTypeSpecifier?.let{ add("resultTypeSpecifier" to it.toJsonObject(false))}
        add("signature" to JsonArray(((_signature?.map{it.toJsonObject(false)}) ?: listOf())))
        add("operand" to JsonArray(((_operand?.map{it.toJsonObject(false)}) ?: listOf())))
    }
    return JsonObject(json.toMap())
}
