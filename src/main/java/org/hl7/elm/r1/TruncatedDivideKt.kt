/*
 * Extension functions that convert a TruncatedDivide to and from ELM XML nodes and JSON objects.
 * Each reader builds an empty TruncatedDivide and fills scalar fields (localId, locator,
 * resultTypeName) and then child lists (annotation, signature, operand) and the single
 * resultTypeSpecifier, passing nested nodes to the matching fromXmlElement or fromJsonObject of
 * the child type. Each writer does the reverse, emitting present scalars and then children in a
 * fixed order. XML reading carries a prefix-to-URI map down the tree so that prefixed names are
 * resolved against the declarations in scope.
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

@Suppress("RedundantVisibilityModifier")
public fun TruncatedDivide.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>
): TruncatedDivide {
    // Declarations on this element are added after the parent's, so a prefix redeclared here wins.
    // For example, "xmlns:elm" becomes key "elm", while a bare "xmlns" has no colon and becomes
    // key "" (the default namespace).
    val namespaces =
            namespacesFromParent + xmlElement.attributes.filterKeys {
                it == "xmlns" || it.startsWith("xmlns:")
            }.mapKeys { it.key.substringAfter(":", "") }
    val xsiNamespace = namespaces.entries.find {
            it.value == "http://www.w3.org/2001/XMLSchema-instance"
    }?.key
    @Suppress("UNUSED_VARIABLE")
    val xsiType = xsiNamespace?.let { xmlElement.attributes["$xsiNamespace:type"] }
    val instance = TruncatedDivide()
    xmlElement.attributes["localId"]?.let {
        instance.localId = it
    }
    xmlElement.attributes["locator"]?.let {
        instance.locator = it
    }
    xmlElement.attributes["resultTypeName"]?.let {
        instance.resultTypeName = xmlAttributeValueToQName(it, namespaces)
    }
    // Non-element children such as text are skipped, and elements whose resolved name matches none
    // of the four branches are dropped without error. Repeated tags are appended in document
    // order.
    xmlElement.children.filterIsInstance<XmlNode.Element>().forEach { xmlChild ->
        val xmlChildTagName = xmlAttributeValueToQName(xmlChild.tagName, namespaces)
        when {
            xmlChildTagName == QName("urn:hl7-org:elm:r1", "annotation") -> {
                instance.annotation +=
                    CqlToElmBase.fromXmlElement(xmlChild, namespaces)
            }
            xmlChildTagName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> {
                instance.resultTypeSpecifier =
                    TypeSpecifier.fromXmlElement(xmlChild, namespaces)
            }
            xmlChildTagName == QName("urn:hl7-org:elm:r1", "signature") -> {
                instance.signature +=
                    TypeSpecifier.fromXmlElement(xmlChild, namespaces)
            }
            xmlChildTagName == QName("urn:hl7-org:elm:r1", "operand") -> {
                instance.operand +=
                    Expression.fromXmlElement(xmlChild, namespaces)
            }
        }
    }
    return instance
}

@Suppress("RedundantVisibilityModifier")
public fun TruncatedDivide.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element {
    // Only non-null scalar fields become attributes. An absent value is omitted, not written as
    // empty.
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance",
                "type"),
                namespaces, defaultNamespaces)] =
                qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "TruncatedDivide"),
                        namespaces, defaultNamespaces)
    }
    localId?.let {
        attributes["localId"] = it
    }
    locator?.let {
        attributes["locator"] = it
    }
    resultTypeName?.let {
        attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)
    }
    val xmlChildren = mutableListOf<XmlNode>()
    // Children are written in the fixed order annotation, resultTypeSpecifier, signature, operand,
    // each with withXsiType false. Reading back does not depend on this order because each tag is
    // matched by name. The backing lists are read directly, so an unset list adds no children.
    _annotation?.forEach { listItem ->
        xmlChildren.add(listItem.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"),false,
                namespaces, defaultNamespaces))
    }
    resultTypeSpecifier?.let {
                xmlChildren.add(it.toXmlElement(QName("urn:hl7-org:elm:r1",
            "resultTypeSpecifier"),false,
                namespaces, defaultNamespaces))
    }
    _signature?.forEach { listItem ->
        xmlChildren.add(listItem.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"),false,
                namespaces, defaultNamespaces))
    }
    _operand?.forEach { listItem ->
        xmlChildren.add(listItem.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"),false,
                namespaces, defaultNamespaces))
    }
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
            attributes,
            xmlChildren)
}

@Suppress("RedundantVisibilityModifier")
public fun TruncatedDivide.Companion.fromJsonObject(jsonObject: JsonObject): TruncatedDivide {
    jsonObject["type"]?.let {
        if (it !is JsonPrimitive || !it.isString) {
            // TODO: Throw an exception?
        }
    }
    val instance = TruncatedDivide()
    jsonObject["localId"]?.let {
        // JsonNull is itself a JsonPrimitive, so this check keeps a JSON null from being stored as
        // its text content. A value of any other JSON type is ignored.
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
            instance.resultTypeName = jsonStringToQName(it.content)
        }
    }
    jsonObject["annotation"]?.let {
        // A value that is not an array, or items that are not objects, are skipped without error
        // rather than failing the whole read.
        if (it is JsonArray) {
            it.forEach { listItem ->
                if (listItem is JsonObject) {
                    instance.annotation +=
                        CqlToElmBase.fromJsonObject(listItem)
                }
            }
        }
    }
    jsonObject["resultTypeSpecifier"]?.let {
        if (it is JsonObject) {
            instance.resultTypeSpecifier =
                TypeSpecifier.fromJsonObject(it)
        }
    }
    jsonObject["signature"]?.let {
        if (it is JsonArray) {
            it.forEach { listItem ->
                if (listItem is JsonObject) {
                    instance.signature +=
                        TypeSpecifier.fromJsonObject(listItem)
                }
            }
        }
    }
    jsonObject["operand"]?.let {
        if (it is JsonArray) {
            it.forEach { listItem ->
                if (listItem is JsonObject) {
                    instance.operand +=
                        Expression.fromJsonObject(listItem)
                }
            }
        }
    }
    return instance
}

@Suppress("RedundantVisibilityModifier")
public fun TruncatedDivide.toJsonObject(withType: Boolean): JsonObject {
    // Null scalar fields are left out, but the three lists are always written, as an empty array
    // when their backing field is null. The JSON form therefore cannot tell an unset list from an
    // empty one.
    val jsonProperties = mutableMapOf<String, JsonElement>()
    if (withType) {
        jsonProperties["type"] = JsonPrimitive("TruncatedDivide")
    }
    localId?.let {
        jsonProperties["localId"] = JsonPrimitive(it)
    }
    locator?.let {
        jsonProperties["locator"] = JsonPrimitive(it)
    }
    resultTypeName?.let {
        // QName.toString gives the "{namespaceURI}localPart" form, or only the local part when
        // there is no namespace. The reader turns this text back into a QName through
        // jsonStringToQName.
        jsonProperties["resultTypeName"] = JsonPrimitive(it.toString())
    }
    jsonProperties["annotation"] = JsonArray(_annotation?.map {
            listItem -> listItem.toJsonObject(false)
    } ?: listOf())
    resultTypeSpecifier?.let {
        jsonProperties["resultTypeSpecifier"] = it.toJsonObject(false)
    }
    jsonProperties["signature"] = JsonArray(_signature?.map {
            listItem -> listItem.toJsonObject(false)
    } ?: listOf())
    jsonProperties["operand"] = JsonArray(_operand?.map {
            listItem -> listItem.toJsonObject(false)
    } ?: listOf())
    return JsonObject(jsonProperties)
}
