/*
 * Converts a DifferenceBetween to and from XML nodes and JSON objects. XML reading merges
 * inherited namespace declarations with the element's own and reads attributes into the scalar
 * fields. It passes each child element, matched by qualified name, to the parser of its nested
 * type. XML writing emits the same fields back, with children in a fixed order. The JSON pair
 * mirrors this: on input it keeps only values of the expected JSON shape, and on output it always
 * writes the three list properties, with nested values carrying no type marker of their own.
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

fun DifferenceBetween.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): DifferenceBetween {
    // Collects namespace declarations keyed by prefix: "xmlns" has no colon, so it maps to the
    // empty key for the default namespace, while "xmlns:a" maps to "a".
    val namespacesFromAttributes = xmlElement.attributes
        .filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
        .mapKeys { it.key.substringAfter(":", "") }

    // When a prefix is declared both above and here, the element's own declaration wins, because
    // the right-hand map of the plus overrides the left.
    val namespaces = namespacesFromParent + namespacesFromAttributes

    // Takes the first prefix bound to the schema-instance namespace; when none is bound, the type
    // attribute is not looked up at all.
    val xsiPrefix = namespaces.filterValues { it == "http://www.w3.org/2001/XMLSchema-instance" }.keys.firstOrNull()
    xsiPrefix?.let { prefix ->
        xmlElement.attributes["$prefix:type"]?.let {
            // The declared xsi:type is read but not checked.
        }
    }

    val result = DifferenceBetween()

    xmlElement.attributes["localId"]?.let { result.localId = it }
    xmlElement.attributes["locator"]?.let { result.locator = it }
    // The prefixed attribute text is resolved against the merged namespaces, so a prefix declared
    // on this element or on any ancestor applies.
    xmlElement.attributes["resultTypeName"]?.let { result.resultTypeName = xmlAttributeValueToQName(it, namespaces) }

    xmlElement.attributes["precision"]?.let {
        result.precision = DateTimePrecision.fromValue(it)
    }

    // Children are handled in document order, so list properties are appended in that order, and a
    // repeated resultTypeSpecifier overwrites the earlier one, leaving the last.
    xmlElement.children.forEach { el ->
        when (el) {
            is XmlNode.Element -> {
                // Matching is by namespace and local name, so a child is recognized whatever
                // prefix it uses, while the same local name in another namespace falls into the
                // ignored branch.
                when (val qname = xmlAttributeValueToQName(el.tagName, namespaces)) {
                    QName("urn:hl7-org:elm:r1", "annotation") -> result.annotation.add(CqlToElmBase.fromXmlElement(el, namespaces))
                    QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> result.resultTypeSpecifier = TypeSpecifier.fromXmlElement(el, namespaces)

                    QName("urn:hl7-org:elm:r1", "signature") -> result.signature.add(TypeSpecifier.fromXmlElement(el, namespaces))
                    QName("urn:hl7-org:elm:r1", "operand") -> result.operand.add(Expression.fromXmlElement(el, namespaces))

                    else -> {
                        // Other child elements are ignored.
                    }
                }
            }
            else -> {
                // Non-element nodes are ignored.
            }
        }
    }

    return result
}

fun DifferenceBetween.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    // A LinkedHashMap keeps insertion order, so the schema-instance type attribute, when
    // requested, comes before localId, locator, resultTypeName and precision.
    val attributes = LinkedHashMap<String, String>()

    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] =
            qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "DifferenceBetween"), namespaces, defaultNamespaces)
    }

    this.localId?.let { attributes["localId"] = it }
    this.locator?.let { attributes["locator"] = it }
    this.resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }

    this.precision?.let { attributes["precision"] = it.value() }

    val children = mutableListOf<XmlNode>()
    // Children are written as annotation, resultTypeSpecifier, signature, then operand, each with
    // withXsiType false; a null backing list adds no children.
    this._annotation?.forEach {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
    }
    this.resultTypeSpecifier?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
    }

    this._signature?.forEach {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces))
    }

    this._operand?.forEach {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces))
    }

    return XmlNode.Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes,
        children
    )
}

fun DifferenceBetween.Companion.fromJsonObject(jsonObject: JsonObject): DifferenceBetween {

    (jsonObject["type"] ?: null).let {
        if (it != null) {
            if (it is JsonPrimitive && it.isString) {
                // The type value is read but not checked.
            }
        }
    }

    val result = DifferenceBetween()

    (jsonObject["localId"] ?: null).let {
        if (it != null) {
            // JsonNull is itself a JsonPrimitive, so it must be excluded explicitly; a number or
            // boolean is accepted and stored as its text content.
            if (it is JsonPrimitive && it !is JsonNull) {
                result.localId = it.content
            }
        }
    }
    (jsonObject["locator"] ?: null).let {
        if (it != null) {
            if (it is JsonPrimitive && it !is JsonNull) {
                result.locator = it.content
            }
        }
    }
    (jsonObject["resultTypeName"] ?: null).let {
        if (it != null) {
            if (it is JsonPrimitive && it !is JsonNull) {
                result.resultTypeName = jsonStringToQName(it.content)
            }
        }
    }

    // Property: precision
    (jsonObject["precision"] ?: null).let {
        if (it != null) {
            if (it is JsonPrimitive && it !is JsonNull) {
                result.precision = DateTimePrecision.fromValue(it.content)
            }
        }
    }

    (jsonObject["annotation"] ?: null).let {
        if (it != null) {
            // A value that is not an array is ignored, and inside the array any element that is
            // not an object is skipped without error.
            if (it is JsonArray) {
                it.forEach { element ->
                    if (element is JsonObject) {
                        result.annotation.add(CqlToElmBase.fromJsonObject(element))
                    }
                }
            }
        }
    }
    (jsonObject["resultTypeSpecifier"] ?: null).let {
        if (it != null) {
            // Unlike the lists, this property expects a single object; any other shape leaves it
            // null.
            if (it is JsonObject) {
                result.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
            }
        }
    }

    (jsonObject["signature"] ?: null).let {
        if (it != null) {
            if (it is JsonArray) {
                it.forEach { element ->
                    if (element is JsonObject) {
                        result.signature.add(TypeSpecifier.fromJsonObject(element))
                    }
                }
            }
        }
    }
    (jsonObject["operand"] ?: null).let {
        if (it != null) {
            if (it is JsonArray) {
                it.forEach { element ->
                    if (element is JsonObject) {
                        result.operand.add(Expression.fromJsonObject(element))
                    }
                }
            }
        }
    }

    return result
}

fun DifferenceBetween.toJsonObject(withType: Boolean): JsonObject {
    // Kotlin's mutableMapOf preserves insertion order, so keys come out in the order they are
    // added below.
    val values = mutableMapOf<String, JsonElement>()

    if (withType) {
        values["type"] = JsonPrimitive("DifferenceBetween")
    }

    this.localId?.let { values["localId"] = JsonPrimitive(it) }
    this.locator?.let { values["locator"] = JsonPrimitive(it) }
    // QName.toString gives the "{namespace}local" form, or just the local part when the namespace
    // is empty.
    this.resultTypeName?.let { values["resultTypeName"] = JsonPrimitive(it.toString()) }

    // Property: precision
    this.precision?.let { values["precision"] = JsonPrimitive(it.value()) }

    // The list properties are written even when null or empty, as empty arrays, while null scalar
    // fields and a null resultTypeSpecifier are left out.
    values["annotation"] = JsonArray((this._annotation ?: listOf()).map {
        it.toJsonObject(false)
    })
    if (this.resultTypeSpecifier != null) {
        values["resultTypeSpecifier"] = this.resultTypeSpecifier!!.toJsonObject(false)
    }

    values["signature"] = JsonArray((this._signature ?: listOf()).map {
        it.toJsonObject(false)
    })
    values["operand"] = JsonArray((this._operand ?: listOf()).map {
        it.toJsonObject(false)
    })

    return JsonObject(values)
}
