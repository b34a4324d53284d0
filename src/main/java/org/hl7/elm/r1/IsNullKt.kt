/*
 * Converts an IsNull node between an XmlNode element tree and a kotlinx JSON object, in both
 * directions. Reading XML merges the element's own namespace declarations onto those inherited
 * from the parent. It then passes the merged map to each child's fromXmlElement so that nested
 * prefixes resolve. Writing uses the namespace maps to turn QNames back into prefixed names. Child
 * elements and JSON properties are handed to the converters of TypeSpecifier, Expression and
 * CqlToElmBase, so the whole tree is built recursively.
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
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement

fun IsNull.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): IsNull {
    // An "xmlns" key maps to the empty prefix, because substringAfter returns the given default
    // when ":" is absent, while "xmlns:foo" maps to "foo".
    val namespaceOverrides = xmlElement.attributes
        .filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
        .map { it.key.substringAfter(":", "") to it.value }
        .toMap()

    // Map plus lets local declarations replace parent entries with the same prefix: a parent "a"
    // to X with a local "a" to Y gives "a" to Y.
    val namespaces = namespacesFromParent + namespaceOverrides

    // Finds whichever prefix is bound to the XML Schema instance namespace, so the type attribute
    // is found whatever prefix the document uses; this is null when none is declared.
    val xsiNamespaceAlias = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key

    // Looks up the attribute "<prefix>:type", for example "xsi:type"; it is null when there is no
    // prefix or no such attribute.
    val subTypeName = xsiNamespaceAlias?.let { "$it:type" }?.let { xmlElement.attributes[it] }
    val instance = IsNull()
    xmlElement.attributes.get("localId")?.also { instance.localId = it }
    xmlElement.attributes.get("locator")?.also { instance.locator = it }
    xmlElement.attributes.get("resultTypeName")?.also { instance.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
    // Only element children are read. Each tag resolves to a QName through the merged namespaces,
    // and tags other than the four ELM names below are ignored. annotation and signature
    // accumulate in document order, while resultTypeSpecifier and operand keep the last
    // occurrence.
    xmlElement.children
        .filterIsInstance<XmlNode.Element>()
        .forEach { childElement ->
            val qName = xmlAttributeValueToQName(childElement.tagName, namespaces)
            when (qName) {
                QName("urn:hl7-org:elm:r1", "annotation") -> instance.annotation.add(org.hl7.cql_annotations.r1.CqlToElmBase.fromXmlElement(childElement, namespaces))
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> instance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(childElement, namespaces)
                QName("urn:hl7-org:elm:r1", "signature") -> instance.signature.add(TypeSpecifier.fromXmlElement(childElement, namespaces))
                QName("urn:hl7-org:elm:r1", "operand") -> instance.operand = Expression.fromXmlElement(childElement, namespaces)
            }
        }
    return instance
}

internal fun IsNull.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        // The type attribute records IsNull as the concrete type, for when the element is written
        // under a tag of a base type; its prefix is chosen from the namespace maps.
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] =
                qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "IsNull"), namespaces, defaultNamespaces)
    }
    localId?.also { attributes["localId"] = it }
    locator?.also { attributes["locator"] = it }
    resultTypeName?.also { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
    val children = mutableListOf<XmlNode>()
    // Children are written in a fixed order: annotation, resultTypeSpecifier, signature, operand.
    // Each child gets withXsiType false, and a null backing list writes nothing.
    _annotation?.forEach { children += it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces) }
    resultTypeSpecifier
        ?.also { children += it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces) }
    _signature?.forEach { children += it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces) }
    operand
        ?.also { children += it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces) }
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}


/**
 * Each property is set only when it is present and has the expected JSON kind; wrong kinds and
 * JSON null are skipped, leaving the default value.
 */
fun IsNull.Companion.fromJsonObject(jsonObject: JsonObject): IsNull {
    jsonObject["type"]?.also {
        // The type discriminator is accepted without validation.
        if (it is JsonPrimitive && it.isString) {
        }
    }
    val instance = IsNull()
    jsonObject["localId"]?.also {
        // JsonNull is itself a JsonPrimitive, so it is excluded explicitly; otherwise its content
        // would store the text "null".
        if (it is JsonPrimitive && it !is JsonNull)
            instance.localId = it.content
    }
    jsonObject["locator"]?.also {
        if (it is JsonPrimitive && it !is JsonNull)
            instance.locator = it.content
    }
    jsonObject["resultTypeName"]?.also {
        if (it is JsonPrimitive && it !is JsonNull)
            // In JSON, resultTypeName is a single string parsed by jsonStringToQName, with no
            // namespace map as in XML.
            instance.resultTypeName = jsonStringToQName(it.content)
    }
    jsonObject["annotation"]?.also {
        if (it is JsonArray)
            // Array entries that are not objects are dropped.
            it.forEach {
                if (it is JsonObject)
                    instance.annotation.add(org.hl7.cql_annotations.r1.CqlToElmBase.fromJsonObject(it))
            }
    }
    jsonObject["resultTypeSpecifier"]?.also {
        if (it is JsonObject)
            instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
    }
    jsonObject["signature"]?.also {
        if (it is JsonArray)
            it.forEach {
                if (it is JsonObject)
                    instance.signature.add(TypeSpecifier.fromJsonObject(it))
            }
    }
    jsonObject["operand"]?.also {
        if (it is JsonObject)
            instance.operand = Expression.fromJsonObject(it)
    }
    return instance
}

@Suppress("DuplicatedCode")
internal fun IsNull.toJsonObject(withType: Boolean): JsonObject {
    val jsonProperties = mutableMapOf<String, JsonElement>()
    if (withType) {
        jsonProperties["type"] = "IsNull".let(::JsonPrimitive)
    }
    localId?.also { jsonProperties["localId"] = it.let(::JsonPrimitive) }
    locator?.also { jsonProperties["locator"] = it.let(::JsonPrimitive) }
    // QName.toString gives "{namespace}local", or only the local part when the namespace is empty.
    resultTypeName?.also { jsonProperties["resultTypeName"] = it.toString().let(::JsonPrimitive) }
    // annotation and signature are always written, as an empty array when the backing list is
    // null, whereas the other fields are left out when null.
    jsonProperties["annotation"] = (_annotation?.map { it.toJsonObject(false) } ?: emptyList()).let(::JsonArray)
    resultTypeSpecifier?.also { jsonProperties["resultTypeSpecifier"] = it.toJsonObject(false) }
    jsonProperties["signature"] = (_signature?.map { it.toJsonObject(false) } ?: emptyList()).let(::JsonArray)
    operand?.also { jsonProperties["operand"] = it.toJsonObject(false) }
    return JsonObject(jsonProperties)
}
