/*
 * Converts a ReturnClause node, which carries an optional expression child and an optional
 * distinct flag alongside the common localId, locator, resultTypeName, annotation and
 * resultTypeSpecifier fields, to and from XML and JSON trees. The XML reader resolves child tags
 * against the parent's namespaces merged with this element's xmlns declarations and passes that
 * map to nested readers. Both writers emit distinct only when its backing field is set. Readers
 * drop unknown names and wrongly typed values rather than failing, except that a JSON distinct
 * whose content is not true or false makes the reader throw.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean

import org.cqframework.cql.shared.serializing.XmlNode
import org.cqframework.cql.shared.serializing.jsonStringToQName
import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName
import org.hl7.cql_annotations.r1.CqlToElmBase
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement

/**
 * Every attribute and child is optional; an element with none of them yields a ReturnClause with
 * all fields at their defaults.
 */
fun ReturnClause.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): ReturnClause {
    // extract any namespace definitions ("xmlns") from the current node and merge them with any already
    // present in the parent context
    val namespaces = namespacesFromParent + xmlElement.attributes
            .filter {
                it.key == "xmlns" ||
                        it.key.startsWith("xmlns:")
            }
            .mapKeys { it.key.substringAfter(":", "") }
    // look up the @xsi:type attribute, if present; it does not select a subclass here
    val resourceTypeOverrideSuffix = namespaces.entries.find { (_, uri) ->
        uri == "http://www.w3.org/2001/XMLSchema-instance"
    }?.let { (uriPrefix, _) ->
        xmlElement.attributes["$uriPrefix:type"]
    }

    val result = ReturnClause()
    // start mapping from the "raw" XML types to the Kotlin model
    xmlElement.attributes["localId"]?.let {
        result.localId = it
    }
    xmlElement.attributes["locator"]?.let {
        result.locator = it
    }
    xmlElement.attributes["resultTypeName"]?.let {
        result.resultTypeName = xmlAttributeValueToQName(it, namespaces)
    }
    xmlElement.attributes["distinct"]?.let {
        // String.toBoolean is true only for "true" in any letter case, so "1" or "yes" give false
        // rather than an error.
        result.distinct = it.toBoolean()
    }
    // iterate over the child elements of the current element and map the known ones
    xmlElement.children.filterIsInstance<XmlNode.Element>().forEach { childElement ->
        val childTag = xmlAttributeValueToQName(childElement.tagName, namespaces)

        if (childTag == QName("urn:hl7-org:elm:r1", "annotation")) {
            result.annotation.add(CqlToElmBase.fromXmlElement(childElement, namespaces))
        }
        else if (childTag == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
            result.resultTypeSpecifier = TypeSpecifier.fromXmlElement(childElement, namespaces)
        }
        else if (childTag == QName("urn:hl7-org:elm:r1", "expression")) {
            // The nested reader receives the merged namespaces, so prefixes declared on this
            // element stay in scope for the expression.
            result.expression = Expression.fromXmlElement(childElement, namespaces)
        }
    }

    return result
}

fun ReturnClause.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    // start with attributes
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] =
                qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "ReturnClause"), namespaces, defaultNamespaces)
    }

    this.localId?.let {
        attributes["localId"] = it
    }
    this.locator?.let {
        attributes["locator"] = it
    }
    this.resultTypeName?.let {
        attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)
    }
    // This reads the backing field, not the getter, so an unset flag stays absent instead of being
    // written as the getter's fallback true.
    this._distinct?.let {
        // Written as "true" or "false", which toBoolean in the reader turns back into the same
        // value.
        attributes["distinct"] = it.toString()
    }
    // create a list to hold the child XML nodes
    val children = mutableListOf<XmlNode>()
    this._annotation?.forEach {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
    }
    this.resultTypeSpecifier?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
    }
    this.expression?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "expression"), false, namespaces, defaultNamespaces))
    }

    // return the new XML node for the current class and tag name
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

fun ReturnClause.Companion.fromJsonObject(jsonObject: JsonObject): ReturnClause {
    // the "type" value, if present, does not select a subclass here
    jsonObject["type"]?.let {
        if (it is JsonPrimitive && it.isString) {
        }
    }
    val result = ReturnClause()
    // map the rest of the known fields for the current domain/type
    (jsonObject["localId"])?.let {
        // The JsonNull test is needed because JsonNull is a JsonPrimitive; without it an explicit
        // null would be stored as the text "null".
        if (it is JsonPrimitive && it !is JsonNull) {
            result.localId = it.content
        }
    }
    (jsonObject["locator"])?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            result.locator = it.content
        }
    }
    (jsonObject["resultTypeName"])?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            result.resultTypeName = jsonStringToQName(it.content)
        }
    }
    (jsonObject["distinct"])?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            // boolean parses the primitive's content, so both true and the string "true" are
            // accepted, while content such as "yes" throws instead of being skipped.
            result.distinct = it.boolean
        }
    }
    (jsonObject["annotation"])?.let {
        when (it) {
            is JsonArray -> {
                // an array; entries that are not objects are skipped
                it.forEach { _el ->
                    when (_el) {
                        is JsonObject -> {
                            result.annotation.add(CqlToElmBase.fromJsonObject(_el))
                        }
                        else -> {
                        }
                    }
                }
            }
            else -> {
            }
        }
    }
    (jsonObject["resultTypeSpecifier"])?.let {
        when(it) {
            is JsonObject -> {
                result.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
            }
            else -> {
            }
        }
    }
    (jsonObject["expression"])?.let {
        when(it) {
            is JsonObject -> {
                result.expression = Expression.fromJsonObject(it)
            }
            else -> {
            }
        }
    }

    return result
}

/**
 * Keys follow insertion order: type, localId, locator, resultTypeName, distinct, annotation,
 * resultTypeSpecifier, expression.
 */
fun ReturnClause.toJsonObject(withType: Boolean): JsonObject {
    val jsonKeyValues = mutableMapOf<String, JsonElement>()
    if (withType) {
        jsonKeyValues["type"] = JsonPrimitive("ReturnClause")
    }
    this.localId?.let {
        jsonKeyValues["localId"] = JsonPrimitive(it)
    }
    this.locator?.let {
        jsonKeyValues["locator"] = JsonPrimitive(it)
    }
    this.resultTypeName?.let {
        jsonKeyValues["resultTypeName"] = JsonPrimitive(it.toString())
    }
    this._distinct?.let {
        // Stored as a JSON boolean, unlike the XML attribute, which is text; fromJsonObject
        // accepts either form.
        jsonKeyValues["distinct"] = JsonPrimitive(it)
    }
    // annotation is always present, as [] when the backing list is null; the other keys appear
    // only when set.
    jsonKeyValues["annotation"] = JsonArray(this._annotation?.map { it.toJsonObject(false) } ?: emptyList())
    this.resultTypeSpecifier?.let {
        jsonKeyValues["resultTypeSpecifier"] = it.toJsonObject(false)
    }
    this.expression?.let {
        jsonKeyValues["expression"] = it.toJsonObject(false)
    }
    return JsonObject(jsonKeyValues)
}
