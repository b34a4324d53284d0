/*
 * Converts an Exp to and from an XML element tree and a JSON object. The XML reader resolves
 * prefixed names against a namespace map. Each element adds its own xmlns declarations to that map
 * and passes it down to its child parsers. Nested values go to their own types' matching
 * conversion functions, so the readers and writers here must mirror each other for an Exp to
 * round-trip.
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

fun Exp.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Exp {
    // Collects this element's namespace declarations keyed by prefix: "xmlns:a" yields key "a",
    // and a bare "xmlns" has no colon, so substringAfter returns the supplied default.
    val namespaceOverrides = xmlElement.attributes.entries
        .filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
        .associate { it.key.substringAfter(":", "") to it.value }

    // Map addition lets a declaration on this element replace the parent's binding for the same
    // prefix, and the merged map is what child elements inherit.
    val namespaces = namespacesFromParent + namespaceOverrides

    // Despite its name, this holds the prefix bound to the XML Schema instance namespace, not the
    // URI, so the next line can look up an attribute such as "xsi:type". It is null when no prefix
    // is bound.
    val namespaceUriForXsi = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
    val xmlAttribute = namespaceUriForXsi?.let { xmlElement.attributes["$it:type"] }
    if (xmlAttribute != null) {
        // The xsi:type attribute is read but not used to pick a subtype
    }

    val obj = Exp()
    xmlElement.attributes["localId"]?.let { obj.localId = it }
    xmlElement.attributes["locator"]?.let { obj.locator = it }
    xmlElement.attributes["resultTypeName"]?.let { obj.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
    // Text and other non-element children are skipped, as are elements whose resolved name matches
    // none of the branches.
    for (child in xmlElement.children) {
        if (child is XmlNode.Element) {
            val tagName = xmlAttributeValueToQName(child.tagName, namespaces)
            // annotation and signature gain one entry per child element, whereas
            // resultTypeSpecifier and operand are assigned, so a repeated tag of those keeps only
            // the last one.
            when (tagName) {
                QName("urn:hl7-org:elm:r1", "annotation") -> {
                    obj.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
                }

                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> {
                    obj.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
                }

                QName("urn:hl7-org:elm:r1", "signature") -> {
                    obj.signature.add(TypeSpecifier.fromXmlElement(child, namespaces))
                }

                QName("urn:hl7-org:elm:r1", "operand") -> {
                    obj.operand = Expression.fromXmlElement(child, namespaces)
                }

                else -> {}
            }
        }
    }
    return obj
}

fun Exp.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    // Only set when the caller asks for the concrete type to be recorded; nested children are all
    // written with false.
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] =
            qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Exp"), namespaces, defaultNamespaces)
    }
    this.localId?.let { attributes["localId"] = it }
    this.locator?.let { attributes["locator"] = it }
    this.resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }

    val children = mutableListOf<XmlNode>()
    // Reads the backing lists directly, so a null list writes no child elements; children are
    // emitted as annotation, resultTypeSpecifier, signature, operand.
    this._annotation?.let { list ->
        list.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
    }
    this.resultTypeSpecifier?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
    }
    this._signature?.let { list ->
        list.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces)) }
    }
    this.operand?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces))
    }
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

fun Exp.Companion.fromJsonObject(jsonObject: JsonObject): Exp {
    val type = jsonObject["type"]
    if (type is JsonPrimitive) {
        if (type.isString) {
            // The type name is checked but not used to pick a subtype
        }
    }

    val obj = Exp()
    // JsonNull is itself a JsonPrimitive, so the extra check keeps an explicit null from being
    // stored as text.
    jsonObject["localId"]?.let { if (it is JsonPrimitive && it !is JsonNull) obj.localId = it.content }
    jsonObject["locator"]?.let { if (it is JsonPrimitive && it !is JsonNull) obj.locator = it.content }
    jsonObject["resultTypeName"]?.let { if (it is JsonPrimitive && it !is JsonNull) obj.resultTypeName = jsonStringToQName(it.content) }

    // Array entries that are not objects are dropped, and a non-array value leaves the list
    // untouched.
    jsonObject["annotation"]?.let { if (it is JsonArray) {
        for (child in it) {
            if (child is JsonObject) {
                obj.annotation.add(CqlToElmBase.fromJsonObject(child))
            }
        }
    }}
    jsonObject["resultTypeSpecifier"]?.let { if (it is JsonObject) { obj.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it) } }
    jsonObject["signature"]?.let { if (it is JsonArray) {
        for (child in it) {
            if (child is JsonObject) {
                obj.signature.add(TypeSpecifier.fromJsonObject(child))
            }
        }
    }}
    jsonObject["operand"]?.let { if (it is JsonObject) { obj.operand = Expression.fromJsonObject(it) } }
    return obj
}

fun Exp.toJsonObject(withType: Boolean): JsonObject {
    val entries = mutableMapOf<String, JsonElement>()
    if (withType) {
        entries["type"] = JsonPrimitive("Exp")
    }
    this.localId?.let { entries["localId"] = JsonPrimitive(it) }
    this.locator?.let { entries["locator"] = JsonPrimitive(it) }
    // QName.toString gives "{namespaceURI}localPart", or just the local part when the namespace is
    // empty.
    this.resultTypeName?.let { entries["resultTypeName"] = JsonPrimitive(it.toString()) }
    // The two list fields are always written, as an empty array when the backing list is null,
    // while null scalar and single-object fields are left out.
    entries["annotation"] = JsonArray(this._annotation?.map { it.toJsonObject(false) } ?: emptyList())
    this.resultTypeSpecifier?.let { entries["resultTypeSpecifier"] = it.toJsonObject(false) }
    entries["signature"] = JsonArray(this._signature?.map { it.toJsonObject(false) } ?: emptyList())
    this.operand?.let { entries["operand"] = it.toJsonObject(false) }
    return JsonObject(entries)
}
