/*
 * Converts FunctionDef to and from ELM XML element trees and JSON objects, through extension
 * functions on the class and its companion. The XML reader builds its own namespace map and
 * resolves each child tag against it. The XML writer instead takes prefix maps from its caller to
 * render qualified names. Each reader starts from an empty FunctionDef, copies the scalar
 * attributes or keys that are present, and hands nested annotation, type specifier, expression and
 * operand nodes to those types' own functions. Each writer walks the same fields in a fixed order,
 * and no function keeps state between calls.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement

/**
 * Reads one FunctionDef from an XML element; namespacesFromParent carries the prefix-to-URI
 * bindings in scope at the parent, and the merged map is passed down to every nested reader.
 */
fun FunctionDef.Companion.fromXmlElement(
    xmlElement: org.cqframework.cql.shared.serializing.XmlNode.Element,
    namespacesFromParent: Map<String, String>,
): org.hl7.elm.r1.FunctionDef {
    // Adds this element's own declarations: xmlns="urn:x" becomes key "" and xmlns:xsi="urn:y"
    // becomes key "xsi"; on a clash the declaration here overrides the parent's, since the right
    // operand of Map plus wins.
    val namespaces =
        namespacesFromParent +
            xmlElement.attributes
                .filter { (key) ->
                    key == "xmlns" || key.startsWith("xmlns:")
                }.map { (key, value) ->
                    key.substringAfter(":", "") to value
                }.toMap()

    // Finds whichever prefix is bound to the XML Schema instance namespace and reads the attribute
    // "<prefix>:type"; with prefix "xsi" that is "xsi:type".
    namespaces.entries
        .firstOrNull { (key, value) ->
            value == "http://www.w3.org/2001/XMLSchema-instance"
        }
        ?.key
        ?.let { "$it:type" }
        ?.let { xsiTypeTag ->
            xmlElement.attributes[xsiTypeTag]
        }?.let { xsiTypeValue ->
        }
    // Each attribute below is copied only when present, so absent ones keep the new object's
    // defaults. resultTypeName is resolved through the merged map, so a prefix declared on this
    // same element works. external and fluent use String.toBoolean, which gives true only for
    // "true" in any letter case, so "1" or "yes" become false.
    val result = org.hl7.elm.r1.FunctionDef()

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

    (xmlElement.attributes["external"])?.let { attributeValue ->
        result.external = attributeValue.toBoolean()
    }

    (xmlElement.attributes["fluent"])?.let { attributeValue ->
        result.fluent = attributeValue.toBoolean()
    }

    // Children are visited in document order, which sets the order of the annotation and operand
    // lists.
    for (xmlChild in xmlElement.children) {
        // Text and other non-element nodes are skipped.
        if (xmlChild is org.cqframework.cql.shared.serializing.XmlNode.Element) {
            // The tag becomes a QName, and QName equality compares namespace URI and local name
            // but not the prefix, so any prefix bound to the ELM namespace matches the cases
            // below.
            val childQName =
                org.cqframework.cql.shared.serializing.xmlAttributeValueToQName(
                    xmlChild.tagName,
                    namespaces,
                )
            // A child whose name matches no case is ignored without error.
            when (childQName) {
                QName("urn:hl7-org:elm:r1", "annotation") -> {
                    val childElement =
                        org.hl7.cql_annotations.r1.CqlToElmBase.fromXmlElement(
                            xmlChild,
                            namespaces,
                        )
                    // Repeated annotation elements accumulate in the order they appear.
                    result.annotation += childElement
                }

                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> {
                    val childElement =
                        org.hl7.elm.r1.TypeSpecifier.fromXmlElement(
                            xmlChild,
                            namespaces,
                        )
                    // If the element holds more than one resultTypeSpecifier, the last one wins.
                    result.resultTypeSpecifier = childElement
                }

                QName("urn:hl7-org:elm:r1", "expression") -> {
                    val childElement =
                        org.hl7.elm.r1.Expression.fromXmlElement(
                            xmlChild,
                            namespaces,
                        )
                    // As with resultTypeSpecifier, a later expression element replaces an earlier
                    // one.
                    result.expression = childElement
                }

                QName("urn:hl7-org:elm:r1", "operand") -> {
                    val childElement =
                        org.hl7.elm.r1.OperandDef.fromXmlElement(
                            xmlChild,
                            namespaces,
                        )
                    // Operands are appended, keeping their document order.
                    result.operand += childElement
                }

                else -> { /* Intentionally left blank */ }
            }
        }
    }

    return result
}

/**
 * Writes this FunctionDef as an XML element named tagName; namespaces and defaultNamespaces are
 * used only to render qualified names into prefixed strings, and no xmlns attributes are added
 * here.
 */
fun org.hl7.elm.r1.FunctionDef.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>,
): org.cqframework.cql.shared.serializing.XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    // When set, both the attribute name and its value FunctionDef are rendered through the
    // caller's maps.
    if (withXsiType) {
        attributes[
            org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(
                QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
                namespaces,
                defaultNamespaces,
            ),
        ] =
            org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(
                QName("urn:hl7-org:elm:r1", "FunctionDef"),
                namespaces,
                defaultNamespaces,
            )
    }

    // A null field produces no attribute, matching the reader, which leaves the default for a
    // missing attribute.
    localId?.let { attributeValue ->
        attributes["localId"] = attributeValue
    }

    locator?.let { attributeValue ->
        attributes["locator"] = attributeValue
    }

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

    // Reads the _accessLevel backing field and writes the modifier's value() string.
    this._accessLevel?.let { attributeValue ->
        attributes["accessLevel"] =
            attributeValue.value()
    }

    // Boolean.toString gives "true" or "false", which the reader's toBoolean maps back to the same
    // value.
    external?.let { attributeValue ->
        attributes["external"] = attributeValue.toString()
    }

    fluent?.let { attributeValue ->
        attributes["fluent"] = attributeValue.toString()
    }

    // Children are emitted in a fixed order (annotations, resultTypeSpecifier, expression,
    // operands), whatever order they were read in, and each is written with withXsiType false.
    val xmlChildren = mutableListOf<org.cqframework.cql.shared.serializing.XmlNode>()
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
    this._operand?.let { classChildValue ->
        xmlChildren +=
            classChildValue.map { childValue ->
                childValue.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces)
            }
    }

    // The tag name is rendered with the same maps as the attributes.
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
 * Reads one FunctionDef from a JSON object, taking each field only when its value has the expected
 * JSON shape.
 */
fun org.hl7.elm.r1.FunctionDef.Companion.fromJsonObject(jsonObject: JsonObject): org.hl7.elm.r1.FunctionDef {
    when (val jsonValue = jsonObject["type"]) {
        is JsonPrimitive -> {
            if (jsonValue.isString) {
            }
        }

        null,
        is JsonNull,
        is JsonArray,
        is JsonObject,
        -> {
        }
    }
    // Keys that are missing, null or of the wrong shape leave the new object's defaults untouched.
    val result = org.hl7.elm.r1.FunctionDef()

    // A scalar key is used only when it is a non-null primitive; arrays and objects under it are
    // skipped silently.
    when (val jsonValue = jsonObject["localId"]) {
        is JsonPrimitive -> {
            when (jsonValue) {
                is JsonNull -> { /* Intentionally left blank */ }

                else -> {
                    // content returns the primitive's text, so a numeric localId 7 is stored as
                    // "7".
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
                    // The string form is handed to jsonStringToQName, with no namespace map
                    // involved.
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
                    // The text is mapped to a modifier by the same AccessModifier.fromValue that
                    // the XML reader uses.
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

    when (val jsonValue = jsonObject["external"]) {
        is JsonPrimitive -> {
            when (jsonValue) {
                is JsonNull -> { /* Intentionally left blank */ }

                else -> {
                    // boolean parses the primitive's content, so both true and "true" are
                    // accepted, but a value such as "yes" throws IllegalStateException, whereas
                    // the XML reader turns it into false.
                    result.external = jsonValue.boolean
                }
            }
        }

        null,
        is JsonArray,
        is JsonObject,
        -> {
        }
    }

    when (val jsonValue = jsonObject["fluent"]) {
        is JsonPrimitive -> {
            when (jsonValue) {
                is JsonNull -> { /* Intentionally left blank */ }

                else -> {
                    result.fluent = jsonValue.boolean
                }
            }
        }

        null,
        is JsonArray,
        is JsonObject,
        -> {
        }
    }

    // Annotations must come as an array; a single object under this key is not read, and array
    // entries that are not objects are dropped.
    when (val jsonValue = jsonObject["annotation"]) {
        is JsonArray -> {
            for (jsonArrayChild in jsonValue) {
                if (jsonArrayChild is JsonObject) {
                    val element =
                        org.hl7.cql_annotations.r1.CqlToElmBase.fromJsonObject(
                            jsonArrayChild,
                        )
                    // Annotations are appended in array order.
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

    // resultTypeSpecifier is read only when it is an object, and parsing is delegated to
    // TypeSpecifier.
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
            // The expression object is parsed by Expression and stored as the body.
            result.expression = element
        }

        null,
        is JsonArray,
        is JsonNull,
        is JsonPrimitive,
        -> {
        }
    }

    // Operands follow the same array rules as annotations, and their order is preserved.
    when (val jsonValue = jsonObject["operand"]) {
        is JsonArray -> {
            for (jsonArrayChild in jsonValue) {
                if (jsonArrayChild is JsonObject) {
                    val element =
                        org.hl7.elm.r1.OperandDef.fromJsonObject(
                            jsonArrayChild,
                        )
                    result.operand += element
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

    return result
}

/**
 * Builds a JSON object for this FunctionDef; withType adds a "type" key naming the class, and
 * nested objects are always written without one.
 */
fun org.hl7.elm.r1.FunctionDef.toJsonObject(withType: Boolean): JsonObject {
    val keyValues = mutableMapOf<String, JsonElement>()
    if (withType) {
        keyValues["type"] = JsonPrimitive("FunctionDef")
    }
    // Null scalar fields are omitted, so the reader leaves their defaults.
    localId?.let { attributeValue ->
        keyValues["localId"] = JsonPrimitive(attributeValue)
    }
    locator?.let { attributeValue ->
        keyValues["locator"] = JsonPrimitive(attributeValue)
    }
    // QName.toString gives "{namespaceURI}localPart", or just localPart when the namespace is
    // empty, and the prefix is dropped.
    resultTypeName?.let { attributeValue ->
        keyValues["resultTypeName"] = JsonPrimitive(attributeValue.toString())
    }
    name?.let { attributeValue ->
        keyValues["name"] = JsonPrimitive(attributeValue)
    }
    context?.let { attributeValue ->
        keyValues["context"] = JsonPrimitive(attributeValue)
    }
    // Like the XML writer, this reads the _accessLevel backing field and writes the modifier's
    // value() string.
    this._accessLevel?.let { attributeValue ->
        keyValues["accessLevel"] = JsonPrimitive(attributeValue.value())
    }
    // Booleans are written as JSON true or false, which the reader's boolean accepts.
    external?.let { attributeValue ->
        keyValues["external"] = JsonPrimitive(attributeValue)
    }
    fluent?.let { attributeValue ->
        keyValues["fluent"] = JsonPrimitive(attributeValue)
    }
    // Unlike the scalar keys, annotation is always present and becomes [] when _annotation is
    // null.
    keyValues["annotation"] =
        JsonArray(
            this._annotation?.map { classChildValue ->
                classChildValue.toJsonObject(false)
            } ?: emptyList(),
        )
    resultTypeSpecifier?.let { classChildValue ->
        keyValues["resultTypeSpecifier"] = classChildValue.toJsonObject(false)
    }
    expression?.let { classChildValue ->
        keyValues["expression"] = classChildValue.toJsonObject(false)
    }
    // operand is likewise always written as an array, possibly empty.
    keyValues["operand"] =
        JsonArray(
            this._operand?.map { classChildValue ->
                classChildValue.toJsonObject(false)
            } ?: emptyList(),
        )

    // mutableMapOf keeps insertion order, so keys appear in the order assigned above.
    return JsonObject(keyValues)
}
