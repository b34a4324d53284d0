/*
 * Converts a ConvertsToTime node to and from both the XML element tree and the JSON object forms
 * of ELM. Reading XML first merges the element's own xmlns declarations over those inherited from
 * its parent. It then maps attributes and child elements, matched by their resolved QName, into a
 * fresh object, and passes the merged map down to nested readers. Writing XML or JSON walks the
 * same fields in a fixed order (annotation, resultTypeSpecifier, signature, operand) and hands
 * each nested value to its own converter with the type marker turned off.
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

fun ConvertsToTime.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>
): ConvertsToTime {
    // A key such as xmlns:a becomes a, and a bare xmlns becomes the empty-string key, so a default
    // namespace sits in the same map as prefixed ones.
    val namespaceOverrides = xmlElement.attributes.filter { (key, _) ->
        key == "xmlns" || key.startsWith("xmlns:")
    }.mapKeys { (key, _) ->
        key.substringAfter(":", "")
    }
    // Map addition lets a declaration on this element replace a parent's binding for the same
    // prefix, and this merged map is what child readers receive.
    val namespaces = namespacesFromParent + namespaceOverrides
    // The xsi:type attribute is looked up but its value is not used
    val langNamespacePrefix = namespaces.entries
        .firstOrNull { (_, namespace) ->
            namespace == "http://www.w3.org/2001/XMLSchema-instance"
        }?.key
    val typeAttribute = langNamespacePrefix?.let { prefix ->
        xmlElement.attributes["$prefix:type"]
    }
    val obj = ConvertsToTime()
    xmlElement.attributes["localId"]?.let { value -> obj.localId = value }
    xmlElement.attributes["locator"]?.let { value -> obj.locator = value }
    // resultTypeName is stored as a QName resolved through the merged prefix map, not as the raw
    // attribute text.
    xmlElement.attributes["resultTypeName"]?.let { value ->
        obj.resultTypeName = xmlAttributeValueToQName(value, namespaces)
    }
    // Text and other non-element children are ignored, as are elements matching none of the four
    // ELM names; annotation and signature entries append in document order, while a repeated
    // resultTypeSpecifier or operand keeps only the last one read.
    xmlElement.children.forEach { child ->
        when (child) {
            is XmlNode.Element -> {
                // Matching is by resolved QName, so elm:operand with elm bound to the ELM
                // namespace matches the same as an unprefixed operand under a default ELM
                // namespace.
                val tagName = xmlAttributeValueToQName(child.tagName, namespaces)
                when (tagName) {
                    QName("urn:hl7-org:elm:r1", "annotation") -> obj.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
                    QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> obj.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
                    QName("urn:hl7-org:elm:r1", "signature") -> obj.signature.add(TypeSpecifier.fromXmlElement(child, namespaces))
                    QName("urn:hl7-org:elm:r1", "operand") -> obj.operand = Expression.fromXmlElement(child, namespaces)
                }
            }
            else -> {}
        }
    }
    return obj
}

/**
 * Builds an element named tagName; when withXsiType is true it also carries an xsi:type attribute
 * naming ConvertsToTime, with both names rendered as prefixed text through the given namespace
 * maps.
 */
fun ConvertsToTime.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        attributes[
            qNameToXmlAttributeValue(
                QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
                namespaces,
                defaultNamespaces
            )
        ] = qNameToXmlAttributeValue(
            QName("urn:hl7-org:elm:r1", "ConvertsToTime"),
            namespaces,
            defaultNamespaces
        )
    }
    localId?.let { value -> attributes["localId"] = value }
    locator?.let { value -> attributes["locator"] = value }
    resultTypeName?.let { value ->
        attributes["resultTypeName"] = qNameToXmlAttributeValue(value, namespaces, defaultNamespaces)
    }
    // The nullable _annotation and _signature are read directly, so when either is null it adds no
    // children; children come out in the same order fromXmlElement accepts them.
    val children = buildList {
        _annotation?.forEach { value ->
            add(value.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
        }
        resultTypeSpecifier?.let { value ->
            add(value.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
        }
        _signature?.forEach { value ->
            add(value.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces))
        }
        operand?.let { value ->
            add(value.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces))
        }
    }
    return XmlNode.Element(
        qNameToXmlAttributeValue(
            tagName,
            namespaces,
            defaultNamespaces
        ),
        attributes,
        children
    )
}

/**
 * Each field is read only when its JSON value has the expected shape (strings as non-null
 * primitives, nested nodes as objects, lists as arrays); anything else is skipped without error
 * and the field keeps its default.
 */
fun ConvertsToTime.Companion.fromJsonObject(jsonObject: JsonObject): ConvertsToTime {
    val obj = ConvertsToTime()
    val localIdJson = jsonObject["localId"]
    // JsonNull is itself a JsonPrimitive whose content is the text null, so this extra check keeps
    // a JSON null from being stored as that string.
    if (localIdJson != null && localIdJson is JsonPrimitive && localIdJson !is JsonNull) {
        obj.localId = localIdJson.content
    }
    val locatorJson = jsonObject["locator"]
    if (locatorJson != null && locatorJson is JsonPrimitive && locatorJson !is JsonNull) {
        obj.locator = locatorJson.content
    }
    val resultTypeNameJson = jsonObject["resultTypeName"]
    if (resultTypeNameJson != null && resultTypeNameJson is JsonPrimitive && resultTypeNameJson !is JsonNull) {
        // Unlike the XML path no prefix map is involved; the text is parsed by jsonStringToQName
        // alone.
        obj.resultTypeName = jsonStringToQName(resultTypeNameJson.content)
    }
    val annotationJson = jsonObject["annotation"]
    if (annotationJson != null) {
        if (annotationJson is JsonArray) {
            // Array items that are not objects are dropped, so a stray string in the list just
            // loses that entry.
            annotationJson.forEach { value ->
                if (value is JsonObject) {
                    obj.annotation.add(CqlToElmBase.fromJsonObject(value))
                }
            }
        }
    }
    val resultTypeSpecifierJson = jsonObject["resultTypeSpecifier"]
    if (resultTypeSpecifierJson != null && resultTypeSpecifierJson is JsonObject) {
        obj.resultTypeSpecifier = TypeSpecifier.fromJsonObject(resultTypeSpecifierJson)
    }
    val signatureJson = jsonObject["signature"]
    if (signatureJson != null) {
        if (signatureJson is JsonArray) {
            signatureJson.forEach { value ->
                if (value is JsonObject) {
                    obj.signature.add(TypeSpecifier.fromJsonObject(value))
                }
            }
        }
    }
    val operandJson = jsonObject["operand"]
    if (operandJson != null && operandJson is JsonObject) {
        obj.operand = Expression.fromJsonObject(operandJson)
    }
    return obj
}

fun ConvertsToTime.toJsonObject(withType: Boolean): JsonObject {
    val jsonMap = mutableMapOf<String, JsonElement>()
    // withType adds a "type" discriminator naming the concrete class; nested values are written
    // with false.
    if (withType) {
        jsonMap["type"] = JsonPrimitive("ConvertsToTime")
    }
    localId?.let { value -> jsonMap["localId"] = JsonPrimitive(value) }
    locator?.let { value -> jsonMap["locator"] = JsonPrimitive(value) }
    // QName.toString gives the braced form, e.g. QName("urn:hl7-org:elm:r1", "Time") becomes
    // {urn:hl7-org:elm:r1}Time.
    resultTypeName?.let { value -> jsonMap["resultTypeName"] = JsonPrimitive(value.toString()) }
    // annotation and signature are always written, as an empty array when unset, whereas absent
    // scalar and single-node fields are left out of the object.
    jsonMap["annotation"] = JsonArray(
        _annotation?.map { value -> value.toJsonObject(false) }
            ?: listOf()
    )
    resultTypeSpecifier?.let { value -> jsonMap["resultTypeSpecifier"] = value.toJsonObject(false) }
    jsonMap["signature"] = JsonArray(
        _signature?.map { value -> value.toJsonObject(false) }
            ?: listOf()
    )
    operand?.let { value -> jsonMap["operand"] = value.toJsonObject(false) }
    return JsonObject(jsonMap)
}
