/*
 * Converts an ExpressionDef to and from ELM XML nodes and JSON objects. Each reader and writer
 * first checks for the FunctionDef subtype and delegates to that type's converter. The readers
 * detect the subtype from xsi:type in XML or from the "type" key in JSON. Otherwise they build a
 * plain ExpressionDef and fill localId, locator, resultTypeName, name, context, accessLevel and
 * the annotation, resultTypeSpecifier and expression children when present. The writers emit the
 * set fields in a fixed order. accessLevel is written through value() and read back through
 * AccessModifier.fromValue.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement

/**
 * First merges namespaces and checks xsi:type for FunctionDef. Only after that does it read
 * attributes and then children into a new ExpressionDef.
 */
fun ExpressionDef.Companion.fromXmlElement(
    xmlElement: org.cqframework.cql.shared.serializing.XmlNode.Element,
    namespacesFromParent: Map<String, String>,
): org.hl7.elm.r1.ExpressionDef {
    // The element's own xmlns declarations override the parent's on a prefix clash, and a bare
    // xmlns maps to the "" key.
    val namespaces =
        namespacesFromParent +
            xmlElement.attributes
                .filter { (key) ->
                    key == "xmlns" || key.startsWith("xmlns:")
                }.map { (key, value) ->
                    key.substringAfter(":", "") to value
                }.toMap()

    // The result is null either when no prefix is bound to the XML Schema instance namespace or
    // when that prefix's type attribute is missing. Both cases lead to a plain ExpressionDef.
    val xsiTypeValue =
        namespaces.entries
            .firstOrNull { (key, value) ->
                value == "http://www.w3.org/2001/XMLSchema-instance"
            }
            ?.key
            ?.let { "$it:type" }
            ?.let { xsiTypeTag ->
                xmlElement.attributes[xsiTypeTag]
            }
    // ExpressionDef is the base of FunctionDef, so an element typed FunctionDef is handed on to
    // its own reader. Any other or missing xsi:type gives a plain ExpressionDef.
    xsiTypeValue?.let { attributeValue ->
        val xsiTypeQName =
            org.cqframework.cql.shared.serializing.xmlAttributeValueToQName(
                attributeValue,
                namespaces,
            )
        // The attribute value is resolved against the merged namespaces first, so a match depends
        // on the namespace it resolves to plus the local name FunctionDef, not on the prefix text.
        if (xsiTypeQName == QName("urn:hl7-org:elm:r1", "FunctionDef")) {
            // Returns early, so none of the attribute or child reading below runs for a
            // FunctionDef. The merged namespaces are passed on as the parent map.
            return org.hl7.elm.r1.FunctionDef.fromXmlElement(xmlElement, namespaces)
        }
    }
    // An absent attribute leaves the property at its default.
    val result = org.hl7.elm.r1.ExpressionDef()

    (xmlElement.attributes["localId"])?.let { attributeValue ->
        result.localId = attributeValue
    }

    (xmlElement.attributes["locator"])?.let { attributeValue ->
        result.locator = attributeValue
    }

    (xmlElement.attributes["resultTypeName"])?.let { attributeValue ->
        result.resultTypeName =
            org.cqframework.cql.shared.serializing.xmlAttributeValueToQName(
                attributeValue,
                namespaces,
            )
    }

    (xmlElement.attributes["name"])?.let { attributeValue ->
        result.name = attributeValue
    }

    (xmlElement.attributes["context"])?.let { attributeValue ->
        result.context = attributeValue
    }

    (xmlElement.attributes["accessLevel"])?.let { attributeValue ->
        result.accessLevel =
            org.hl7.elm.r1.AccessModifier.fromValue(
                attributeValue,
            )
    }

    // Only element children are examined. Text and other nodes are skipped.
    for (xmlChild in xmlElement.children) {
        if (xmlChild is org.cqframework.cql.shared.serializing.XmlNode.Element) {
            val childQName =
                org.cqframework.cql.shared.serializing.xmlAttributeValueToQName(
                    xmlChild.tagName,
                    namespaces,
                )
            // Child tags are matched as resolved QNames, and unrecognised tags fall to the empty
            // else branch.
            when (childQName) {
                QName("urn:hl7-org:elm:r1", "annotation") -> {
                    val childElement =
                        org.hl7.cql_annotations.r1.CqlToElmBase.fromXmlElement(
                            xmlChild,
                            namespaces,
                        )
                    // Annotations accumulate in document order.
                    result.annotation += childElement
                }

                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> {
                    val childElement =
                        org.hl7.elm.r1.TypeSpecifier.fromXmlElement(
                            xmlChild,
                            namespaces,
                        )
                    // A repeated resultTypeSpecifier child replaces the earlier one, so the last
                    // one wins.
                    result.resultTypeSpecifier = childElement
                }

                QName("urn:hl7-org:elm:r1", "expression") -> {
                    val childElement =
                        org.hl7.elm.r1.Expression.fromXmlElement(
                            xmlChild,
                            namespaces,
                        )
                    // As with resultTypeSpecifier, a repeated expression child leaves only the
                    // last one.
                    result.expression = childElement
                }

                else -> { /* Intentionally left blank */ }
            }
        }
    }

    return result
}

/**
 * Writes the element under the caller's tagName. Nested children are always written with
 * withXsiType false.
 */
fun org.hl7.elm.r1.ExpressionDef.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>,
): org.cqframework.cql.shared.serializing.XmlNode.Element {
    // A FunctionDef is written by its own writer. withXsiType is forced true so that the reader
    // can tell it from a plain ExpressionDef.
    if (this is org.hl7.elm.r1.FunctionDef) {
        // The smart cast makes this call resolve, at compile time, to the FunctionDef extension
        // rather than back to this function. Extension functions are chosen by the static receiver
        // type.
        return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    // mutableMapOf returns a LinkedHashMap, so attributes keep the order they are added in:
    // xsi:type, localId, locator, resultTypeName, name, context, accessLevel.
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        attributes[
            org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(
                QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
                namespaces,
                defaultNamespaces,
            ),
        ] =
            org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(
                QName("urn:hl7-org:elm:r1", "ExpressionDef"),
                namespaces,
                defaultNamespaces,
            )
    }

    localId?.let { attributeValue ->
        attributes["localId"] = attributeValue
    }

    locator?.let { attributeValue ->
        attributes["locator"] = attributeValue
    }

    // The QName is written through the namespace maps, which is the form that fromXmlElement
    // resolves back.
    resultTypeName?.let { attributeValue ->
        attributes["resultTypeName"] =
            org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(
                attributeValue,
                namespaces,
                defaultNamespaces,
            )
    }

    name?.let { attributeValue ->
        attributes["name"] = attributeValue
    }

    context?.let { attributeValue ->
        attributes["context"] = attributeValue
    }

    // accessLevel is written as the enum's value() string, which AccessModifier.fromValue turns
    // back into the enum on reading.
    this._accessLevel?.let { attributeValue ->
        attributes["accessLevel"] =
            attributeValue.value()
    }

    val xmlChildren = mutableListOf<org.cqframework.cql.shared.serializing.XmlNode>()
    // Children are always emitted in the order annotation, resultTypeSpecifier, expression. The
    // reader accepts any order, so only this writer fixes it.
    this._annotation?.let { classChildValue ->
        xmlChildren +=
            classChildValue.map { childValue ->
                childValue.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)
            }
    }
    this.resultTypeSpecifier?.let { classChildValue ->
        xmlChildren += classChildValue.toXmlElement(
            QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"),
            false,
            namespaces,
            defaultNamespaces,
        )
    }
    this.expression?.let { classChildValue ->
        xmlChildren += classChildValue.toXmlElement(QName("urn:hl7-org:elm:r1", "expression"), false, namespaces, defaultNamespaces)
    }

    // The tag name uses the same namespace maps as the QName-valued attributes.
    return org.cqframework.cql.shared.serializing.XmlNode.Element(
        org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(
            tagName,
            namespaces,
            defaultNamespaces,
        ),
        attributes,
        xmlChildren,
    )
}

/**
 * Checks "type" for FunctionDef first. It then reads each key only when it has the expected JSON
 * kind, skipping other kinds without an error.
 */
fun org.hl7.elm.r1.ExpressionDef.Companion.fromJsonObject(jsonObject: JsonObject): org.hl7.elm.r1.ExpressionDef {
    // A "type" of "FunctionDef" hands the object on to the FunctionDef reader. Any other or
    // missing "type" gives a plain ExpressionDef.
    when (val jsonValue = jsonObject["type"]) {
        is JsonPrimitive -> {
            if (jsonValue.isString) {
                // The comparison is exact and case-sensitive. A "type" of "functionDef" or
                // "ExpressionDef" falls through to the plain reader.
                if (jsonValue.content == "FunctionDef") {
                    return org.hl7.elm.r1.FunctionDef.fromJsonObject(jsonObject)
                }
            }
        }

        null,
        is JsonNull,
        is JsonArray,
        is JsonObject,
        -> {
        }
    }
    // Any key that is missing or has the wrong kind leaves the matching field as a new
    // ExpressionDef has it.
    val result = org.hl7.elm.r1.ExpressionDef()

    when (val jsonValue = jsonObject["localId"]) {
        is JsonPrimitive -> {
            // The outer branch also catches JsonNull, because JsonNull is a JsonPrimitive. This
            // inner split keeps "localId": null from becoming the text "null". A number such as 12
            // is read as "12". The same pattern repeats for each scalar key below.
            when (jsonValue) {
                is JsonNull -> { /* Intentionally left blank */ }

                else -> {
                    result.localId = jsonValue.content
                }
            }
        }

        null,
        is JsonArray,
        is JsonObject,
        -> {
        }
    }

    when (val jsonValue = jsonObject["locator"]) {
        is JsonPrimitive -> {
            when (jsonValue) {
                is JsonNull -> { /* Intentionally left blank */ }

                else -> {
                    result.locator = jsonValue.content
                }
            }
        }

        null,
        is JsonArray,
        is JsonObject,
        -> {
        }
    }

    when (val jsonValue = jsonObject["resultTypeName"]) {
        is JsonPrimitive -> {
            when (jsonValue) {
                is JsonNull -> { /* Intentionally left blank */ }

                else -> {
                    // The value is read back from the QName.toString() text that toJsonObject
                    // writes.
                    result.resultTypeName =
                        org.cqframework.cql.shared.serializing.jsonStringToQName(jsonValue.content)
                }
            }
        }

        null,
        is JsonArray,
        is JsonObject,
        -> {
        }
    }

    when (val jsonValue = jsonObject["name"]) {
        is JsonPrimitive -> {
            when (jsonValue) {
                is JsonNull -> { /* Intentionally left blank */ }

                else -> {
                    result.name = jsonValue.content
                }
            }
        }

        null,
        is JsonArray,
        is JsonObject,
        -> {
        }
    }

    when (val jsonValue = jsonObject["context"]) {
        is JsonPrimitive -> {
            when (jsonValue) {
                is JsonNull -> { /* Intentionally left blank */ }

                else -> {
                    result.context = jsonValue.content
                }
            }
        }

        null,
        is JsonArray,
        is JsonObject,
        -> {
        }
    }

    when (val jsonValue = jsonObject["accessLevel"]) {
        is JsonPrimitive -> {
            when (jsonValue) {
                is JsonNull -> { /* Intentionally left blank */ }

                else -> {
                    // The string goes through AccessModifier.fromValue, the counterpart of the
                    // value() call used when writing.
                    result.accessLevel = org.hl7.elm.r1.AccessModifier.fromValue(jsonValue.content)
                }
            }
        }

        null,
        is JsonArray,
        is JsonObject,
        -> {
        }
    }

    when (val jsonValue = jsonObject["annotation"]) {
        is JsonArray -> {
            // Array items that are not objects are skipped. The rest are appended in array order.
            for (jsonArrayChild in jsonValue) {
                if (jsonArrayChild is JsonObject) {
                    val element =
                        org.hl7.cql_annotations.r1.CqlToElmBase.fromJsonObject(
                            jsonArrayChild,
                        )
                    result.annotation += element
                }
            }
        }

        null,
        is JsonNull,
        is JsonObject,
        is JsonPrimitive,
        -> {
        }
    }

    // Only a JSON object is read. null, an array or a primitive leaves resultTypeSpecifier unset,
    // and the same holds for expression below.
    when (val jsonValue = jsonObject["resultTypeSpecifier"]) {
        is JsonObject -> {
            val element =
                org.hl7.elm.r1.TypeSpecifier.fromJsonObject(
                    jsonValue,
                )
            result.resultTypeSpecifier = element
        }

        null,
        is JsonArray,
        is JsonNull,
        is JsonPrimitive,
        -> {
        }
    }

    when (val jsonValue = jsonObject["expression"]) {
        is JsonObject -> {
            val element =
                org.hl7.elm.r1.Expression.fromJsonObject(
                    jsonValue,
                )
            result.expression = element
        }

        null,
        is JsonArray,
        is JsonNull,
        is JsonPrimitive,
        -> {
        }
    }

    return result
}

/**
 * Writes the fields in a fixed key order. Nested objects are always written with withType false.
 */
fun org.hl7.elm.r1.ExpressionDef.toJsonObject(withType: Boolean): JsonObject {
    // A FunctionDef is written by its own writer, with withType forced true so that the "type"
    // key names the subtype that fromJsonObject dispatches on.
    if (this is org.hl7.elm.r1.FunctionDef) {
        // As in toXmlElement, the smart cast sends this call to the FunctionDef extension instead
        // of recursing.
        return this.toJsonObject(true)
    }
    // mutableMapOf keeps insertion order, so "type" comes first when requested, followed by the
    // fields in the order they are added below.
    val keyValues = mutableMapOf<String, JsonElement>()
    if (withType) {
        keyValues["type"] = JsonPrimitive("ExpressionDef")
    }
    localId?.let { attributeValue ->
        keyValues["localId"] = JsonPrimitive(attributeValue)
    }
    locator?.let { attributeValue ->
        keyValues["locator"] = JsonPrimitive(attributeValue)
    }
    resultTypeName?.let { attributeValue ->
        keyValues["resultTypeName"] = JsonPrimitive(attributeValue.toString())
    }
    name?.let { attributeValue ->
        keyValues["name"] = JsonPrimitive(attributeValue)
    }
    context?.let { attributeValue ->
        keyValues["context"] = JsonPrimitive(attributeValue)
    }
    // accessLevel is written as its value() string and read back through AccessModifier.fromValue.
    this._accessLevel?.let { attributeValue ->
        keyValues["accessLevel"] = JsonPrimitive(attributeValue.value())
    }
    // The annotation key is always written, as [] when _annotation is null, while unset scalar
    // fields are omitted.
    keyValues["annotation"] =
        JsonArray(
            this._annotation?.map { classChildValue ->
                classChildValue.toJsonObject(false)
            } ?: emptyList(),
        )
    resultTypeSpecifier?.let { classChildValue ->
        keyValues["resultTypeSpecifier"] = classChildValue.toJsonObject(false)
    }
    // An unset expression leaves its key out rather than writing null.
    expression?.let { classChildValue ->
        keyValues["expression"] = classChildValue.toJsonObject(false)
    }

    return JsonObject(keyValues)
}
