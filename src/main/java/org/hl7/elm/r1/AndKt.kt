/*
 * Converts an And expression node to and from its XML and JSON trees, using extension functions on
 * And and its companion. Reading XML merges namespace declarations, copies the scalar attributes,
 * then sends each child element to the parser for its role by qualified tag name. Writing XML
 * emits attributes first and then children in a fixed order. The JSON pair does the same with
 * plain keys, except that it always writes the three list fields and omits null scalars.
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

fun And.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): And {
    // Namespace declarations on this element are added to the parent's, and a prefix redeclared
    // here wins. The bare "xmlns" key maps to prefix "" because substringAfter returns the empty
    // default when there is no colon. For example, parent {"": elm} plus xmlns:x="u" gives {"":
    // elm, "x": u}.
    val namespaces = namespacesFromParent +
            xmlElement.attributes

                .filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
                .map { it.key.substringAfter(":", "") to it.value }
                .toMap()
    // Finds the prefix bound to the XML Schema instance namespace, so that its "type" attribute
    // can be looked up under whatever alias the document chose; with no such binding the result is
    // null.
    val xsiAlias = namespaces.entries.firstOrNull {
        it.value == "http://www.w3.org/2001/XMLSchema-instance"
    }?.key
    val jsonType = xsiAlias?.let { alias ->
        xmlElement.attributes["$alias:type"]
    }
    return And().apply {
        xmlElement.attributes["localId"]?.also { localId = it }
        xmlElement.attributes["locator"]?.also { locator = it }
        xmlElement.attributes["resultTypeName"]?.also {
            resultTypeName = xmlAttributeValueToQName(it, namespaces)
        }
        // Text and other non-element nodes are skipped, and elements whose resolved name matches
        // no branch are ignored without error.
        for (child in xmlElement.children) {
            if (child !is XmlNode.Element)
                continue
            // The tag name is resolved through the merged namespaces, so a child only matches when
            // its prefix or default namespace maps to the ELM namespace.
            when (xmlAttributeValueToQName(child.tagName, namespaces)) {
                QName("urn:hl7-org:elm:r1", "annotation") -> {
                    // Repeated annotation elements append in document order, while a repeated
                    // resultTypeSpecifier below replaces the earlier one.
                    annotation.add(
                            CqlToElmBase.fromXmlElement(
                                    child,
                                    namespaces))
                }
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> {
                    resultTypeSpecifier = TypeSpecifier.fromXmlElement(
                            child,
                            namespaces)
                }
                QName("urn:hl7-org:elm:r1", "signature") -> {
                    signature.add(
                            TypeSpecifier.fromXmlElement(
                                    child,
                                    namespaces))
                }
                QName("urn:hl7-org:elm:r1", "operand") -> {
                    operand.add(
                            Expression.fromXmlElement(
                                    child,
                                    namespaces))
                }
            }
        }
    }
}

/**
 * Builds the element named tagName; withXsiType adds an xsi:type attribute naming And, and both
 * names are written as prefixed strings through the namespaces and defaultNamespaces maps.
 */
fun And.toXmlElement(
        tagName: QName,
        withXsiType: Boolean,
        namespaces: Map<String, String>,
        defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes = mutableMapOf<String, String>().apply {
        if (withXsiType) {
            put(
                    qNameToXmlAttributeValue(
                            QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
                            namespaces,
                            defaultNamespaces),

                    qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "And"),
                            namespaces,
                            defaultNamespaces))
        }
        localId?.also {
            put("localId", it) }
        locator?.also {
            put("locator", it) }
        resultTypeName?.also {
            put(
                    "resultTypeName",
                    qNameToXmlAttributeValue(
                            it,
                            namespaces,
                            defaultNamespaces))
        }
    }
    // Children are always emitted in the order annotation, resultTypeSpecifier, signature,
    // operand, whatever order they were read in.
    val children = mutableListOf<XmlNode>().apply {
        // Reads the backing field so a list that was never filled yields no child elements. Each
        // nested call passes false, so no child carries xsi:type.
        _annotation?.forEach {
            add(
                    it.toXmlElement(QName("urn:hl7-org:elm:r1",
                            "annotation"),
                            false,
                            namespaces,
                            defaultNamespaces))
        }
        resultTypeSpecifier?.also { nonNullResultTypeSpecifier ->
            add(
                    nonNullResultTypeSpecifier.toXmlElement(QName("urn:hl7-org:elm:r1",
                            "resultTypeSpecifier"),
                            false,
                            namespaces,
                            defaultNamespaces))
        }
        _signature?.forEach {
            add(
                    it.toXmlElement(QName("urn:hl7-org:elm:r1",
                            "signature"),
                            false,
                            namespaces,
                            defaultNamespaces))
        }
        _operand?.forEach {
            add(
                    it.toXmlElement(QName("urn:hl7-org:elm:r1",
                            "operand"),
                            false,
                            namespaces,
                            defaultNamespaces))
        }
    }
    return XmlNode.Element(
            qNameToXmlAttributeValue(
                    tagName,
                    namespaces,
                    defaultNamespaces), attributes, children)
}

/**
 * Accepts a missing key, JSON null or a wrong-typed value for any field by leaving that property
 * unset.
 */
fun And.Companion.fromJsonObject(jsonObject: JsonObject): And {
    val jsonType = jsonObject["type"]
    if (jsonType is JsonPrimitive && jsonType.isString) {
    }

    return And().apply {
        jsonObject["localId"].also {
            // Any non-null primitive is taken by its text content, so a number 5 becomes the
            // string "5".
            if (it is JsonPrimitive && it !is JsonNull) {
                localId = it.content
            }
        }
        jsonObject["locator"].also {
            if (it is JsonPrimitive && it !is JsonNull) {
                locator = it.content
            }
        }
        jsonObject["resultTypeName"].also {
            if (it is JsonPrimitive && it !is JsonNull) {
                // The QName is parsed from the string form that toJsonObject writes.
                resultTypeName = jsonStringToQName(it.content)
            }
        }
        jsonObject["annotation"].also {
            // A non-array value is skipped, and so is every array item that is not an object.
            if (it is JsonArray) {
                for (item in it) {
                    if (item is JsonObject) {
                        annotation.add(CqlToElmBase.fromJsonObject(item))
                    }
                }
            }
        }
        jsonObject["resultTypeSpecifier"].also {
            if (it is JsonObject) {
                resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
            }
        }
        jsonObject["signature"].also {
            if (it is JsonArray) {
                for (item in it) {
                    if (item is JsonObject) {
                        signature.add(TypeSpecifier.fromJsonObject(item))
                    }
                }
            }
        }
        jsonObject["operand"].also {
            if (it is JsonArray) {
                for (item in it) {
                    if (item is JsonObject) {
                        operand.add(Expression.fromJsonObject(item))
                    }
                }
            }
        }
    }
}

/**
 * withType adds "type": "And" so a reader of a polymorphic field can tell which node to build.
 */
fun And.toJsonObject(withType: Boolean): JsonObject {
    return mutableMapOf<String, JsonElement>().apply {
        if (withType) {
            put("type", JsonPrimitive("And"))
        }
        localId?.also {
            put("localId", JsonPrimitive(it))
        }
        locator?.also {
            put("locator", JsonPrimitive(it))
        }
        resultTypeName?.also {
            // QName.toString gives "{namespaceURI}localPart", or only the local part when the
            // namespace is empty.
            put("resultTypeName", JsonPrimitive(it.toString()))
        }
        // The list fields are always written, as [] when their backing field is null, unlike the
        // scalar fields, which are left out when null.
        put("annotation", JsonArray(_annotation?.map {
                 it.toJsonObject(false) } ?: listOf()))
        resultTypeSpecifier?.also { nonNullResultTypeSpecifier ->
            put("resultTypeSpecifier", nonNullResultTypeSpecifier.toJsonObject(false))
        }
        put("signature", JsonArray(_signature?.map {
                 it.toJsonObject(false) } ?: listOf()))
        put("operand", JsonArray(_operand?.map {
                 it.toJsonObject(false) } ?: listOf()))
    }.let { JsonObject(it) }
}
