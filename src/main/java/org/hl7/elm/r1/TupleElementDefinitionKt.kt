/*
 * Converts TupleElementDefinition to and from XML nodes and JSON objects. The XML reader merges
 * this element's xmlns declarations into the parent's namespace map. It reads attributes into
 * fields and passes child elements in the ELM namespace, with that merged map, to the annotation
 * and TypeSpecifier readers. The XML writer emits attributes, then annotation, resultTypeSpecifier
 * and elementType children in that order. The JSON pair mirrors this with string fields, an
 * annotation array and nested objects, and nested values are written with their type flag off.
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

fun TupleElementDefinition.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>
): TupleElementDefinition {
    // A bare xmlns maps to the empty prefix because substringAfter returns the given default ""
    // when there is no colon. For example, xmlns:a="u" adds a→u and xmlns="v" adds ""→v, and
    // entries on the right of + override parent entries with the same prefix.
    val namespaces = namespacesFromParent + xmlElement.attributes
        .filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
        .map { it.key.substringAfter(":", "") to it.value }
        .toMap()
    // Looks up whichever prefix is bound to the XML Schema instance namespace; if none is
    // declared, xsiAttributeValue stays null.
    val xsiPrefix =
        namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
    // The xsi:type attribute is read but not checked
    val xsiAttributeValue = if (xsiPrefix != null) xmlElement.attributes["$xsiPrefix:type"] else null
    val result = TupleElementDefinition()
    xmlElement.attributes["localId"]?.let {
        result.localId = it
    }
    xmlElement.attributes["locator"]?.let {
        result.locator = it
    }
    xmlElement.attributes["resultTypeName"]?.let {
        // The prefixed value is resolved against the merged map, so a prefix declared on this same
        // element can be used here.
        result.resultTypeName = xmlAttributeValueToQName(it, namespaces)
    }
    run {
        val attributeValue = xmlElement.attributes["name"]
        if (attributeValue != null) {
            val attributeContent = attributeValue
            result.name = attributeContent
        }
    }
    // Children are matched by resolved QName. Text nodes and unknown names are skipped, and
    // annotations accumulate in document order. If resultTypeSpecifier or elementType repeats, the
    // last one read is kept.
    for (childXmlNode in xmlElement.children) {
        if (childXmlNode is XmlNode.Element) {
            val childQName = xmlAttributeValueToQName(childXmlNode.tagName, namespaces)
            if (childQName == QName("urn:hl7-org:elm:r1", "annotation")) {
                run {
                    val element = CqlToElmBase.fromXmlElement(childXmlNode, namespaces)
                    result.annotation.add(element)
                }
            } else if (childQName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
                run {
                    val element = TypeSpecifier.fromXmlElement(childXmlNode, namespaces)
                    result.resultTypeSpecifier = element
                }
            } else if (childQName == QName("urn:hl7-org:elm:r1", "elementType")) {
                run {
                    val element = TypeSpecifier.fromXmlElement(childXmlNode, namespaces)
                    result.elementType = element
                }
            }
        }
    }
    return result
}

/**
 * namespaces and defaultNamespaces are passed unchanged to every QName conversion and every child
 * writer; withXsiType adds an xsi:type naming TupleElementDefinition.
 */
fun TupleElementDefinition.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element {
    // LinkedHashMap keeps insertion order, so attribute order follows the order of the statements
    // below.
    val attributes = LinkedHashMap<String, String>()
    if (withXsiType) {
        attributes[
                qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
                    namespaces, defaultNamespaces)] =
                qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "TupleElementDefinition"),
                    namespaces, defaultNamespaces)
    }
    localId?.let {
        attributes["localId"] = it
    }
    locator?.let {
        attributes["locator"] = it
    }
    resultTypeName?.let {
        attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)
    }
    name?.let {
        attributes["name"] = it
    }
    val children = mutableListOf<XmlNode>()
    // Reads the backing field _annotation and treats null as an empty list, so no annotation
    // children are written in that case.
    for (item in _annotation ?: listOf()) {
        val elementSub =
            item.toXmlElement(
                QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)
        elementSub.let { children.add(it) }
    }
    resultTypeSpecifier?.let {
        val elementSub =
            it.toXmlElement(
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"),
                false,
                namespaces,
                defaultNamespaces)
        elementSub.let { children.add(it) }
    }
    elementType?.let {
        val elementSub =
            it.toXmlElement(
                QName("urn:hl7-org:elm:r1", "elementType"),
                false,
                namespaces,
                defaultNamespaces)
        elementSub.let { children.add(it) }
    }
    return XmlNode.Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

/**
 * A value with the wrong shape is skipped and the field keeps its default, with no error raised.
 * Examples are a null, array or object where text is expected, or a primitive where an object is
 * expected.
 */
fun TupleElementDefinition.Companion.fromJsonObject(jsonObject: JsonObject): TupleElementDefinition {
    // The "type" discriminator is read but not checked
    jsonObject["type"]?.let {
        if (it is JsonPrimitive && it.isString) {
        }
    }
    val result = TupleElementDefinition()
    jsonObject["localId"]?.let {
        // JsonNull is itself a JsonPrimitive, so it must be excluded here or a null would be read
        // as text.
        if (it is JsonPrimitive && it !is JsonNull) {
            // content renders any primitive as text, so a number or boolean here is accepted as a
            // string.
            val content = it.content
            result.localId = content
        }
    }
    jsonObject["locator"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            val content = it.content
            result.locator = content
        }
    }
    jsonObject["resultTypeName"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            val content = it.content
            // toJsonObject writes this field with QName.toString, which has the form
            // {namespaceURI}localPart, and it is read back here through jsonStringToQName.
            result.resultTypeName = jsonStringToQName(content)
        }
    }
    jsonObject["name"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            val content = it.content
            result.name = content
        }
    }
    jsonObject["annotation"]?.let {
        if (it is JsonArray) {
            // Items that are not objects are skipped silently.
            for (item in it) {
                if (item is JsonObject) {
                    val element = CqlToElmBase.fromJsonObject(item)
                    result.annotation.add(element)
                }
            }
        }
    }
    jsonObject["resultTypeSpecifier"]?.let {
        if (it is JsonObject) {
            val element = TypeSpecifier.fromJsonObject(it)
            result.resultTypeSpecifier = element
        }
    }
    jsonObject["elementType"]?.let {
        if (it is JsonObject) {
            val element = TypeSpecifier.fromJsonObject(it)
            result.elementType = element
        }
    }
    return result
}

/**
 * withType adds a "type" discriminator set to TupleElementDefinition. Null fields are left out of
 * the object rather than written as JSON null.
 */
fun TupleElementDefinition.toJsonObject(withType: Boolean): JsonObject {
    val values = LinkedHashMap<String, JsonElement>()
    if (withType) {
        values["type"] = JsonPrimitive("TupleElementDefinition")
    }
    localId?.let {
        val element = JsonPrimitive(it)
        values["localId"] = element
    }
    locator?.let {
        val element = JsonPrimitive(it)
        values["locator"] = element
    }
    resultTypeName?.let {
        val element = JsonPrimitive(it.toString())
        values["resultTypeName"] = element
    }
    name?.let {
        val element = JsonPrimitive(it)
        values["name"] = element
    }
    // Unlike the other fields, annotation is always written, as an empty array when _annotation is
    // null or empty.
    _annotation.let {
        val elements = (it ?: listOf()).map { it.toJsonObject(false) }
        values["annotation"] = JsonArray(elements)
    }
    resultTypeSpecifier?.let {
        val element = it.toJsonObject(false)
        values["resultTypeSpecifier"] = element
    }
    elementType?.let {
        val element = it.toJsonObject(false)
        values["elementType"] = element
    }
    return JsonObject(values)
}
