/*
 * Converts a Flatten expression between the XmlNode tree and kotlinx JSON objects, in both
 * directions. The XML reader builds a prefix-to-URI map from the parent's map plus this element's
 * xmlns declarations. It passes that merged map down to each nested reader, so children resolve
 * prefixes in scope. The writers instead pass the caller's namespaces and defaultNamespaces
 * unchanged to every nested writer. Nested annotation, type specifier and operand values are
 * handled by the readers and writers of CqlToElmBase, TypeSpecifier and Expression.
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

fun Flatten.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>,
): Flatten {
    // Only namespace declarations are kept: the bare "xmlns" key and any key starting with
    // "xmlns:".
    val attributes = xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
    val namespaces =
        namespacesFromParent +
            attributes.map {
                // The key becomes the prefix: "xmlns:a" gives "a", while plain "xmlns" has no
                // colon and gives the empty string for the default namespace. These pairs are
                // added after the parent's map, so a redeclared prefix overrides the inherited
                // URI.
                it.key.substringAfter(":", "") to it.value
            }
    // Finds whichever prefix the document bound to the XML Schema instance URI, so the type
    // attribute is found under any prefix, such as "xsi:type" when xmlns:xsi is declared; it is
    // null when no such binding is in scope.
    val xsiPrefix = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
    val instanceType = xsiPrefix?.let { xmlElement.attributes["$it:type"] }
    val instance = Flatten()
    xmlElement.attributes["localId"]?.let { instance.localId = it }
    xmlElement.attributes["locator"]?.let { instance.locator = it }
    // The attribute holds a prefixed name, resolved against the merged map rather than the
    // parent's alone.
    xmlElement.attributes["resultTypeName"]?.let { instance.resultTypeName = xmlAttributeValueToQName(it, namespaces) }

    // Text and other non-element children are skipped, as are elements whose resolved name is none
    // of the four ELM names below.
    for (child in xmlElement.children) {
        if (child is XmlNode.Element) {
            // Names are compared after prefix resolution, so any prefix bound to
            // urn:hl7-org:elm:r1 matches.
            val xmlElementName = xmlAttributeValueToQName(child.tagName, namespaces)
            if (xmlElementName == QName("urn:hl7-org:elm:r1", "annotation")) {
                // List-valued members accumulate in document order; the single-valued ones below
                // are overwritten, so with two operand elements the last one wins.
                instance.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
            } else if (xmlElementName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
                instance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
            } else if (xmlElementName == QName("urn:hl7-org:elm:r1", "signature")) {
                instance.signature.add(TypeSpecifier.fromXmlElement(child, namespaces))
            } else if (xmlElementName == QName("urn:hl7-org:elm:r1", "operand")) {
                instance.operand = Expression.fromXmlElement(child, namespaces)
            }
        }
    }

    return instance
}

fun Flatten.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>,
): XmlNode.Element {
    val xmlAttributes = mutableMapOf<String, String>()
    // When requested, adds the xsi:type attribute naming Flatten; both the attribute name and its
    // value are rendered as prefixed strings through the same namespace maps.
    if (withXsiType) {
        xmlAttributes[
            qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
                namespaces,
                defaultNamespaces,
            ),
        ] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Flatten"), namespaces, defaultNamespaces)
    }
    localId?.let { xmlAttributes["localId"] = it }
    locator?.let { xmlAttributes["locator"] = it }
    resultTypeName?.let { xmlAttributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
    val children = mutableListOf<XmlNode>()
    // Children are emitted in the fixed order annotation, resultTypeSpecifier, signature, operand,
    // each with withXsiType false; the backing list fields are read directly, so a null list adds
    // nothing.
    _annotation?.also { it.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) } }
    resultTypeSpecifier?.also { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    _signature?.also { it.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces)) } }
    operand?.also { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces)) }
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), xmlAttributes, children)
}

fun Flatten.Companion.fromJsonObject(jsonObject: JsonObject): Flatten {
    val type = jsonObject["type"]
    // The type discriminator is read but ignored, so any type, or none, still yields a Flatten.
    if (type is JsonPrimitive && type.isString) {
        // The type value is not checked
    }
    val instance = Flatten()
    jsonObject["localId"]?.let {
        // JsonNull is itself a JsonPrimitive, so it is excluded explicitly; a null value leaves
        // the field unset instead of storing its content text.
        if (it is JsonPrimitive && it !is JsonNull) run {
            instance.localId = it.content
        }
    }
    jsonObject["locator"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) run {
            instance.locator = it.content
        }
    }
    jsonObject["resultTypeName"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) run {
            instance.resultTypeName = jsonStringToQName(it.content)
        }
    }
    jsonObject["annotation"]?.let {
        // A value that is not an array is ignored, as is any array element that is not an object.
        if (it is JsonArray) run {
            it.forEach {
                if (it is JsonObject) run {
                    instance.annotation.add(CqlToElmBase.fromJsonObject(it))
                }
            }
        }
    }
    jsonObject["resultTypeSpecifier"]?.let {
        if (it is JsonObject) run {
            instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
        }
    }
    jsonObject["signature"]?.let {
        if (it is JsonArray) run {
            it.forEach {
                if (it is JsonObject) run {
                    instance.signature.add(TypeSpecifier.fromJsonObject(it))
                }
            }
        }
    }
    jsonObject["operand"]?.let {
        if (it is JsonObject) run {
            instance.operand = Expression.fromJsonObject(it)
        }
    }
    return instance
}

fun Flatten.toJsonObject(withType: Boolean): JsonObject {
    val content = mutableMapOf<String, JsonElement>()
    if (withType) {
        // The type key is added only on request; every nested value below is written with withType
        // false.
        content["type"] = JsonPrimitive("Flatten")
    }
    localId?.let { content["localId"] = JsonPrimitive(it) }
    locator?.let { content["locator"] = JsonPrimitive(it) }
    // QName.toString yields the "{namespaceURI}localPart" form, or just the local part when there
    // is no namespace.
    resultTypeName?.let { content["resultTypeName"] = JsonPrimitive(it.toString()) }
    // Unlike the optional scalars, the annotation and signature keys are always written, as an
    // empty array when the backing list is null.
    content["annotation"] = JsonArray(_annotation?.map { it.toJsonObject(false) } ?: listOf())
    resultTypeSpecifier?.let { content["resultTypeSpecifier"] = it.toJsonObject(false) }
    content["signature"] = JsonArray(_signature?.map { it.toJsonObject(false) } ?: listOf())
    operand?.let { content["operand"] = it.toJsonObject(false) }
    return JsonObject(content)
}
