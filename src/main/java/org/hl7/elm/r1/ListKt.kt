/*
 * Converts List nodes to and from XML and JSON trees. The readers start from an empty List and
 * fill only the fields they find, ignoring unknown tags, keys and shapes. The writers emit scalar
 * fields as attributes or primitives and nested nodes as children, delegating each nested value to
 * its own type's converter. Annotation and element lists are read through their backing fields
 * when writing, so untouched lists are not allocated.
 */
@file:JvmName("ListKt")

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

fun List.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): List {
    // Collects the namespace declarations on this element; for example,
    // xmlns:elm="urn:hl7-org:elm:r1" becomes the pair elm to urn:hl7-org:elm:r1, and a bare xmlns
    // gets an empty prefix key.
    val namespaceOverrides = xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }.map { it.key.substringAfter(":", "") to it.value }.toMap()
    // Entries on the right win, so a prefix redeclared here shadows the parent's binding; the
    // merged map is what each child receives.
    val namespaces = namespacesFromParent + namespaceOverrides
    val xsiTypePrefix = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
    if (xsiTypePrefix != null) {
        val xsiType = xmlElement.attributes["${xsiTypePrefix}:type"]
        if (xsiType != null) {
            // The xsi:type attribute is read but not validated here.
        }
    }
    // Attributes that are absent leave the matching field at its default.
    return List().apply {
        xmlElement.attributes["localId"]?.let { value ->
            localId = value
        }
        xmlElement.attributes["locator"]?.let { value ->
            locator = value
        }
        xmlElement.attributes["resultTypeName"]?.let { value ->
            resultTypeName = xmlAttributeValueToQName(value, namespaces)
        }
        for (child in xmlElement.children) {
            when (child) {
                is XmlNode.Element -> {
                    val childElement = child
                    // Children are matched by their resolved qualified name, so any prefix bound
                    // to the ELM namespace matches; text nodes and unrecognized tags are skipped.
                    when (xmlAttributeValueToQName(childElement.tagName, namespaces)) {
                        QName("urn:hl7-org:elm:r1", "annotation") -> {
                            annotation.add(CqlToElmBase.fromXmlElement(childElement, namespaces))
                        }
                        QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> {
                            resultTypeSpecifier = TypeSpecifier.fromXmlElement(childElement, namespaces)
                        }
                        QName("urn:hl7-org:elm:r1", "typeSpecifier") -> {
                            typeSpecifier = TypeSpecifier.fromXmlElement(childElement, namespaces)
                        }
                        QName("urn:hl7-org:elm:r1", "element") -> {
                            // Appends in document order, so repeated element children keep their
                            // sequence.
                            element.add(Expression.fromXmlElement(childElement, namespaces))
                        }
                    }
                }
                else -> {}
            }
        }
    }
}

/**
 * Writes attributes first, then children in a fixed order: annotations, resultTypeSpecifier,
 * typeSpecifier, then elements.
 */
fun List.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes = mutableMapOf<String, String>().apply {
        if (withXsiType) {
            // Only when withXsiType is true is an xsi:type attribute naming List added, with both
            // names rendered through the supplied prefix maps.
            this[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "List"), namespaces, defaultNamespaces)
        }
        localId?.let { value ->
            this["localId"] = value
        }
        locator?.let { value ->
            this["locator"] = value
        }
        resultTypeName?.let { value ->
            this["resultTypeName"] = qNameToXmlAttributeValue(value, namespaces, defaultNamespaces)
        }
    }
    val children = mutableListOf<XmlNode>().apply {
        // Uses the backing field, so an annotation list that was never touched produces no
        // children and is not created.
        _annotation?.let { childList ->
            for (child in childList) {
                this.add(child.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
            }
        }
        resultTypeSpecifier?.let { child ->
            this.add(child.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
        }
        typeSpecifier?.let { child ->
            this.add(child.toXmlElement(QName("urn:hl7-org:elm:r1", "typeSpecifier"), false, namespaces, defaultNamespaces))
        }
        // Element children are written in list order, which the reader restores by appending in
        // document order.
        _element?.let { childList ->
            for (child in childList) {
                this.add(child.toXmlElement(QName("urn:hl7-org:elm:r1", "element"), false, namespaces, defaultNamespaces))
            }
        }
    }
    // The tag name is rendered through the same prefix maps as the attributes.
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

/**
 * Each scalar is taken only from a non-null primitive and read as its string content, so a number
 * 5 under localId becomes the string "5"; values of the wrong JSON shape are ignored.
 */
fun List.Companion.fromJsonObject(jsonObject: JsonObject): List {
    val discriminator = jsonObject["type"]
    if (discriminator != null) {
        if (discriminator is JsonPrimitive && discriminator.isString) {
            // The discriminator is read but not validated here.
        }
    }
    return List().apply {
        jsonObject["localId"]?.let { value ->
            if (value is JsonPrimitive && !(value is JsonNull)) {
                localId = value.content
            }
        }
        jsonObject["locator"]?.let { value ->
            if (value is JsonPrimitive && !(value is JsonNull)) {
                locator = value.content
            }
        }
        jsonObject["resultTypeName"]?.let { value ->
            if (value is JsonPrimitive && !(value is JsonNull)) {
                // The string form is turned into a QName by jsonStringToQName rather than by the
                // namespace map the XML reader uses.
                resultTypeName = jsonStringToQName(value.content)
            }
        }
        (jsonObject["annotation"] as? JsonArray)?.let { value ->
            for (element in value) {
                // Array entries that are not objects are dropped without error.
                when (element) {
                    is JsonObject -> {
                        annotation.add(CqlToElmBase.fromJsonObject(element))
                    }
                    else -> {}
                }
            }
        }
        (jsonObject["resultTypeSpecifier"] as? JsonObject)?.let { value ->
            resultTypeSpecifier = TypeSpecifier.fromJsonObject(value)
        }
        (jsonObject["typeSpecifier"] as? JsonObject)?.let { value ->
            typeSpecifier = TypeSpecifier.fromJsonObject(value)
        }
        (jsonObject["element"] as? JsonArray)?.let { value ->
            for (item in value) {
                when (item) {
                    is JsonObject -> {
                        // Entries are appended in array order through the lazily created element
                        // list.
                        element.add(Expression.fromJsonObject(item))
                    }
                    else -> {}
                }
            }
        }
    }
}

/**
 * Unlike the XML writer, this always emits annotation and element keys, as empty arrays when the
 * lists are unset.
 */
fun List.toJsonObject(withType: Boolean): JsonObject {
    val primitiveMaps = mutableMapOf<String, JsonElement>().apply {
        if (withType) {
            this["type"] = JsonPrimitive("List")
        }
        localId?.let { value ->
            this["localId"] = JsonPrimitive(value)
        }
        locator?.let { value ->
            this["locator"] = JsonPrimitive(value)
        }
        // Uses QName.toString, which gives {namespace}localPart, or just localPart when there is
        // no namespace.
        resultTypeName?.let { value ->
            this["resultTypeName"] = JsonPrimitive(value.toString())
        }
    }
    val objectMaps = mutableMapOf<String, JsonElement>().apply {
        this["annotation"] = JsonArray(
            _annotation?.map {
                it.toJsonObject(false)
            } ?: emptyList()
        )
        resultTypeSpecifier?.let { value ->
            this["resultTypeSpecifier"] = value.toJsonObject(false)
        }
        typeSpecifier?.let { value ->
            this["typeSpecifier"] = value.toJsonObject(false)
        }
        this["element"] = JsonArray(
            _element?.map {
                it.toJsonObject(false)
            } ?: emptyList()
        )
    }
    // The two maps use different keys, so combining them drops nothing; primitive keys come first.
    return JsonObject(primitiveMaps + objectMaps)
}
