/*
 * Converts Divide nodes between XML element trees and JSON objects in both directions: companion
 * extensions read, instance extensions write. Reading fills the scalar fields first, then the
 * nested annotation, result type specifier, signature and operand members, handing each nested
 * node to its own type's converter. Writing emits the same fields in a fixed order and asks nested
 * nodes to leave out their own type marker. XML namespace prefixes are resolved through a map
 * passed down from parent elements.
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

public fun Divide.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Divide {
    // Collects this element's namespace declarations. A plain xmlns attribute maps to the empty
    // prefix, because substringAfter returns its empty default when there is no colon, and xmlns:a
    // maps to a.
    val namespaceOverrides = xmlElement.attributes.entries.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }.map { it.key.substringAfter(":", "") to it.value }.toMap()
    // Map addition lets a prefix redeclared here override the parent's binding. The merged map is
    // passed to every child converter, so scoping nests.
    val namespaces = namespacesFromParent + namespaceOverrides
    // The xsi:type attribute is read but not used for dispatch.
    val type: String? = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key?.let { prefix ->
        xmlElement.attributes["$prefix:type"]
    }
    return Divide()
        .apply {
            xmlElement.attributes["localId"]?.let { localId = it }
            xmlElement.attributes["locator"]?.let { locator = it }
            xmlElement.attributes["resultTypeName"]?.let { resultTypeName = xmlAttributeValueToQName(it, namespaces) }
            xmlElement.children.filterIsInstance<XmlNode.Element>().forEach {
                // Child tags are resolved to full QNames, so any prefix bound to the ELM namespace
                // matches. Elements with other names fall through the when and are ignored.
                when (xmlAttributeValueToQName(it.tagName, namespaces)) {
                    QName("urn:hl7-org:elm:r1", "annotation") -> annotation.add(CqlToElmBase.fromXmlElement(it, namespaces))
                    // A repeated resultTypeSpecifier replaces the earlier one, while the list
                    // fields keep every entry in document order.
                    QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> resultTypeSpecifier = TypeSpecifier.fromXmlElement(it, namespaces)
                    QName("urn:hl7-org:elm:r1", "signature") -> signature.add(TypeSpecifier.fromXmlElement(it, namespaces))
                    QName("urn:hl7-org:elm:r1", "operand") -> operand.add(Expression.fromXmlElement(it, namespaces))
                }
            }
        }
}

public fun Divide.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    // Only this outer element can carry xsi:type, because every nested child below is written with
    // withXsiType false.
    if (withXsiType) attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Divide"), namespaces, defaultNamespaces)
    localId?.let { attributes["localId"] = it }
    locator?.let { attributes["locator"] = it }
    resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
    val children = mutableListOf<XmlNode>()
    // Reads the nullable backing lists, so an unset list produces no children. Children are
    // emitted in the order annotation, resultTypeSpecifier, signature, operand.
    _annotation?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
    resultTypeSpecifier?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    _signature?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces)) }
    _operand?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces)) }
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

public fun Divide.Companion.fromJsonObject(jsonObject: JsonObject): Divide {
    // The type member is kept only when it is a JSON string, and it is not used afterwards.
    val type: String? = (jsonObject["type"] as? JsonPrimitive)?.takeIf { it.isString }?.content
    // Each member is cast with as?, so a missing member or one of the wrong JSON kind is skipped
    // instead of failing. Explicit nulls are dropped for scalars, and non-object entries are
    // dropped from the list members.
    return Divide()
        .apply {
            (jsonObject["localId"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let { localId = it.content }
            (jsonObject["locator"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let { locator = it.content }
            (jsonObject["resultTypeName"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let { resultTypeName = jsonStringToQName(it.content) }
            (jsonObject["annotation"] as? JsonArray)?.forEach {
                (it as? JsonObject)?.let { annotation.add(CqlToElmBase.fromJsonObject(it)) }
            }
            (jsonObject["resultTypeSpecifier"] as? JsonObject)?.let { resultTypeSpecifier = TypeSpecifier.fromJsonObject(it) }
            (jsonObject["signature"] as? JsonArray)?.forEach {
                (it as? JsonObject)?.let { signature.add(TypeSpecifier.fromJsonObject(it)) }
            }
            (jsonObject["operand"] as? JsonArray)?.forEach {
                (it as? JsonObject)?.let { operand.add(Expression.fromJsonObject(it)) }
            }
        }
}

public fun Divide.toJsonObject(withType: Boolean): JsonObject {
    val members = mutableMapOf<String, JsonElement>()
    if (withType) members["type"] = JsonPrimitive("Divide")
    localId?.let { members["localId"] = JsonPrimitive(it) }
    locator?.let { members["locator"] = JsonPrimitive(it) }
    // QName.toString gives {namespace}localPart, or only the local part when the namespace is
    // empty.
    resultTypeName?.let { members["resultTypeName"] = JsonPrimitive(it.toString()) }
    // List members are always written, as empty arrays when the backing list is null, while null
    // scalars and a null resultTypeSpecifier are left out.
    members["annotation"] = JsonArray(_annotation?.map { it.toJsonObject(false) } ?: emptyList())
    resultTypeSpecifier?.let { members["resultTypeSpecifier"] = it.toJsonObject(false) }
    members["signature"] = JsonArray(_signature?.map { it.toJsonObject(false) } ?: emptyList())
    members["operand"] = JsonArray(_operand?.map { it.toJsonObject(false) } ?: emptyList())
    return JsonObject(members)
}
