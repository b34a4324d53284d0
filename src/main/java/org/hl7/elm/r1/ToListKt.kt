/*
 * Converts a ToList node to and from an XML element tree and a JSON object, using four extension
 * functions on ToList and its companion. The XML reader merges the element's own namespace
 * declarations over those passed from the parent, then resolves each child tag to a qualified name
 * and hands it to the matching nested reader. The XML writer emits attributes first, then children
 * in the fixed order annotation, resultTypeSpecifier, signature, operand. The JSON reader accepts
 * each key only when its value has the expected shape.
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

fun ToList.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): ToList {
    // XML namespace overrides e.g., `<Literal xmlns:cms="urn:hl7-org:cql-annotations:r1" cms:locatorMap="true">`
    val namespaceOverrides = xmlElement.attributes.toList().filter { it.first == "xmlns" || it.first.startsWith("xmlns:") }.associate { Pair(it.first.substringAfter(":", ""), it.second) }
    // On duplicate keys the right operand wins, so a prefix declared on this element shadows the
    // same prefix inherited from the parent.
    val namespaces = namespacesFromParent + namespaceOverrides

    // This is the first prefix bound to the XML Schema instance namespace, or null when no such
    // prefix is declared.
    val instanceNSPrefix = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
    instanceNSPrefix?.let { it1 -> xmlElement.attributes["$it1:type"] }

    return ToList().apply {
        xmlElement.attributes["localId"]?.let { localId = it }
        xmlElement.attributes["locator"]?.let { locator = it }
        // The attribute holds a prefixed name such as "cms:Foo", and its prefix is resolved
        // against the merged namespaces.
        xmlElement.attributes["resultTypeName"]?.let { resultTypeName = xmlAttributeValueToQName(it, namespaces) }

        // Only element children are read. Tags outside the ELM namespace or with unknown local
        // names are skipped. Repeated annotation or signature tags accumulate in document order,
        // while a repeated resultTypeSpecifier or operand replaces the earlier one.
        xmlElement.children.filterIsInstance<XmlNode.Element>().forEach { child ->
            val childName = xmlAttributeValueToQName(child.tagName, namespaces)
            when {
                childName == QName("urn:hl7-org:elm:r1", "annotation") -> annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
                childName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
                childName == QName("urn:hl7-org:elm:r1", "signature") -> signature.add(TypeSpecifier.fromXmlElement(child, namespaces))
                childName == QName("urn:hl7-org:elm:r1", "operand") -> operand = Expression.fromXmlElement(child, namespaces)
            }
        }
    }
}
fun ToList.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes: MutableMap<String, String> = mutableMapOf()

    if (withXsiType) {
        // This writes an xsi:type attribute naming ToList, and both the attribute name and its
        // value get prefixes through the given namespace maps.
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "ToList"), namespaces, defaultNamespaces)
    }

    localId?.let { attributes["localId"] = it }
    locator?.let { attributes["locator"] = it }
    resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }

    val children: MutableList<XmlNode.Element> = mutableListOf()
    // This reads the _annotation field directly, so when it is null no annotation children are
    // produced.
    _annotation?.forEach { child: CqlToElmBase ->
        children.add(child.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
    }
    resultTypeSpecifier?.let { child: TypeSpecifier ->
        children.add(child.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
    }
    _signature?.forEach { child: TypeSpecifier ->
        children.add(child.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces))
    }
    operand?.let { child: Expression ->
        children.add(child.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces))
    }
    // The tag name is prefixed by the same mapping used for the attributes and children.
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}
fun ToList.Companion.fromJsonObject(jsonObject: JsonObject): ToList {
    jsonObject["type"]?.let {
        if (it is JsonPrimitive && it.isString) {}
    }

    return ToList().apply {
        // JsonNull is itself a JsonPrimitive whose content is "null", so it has to be excluded
        // explicitly or the field would become the string "null".
        jsonObject["localId"]?.let { element ->
            if (element is JsonPrimitive && element !is JsonNull)
                localId = element.content
        }
        jsonObject["locator"]?.let { element ->
            if (element is JsonPrimitive && element !is JsonNull)
                locator = element.content
        }
        jsonObject["resultTypeName"]?.let { element ->
            if (element is JsonPrimitive && element !is JsonNull)
                // This parses the QName.toString form "{namespaceURI}localPart" that toJsonObject
                // writes.
                resultTypeName = jsonStringToQName(element.content)
        }
        // A non-array value is ignored, and non-object items are skipped. Parsed items are
        // appended to the existing list, not replacing it.
        jsonObject["annotation"]?.let { it1 ->
            if (it1 is JsonArray) {
                it1.forEach {
                    if (it is JsonObject)
                        annotation.add(CqlToElmBase.fromJsonObject(it))
                }
            }
        }
        jsonObject["resultTypeSpecifier"]?.let { it1 ->
            if (it1 is JsonObject) {
                resultTypeSpecifier = TypeSpecifier.fromJsonObject(it1)
            }
        }
        jsonObject["signature"]?.let { it1 ->
            if (it1 is JsonArray) {
                it1.forEach {
                    if (it is JsonObject)
                        signature.add(TypeSpecifier.fromJsonObject(it))
                }
            }
        }
        jsonObject["operand"]?.let { it1 ->
            if (it1 is JsonObject) {
                operand = Expression.fromJsonObject(it1)
            }
        }
    }
}
/**
 * Nested objects are written with withType false. Null scalar fields are left out, but annotation
 * and signature are always written, as an empty array when their field is null.
 */
fun ToList.toJsonObject(withType: Boolean): JsonObject = JsonObject(
    mutableMapOf<String, JsonElement>().apply {
        if (withType) put("type", JsonPrimitive("ToList"))
        localId?.let { put("localId", JsonPrimitive(it)) }
        locator?.let { put("locator", JsonPrimitive(it)) }
        resultTypeName?.let { put("resultTypeName", JsonPrimitive(it.toString())) }
        put("annotation", JsonArray(_annotation?.map { it.toJsonObject(false) } ?: emptyList() ))
        resultTypeSpecifier?.let { put("resultTypeSpecifier", it.toJsonObject(false)) }
        put("signature", JsonArray(_signature?.map { it.toJsonObject(false) } ?: emptyList() ))
        operand?.let { put("operand", it.toJsonObject(false)) }
    }
)
