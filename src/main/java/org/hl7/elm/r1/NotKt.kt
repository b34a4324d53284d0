/*
 * Converts a Not expression to and from an XML element tree and a JSON object, through four
 * extension functions on Not and its companion. Writers put localId, locator and resultTypeName in
 * attributes or keys, then nested values in a fixed order: annotation, resultTypeSpecifier,
 * signature, operand. Each nested value is written by its own converter with the type flag off.
 * Readers start from a fresh Not and fill only what they recognize, skipping unknown tags and
 * keys. XML reading first merges the element's xmlns declarations into the parent's map, so
 * prefixed names resolve against every prefix in scope.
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

fun Not.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()

    if (withXsiType) {
        // Only when withXsiType is set, an xsi:type attribute naming the ELM Not type is added,
        // with both key and value rendered as prefixed strings from the namespace maps.
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] =
            qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Not"), namespaces, defaultNamespaces)
    }

    localId?.let { attributes["localId"] = it }
    locator?.let { attributes["locator"] = it }
    resultTypeName?.let {
        attributes["resultTypeName"] =
            qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)
    }

    val children: MutableList<XmlNode> = mutableListOf()
    // Children are appended in schema order, and nested values never get their own xsi:type
    // because false is passed down.
    _annotation?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
    resultTypeSpecifier?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    _signature?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces)) }
    operand?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces)) }
    // The element's own tag is rendered to prefixed form with the same maps used for its
    // attributes.
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

fun Not.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>
): Not {
    // Extract namespaces
    val namespaceAttributes = xmlElement.attributes.filter {
        it.key == "xmlns" || it.key.startsWith("xmlns:")
    }
    // A bare "xmlns" has no colon, so substringAfter yields "" as the default-namespace key, while
    // "xmlns:a" yields "a".
    val namespaceOverrides = namespaceAttributes.map { nsAttr ->
        nsAttr.key.substringAfter(":", "") to nsAttr.value
    }.toMap()

    // Map addition lets a prefix declared on this element replace the same prefix inherited from
    // the parent.
    val namespaces = namespacesFromParent + namespaceOverrides

    namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key?.let {
        xmlElement.attributes[it + ":type"]
    }

    val instance = Not()
    val localId: String? = xmlElement.attributes["localId"]
    localId?.let { instance.localId = it }
    val locator: String? = xmlElement.attributes["locator"]
    locator?.let { instance.locator = it }
    val resultTypeName: String? = xmlElement.attributes["resultTypeName"]
    resultTypeName?.let {
        instance.resultTypeName = xmlAttributeValueToQName(it, namespaces)
    }
    xmlElement.children.forEach { child ->
        if (child is XmlNode.Element) {
            // Each child tag is resolved with the merged namespaces; text nodes and unmatched
            // names are ignored.
            when (val name = xmlAttributeValueToQName(child.tagName, namespaces)) {
                // Repeated annotation or signature children accumulate in their lists, while a
                // repeated resultTypeSpecifier or operand keeps only the last one read.
                QName("urn:hl7-org:elm:r1", "annotation") -> instance.annotation.add(
                    org.hl7.cql_annotations.r1.CqlToElmBase.fromXmlElement(
                        child,
                        namespaces
                    )
                )
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> instance.resultTypeSpecifier = org.hl7.elm.r1.TypeSpecifier.fromXmlElement(child, namespaces)
                QName("urn:hl7-org:elm:r1", "signature") -> instance.signature.add(org.hl7.elm.r1.TypeSpecifier.fromXmlElement(child, namespaces))
                QName("urn:hl7-org:elm:r1", "operand") -> instance.operand = Expression.fromXmlElement(child, namespaces)
            }
        }
    }
    return instance
}

fun Not.toJsonObject(
    withType: Boolean
): JsonObject {
    val map: MutableMap<String, JsonElement> = mutableMapOf()

    if (withType) {
        map["type"] = JsonPrimitive("Not")
    }

    localId?.let { map["localId"] = JsonPrimitive(it) }
    locator?.let { map["locator"] = JsonPrimitive(it) }
    resultTypeName?.let {
        // javax QName.toString gives "{namespace}local", or just the local part when there is no
        // namespace, which jsonStringToQName reads back.
        map["resultTypeName"] = JsonPrimitive(it.toString())
    }

    // annotation and signature are always written, as empty arrays when their backing lists are
    // null, whereas the other optional fields are left out when null.
    map["annotation"] = JsonArray(_annotation?.map { it.toJsonObject(false) } ?: listOf())
    resultTypeSpecifier?.let { map["resultTypeSpecifier"] = it.toJsonObject(false) }
    map["signature"] = JsonArray(_signature?.map { it.toJsonObject(false) } ?: listOf())
    operand?.let { map["operand"] = it.toJsonObject(false) }
    return JsonObject(map)
}

fun Not.Companion.fromJsonObject(jsonObject: JsonObject): Not {
    jsonObject["type"]?.let {
        it is JsonPrimitive && it.isString
    }

    val instance = Not()

    // Only a non-null primitive is accepted, and content gives its text, so a JSON number 5
    // becomes "5"; objects, arrays and null leave the field unset.
    val localId: String? = jsonObject["localId"]?.let {
        (it as? JsonPrimitive)?.takeIf { p -> p !is JsonNull }?.content
    }
    localId?.let { instance.localId = it }

    val locator: String? = jsonObject["locator"]?.let {
        (it as? JsonPrimitive)?.takeIf { p -> p !is JsonNull }?.content
    }
    locator?.let { instance.locator = it }

    val resultTypeName: String? = jsonObject["resultTypeName"]?.let {
        (it as? JsonPrimitive)?.takeIf { p -> p !is JsonNull }?.content
    }
    // The array and object readers below act only on the expected JSON shape, skipping array items
    // that are not objects.
    resultTypeName?.let { instance.resultTypeName = jsonStringToQName(it) }
    (jsonObject["annotation"] as? JsonArray)?.forEach { element ->
        (element as? JsonObject)?.let { item -> instance.annotation.add(
            org.hl7.cql_annotations.r1.CqlToElmBase.fromJsonObject(item)
        ) }
    }
    (jsonObject["resultTypeSpecifier"] as? JsonObject)?.let { instance.resultTypeSpecifier = org.hl7.elm.r1.TypeSpecifier.fromJsonObject(it) }
    (jsonObject["signature"] as? JsonArray)?.forEach { element ->
        (element as? JsonObject)?.let { item -> instance.signature.add(org.hl7.elm.r1.TypeSpecifier.fromJsonObject(item)) }
    }
    (jsonObject["operand"] as? JsonObject)?.let { instance.operand = Expression.fromJsonObject(it) }
    return instance
}
