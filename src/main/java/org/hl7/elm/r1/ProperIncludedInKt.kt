/*
 * Reads and writes the ProperIncludedIn operator node as XML and JSON trees. Besides the common
 * expression attributes and children it carries a precision attribute, converted through
 * DateTimePrecision.fromValue and value(), and an operand list that is appended in document order
 * and written back in list order. Readers skip unknown names and wrongly typed values, and writers
 * pass false for the type marker to every nested node.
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

fun ProperIncludedIn.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): ProperIncludedIn {
    // Namespace declarations on this element override the ones inherited from the parent
    val namespaces = namespacesFromParent + xmlElement.attributes.filter {it.key == "xmlns" || it.key.startsWith("xmlns:")}.mapKeys {it.key.substringAfter(":", "")}
    // find returns the first prefix mapped to the XML Schema instance URI; if none is declared, no
    // type attribute is looked up.
    val xsiNamespacePrefix = namespaces.entries.find {it.value == "http://www.w3.org/2001/XMLSchema-instance"}?.key
    val xsiType = if (xsiNamespacePrefix == null) null else xmlElement.attributes[xsiNamespacePrefix + ":type"]
    return ProperIncludedIn().apply {
        xmlElement.attributes["localId"]?.let { localId = it }
        xmlElement.attributes["locator"]?.let { locator = it }
        xmlElement.attributes["resultTypeName"]?.let { resultTypeName = xmlAttributeValueToQName(it, namespaces) }
        // The raw attribute text goes through DateTimePrecision.fromValue; both writers emit
        // value() for the reverse direction.
        xmlElement.attributes["precision"]?.let { precision = DateTimePrecision.fromValue(it) }
        // The else -> Unit branch makes text and other non-element children a no-op, element tags
        // matching none of the four names are ignored too, and each operand element adds one entry
        // in document order.
        for (xmlChild in xmlElement.children) when (xmlChild) {
            is XmlNode.Element -> when (xmlAttributeValueToQName(xmlChild.tagName, namespaces)) {
                QName("urn:hl7-org:elm:r1", "annotation") -> annotation.add(CqlToElmBase.fromXmlElement(xmlChild, namespaces))
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> resultTypeSpecifier = TypeSpecifier.fromXmlElement(xmlChild, namespaces)
                QName("urn:hl7-org:elm:r1", "signature") -> signature.add(TypeSpecifier.fromXmlElement(xmlChild, namespaces))
                QName("urn:hl7-org:elm:r1", "operand") -> operand.add(Expression.fromXmlElement(xmlChild, namespaces))
            }
            else -> Unit
        }
    }
}

fun ProperIncludedIn.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element {
    // LinkedHashMap fixes attribute order: xsi:type when requested, then localId, locator,
    // resultTypeName, precision.
    val attributes: MutableMap<String, String> = LinkedHashMap()
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "ProperIncludedIn"), namespaces, defaultNamespaces)
    }
    localId?.let { attributes["localId"] = it }
    locator?.let { attributes["locator"] = it }
    resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
    precision?.let { attributes["precision"] = it.value() }
    return XmlNode.Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes,
        mutableListOf<XmlNode>().apply {
            // Children come out as annotation, resultTypeSpecifier, signature, operand; a null
            // backing list adds nothing, so an unset operand list yields no operand elements.
            _annotation?.let { for (item in it) add(item.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
            resultTypeSpecifier?.let { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
            _signature?.let { for (item in it) add(item.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces)) }
            _operand?.let { for (item in it) add(item.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces)) }
        }
    )
}

fun ProperIncludedIn.Companion.fromJsonObject(jsonObject: JsonObject): ProperIncludedIn {
    jsonObject["type"]?.let { it is JsonPrimitive && it.isString }
    // Each scalar uses as? JsonPrimitive then takeUnless JsonNull: a missing key casts to null,
    // which passes through as null, and an explicit JSON null, being a JsonPrimitive, is rejected
    // by takeUnless, so in both cases the field is left unset.
    return ProperIncludedIn().apply {
        (jsonObject["localId"] as? JsonPrimitive).takeUnless { it is JsonNull }?.let { localId = it.content }
        (jsonObject["locator"] as? JsonPrimitive).takeUnless { it is JsonNull }?.let { locator = it.content }
        (jsonObject["resultTypeName"] as? JsonPrimitive).takeUnless { it is JsonNull }?.let { resultTypeName = it.content.let {jsonStringToQName(it)} }
        (jsonObject["precision"] as? JsonPrimitive).takeUnless { it is JsonNull }?.let { precision = DateTimePrecision.fromValue(it.content) }
        (jsonObject["annotation"] as? JsonArray)?.let {for (item in it) if (item is JsonObject) annotation.add(CqlToElmBase.fromJsonObject(item))}
        (jsonObject["resultTypeSpecifier"] as? JsonObject)?.let {resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)}
        (jsonObject["signature"] as? JsonArray)?.let {for (item in it) if (item is JsonObject) signature.add(TypeSpecifier.fromJsonObject(item))}
        (jsonObject["operand"] as? JsonArray)?.let {for (item in it) if (item is JsonObject) operand.add(Expression.fromJsonObject(item))}
    }
}

fun ProperIncludedIn.toJsonObject(withType: Boolean): JsonObject {
    // mutableMapOf preserves insertion order, so the JSON keys follow the same sequence as the XML
    // attributes and children.
    return JsonObject(mutableMapOf<String, JsonElement>().apply {
        if (withType) {
            put("type", JsonPrimitive("ProperIncludedIn"))
        }
        localId?.let { put("localId", JsonPrimitive(it)) }
        locator?.let { put("locator", JsonPrimitive(it)) }
        resultTypeName?.let { put("resultTypeName", JsonPrimitive(it.toString())) }
        precision?.let { put("precision", JsonPrimitive(it.value())) }
        // The three list keys are always present, as [] when the backing list is null, while the
        // scalar keys appear only when set.
        put("annotation", JsonArray(_annotation?.map {it.toJsonObject(false)} ?: emptyList()))
        resultTypeSpecifier?.let { put("resultTypeSpecifier", it.toJsonObject(false)) }
        put("signature", JsonArray(_signature?.map {it.toJsonObject(false)} ?: emptyList()))
        put("operand", JsonArray(_operand?.map {it.toJsonObject(false)} ?: emptyList()))
    })
}
