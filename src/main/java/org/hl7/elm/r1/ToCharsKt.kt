/*
 * Converts ToChars nodes to and from XML element trees and JSON objects. The XML reader merges the
 * element's xmlns declarations into the inherited prefix map, reads the scalar attributes, and
 * routes each child element by its namespace-qualified name to the matching child reader. The XML
 * writer emits the same attributes and then the children in a fixed order: annotation,
 * resultTypeSpecifier, signature, operand. The JSON pair mirrors this with keys of the same names.
 * Nested nodes go through their own conversion functions, always with the type marker turned off.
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

fun ToChars.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): ToChars {
    // A bare xmlns attribute maps to the empty prefix, because substringAfter returns "" when
    // there is no colon. For example, xmlns:t="urn:x" becomes "t" to "urn:x".
    val namespaceOverrides = xmlElement.attributes
        .filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
        .map { it.key.substringAfter(":", "") to it.value }.toMap()
    // Local declarations replace parent entries that use the same prefix. The merged map is passed
    // to every child reader, so nested elements inherit it.
    val namespaces = namespacesFromParent.plus(namespaceOverrides)

    // The prefix is found by its namespace value, not by a fixed name, so any prefix bound to the
    // schema-instance namespace works. If several prefixes match, the first entry wins.
    val xsiTypeEntry = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }
    val xsiType = if (xsiTypeEntry?.key != null) {
        val xsiTypeStr = xmlElement.attributes[xsiTypeEntry.key + ":type"]
        if (xsiTypeStr != null) {
            xsiTypeStr
        }
        else {
            null
        }
    }
    else {
        null
    }

    val instance = ToChars()


    // If an attribute is absent, its property keeps the value given by the ToChars constructor.
    xmlElement.attributes["localId"]?.also {
        instance.localId = it
    }

    xmlElement.attributes["locator"]?.also {
        instance.locator = it
    }

    xmlElement.attributes["resultTypeName"]?.also {
        // The attribute's prefix is resolved against the merged map, so the QName keeps its full
        // namespace.
        instance.resultTypeName = xmlAttributeValueToQName(it, namespaces)
    }

    for (xmlNode in xmlElement.children) {
        when (xmlNode) {
            is XmlNode.Element -> {
                // Tags are compared as resolved QNames, so a document may use any prefix for the
                // ELM namespace. Unknown names and other namespaces match no branch and are
                // dropped.
                val childTagName = xmlAttributeValueToQName(xmlNode.tagName, namespaces)
                when {

                    childTagName == QName("urn:hl7-org:elm:r1", "annotation") -> {
                        // Repeated annotation and signature elements are appended in document
                        // order. For the single-valued resultTypeSpecifier and operand, a later
                        // element overwrites an earlier one.
                        instance.annotation.add(CqlToElmBase.fromXmlElement(xmlNode, namespaces))
                    }

                    childTagName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> {
                        instance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(xmlNode, namespaces)
                    }

                    childTagName == QName("urn:hl7-org:elm:r1", "signature") -> {
                        instance.signature.add(TypeSpecifier.fromXmlElement(xmlNode, namespaces))
                    }

                    childTagName == QName("urn:hl7-org:elm:r1", "operand") -> {
                        instance.operand = Expression.fromXmlElement(xmlNode, namespaces)
                    }

                }
            }
            else -> {
                // Ignore content in ELM
            }
        }
    }

    return instance

}

fun ToChars.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        // Both the attribute name and its value are rendered through the namespace maps, so the
        // prefixes match the ones used elsewhere in the output.
        attributes[
                qNameToXmlAttributeValue(
                    QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
                    namespaces,
                    defaultNamespaces
                )
        ] = qNameToXmlAttributeValue(
            QName("urn:hl7-org:elm:r1", "ToChars"),
            namespaces,
            defaultNamespaces
        )

    }

    localId?.also {
        attributes["localId"] = it
    }

    locator?.also {
        attributes["locator"] = it
    }

    resultTypeName?.also {
        attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)
    }

    val children = mutableListOf<XmlNode>()

    // If the backing list is null, no annotation elements are written.
    this._annotation?.also {
        for (annotationChild in it) {
            // Children are written with withXsiType set to false, so only the caller decides
            // whether a type attribute is emitted.
            children.add(
                annotationChild.toXmlElement(
                    QName("urn:hl7-org:elm:r1", "annotation"),
                    false,
                    namespaces,
                    defaultNamespaces
                )
            )
        }
    }

    this.resultTypeSpecifier?.also {
        children.add(
            it.toXmlElement(
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"),
                false,
                namespaces,
                defaultNamespaces
            )
        )
    }

    this._signature?.also {
        for (signatureChild in it) {
            children.add(
                signatureChild.toXmlElement(
                    QName("urn:hl7-org:elm:r1", "signature"),
                    false,
                    namespaces,
                    defaultNamespaces
                )
            )
        }
    }

    this.operand?.also {
        children.add(
            it.toXmlElement(
                QName("urn:hl7-org:elm:r1", "operand"),
                false,
                namespaces,
                defaultNamespaces
            )
        )
    }

    return XmlNode.Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes,
        children
    )

}

fun ToChars.Companion.fromJsonObject(jsonObject: JsonObject): ToChars {
    // If "type" is missing or is not a primitive, the cast gives null instead of throwing.
    val type = (jsonObject["type"] as? JsonPrimitive)?.also {
        if (it.isString) {
        }
    }

    val instance = ToChars()

    (jsonObject["localId"] as? JsonPrimitive)?.also {
        // JsonNull is itself a JsonPrimitive, so it passes the cast. Its content is the text
        // "null", which must not be stored as a value.
        if (it !is JsonNull) {
            instance.localId = it.content
        }
    }

    (jsonObject["locator"] as? JsonPrimitive)?.also {
        if (it !is JsonNull) {
            instance.locator = it.content
        }
    }

    (jsonObject["resultTypeName"] as? JsonPrimitive)?.also {
        if (it !is JsonNull) {
            // This pairs with toJsonObject, which writes QName.toString(), the "{namespace}local"
            // form.
            instance.resultTypeName = jsonStringToQName(it.content)
        }
    }

    (jsonObject["annotation"] as? JsonArray)?.also { jsonArray ->
        for (jsonArrayChild in jsonArray) {
            // Array entries that are not objects are skipped silently.
            if (jsonArrayChild is JsonObject) {
                instance.annotation.add(CqlToElmBase.fromJsonObject(jsonArrayChild))
            }
        }
    }

    (jsonObject["resultTypeSpecifier"] as? JsonObject)?.also {
        instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
    }

    (jsonObject["signature"] as? JsonArray)?.also { jsonArray ->
        for (jsonArrayChild in jsonArray) {
            if (jsonArrayChild is JsonObject) {
                instance.signature.add(TypeSpecifier.fromJsonObject(jsonArrayChild))
            }
        }
    }

    (jsonObject["operand"] as? JsonObject)?.also {
        instance.operand = Expression.fromJsonObject(it)
    }

    return instance

}

fun ToChars.toJsonObject(withType: Boolean): JsonObject {
    val jsonMap = mutableMapOf<String, JsonElement>()

    if (withType) {
        // The marker is written only when the caller asks for it. Nested values always pass false.
        jsonMap["type"] = JsonPrimitive("ToChars")
    }

    this.localId?.also {
        jsonMap["localId"] = JsonPrimitive(it)
    }

    this.locator?.also {
        jsonMap["locator"] = JsonPrimitive(it)
    }

    this.resultTypeName?.also {
        jsonMap["resultTypeName"] = JsonPrimitive(it.toString())
    }

    // The annotation and signature arrays are always written, even as an empty array when the list
    // is null, while absent scalars are left out.
    jsonMap["annotation"] = JsonArray(this._annotation?.map {
        it.toJsonObject(false)
    } ?: listOf())

    this.resultTypeSpecifier?.also {
        jsonMap["resultTypeSpecifier"] = it.toJsonObject(false)
    }

    jsonMap["signature"] = JsonArray(this._signature?.map {
        it.toJsonObject(false)
    } ?: listOf())

    this.operand?.also {
        jsonMap["operand"] = it.toJsonObject(false)
    }

    return JsonObject(jsonMap)

}
