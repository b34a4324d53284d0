/*
 * Converts ToBoolean nodes between the XmlNode tree form and JSON objects, in both directions.
 * Each reader builds a fresh ToBoolean, copies localId, locator and resultTypeName, then hands
 * nested elements or properties to the CqlToElmBase, TypeSpecifier and Expression readers. Each
 * writer does the reverse and passes false for the type flag to every nested writer, so only the
 * outermost node can carry a type marker. The XML reader resolves prefixes from the parent's map
 * plus this element's own xmlns declarations, and passes that merged map down to its children.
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

fun ToBoolean.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>,
): ToBoolean {
    // A default declaration "xmlns" maps to the key "" because there is no colon, and "xmlns:a"
    // maps to "a".
    val namespaceOverrides =
        xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
            .mapKeys { it.key.substringAfter(":", "") }
    // Map addition lets this element's declarations replace parent entries with the same prefix,
    // so a redeclared prefix resolves locally.
    val namespaces = namespacesFromParent + namespaceOverrides

    // The prefix is found by looking up the XSI namespace URI rather than assuming "xsi". If
    // several prefixes are bound to it, the first entry in map order wins.
    val xsiTypePrefix =
        namespaces.entries
            .firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }
            ?.key
    // The xsi:type attribute is read but not validated.
    xsiTypePrefix?.let { prefix -> xmlElement.attributes["$prefix:type"]?.let {} }

    val retval =
        ToBoolean().apply {
            xmlElement.attributes["localId"]?.let { localId = it }
            xmlElement.attributes["locator"]?.let { locator = it }
            xmlElement.attributes["resultTypeName"]?.let {
                // The prefixed attribute value is resolved against the merged namespaces, so a
                // prefix declared on this element is honoured.
                resultTypeName = xmlAttributeValueToQName(it, namespaces)
            }
        }

    // Text nodes are skipped and unrecognised tags are ignored without error. Repeated annotation
    // or signature elements accumulate in document order, while a repeated resultTypeSpecifier or
    // operand keeps only the last one.
    xmlElement.children.filterIsInstance<XmlNode.Element>().forEach {
        when (xmlAttributeValueToQName(it.tagName, namespaces)) {
            QName("urn:hl7-org:elm:r1", "annotation") -> {
                retval.annotation.add(CqlToElmBase.fromXmlElement(it, namespaces))
            }
            QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> {
                retval.resultTypeSpecifier = TypeSpecifier.fromXmlElement(it, namespaces)
            }
            QName("urn:hl7-org:elm:r1", "signature") -> {
                retval.signature.add(TypeSpecifier.fromXmlElement(it, namespaces))
            }
            QName("urn:hl7-org:elm:r1", "operand") -> {
                retval.operand = Expression.fromXmlElement(it, namespaces)
            }
        }
    }

    return retval
}

fun ToBoolean.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>,
): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    val children = mutableListOf<XmlNode>()

    // The attribute name and the value "ToBoolean" both go through qNameToXmlAttributeValue, so
    // their prefixes depend on the namespaces and defaultNamespaces maps supplied by the caller.
    if (withXsiType) {
        attributes.put(
            qNameToXmlAttributeValue(
                QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
                namespaces,
                defaultNamespaces,
            ),
            qNameToXmlAttributeValue(
                QName("urn:hl7-org:elm:r1", "ToBoolean"),
                namespaces,
                defaultNamespaces,
            ),
        )
    }
    localId?.let { attributes.put("localId", it) }
    locator?.let { attributes.put("locator", it) }
    resultTypeName?.let {
        attributes.put("resultTypeName", qNameToXmlAttributeValue(it, namespaces, defaultNamespaces))
    }

    // Children are added in a fixed order: annotations, resultTypeSpecifier, signatures, then
    // operand. A null backing list adds nothing.
    _annotation?.forEach {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
    }
    resultTypeSpecifier?.let {
        children.add(
            it.toXmlElement(
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"),
                false,
                namespaces,
                defaultNamespaces,
            ),
        )
    }
    _signature?.forEach {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces))
    }
    operand?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces))
    }

    // The element's own tag is encoded with the same namespace maps as its attributes.
    return XmlNode.Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes,
        children,
    )
}

/**
 * Values of the wrong JSON shape are skipped without error: a non-primitive localId, a non-object
 * operand, or non-object items inside the arrays.
 */
fun ToBoolean.Companion.fromJsonObject(jsonObject: JsonObject): ToBoolean {
    // The "type" property is read but not validated.
    jsonObject["type"]?.let { if (it is JsonPrimitive && it.isString) {} }

    val retval =
        ToBoolean().apply {
            (jsonObject["localId"] as? JsonPrimitive)?.let { if (it !is JsonNull) localId = it.content }
            (jsonObject["locator"] as? JsonPrimitive)?.let { if (it !is JsonNull) locator = it.content }
            (jsonObject["resultTypeName"] as? JsonPrimitive)?.let {
                // JsonNull is itself a JsonPrimitive, so this check keeps an explicit null from
                // being stored as its content text.
                if (it !is JsonNull) resultTypeName = jsonStringToQName(it.content)
            }
        }

    (jsonObject["annotation"] as? JsonArray)?.let { array ->
        array.forEach { (it as? JsonObject)?.let { retval.annotation.add(CqlToElmBase.fromJsonObject(it)) } }
    }
    (jsonObject["resultTypeSpecifier"] as? JsonObject)?.let {
        // If this key is absent, the field keeps the default it got from the ToBoolean
        // constructor.
        retval.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
    }
    (jsonObject["signature"] as? JsonArray)?.let { array ->
        array.forEach { (it as? JsonObject)?.let { retval.signature.add(TypeSpecifier.fromJsonObject(it)) } }
    }
    (jsonObject["operand"] as? JsonObject)?.let { retval.operand = Expression.fromJsonObject(it) }

    return retval
}

fun ToBoolean.toJsonObject(withType: Boolean): JsonObject {
    val properties = mutableMapOf<String, JsonElement>()

    // The caller sets withType to true only when the reader side needs the concrete node name.
    // Nested values are always written with false.
    if (withType) {
        properties.put("type", JsonPrimitive("ToBoolean"))
    }
    localId?.let { properties.put("localId", JsonPrimitive(it)) }
    locator?.let { properties.put("locator", JsonPrimitive(it)) }
    // QName.toString gives "{namespaceURI}localPart", or just the local part when the namespace is
    // empty, for example "{urn:x}Boolean".
    resultTypeName?.let { properties.put("resultTypeName", JsonPrimitive(it.toString())) }
    // Unlike the scalar fields, annotation and signature are always written, as empty arrays when
    // the backing list is null.
    properties.put("annotation", JsonArray(_annotation?.map { it.toJsonObject(false) } ?: emptyList()))
    resultTypeSpecifier?.let { properties.put("resultTypeSpecifier", it.toJsonObject(false)) }
    properties.put("signature", JsonArray(_signature?.map { it.toJsonObject(false) } ?: emptyList()))
    operand?.let { properties.put("operand", it.toJsonObject(false)) }

    return JsonObject(properties)
}
