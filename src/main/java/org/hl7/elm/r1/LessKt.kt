/*
 * Converts Less expression nodes to and from XML element trees and JSON objects. The XML reader
 * merges namespace declarations and reads three attributes. It then routes each child element, by
 * its resolved qualified name, to the annotation, resultTypeSpecifier, signature or operand field.
 * The XML writer emits the same attributes, then the children in a fixed order. The JSON pair
 * covers the same fields, but the writer always outputs the three list arrays, even when empty.
 * Nested values are handled by the matching functions of CqlToElmBase, TypeSpecifier and
 * Expression, and the merged namespace map is passed down so prefixes on deeper elements still
 * resolve.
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

/**
 * Builds the namespace map by turning each xmlns attribute into a prefix-to-URI pair: "xmlns:elm"
 * becomes key "elm", and a bare "xmlns" becomes the empty key, which stands for the default
 * namespace. Because Map plus pairs lets later entries win, a prefix redeclared here replaces the
 * parent's binding for this element and everything parsed below it.
 */
fun Less.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Less {
    // Namespace declarations on this element override those inherited from the parent
    val namespaces =
        namespacesFromParent +
            xmlElement
                .attributes
                .filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
                .map { it.key.substringAfter(":", "") to it.value }
    val `xsi` =
        namespaces
            .entries
            .firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }
            ?.key
            ?.let { namespacePrefix -> xmlElement.attributes["$namespacePrefix:type"] }
    // localId and locator are copied verbatim as strings, while resultTypeName is resolved against
    // the merged namespace map, so a prefixed value depends on the declarations in scope at this
    // element.
    val instance = Less()
        .also {
            xmlElement
                .attributes["localId"]
                ?.let { attributeValue ->
                    val attributeUnboxedValue =
                        attributeValue
                    it.localId = attributeUnboxedValue
                }

            xmlElement
                .attributes["locator"]
                ?.let { attributeValue ->
                    val attributeUnboxedValue =
                        attributeValue
                    it.locator = attributeUnboxedValue
                }

            xmlElement
                .attributes["resultTypeName"]
                ?.let { attributeValue ->
                    val attributeUnboxedValue =
                        xmlAttributeValueToQName(attributeValue, namespaces)
                    it.resultTypeName = attributeUnboxedValue
                }

            // Non-element children such as text are skipped, and element children matching none of
            // the four names are silently dropped. Repeated annotation, signature and operand
            // elements are appended in document order, while a repeated resultTypeSpecifier
            // overwrites the earlier one, so the last one wins.
            xmlElement
                .children
                .forEach { childXmlNode ->
                    when (childXmlNode) {
                        is XmlNode.Element -> {
                            val childXmlElement = childXmlNode
                            // The tag name goes through the same prefix resolution as attribute
                            // values, so "elm:operand" matches only if "elm" is bound to the ELM
                            // namespace in the merged map.
                            val localName = xmlAttributeValueToQName(childXmlElement.tagName, namespaces)
                            when {
                                localName == QName("urn:hl7-org:elm:r1", "annotation") ->
                                    childXmlElement
                                        .let { caller ->
                                            CqlToElmBase.fromXmlElement(caller, namespaces)
                                        }
                                        .let { annotation ->
                                            it.annotation.add(annotation)
                                        }

                                localName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") ->
                                    childXmlElement
                                        .let { caller -> TypeSpecifier.fromXmlElement(caller, namespaces) }
                                        .let { resultTypeSpecifier ->
                                            it.resultTypeSpecifier = resultTypeSpecifier
                                        }

                                localName == QName("urn:hl7-org:elm:r1", "signature") ->
                                    childXmlElement
                                        .let { caller -> TypeSpecifier.fromXmlElement(caller, namespaces) }
                                        .let { signature ->
                                            it.signature.add(signature)
                                        }

                                // Operand children are handed to Expression.fromXmlElement
                                // together with the merged namespaces, so that call decides how
                                // the nested expression is read.
                                localName == QName("urn:hl7-org:elm:r1", "operand") ->
                                    childXmlElement
                                        .let { caller -> Expression.fromXmlElement(caller, namespaces) }
                                        .let { operand ->
                                            it.operand.add(operand)
                                        }
                            }
                        }
                        else -> {}
                    }
                }
        }
    return instance
}

/**
 * The element name comes from the caller, so one Less node can be written under any tag, such as
 * operand inside a parent. When withXsiType is true, an xsi:type attribute naming Less is added,
 * with both its name and value formatted through qNameToXmlAttributeValue.
 */
fun Less.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element {
    val attributes =
        mutableMapOf<String, String>().also {
            if (withXsiType) {
                it[
                        qNameToXmlAttributeValue(
                            QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
                            namespaces,
                            defaultNamespaces
                        )] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Less"), namespaces, defaultNamespaces)
            }
        }
    // Null properties produce no attribute at all, so reading the element back leaves those fields
    // null.
    localId?.also { attributes["localId"] = it }
    locator?.also { attributes["locator"] = it }
    resultTypeName?.also {
        attributes["resultTypeName"] =
            qNameToXmlAttributeValue(
                it,
                namespaces,
                defaultNamespaces
            )
    }
    // Children are always written as annotations, then resultTypeSpecifier, then signatures, then
    // operands. Every nested element is written with withXsiType set to false. A null backing list
    // writes no children for that field.
    return XmlNode.Element(
        tagName = qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes = attributes,
        children = buildList {
            _annotation?.forEach {
                add(
                    it.toXmlElement(
                        QName("urn:hl7-org:elm:r1", "annotation"),
                        withXsiType = false,
                        namespaces,
                        defaultNamespaces
                    )
                )
            }
            resultTypeSpecifier?.also {
                add(
                    it.toXmlElement(
                        QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"),
                        withXsiType = false,
                        namespaces,
                        defaultNamespaces
                    )
                )
            }
            _signature?.forEach {
                add(
                    it.toXmlElement(
                        QName("urn:hl7-org:elm:r1", "signature"),
                        withXsiType = false,
                        namespaces,
                        defaultNamespaces
                    )
                )
            }
            _operand?.forEach {
                add(
                    it.toXmlElement(
                        QName("urn:hl7-org:elm:r1", "operand"),
                        withXsiType = false,
                        namespaces,
                        defaultNamespaces
                    )
                )
            }
        }
    )
}

/**
 * Absent keys leave fields untouched. For the list fields, a value that is not an array is
 * ignored, and array entries that are not objects are skipped.
 */
fun Less.Companion.fromJsonObject(jsonObject: JsonObject): Less {
    jsonObject["type"]
        .also {
            when {
                it != null -> {
                    val typeUnboxedValue =
                        when {
                            it is JsonPrimitive && it.isString -> Unit
                            else -> Unit
                        }
                }
                else -> {}
            }
        }

    val instance = Less()
        .also {
            jsonObject["localId"]
                .also { jsonProperty ->
                    when {
                        jsonProperty != null -> {
                            // JsonNull is itself a JsonPrimitive, so it has to be excluded
                            // explicitly; otherwise its content would store the text "null".
                            // Numbers and booleans pass the check, so a localId of 5 is stored as
                            // "5".
                            if (jsonProperty is JsonPrimitive && jsonProperty !is JsonNull) {
                                it.localId = jsonProperty.content
                            }
                        }
                        else -> {}
                    }
                }
            jsonObject["locator"]
                .also { jsonProperty ->
                    when {
                        jsonProperty != null -> {
                            if (jsonProperty is JsonPrimitive && jsonProperty !is JsonNull) {
                                it.locator = jsonProperty.content
                            }
                        }
                        else -> {}
                    }
                }
            jsonObject["resultTypeName"]
                .also { jsonProperty ->
                    when {
                        jsonProperty != null -> {
                            if (jsonProperty is JsonPrimitive && jsonProperty !is JsonNull) {
                                val jsonPropertyUnboxedValue =
                                    jsonProperty.content
                                // jsonStringToQName is the reader's counterpart to the
                                // QName.toString form that toJsonObject writes. Unlike the XML
                                // path, no namespace map is consulted here.
                                it.resultTypeName = jsonStringToQName(jsonPropertyUnboxedValue)
                            }
                        }
                        else -> {}
                    }
                }

            // Parsed annotations are appended after any already in the list, in array order.
            jsonObject["annotation"]
                ?.also { jsonElements ->
                    when {
                        jsonElements is JsonArray ->
                            jsonElements.forEach { jsonElement ->
                                when {
                                    jsonElement is JsonObject -> {
                                        jsonElement
                                            .let { caller -> CqlToElmBase.fromJsonObject(caller) }
                                            .also { annotation ->
                                                it.annotation.add(annotation)
                                            }
                                    }
                                    else -> {}
                                }
                            }

                        else -> {}
                    }
                }

            // A resultTypeSpecifier that is present but not an object, for example a string or an
            // array, is ignored and the field stays null.
            jsonObject["resultTypeSpecifier"]
                .also { jsonProperty ->
                    when {
                        jsonProperty != null ->
                            when {
                                jsonProperty is JsonObject -> {
                                    jsonProperty
                                        .let { jsonElement -> TypeSpecifier.fromJsonObject(jsonElement) }
                                        .also { resultTypeSpecifier ->
                                            it.resultTypeSpecifier = resultTypeSpecifier
                                        }
                                }
                                else -> {}
                            }
                        else -> {}
                    }
                }

            jsonObject["signature"]
                ?.also { jsonElements ->
                    when {
                        jsonElements is JsonArray ->
                            jsonElements.forEach { element ->
                                when {
                                    element is JsonObject -> {
                                        element
                                            .let { jsonElement -> TypeSpecifier.fromJsonObject(jsonElement) }
                                            .also { signature ->
                                                it.signature.add(signature)
                                            }
                                    }
                                    else -> {}
                                }
                            }

                        else -> {}
                    }
                }

            jsonObject["operand"]
                ?.also { jsonElements ->
                    when {
                        jsonElements is JsonArray ->
                            jsonElements.forEach { element ->
                                when {
                                    element is JsonObject -> {
                                        element
                                            .let { jsonElement -> Expression.fromJsonObject(jsonElement) }
                                            .also { operand ->
                                                it.operand.add(operand)
                                            }
                                    }
                                    else -> {}
                                }
                            }

                        else -> {}
                    }
                }
        }
    return instance
}

/**
 * When withType is true, a "type": "Less" discriminator is added; nested objects are always
 * written without one. Null scalars and a null resultTypeSpecifier are omitted, but annotation,
 * signature and operand are always present, as [] when their backing list is null.
 */
fun Less.toJsonObject(withType: Boolean): JsonObject {
    return JsonObject(
        mutableMapOf<String, JsonElement>().also {
            if (withType) {
                it["type"] = JsonPrimitive("Less")
            }
            localId?.also { localId ->
                it["localId"] =
                    localId
                        .let { JsonPrimitive(it) }
            }
            locator?.also { locator ->
                it["locator"] =
                    locator
                        .let { JsonPrimitive(it) }
            }
            // QName.toString produces "{namespaceURI}localPart", or just the local part when the
            // namespace is empty, so the namespace travels inside the string itself.
            resultTypeName?.also { resultTypeName ->
                it["resultTypeName"] =
                    resultTypeName
                        .let { JsonPrimitive(it.toString()) }
            }
            it["annotation"] =
                (_annotation
                    ?.map {
                        it.toJsonObject(false) } ?: listOf())
                    .let { JsonArray(it) }

            resultTypeSpecifier?.also { resultTypeSpecifier ->
                it["resultTypeSpecifier"] =
                    resultTypeSpecifier.toJsonObject(false)
            }
            it["signature"] =
                (_signature
                    ?.map {
                        it.toJsonObject(false) } ?: listOf())
                    .let { JsonArray(it) }

            it["operand"] =
                (_operand
                    ?.map {
                        it.toJsonObject(false) } ?: listOf())
                    .let { JsonArray(it) }
        }
    )
}
