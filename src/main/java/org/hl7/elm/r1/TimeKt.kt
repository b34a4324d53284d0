/*
 * Converts a Time node to and from an XML element tree and a JSON object. The XML reader merges
 * this element's namespace declarations over those of its parent. It then resolves attribute
 * values and child tag names against the ELM namespace and hands each child to that field's own
 * reader. Both writers emit fields in one fixed order and write nested values with their type flag
 * off, so only the caller decides whether this node gets an xsi:type attribute or a JSON "type"
 * key.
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

fun Time.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Time {
    // Gathers this element's xmlns declarations. "xmlns" maps to the empty prefix and "xmlns:x"
    // maps to "x", because substringAfter returns the "" fallback when there is no colon.
    val namespaceOverrides = xmlElement.attributes
        .filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
        .map { it.key.substringAfter(":", "") to it.value }
        .toMap()
    // The right side of Map plus wins on duplicate keys, so a prefix redeclared on this element
    // overrides the parent's binding for this element and its children.
    val namespaces = namespacesFromParent + namespaceOverrides
    // Finds whichever prefix is bound to the XML Schema instance namespace, so xsi:type is found
    // under any prefix. It is null when no prefix is bound to it.
    val xsiNamespaceKey = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
    val elementType = xsiNamespaceKey?.let { xmlElement.attributes["$it:type"] }
    if (elementType != null) {
    }
    val result = Time()
    xmlElement.attributes["localId"]?.also { result.localId = it }
    xmlElement.attributes["locator"]?.also { result.locator = it }
    xmlElement.attributes["resultTypeName"]?.also { result.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
    for (child in xmlElement.children) {
        when (child) {
            is XmlNode.Element -> {
                // Children are matched by resolved QName, not by raw tag text, so any prefix bound
                // to the ELM namespace matches. Unknown elements and non-element children, such as
                // text, are ignored.
                when (xmlAttributeValueToQName(child.tagName, namespaces)) {
                    // Repeated annotation and signature children are appended in document order.
                    // Single-valued children such as hour are assigned, so the last occurrence
                    // wins.
                    QName("urn:hl7-org:elm:r1", "annotation") -> result.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
                    QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> result.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
                    QName("urn:hl7-org:elm:r1", "signature") -> result.signature.add(TypeSpecifier.fromXmlElement(child, namespaces))
                    QName("urn:hl7-org:elm:r1", "hour") -> result.hour = Expression.fromXmlElement(child, namespaces)
                    QName("urn:hl7-org:elm:r1", "minute") -> result.minute = Expression.fromXmlElement(child, namespaces)
                    QName("urn:hl7-org:elm:r1", "second") -> result.second = Expression.fromXmlElement(child, namespaces)
                    QName("urn:hl7-org:elm:r1", "millisecond") -> result.millisecond = Expression.fromXmlElement(child, namespaces)
                    else -> {
                    }
                }
            }
            else -> { }
        }
    }
    return result
}

fun Time.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>,
): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        // Both the attribute name and its value become prefixed strings through namespaces and
        // defaultNamespaces, so the prefixes written depend on what those maps bind.
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Time"), namespaces, defaultNamespaces)
    }
    localId?.also { attributes["localId"] = it }
    locator?.also { attributes["locator"] = it }
    resultTypeName?.also { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }

    val children = mutableListOf<XmlNode>()
    // A null backing list writes no children for that field.
    _annotation?.forEach {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
    }
    resultTypeSpecifier?.also {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
    }
    _signature?.forEach {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces))
    }
    hour?.also {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "hour"), false, namespaces, defaultNamespaces))
    }
    minute?.also {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "minute"), false, namespaces, defaultNamespaces))
    }
    second?.also {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "second"), false, namespaces, defaultNamespaces))
    }
    millisecond?.also {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "millisecond"), false, namespaces, defaultNamespaces))
    }

    return XmlNode.Element(
        tagName = qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes = attributes,
        children = children,
    )
}

/**
 * Each key is read only when its value has the expected JSON shape. A missing key, a JSON null or
 * a value of another kind leaves the field at its default, and array entries that are not objects
 * are skipped.
 */
fun Time.Companion.fromJsonObject(jsonObject: JsonObject): Time {
    val type = jsonObject["type"].let { if (it is JsonPrimitive && it.isString) it.content else null }
    val result = Time()
    // Any non-null primitive is accepted and its text content is stored, so a number such as 5
    // becomes the string "5".
    jsonObject["localId"].let { if (it is JsonPrimitive && it !is JsonNull) result.localId = it.content  }
    jsonObject["locator"].let { if (it is JsonPrimitive && it !is JsonNull) result.locator = it.content  }
    // The writer below stores this field with QName.toString, and this reader passes that string
    // to jsonStringToQName.
    jsonObject["resultTypeName"].let { if (it is JsonPrimitive && it !is JsonNull) result.resultTypeName = jsonStringToQName(it.content)  }
    jsonObject["annotation"].let { if (it is JsonArray) it.forEach { if (it is JsonObject) result.annotation.add(CqlToElmBase.fromJsonObject(it)) } }
    jsonObject["resultTypeSpecifier"].let { if (it is JsonObject) result.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it) }
    jsonObject["signature"].let { if (it is JsonArray) it.forEach { if (it is JsonObject) result.signature.add(TypeSpecifier.fromJsonObject(it)) } }
    jsonObject["hour"].let { if (it is JsonObject) result.hour = Expression.fromJsonObject(it) }
    jsonObject["minute"].let { if (it is JsonObject) result.minute = Expression.fromJsonObject(it) }
    jsonObject["second"].let { if (it is JsonObject) result.second = Expression.fromJsonObject(it) }
    jsonObject["millisecond"].let { if (it is JsonObject) result.millisecond = Expression.fromJsonObject(it) }
    return result
}

/**
 * Null scalar and object fields are left out. "annotation" and "signature" are always written, as
 * empty arrays when their lists are null or empty.
 */
fun Time.toJsonObject(withType: Boolean): JsonObject =
    JsonObject(
        buildMap {
            if (withType)
                put("type", JsonPrimitive("Time"))
            localId?.also { put("localId", JsonPrimitive(it)) }
            locator?.also { put("locator", JsonPrimitive(it)) }
            resultTypeName?.also { put("resultTypeName", JsonPrimitive(it.toString())) }
            put("annotation", JsonArray(_annotation?.map { it.toJsonObject(false) } ?: listOf()))
            resultTypeSpecifier?.also { put("resultTypeSpecifier", it.toJsonObject(false)) }
            put("signature", JsonArray(_signature?.map { it.toJsonObject(false) } ?: listOf()))
            hour?.also { put("hour", it.toJsonObject(false)) }
            minute?.also { put("minute", it.toJsonObject(false)) }
            second?.also { put("second", it.toJsonObject(false)) }
            millisecond?.also { put("millisecond", it.toJsonObject(false)) }
        }
    )
