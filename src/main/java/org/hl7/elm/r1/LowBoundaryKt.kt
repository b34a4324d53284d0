/*
 * Converts LowBoundary objects to and from XML element trees and JSON objects, as extension
 * functions on the class and its companion. XML reading merges the parent's namespace prefixes
 * with the element's own xmlns declarations. It then copies attributes and hands matching child
 * elements to the fromXmlElement of CqlToElmBase, TypeSpecifier or Expression. XML writing mirrors
 * this, passing both namespace maps down to each child's toXmlElement. The JSON pair uses the same
 * property names as plain keys, delegating nested objects to the children's fromJsonObject and
 * toJsonObject.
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

fun LowBoundary.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): LowBoundary {
    // Keys become bare prefixes, so "xmlns:a" maps to "a" and plain "xmlns" maps to "", since
    // substringAfter returns its default when no colon is found.
    val namespaceOverrides = xmlElement.attributes
        .filterKeys { it == "xmlns" || it.startsWith("xmlns:") }
        .mapKeys { it.key.substringAfter(":", "") }
    // On a duplicate prefix the right-hand map wins, so a declaration on this element overrides
    // one inherited from the parent.
    val namespaces =  namespacesFromParent + namespaceOverrides
    // Finds whichever prefix is bound to the schema-instance namespace: "xsi" yields "xsi:type", a
    // default binding yields ":type", and no binding yields null.
    val typeAttrName = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key?.plus(":type")
    val referencedType = typeAttrName?.let { xmlElement.attributes[it] }
    // Whatever the type attribute holds, the only branch builds a plain LowBoundary.
    return when (referencedType) {
        else-> {
            LowBoundary().also { newInstance ->
            if (xmlElement.attributes.containsKey("localId")) newInstance.localId = xmlElement.attributes["localId"]
            if (xmlElement.attributes.containsKey("locator")) newInstance.locator = xmlElement.attributes["locator"]
            // The prefix in the attribute value is resolved against the merged namespaces,
            // including this element's own declarations.
            if (xmlElement.attributes.containsKey("resultTypeName")) newInstance.resultTypeName = xmlAttributeValueToQName(xmlElement.attributes["resultTypeName"]!!,namespaces)
            xmlElement.children.forEach { child ->
                if (child is XmlNode.Element) {
                    // Tags are compared as resolved qualified names, so any prefix bound to the
                    // ELM namespace matches; other elements are ignored and non-element nodes are
                    // skipped.
                    when (xmlAttributeValueToQName(child.tagName, namespaces)) {
                        QName("urn:hl7-org:elm:r1","annotation") -> {
                            // Repeated annotation, signature and operand children are appended in
                            // document order, while a repeated resultTypeSpecifier replaces the
                            // earlier one.
                            newInstance.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
                        }
                        QName("urn:hl7-org:elm:r1","resultTypeSpecifier") -> {
                            newInstance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child,namespaces)
                        }
                        QName("urn:hl7-org:elm:r1","signature") -> {
                            newInstance.signature.add(TypeSpecifier.fromXmlElement(child, namespaces))
                        }
                        QName("urn:hl7-org:elm:r1","operand") -> {
                            newInstance.operand.add(Expression.fromXmlElement(child, namespaces))
                        }
                        else -> {}
                    }
                }
            }
        }
        }
    }
}
fun LowBoundary.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    val children = mutableListOf<XmlNode>()
    // The xsi:type attribute name and its LowBoundary value are both rendered through the same
    // namespace maps as the tag.
    if (withXsiType) attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] =
        qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1","LowBoundary"), namespaces, defaultNamespaces)
    localId?.let { attributes["localId"] = it}
    locator?.let { attributes["locator"] = it}
    resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)}
    // Children are emitted as annotation, resultTypeSpecifier, signature, then operand, each with
    // the type flag off; a null backing list adds nothing.
    _annotation?.forEach { ann ->
        children.add(ann.toXmlElement(QName("urn:hl7-org:elm:r1","annotation"), false, namespaces, defaultNamespaces))
    }
    resultTypeSpecifier?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1","resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    _signature?.forEach { sig ->
        children.add(sig.toXmlElement(QName("urn:hl7-org:elm:r1","signature"), false, namespaces, defaultNamespaces))
    }
    _operand?.forEach { op ->
        children.add(op.toXmlElement(QName("urn:hl7-org:elm:r1","operand"), false, namespaces, defaultNamespaces))
    }
    return XmlNode.Element(
        tagName = qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes = attributes,
        children = children)
}
fun LowBoundary.Companion.fromJsonObject(jsonObject: JsonObject): LowBoundary {
    // The type is read only when it is a string, and no branch uses it.
    val referencedType = jsonObject ["type"]?.let { it as? JsonPrimitive }?.takeIf { it.isString }
        return when (referencedType) {
        else-> {
            LowBoundary().also { newInstance ->
            jsonObject["localId"]?.let { it as? JsonPrimitive }?.takeIf{it !is JsonNull}?.let { newInstance.localId = it.content}
            jsonObject["locator"]?.let { it as? JsonPrimitive }?.takeIf{it !is JsonNull}?.let { newInstance.locator = it.content}
            jsonObject["resultTypeName"]?.let { it as? JsonPrimitive }?.takeIf{it !is JsonNull}?.let { newInstance.resultTypeName = jsonStringToQName(it.content)}
            // A value that is not an array is ignored, and array items that are not objects are
            // dropped.
            jsonObject["annotation"]?.let{ it as? JsonArray }?.forEach { item ->
                (item as? JsonObject)?.let { newInstance.annotation.add(CqlToElmBase.fromJsonObject(it)) }
            }
            jsonObject["resultTypeSpecifier"]?.let { it as? JsonObject }?.let { newInstance.resultTypeSpecifier =TypeSpecifier.fromJsonObject(it)} 
            jsonObject["signature"]?.let{ it as? JsonArray }?.forEach { item ->
                (item as? JsonObject)?.let { newInstance.signature.add(TypeSpecifier.fromJsonObject(it)) }
            }
            jsonObject["operand"]?.let{ it as? JsonArray }?.forEach { item ->
                (item as? JsonObject)?.let { newInstance.operand.add(Expression.fromJsonObject(it)) }
            }
        }
        }
    }
}
fun LowBoundary.toJsonObject(withType: Boolean): JsonObject {
    val properties = mutableMapOf<String, JsonElement>()
    if (withType) properties["type"] = JsonPrimitive("LowBoundary")
    localId?.let { properties["localId"] = JsonPrimitive(it) }
    locator?.let { properties["locator"] = JsonPrimitive(it)}
    // QName.toString gives "{namespace}local", or just the local part when the namespace is empty.
    resultTypeName?.let { properties["resultTypeName"] = JsonPrimitive(it.toString())}
    // List properties are always written, as an empty array when the backing list is null, whereas
    // null scalars are omitted entirely.
    properties["annotation"] = JsonArray(_annotation?.map { it.toJsonObject(false) } ?: emptyList())
    resultTypeSpecifier?.let { properties["resultTypeSpecifier"] = it.toJsonObject(false) }
    properties["signature"] = JsonArray(_signature?.map { it.toJsonObject(false) } ?: emptyList())
    properties["operand"] = JsonArray(_operand?.map { it.toJsonObject(false) } ?: emptyList())
    return JsonObject(properties)
}
