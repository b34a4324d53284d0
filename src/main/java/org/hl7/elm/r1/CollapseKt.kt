/*
 * Converts Collapse nodes between XML element trees and JSON objects, in both directions. The XML
 * reader merges the parent's namespace bindings with any xmlns declarations on the element. It
 * reads the localId, locator and resultTypeName attributes, then sends each ELM child element, by
 * qualified name, to the matching reader for annotations, resultTypeSpecifier, signatures or
 * operands. The XML and JSON writers emit the same fields, with an optional type marker, and hand
 * nested nodes to their own toXmlElement or toJsonObject. The merged namespace map is passed down,
 * so nested readers can resolve prefixes declared higher in the tree.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.serializing.jsonStringToQName
import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName
import org.cqframework.cql.shared.serializing.XmlNode
import org.hl7.cql_annotations.r1.CqlToElmBase
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Reads one Collapse from an element; namespacesFromParent maps each prefix in scope from
 * ancestors to its URI, with the empty string as the key for the default namespace.
 */
internal fun Collapse.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>,
): Collapse {
    // Build namespace map with overrides
    val namespaceOverrides =
        xmlElement.attributes.asSequence()
            .filter { (key, _) -> key == "xmlns" || key.startsWith("xmlns:") }
            .associate { (key, value) -> key.substringAfter(":", "") to value }
    // Entries on the right of + win, so a declaration on this element shadows an ancestor binding
    // of the same prefix; for example xmlns="u" yields key "" and xmlns:a="v" yields key "a",
    // because substringAfter returns the empty fallback when there is no colon.
    val namespaces = namespacesFromParent + namespaceOverrides

    // Determine the type
    val typePrefix =
        namespaces.entries.firstNotNullOfOrNull { (prefix, value) ->
            if (value == "http://www.w3.org/2001/XMLSchema-instance") {
                prefix
            } else {
                null
            }
        }

    // typePrefix is null when no prefix is bound to the XML Schema instance namespace, so the xsi
    // type attribute is looked up only when such a binding is in scope.
    typePrefix?.let {
        val typeName = xmlElement.attributes[it + ":type"]
    }

    // Initialize properties
    val instance = Collapse()

    // Parse attributes
    xmlElement.attributes["localId"]?.let { instance.localId = it }
    xmlElement.attributes["locator"]?.let { instance.locator = it }
    // resultTypeName is resolved against the merged map, so a prefix declared on this same element
    // applies.
    xmlElement.attributes["resultTypeName"]?.let {
        instance.resultTypeName = xmlAttributeValueToQName(it, namespaces)
    }

    // Parse child elements
    xmlElement.children.forEach { child ->
        when (child) {
            is XmlNode.Element -> {
                // Tag names become QNames through the merged map, so matching depends on the
                // namespace URI and not on the literal prefix; e:operand still matches when e is
                // bound to urn:hl7-org:elm:r1.
                val elementName = xmlAttributeValueToQName(child.tagName, namespaces)
                // Elements in other namespaces or with other local names match no branch and are
                // ignored, as are non-element nodes such as text.
                when (elementName) {
                    QName("urn:hl7-org:elm:r1", "annotation") -> {
                        // Repeated list elements are appended in document order, so two annotation
                        // children give a two-entry list.
                        instance.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
                    }

                    QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> {
                        // This property holds a single value, so if the element repeats, the last
                        // one read replaces the earlier ones.
                        instance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
                    }

                    QName("urn:hl7-org:elm:r1", "signature") -> {
                        instance.signature.add(TypeSpecifier.fromXmlElement(child, namespaces))
                    }

                    QName("urn:hl7-org:elm:r1", "operand") -> {
                        instance.operand.add(Expression.fromXmlElement(child, namespaces))
                    }
                }
            }
            else -> {}
        }
    }

    return instance
}

/**
 * Writes this Collapse as an element named tagName; withXsiType adds an xsi:type attribute naming
 * Collapse, and namespaces together with defaultNamespaces decide how QNames become prefixed
 * strings.
 */
internal fun Collapse.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>,
): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        attributes[
            qNameToXmlAttributeValue(
                QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
                namespaces,
                defaultNamespaces,
            ),
        ] =
            qNameToXmlAttributeValue(
                QName("urn:hl7-org:elm:r1", "Collapse"),
                namespaces,
                defaultNamespaces,
            )
    }

    // Map attributes
    localId?.let {
        // Null properties are left out, so an empty Collapse gets no attributes beyond the
        // optional xsi:type.
        attributes["localId"] =
            it
    }
    locator?.let {
        attributes["locator"] =
            it
    }
    resultTypeName?.let {
        // resultTypeName becomes a prefixed string built from the same namespace maps as the tag
        // name.
        attributes["resultTypeName"] =
            qNameToXmlAttributeValue(
                it,
                namespaces,
                defaultNamespaces,
            )
    }

    // Map properties (other than attributes) to XML children
    val children = mutableListOf<XmlNode>()
    // Children are written in a fixed order: annotations, resultTypeSpecifier, signatures, then
    // operands; a null backing list emits nothing, and each nested node is written without
    // xsi:type.
    _annotation?.let { children.addAll(it.map { p0 -> p0.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces) }) }
    resultTypeSpecifier?.let {
        children.add(
            it.toXmlElement(
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false,
                namespaces,
                defaultNamespaces
            )
        )
    }
    _signature?.let { children.addAll(it.map { p0 -> p0.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces,defaultNamespaces) }) }
    _operand?.let { children.addAll(it.map { p0 -> p0.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces) }) }

    // The tag name also goes through the namespace maps, so the element's prefix follows the same
    // bindings as its attributes.
    return XmlNode.Element(
        qNameToXmlAttributeValue(
            tagName,
            namespaces,
            defaultNamespaces,
        ),
        attributes,
        children,
    )
}

/**
 * Reads a Collapse from JSON; keys it does not handle are ignored.
 */
internal fun Collapse.Companion.fromJsonObject(jsonObject: JsonObject): Collapse {
    // Determine the type
    jsonObject["type"]?.let {
        if (it is JsonPrimitive && it.isString) {
        }
    }

    // Initialize properties
    val instance = Collapse()

    jsonObject["localId"]?.let {
        // JsonNull is itself a JsonPrimitive in kotlinx.serialization, so it is excluded here,
        // otherwise an explicit null would set the text "null"; non-string primitives are kept as
        // their text, so the number 7 becomes "7".
        if (it is JsonPrimitive && it !is JsonNull) {
            instance.localId = it.content
        }
    }
    jsonObject["locator"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            instance.locator = it.content
        }
    }
    jsonObject["resultTypeName"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            // The writer stores QName.toString(), which has the form {uri}local for a namespaced
            // name, and this string is handed to jsonStringToQName.
            instance.resultTypeName = jsonStringToQName(it.content)
        }
    }
    (
        jsonObject["annotation"]
            ?.let {
                // A value that is not an array yields no annotations rather than an error, and
                // array items that are not objects are dropped, so [{...}, 3] contributes one
                // annotation.
                if (it is JsonArray) {
                    it.mapNotNull { p0 ->
                        if (p0 !is JsonObject) {
                            null
                        } else {
                            CqlToElmBase.fromJsonObject(
                                p0,
                            )
                        }
                    }
                } else {
                    emptyList()
                }
            } ?: emptyList()
    ).forEach { instance.annotation.add(it) }
    jsonObject["resultTypeSpecifier"]?.let {
        // Only an object value is read; any other value leaves resultTypeSpecifier unset.
        if (it is JsonObject) {
            instance.resultTypeSpecifier =
                TypeSpecifier.fromJsonObject(
                    it,
                )
        }
    }
    (
        jsonObject["signature"]
            ?.let {
                if (it is JsonArray) {
                    it.mapNotNull { p0 ->
                        if (p0 !is JsonObject) {
                            null
                        } else {
                            TypeSpecifier.fromJsonObject(
                                p0,
                            )
                        }
                    }
                } else {
                    emptyList()
                }
            } ?: emptyList()
    ).forEach { instance.signature.add(it) }
    (
        jsonObject["operand"]
            ?.let {
                // Operands follow the same lenient rules as annotations and signatures and keep
                // the array order.
                if (it is JsonArray) {
                    it.mapNotNull { p0 ->
                        if (p0 !is JsonObject) {
                            null
                        } else {
                            Expression.fromJsonObject(
                                p0,
                            )
                        }
                    }
                } else {
                    emptyList()
                }
            } ?: emptyList()
    ).forEach { instance.operand.add(it) }

    return instance
}

/**
 * Writes the JSON form; withType adds a type key with the value Collapse, and nested nodes are
 * written without their own type key.
 */
internal fun Collapse.toJsonObject(withType: Boolean): JsonObject =
    buildMap {
        if (withType) {
            put("type", JsonPrimitive("Collapse"))
        }
        localId?.let { put("localId", JsonPrimitive(it)) }
        locator?.let { put("locator", JsonPrimitive(it)) }
        // QName.toString() gives {namespaceURI}localPart, or just localPart when there is no
        // namespace.
        resultTypeName?.let { put("resultTypeName", JsonPrimitive(it.toString())) }
        // The three lists are always written, as an empty array when the backing list is null,
        // while scalar properties are left out when null.
        put("annotation", JsonArray((_annotation?.map { it.toJsonObject(false) } ?: emptyList())))
        resultTypeSpecifier?.let { put("resultTypeSpecifier", it.toJsonObject(false)) }
        put("signature", JsonArray((_signature?.map { it.toJsonObject(false) } ?: emptyList())))
        put("operand", JsonArray((_operand?.map { it.toJsonObject(false) } ?: emptyList())))
    }.let { JsonObject(it) }
