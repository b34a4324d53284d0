/*
 * Converts OtherFilterElement nodes between XML element trees and JSON objects, in both
 * directions. The two readers start from a fresh instance and copy in only the attributes and
 * children they recognise, skipping everything else. The two writers emit the same fields back and
 * leave out null ones. Nested annotation, resultTypeSpecifier and value nodes go to the matching
 * converters of their own types, and on the XML side the namespace map is passed down to them.
 * String fields pass through as they are, while resultTypeName becomes a QName, either through the
 * XML namespace map or from its JSON string form.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName
import org.cqframework.cql.shared.serializing.jsonStringToQName
import org.hl7.cql_annotations.r1.CqlToElmBase
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.toXmlElement
import org.hl7.cql_annotations.r1.toJsonObject

/**
 * Namespace declarations are keyed by their prefix: xmlns:elm on this element becomes key elm, and
 * a bare xmlns has no colon, so it becomes the empty key. Entries on the element replace
 * same-keyed parent entries because the right side of a map plus wins. Attributes are copied as
 * raw strings without checks.
 */
fun OtherFilterElement.Companion.fromXmlElement(
    xmlElement: org.cqframework.cql.shared.serializing.XmlNode.Element,
    namespacesFromParent: Map<String, String>
): OtherFilterElement {
    // Namespace declarations on this element override those inherited from the parent
    val namespaces =
        (namespacesFromParent + xmlElement.attributes
            .filterKeys { it == "xmlns" || it.startsWith("xmlns:") }
            .entries
            .associate { it.key.substringAfter(":", "") to it.value })
    namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key?.let { xsiNamespacePrefix ->
        xmlElement.attributes["$xsiNamespacePrefix:type"]?.let { xsiType ->
        }
    }

    // The instance is filled in place inside also, so any attribute or child that is missing
    // leaves that property at its constructor default.
    return OtherFilterElement().also { instance ->
        xmlElement.attributes["localId"]?.let { instance.localId = it }
        xmlElement.attributes["locator"]?.let { instance.locator = it }
        // The value is resolved with the merged namespace map, so a prefix declared on this
        // element or on any ancestor maps to its URI.
        xmlElement.attributes["resultTypeName"]?.let { instance.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
        xmlElement.attributes["property"]?.let { instance.property = it }
        xmlElement.attributes["search"]?.let { instance.search = it }
        xmlElement.attributes["comparator"]?.let { instance.comparator = it }
        // Only element children are examined; other node kinds fall through, and so do elements
        // whose resolved name matches none of the three names below.
        xmlElement.children.forEach { xmlChild ->
            if (xmlChild is org.cqframework.cql.shared.serializing.XmlNode.Element) {
                // The tag is resolved to a namespace URI before comparison, so a child matches
                // whatever prefix the document bound to the ELM namespace.
                val qName = xmlAttributeValueToQName(xmlChild.tagName, namespaces)
                if (qName == QName("urn:hl7-org:elm:r1", "annotation")) {
                    // Each annotation child appends one entry, so document order is kept and
                    // repeated annotations all survive.
                    instance.annotation.add(CqlToElmBase.fromXmlElement(xmlChild, namespaces))
                    // Returning from the lambda acts as continue and moves on to the next child.
                    return@forEach
                }
                if (qName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
                    // This is a single assignment, so if resultTypeSpecifier appears twice, the
                    // later child replaces the earlier one.
                    instance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(xmlChild, namespaces)
                    return@forEach
                }
                if (qName == QName("urn:hl7-org:elm:r1", "value")) {
                    // Likewise, a repeated value child keeps only the last one.
                    instance.value = Expression.fromXmlElement(xmlChild, namespaces)
                    return@forEach
                }
            }
        }
    }
}

/**
 * The caller picks the tag name. With withXsiType true, an xsi:type attribute naming
 * OtherFilterElement in the ELM namespace is added so a reader can tell the concrete class. Both
 * namespace maps go to qNameToXmlAttributeValue to choose the prefixes written.
 */
fun OtherFilterElement.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): org.cqframework.cql.shared.serializing.XmlNode.Element {
    return org.cqframework.cql.shared.serializing.XmlNode.Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        buildMap {
            // The attribute name is itself a QName, rendered with whatever prefix the maps give
            // the XML Schema instance namespace.
            if (withXsiType) put(
                qNameToXmlAttributeValue(
                    QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
                    namespaces,
                    defaultNamespaces
                ),
                qNameToXmlAttributeValue(
                    QName("urn:hl7-org:elm:r1", "OtherFilterElement"),
                    namespaces,
                    defaultNamespaces
                )
            )
            // A null field is omitted entirely rather than written as an empty attribute.
            this@toXmlElement.localId?.let { put("localId", it) }
            this@toXmlElement.locator?.let { put("locator", it) }
            // The QName is turned back into prefixed text, the reverse of the resolution done in
            // fromXmlElement.
            this@toXmlElement.resultTypeName?.let { put("resultTypeName", qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)) }
            this@toXmlElement.property?.let { put("property", it) }
            this@toXmlElement.search?.let { put("search", it) }
            this@toXmlElement.comparator?.let { put("comparator", it) }
        },
        buildList {
            // Children are written in the order annotation, resultTypeSpecifier, value, and none
            // of them gets xsi:type. A null backing list produces no annotation elements.
            this@toXmlElement._annotation?.forEach { value ->
                this@buildList.add(value.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
            }
            this@toXmlElement.resultTypeSpecifier?.let {
                this@buildList.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
            }
            this@toXmlElement.value?.let {
                this@buildList.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "value"), false, namespaces, defaultNamespaces))
            }
        }
    )
}

/**
 * Keys with the wrong JSON shape are skipped silently rather than raising an error.
 */
fun OtherFilterElement.Companion.fromJsonObject(jsonObject: kotlinx.serialization.json.JsonObject): OtherFilterElement {
    jsonObject["type"]?.let { typeElement ->
        if (typeElement is kotlinx.serialization.json.JsonPrimitive && typeElement.isString) {
        }
    }
    // JsonNull is itself a JsonPrimitive, so each scalar read excludes it explicitly; content then
    // yields the text form, so a JSON number 5 under localId is stored as the string 5.
    return OtherFilterElement().also { instance ->
        jsonObject["localId"]?.let { if (it is kotlinx.serialization.json.JsonPrimitive && !(it is kotlinx.serialization.json.JsonNull)) instance.localId = it.content }
        jsonObject["locator"]?.let { if (it is kotlinx.serialization.json.JsonPrimitive && !(it is kotlinx.serialization.json.JsonNull)) instance.locator = it.content }
        // The text is parsed by jsonStringToQName; it pairs with toJsonObject, which writes
        // QName.toString, giving the {namespaceURI}localPart form, or just the local part when no
        // namespace is set.
        jsonObject["resultTypeName"]?.let { if (it is kotlinx.serialization.json.JsonPrimitive && !(it is kotlinx.serialization.json.JsonNull)) instance.resultTypeName = jsonStringToQName(it.content) }
        jsonObject["property"]?.let { if (it is kotlinx.serialization.json.JsonPrimitive && !(it is kotlinx.serialization.json.JsonNull)) instance.property = it.content }
        jsonObject["search"]?.let { if (it is kotlinx.serialization.json.JsonPrimitive && !(it is kotlinx.serialization.json.JsonNull)) instance.search = it.content }
        jsonObject["comparator"]?.let { if (it is kotlinx.serialization.json.JsonPrimitive && !(it is kotlinx.serialization.json.JsonNull)) instance.comparator = it.content }
        // Anything other than an array is ignored, and inside the array any item that is not an
        // object is skipped.
        jsonObject["annotation"]?.let { annotationValue ->
            if (annotationValue is kotlinx.serialization.json.JsonArray) {
                annotationValue.forEach {
                    if (it is kotlinx.serialization.json.JsonObject) instance.annotation.add(CqlToElmBase.fromJsonObject(it))
                }
            }
        }
        // A resultTypeSpecifier that is not an object leaves the property unset.
        jsonObject["resultTypeSpecifier"]?.let { resultTypeSpecifierValue ->
            if (resultTypeSpecifierValue is kotlinx.serialization.json.JsonObject) {
                instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(resultTypeSpecifierValue)
            }
        }
        jsonObject["value"]?.let { valueValue ->
            if (valueValue is kotlinx.serialization.json.JsonObject) {
                instance.value = Expression.fromJsonObject(valueValue)
            }
        }
    }
}

/**
 * With withType true, a type discriminator is added; nested nodes are always written with false.
 */
fun OtherFilterElement.toJsonObject(withType: Boolean): kotlinx.serialization.json.JsonObject {
    return kotlinx.serialization.json.JsonObject(
        buildMap {
            if (withType) put("type", kotlinx.serialization.json.JsonPrimitive("OtherFilterElement"))
            this@toJsonObject.localId?.let { put("localId", kotlinx.serialization.json.JsonPrimitive(it)) }
            this@toJsonObject.locator?.let { put("locator", kotlinx.serialization.json.JsonPrimitive(it)) }
            this@toJsonObject.resultTypeName?.let { put("resultTypeName", kotlinx.serialization.json.JsonPrimitive(it.toString())) }
            this@toJsonObject.property?.let { put("property", kotlinx.serialization.json.JsonPrimitive(it)) }
            this@toJsonObject.search?.let { put("search", kotlinx.serialization.json.JsonPrimitive(it)) }
            this@toJsonObject.comparator?.let { put("comparator", kotlinx.serialization.json.JsonPrimitive(it)) }
            // Unlike the other fields, annotation is always written, and a null backing list
            // becomes an empty array.
            put(
                "annotation",
                kotlinx.serialization.json.JsonArray(
                    this@toJsonObject._annotation?.map { it.toJsonObject(false) }
                        ?: emptyList()
                )
            )
            this@toJsonObject.resultTypeSpecifier?.let { put("resultTypeSpecifier", it.toJsonObject(false)) }
            this@toJsonObject.value?.let { put("value", it.toJsonObject(false)) }
        }
    )
}
