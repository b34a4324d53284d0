/*
 * Converts ReplaceMatches nodes to and from XML elements and JSON objects. XML reading merges the
 * namespace declarations inherited from the parent with the element's own, then resolves attribute
 * QNames and child tag names against that merged map. Nested annotations, type specifiers and
 * operands are handed to the matching reader or writer of their own types, so a whole expression
 * tree is converted recursively. Writers emit fields in a fixed order and pass false for the type
 * flag to nested children, so only the outermost call decides whether a type marker is written.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.serializing.XmlNode
import org.cqframework.cql.shared.serializing.jsonStringToQName
import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName
import org.hl7.cql_annotations.r1.CqlToElmBase
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement

fun ReplaceMatches.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): ReplaceMatches {
    // The prefix is the text after the colon, or empty for a bare "xmlns", so "xmlns:elm" maps
    // "elm" and "xmlns" maps "" as the default namespace.
    val attributesNotification: Iterable<Pair<String, String>> = xmlElement.attributes.filter {
        it.key == "xmlns" || it.key.startsWith("xmlns:")
    }.map { Pair(it.key.substringAfter(":", ""), it.value) }
    // Later pairs win in Map.plus, so a prefix redeclared on this element overrides the binding
    // inherited from the parent.
    val namespaceURIsByLocation = namespacesFromParent.plus(attributesNotification)
    // Finds whichever prefix is bound to the XML Schema instance namespace and reads
    // "<prefix>:type", for example "xsi:type". The result is null when no such binding or
    // attribute exists.
    val namespaceInstance: String? = namespaceURIsByLocation.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.let {
        xmlElement.attributes[it.key + ":type"]
    }
    return ReplaceMatches().apply {
        xmlElement.attributes["localId"]?.let { attrVal ->
            localId = attrVal
        }
        xmlElement.attributes["locator"]?.let { attrVal ->
            locator = attrVal
        }
        // Resolved with the merged namespace map so that a prefixed value such as "t:Integer" gets
        // the namespace its prefix declares.
        xmlElement.attributes["resultTypeName"]?.let { attrVal ->
            resultTypeName = xmlAttributeValueToQName(attrVal, namespaceURIsByLocation)
        }
        // Only element children are read, and tags are compared as resolved QNames, so any prefix
        // bound to urn:hl7-org:elm:r1 matches. Unknown tags are skipped without error. List fields
        // are appended in document order, while a repeated resultTypeSpecifier keeps the last one.
        xmlElement.children.filterIsInstance<XmlNode.Element>().forEach { xmlNode ->
            val tag = xmlAttributeValueToQName(xmlNode.tagName, namespaceURIsByLocation)
            when (tag) {
                QName("urn:hl7-org:elm:r1", "annotation") -> annotation.add(CqlToElmBase.fromXmlElement(xmlNode, namespaceURIsByLocation))
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> resultTypeSpecifier = org.hl7.elm.r1.TypeSpecifier.fromXmlElement(xmlNode, namespaceURIsByLocation)
                QName("urn:hl7-org:elm:r1", "signature") -> signature.add(org.hl7.elm.r1.TypeSpecifier.fromXmlElement(xmlNode, namespaceURIsByLocation))
                QName("urn:hl7-org:elm:r1", "operand") -> operand.add(org.hl7.elm.r1.Expression.fromXmlElement(xmlNode, namespaceURIsByLocation))
            }
        }
    }
}

fun ReplaceMatches.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes: MutableMap<String, String> = LinkedHashMap()
    // The xsi:type attribute is inserted first, and the prefixes for both the attribute name and
    // its value come from the supplied namespace maps.
    if (withXsiType) {
        val tag = qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)
        val value = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "ReplaceMatches"), namespaces, defaultNamespaces)
        attributes.put(tag, value)
    }
    localId?.let { value ->
        attributes["localId"] = value
    }
    locator?.let { value ->
        attributes["locator"] = value
    }
    resultTypeName?.let { value ->
        attributes["resultTypeName"] = qNameToXmlAttributeValue(value, namespaces, defaultNamespaces)
    }
    // Children are written in a fixed order: annotations, resultTypeSpecifier, signatures, then
    // operands. Each nested element is written without xsi:type.
    val children: MutableList<XmlNode> = ArrayList()
    // A null backing list adds no children.
    _annotation?.forEach { value ->
        children.add(value.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
    }
    resultTypeSpecifier?.let { value ->
        children.add(value.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
    }
    _signature?.forEach { value ->
        children.add(value.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces))
    }
    _operand?.forEach { value ->
        children.add(value.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces))
    }
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

fun ReplaceMatches.Companion.fromJsonObject(jsonObject: kotlinx.serialization.json.JsonObject): ReplaceMatches {
    val maybeType = jsonObject["type"]
    val type = (maybeType as? kotlinx.serialization.json.JsonPrimitive)?.takeIf { it.isString }
    return ReplaceMatches().apply {
        jsonObject["localId"]?.let {
            // JsonNull is itself a JsonPrimitive, so it is excluded explicitly. Other primitives
            // are taken by their content text, so a number 5 becomes "5".
            if (it is kotlinx.serialization.json.JsonPrimitive && it !is kotlinx.serialization.json.JsonNull) {
                localId = it.content
            }
        }
        jsonObject["locator"]?.let {
            if (it is kotlinx.serialization.json.JsonPrimitive && it !is kotlinx.serialization.json.JsonNull) {
                locator = it.content
            }
        }
        jsonObject["resultTypeName"]?.let {
            if (it is kotlinx.serialization.json.JsonPrimitive && it !is kotlinx.serialization.json.JsonNull) {
                resultTypeName = jsonStringToQName(it.content)
            }
        }
        // A value that is not an array is ignored, and so is any array entry that is not an
        // object. The same holds for signature and operand below.
        jsonObject["annotation"]?.let {
            if (it is kotlinx.serialization.json.JsonArray) {
                it.forEach { jsonElement ->
                    if (jsonElement is kotlinx.serialization.json.JsonObject) {
                        annotation.add(CqlToElmBase.fromJsonObject(jsonElement))
                    }
                }
            }
        }
        jsonObject["resultTypeSpecifier"]?.let {
            if (it is kotlinx.serialization.json.JsonObject) {
                resultTypeSpecifier = org.hl7.elm.r1.TypeSpecifier.fromJsonObject(it)
            }
        }
        jsonObject["signature"]?.let {
            if (it is kotlinx.serialization.json.JsonArray) {
                it.forEach { jsonElement ->
                    if (jsonElement is kotlinx.serialization.json.JsonObject) {
                        signature.add(org.hl7.elm.r1.TypeSpecifier.fromJsonObject(jsonElement))
                    }
                }
            }
        }
        jsonObject["operand"]?.let {
            if (it is kotlinx.serialization.json.JsonArray) {
                it.forEach { jsonElement ->
                    if (jsonElement is kotlinx.serialization.json.JsonObject) {
                        operand.add(org.hl7.elm.r1.Expression.fromJsonObject(jsonElement))
                    }
                }
            }
        }
    }
}

/**
 * Scalar fields are omitted when null, but the annotation, signature and operand keys are always
 * written, as an empty array when their backing list is null. Key order follows insertion because
 * buildMap keeps it.
 */
fun ReplaceMatches.toJsonObject(withType: Boolean): kotlinx.serialization.json.JsonObject = buildMap<String, kotlinx.serialization.json.JsonElement> {
    if (withType) {
        put("type", kotlinx.serialization.json.JsonPrimitive("ReplaceMatches"))
    }
    localId?.let { nonNullValue ->
        put("localId", kotlinx.serialization.json.JsonPrimitive(nonNullValue))
    }
    locator?.let { nonNullValue ->
        put("locator", kotlinx.serialization.json.JsonPrimitive(nonNullValue))
    }
    // QName.toString() gives the "{namespaceURI}localPart" form, for example
    // QName("urn:hl7-org:elm:r1", "Integer") becomes "{urn:hl7-org:elm:r1}Integer".
    resultTypeName?.let { nonNullValue ->
        put("resultTypeName", kotlinx.serialization.json.JsonPrimitive(nonNullValue.toString()))
    }
    put(
        "annotation",
        kotlinx.serialization.json.JsonArray(_annotation?.map { it.toJsonObject(false) } ?: listOf())
    )
    // Nested objects are written with withType false, so they carry no "type" key.
    resultTypeSpecifier?.let { nonNullValue ->
        put("resultTypeSpecifier", nonNullValue.toJsonObject(false))
    }
    put(
        "signature",
        kotlinx.serialization.json.JsonArray(_signature?.map { it.toJsonObject(false) } ?: listOf())
    )
    put(
        "operand",
        kotlinx.serialization.json.JsonArray(_operand?.map { it.toJsonObject(false) } ?: listOf())
    )
}.let { kotlinx.serialization.json.JsonObject(it) }
