/*
 * Converts a Message between the XML and JSON node trees used for ELM serialization, in both
 * directions. The two readers start from an empty Message and fill only the properties present in
 * the input. Nested annotation, type specifier and expression values are handed to the
 * fromXmlElement or fromJsonObject of those types. The two writers mirror the readers, emitting
 * only non-null properties and recursing through toXmlElement or toJsonObject. On the XML side a
 * namespace prefix map flows down from parent to child, so prefixed tag names and QName attribute
 * values resolve against every enclosing declaration.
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

/**
 * Namespace declarations on this element are merged over the inherited map before anything else is
 * resolved, so a prefix redeclared here wins over the parent's binding. The merged map is then
 * passed to every child reader.
 */
fun Message.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Message {
    val namespaceOverridesLocal = xmlElement.attributes.filterKeys { it == "xmlns" || it.startsWith("xmlns:") }
    // The bare xmlns attribute has no colon, so substringAfter returns the given empty default and
    // the default namespace is stored under the empty-string prefix; xmlns:a is stored under a.
    val namespaceOverrides = namespaceOverridesLocal.map { Pair<String,String>(it.key.substringAfter(":", ""), it.value) }.toMap()
    val namespaces = namespacesFromParent.plus(namespaceOverrides)
    // find the prefix bound to the XML Schema instance namespace; the xsi:type found is not used for dispatch
    val xsiTypePrefix = namespaces.entries.find { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
    val xsiType = if (xsiTypePrefix == null) null else xmlElement.attributes[xsiTypePrefix + ":type"]
    val result = Message()
    xmlElement.attributes["localId"]?.let {
        result.localId = it
    }
    xmlElement.attributes["locator"]?.let {
        result.locator = it
    }
    xmlElement.attributes["resultTypeName"]?.let {
        // The attribute holds prefixed text such as a:Integer, which is resolved through the
        // merged prefix map rather than stored as raw text.
        result.resultTypeName = xmlAttributeValueToQName(it, namespaces)
    }
    for (xmlChild in xmlElement.children) {
        // Text and other non-element nodes between children are skipped.
        if (xmlChild !is XmlNode.Element) continue
        val tn = xmlAttributeValueToQName(xmlChild.tagName, namespaces)
        // Children are matched on both namespace and local name, so a tag with the right local
        // name in another namespace falls through, and unmatched tags are ignored without error.
        // Repeated annotation or signature children are appended in document order, while a
        // repeated single-valued child such as source overwrites the earlier one, so the last one
        // wins.
        when (tn) {
            QName("urn:hl7-org:elm:r1", "annotation") -> result.annotation.add(CqlToElmBase.fromXmlElement(xmlChild, namespaces))
            QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> result.resultTypeSpecifier = TypeSpecifier.fromXmlElement(xmlChild, namespaces)
            QName("urn:hl7-org:elm:r1", "signature") -> result.signature.add(TypeSpecifier.fromXmlElement(xmlChild, namespaces))
            QName("urn:hl7-org:elm:r1", "source") -> result.source = Expression.fromXmlElement(xmlChild, namespaces)
            QName("urn:hl7-org:elm:r1", "condition") -> result.condition = Expression.fromXmlElement(xmlChild, namespaces)
            QName("urn:hl7-org:elm:r1", "code") -> result.code = Expression.fromXmlElement(xmlChild, namespaces)
            QName("urn:hl7-org:elm:r1", "severity") -> result.severity = Expression.fromXmlElement(xmlChild, namespaces)
            QName("urn:hl7-org:elm:r1", "message") -> result.message = Expression.fromXmlElement(xmlChild, namespaces)

        }
    }
    return result
}
/**
 * Writes attributes and children in a fixed order that does not depend on the order they were read
 * in. Tag and attribute names are turned into prefixed text through namespaces and
 * defaultNamespaces.
 */
fun Message.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val xmlAttributes = mutableMapOf<String, String>()
    // Only the outer element can carry xsi:type naming Message, because every nested child below
    // is written with withXsiType false.
    if (withXsiType) {
        xmlAttributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Message"), namespaces, defaultNamespaces)
    }
    localId?.let {
        xmlAttributes["localId"] = it
    }
    locator?.let {
        xmlAttributes["locator"] = it
    }
    resultTypeName?.let {
        xmlAttributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)
    }
    val children = mutableListOf<XmlNode>()
    // Reads the backing fields _annotation and _signature directly, so a null list produces no
    // child elements at all.
    _annotation?.map { it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces) }?.let {
        children.addAll(it)
    }
    resultTypeSpecifier?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
    }
    _signature?.map { it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces) }?.let {
        children.addAll(it)
    }
    source?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "source"), false, namespaces, defaultNamespaces))
    }
    condition?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "condition"), false, namespaces, defaultNamespaces))
    }
    code?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "code"), false, namespaces, defaultNamespaces))
    }
    severity?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "severity"), false, namespaces, defaultNamespaces))
    }
    message?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "message"), false, namespaces, defaultNamespaces))
    }
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), xmlAttributes, children)
}

/**
 * Each property sits in its own run block. A missing key, a JSON null or a value of the wrong JSON
 * kind leaves that property at its default instead of failing.
 */
fun Message.Companion.fromJsonObject(jsonObject: JsonObject): Message {
    val type = jsonObject["type"]
    if (type is JsonPrimitive && type.isString) {
        // the type is read but not used for dispatch
    }
    val result = Message()
    run { // localId
        val jsonElement = jsonObject["localId"]
        if (jsonElement != null) {
            when (jsonElement) {
                is JsonPrimitive -> {
                    if (jsonElement !is JsonNull) {
                        // content gives the text of any primitive, so a number 5 or a boolean true
                        // is stored as the string "5" or "true".
                        result.localId = jsonElement.content
                    }
                }
                else -> {}
            }
        }
    }
    run { // locator
        val jsonElement = jsonObject["locator"]
        if (jsonElement != null) {
            when (jsonElement) {
                is JsonPrimitive -> {
                    if (jsonElement !is JsonNull) {
                        result.locator = jsonElement.content
                    }
                }
                else -> {}
            }
        }
    }
    run { // resultTypeName
        val jsonElement = jsonObject["resultTypeName"]
        if (jsonElement != null) {
            when (jsonElement) {
                is JsonPrimitive -> {
                    if (jsonElement !is JsonNull) {
                        result.resultTypeName = jsonStringToQName(jsonElement.content)
                    }
                }
                else -> {}
            }
        }
    }
    run { // annotation
        val jsonElement = jsonObject["annotation"]
        if (jsonElement != null) {
            when (jsonElement) {
                is JsonArray -> {
                    // Array items that are not objects are skipped, so an array holding one object
                    // and the number 3 yields a single annotation.
                    for (item in jsonElement) {
                        when (item) {
                            is JsonObject -> {
                                result.annotation.add(CqlToElmBase.fromJsonObject(item))
                            }
                            else -> {}
                        }
                    }
                }
                else -> {}
            }
        }
    }
    run { // resultTypeSpecifier
        val jsonElement = jsonObject["resultTypeSpecifier"]
        if (jsonElement != null) {
            when (jsonElement) {
                is JsonObject -> {
                    result.resultTypeSpecifier = TypeSpecifier.fromJsonObject(jsonElement)
                }
                else -> {}
            }
        }
    }
    run { // signature
        val jsonElement = jsonObject["signature"]
        if (jsonElement != null) {
            when (jsonElement) {
                is JsonArray -> {
                    for (item in jsonElement) {
                        when (item) {
                            is JsonObject -> {
                                result.signature.add(TypeSpecifier.fromJsonObject(item))
                            }
                            else -> {}
                        }
                    }
                }
                else -> {}
            }
        }
    }
    run { // source
        val jsonElement = jsonObject["source"]
        if (jsonElement != null) {
            when (jsonElement) {
                is JsonObject -> {
                    result.source = Expression.fromJsonObject(jsonElement)
                }
                else -> {}
            }
        }
    }
    run { // condition
        val jsonElement = jsonObject["condition"]
        if (jsonElement != null) {
            when (jsonElement) {
                is JsonObject -> {
                    result.condition = Expression.fromJsonObject(jsonElement)
                }
                else -> {}
            }
        }
    }
    run { // code
        val jsonElement = jsonObject["code"]
        if (jsonElement != null) {
            when (jsonElement) {
                is JsonObject -> {
                    result.code = Expression.fromJsonObject(jsonElement)
                }
                else -> {}
            }
        }
    }
    run { // severity
        val jsonElement = jsonObject["severity"]
        if (jsonElement != null) {
            when (jsonElement) {
                is JsonObject -> {
                    result.severity = Expression.fromJsonObject(jsonElement)
                }
                else -> {}
            }
        }
    }
    run { // message
        val jsonElement = jsonObject["message"]
        if (jsonElement != null) {
            when (jsonElement) {
                is JsonObject -> {
                    result.message = Expression.fromJsonObject(jsonElement)
                }
                else -> {}
            }
        }
    }
    return result
}
/**
 * Scalar and single-object properties are left out when null, whereas annotation and signature are
 * always written, as an empty array when their backing list is null.
 */
fun Message.toJsonObject(withType: Boolean): JsonObject {
    val propMap = mutableMapOf<String, JsonElement>()
    if (withType) {
        // The type tag appears only on this object when asked for; every nested value is written
        // with withType false.
        propMap["type"] = JsonPrimitive("Message")
    }
    localId?.let {
        propMap["localId"] = JsonPrimitive(it)
    }
    locator?.let {
        propMap["locator"] = JsonPrimitive(it)
    }
    resultTypeName?.let {
        // QName.toString gives {namespaceURI}localPart, or only the local part when the namespace
        // is empty; fromJsonObject reads this key back through jsonStringToQName.
        propMap["resultTypeName"] = JsonPrimitive(it.toString())
    }
    propMap["annotation"] = JsonArray(_annotation?.map { it.toJsonObject(false) } ?: emptyList())
    resultTypeSpecifier?.let {
        propMap["resultTypeSpecifier"] = it.toJsonObject(false)
    }
    propMap["signature"] = JsonArray(_signature?.map { it.toJsonObject(false) } ?: emptyList())
    source?.let {
        propMap["source"] = it.toJsonObject(false)
    }
    condition?.let {
        propMap["condition"] = it.toJsonObject(false)
    }
    code?.let {
        propMap["code"] = it.toJsonObject(false)
    }
    severity?.let {
        propMap["severity"] = it.toJsonObject(false)
    }
    message?.let {
        propMap["message"] = it.toJsonObject(false)
    }
    return JsonObject(propMap)
}
