/*
 * Converts IndexOf nodes between XML elements, JSON objects and in-memory instances, in both
 * directions. Each reader builds a fresh IndexOf, copies the localId, locator and resultTypeName
 * attributes, and then passes nested annotation, type specifier and expression children to the
 * fromXmlElement or fromJsonObject of their own types. Each writer walks the same fields in a
 * fixed order and passes nested values to their toXmlElement or toJsonObject. The XML path carries
 * a prefix-to-namespace map down the tree, so qualified names in tags and in resultTypeName
 * resolve against the declarations in scope at each element.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName
import org.cqframework.cql.shared.serializing.XmlNode
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement

fun org.hl7.elm.r1.IndexOf.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): org.hl7.elm.r1.IndexOf {
    // compute local namespaces (overrides or adds to namespacesFromParent)
    val namespaceOverrides = xmlElement.attributes
        .filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
        .map { it.key.substringAfter(":", "") to it.value }
        .toMap()
    // Local declarations win over inherited ones because the right operand of + overrides
    // duplicate keys. A default xmlns declaration is stored under the empty prefix, since
    // substringAfter returns "" when there is no colon; for example, xmlns="urn:x" gives the pair
    // "" to "urn:x".
    val namespaces = namespacesFromParent + namespaceOverrides

    // check for explicit xsi:type when this class is abstract
    val xmlSchemaInstance = namespaces.entries
        .firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }
        ?.key
        ?.let { namespacePrefix ->
            xmlElement.attributes[namespacePrefix + ":type"]
        }
    if (xmlSchemaInstance != null) {
        // This class is not abstract -- nothing to do
    }
    val tempInstance = org.hl7.elm.r1.IndexOf()

    xmlElement.attributes["localId"]?.also { attributeValue ->
        tempInstance.localId = attributeValue
    }
    xmlElement.attributes["locator"]?.also { attributeValue ->
        tempInstance.locator = attributeValue
    }
    // The attribute text is a prefixed name resolved with the merged map, so a prefix declared on
    // this element or on any ancestor resolves.
    xmlElement.attributes["resultTypeName"]?.also { attributeValue ->
        tempInstance.resultTypeName = org.cqframework.cql.shared.serializing.xmlAttributeValueToQName(attributeValue, namespaces)
    }
    // Only element children are visited, and other nodes are dropped. Tags outside the elm
    // namespace, or with local names not listed below, fall through the when and are ignored.
    xmlElement.children.mapNotNull { it as? XmlNode.Element }.forEach { childElement ->
        val tagName = xmlAttributeValueToQName(childElement.tagName, namespaces)
        // annotation and signature append in document order. resultTypeSpecifier, source and
        // element hold one value each, so when a tag is repeated only the last one read is kept.
        when (tagName) {
            QName("urn:hl7-org:elm:r1", "annotation") -> {
                tempInstance.annotation.add(org.hl7.cql_annotations.r1.CqlToElmBase.fromXmlElement(childElement, namespaces))
            }
            QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> {
                tempInstance.resultTypeSpecifier = org.hl7.elm.r1.TypeSpecifier.fromXmlElement(childElement, namespaces)
            }
            QName("urn:hl7-org:elm:r1", "signature") -> {
                tempInstance.signature.add(org.hl7.elm.r1.TypeSpecifier.fromXmlElement(childElement, namespaces))
            }
            QName("urn:hl7-org:elm:r1", "source") -> {
                tempInstance.source = org.hl7.elm.r1.Expression.fromXmlElement(childElement, namespaces)
            }
            QName("urn:hl7-org:elm:r1", "element") -> {
                tempInstance.element = org.hl7.elm.r1.Expression.fromXmlElement(childElement, namespaces)
            }
        }
    }
    return tempInstance
}

/**
 * Builds the attributes first, then the children. When withXsiType is set, an xsi:type attribute
 * naming IndexOf in the elm namespace is added, with both names rendered as prefixed text through
 * namespaces and defaultNamespaces. Null scalars are left out, and children are emitted in the
 * fixed order annotation, resultTypeSpecifier, signature, source, element.
 */
fun org.hl7.elm.r1.IndexOf.toXmlElement(tagName: QName, withXsiType: kotlin.Boolean, namespaces: kotlin.collections.Map<kotlin.String, kotlin.String>, defaultNamespaces: kotlin.collections.Map<kotlin.String, kotlin.String>): org.cqframework.cql.shared.serializing.XmlNode.Element {
    val tempAttributes = mutableMapOf<String, String>()
    if (withXsiType) {
        tempAttributes[org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] =
            qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "IndexOf"), namespaces, defaultNamespaces)
    }
    this.localId?.also { value ->
        tempAttributes["localId"] = value
    }
    this.locator?.also { value ->
        tempAttributes["locator"] = value
    }
    this.resultTypeName?.also { value ->
        tempAttributes["resultTypeName"] = org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(value, namespaces, defaultNamespaces)
    }
    val tempChildren = mutableListOf<org.cqframework.cql.shared.serializing.XmlNode>()
    // A null backing list produces no annotation children, the same as an empty list.
    this._annotation?.forEach { element ->
        tempChildren.add(element.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
    }
    this.resultTypeSpecifier?.also { element ->
        tempChildren.add(element.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
    }
    this._signature?.forEach { element ->
        tempChildren.add(element.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces))
    }
    this.source?.also { element ->
        tempChildren.add(element.toXmlElement(QName("urn:hl7-org:elm:r1", "source"), false, namespaces, defaultNamespaces))
    }
    this.element?.also { element ->
        tempChildren.add(element.toXmlElement(QName("urn:hl7-org:elm:r1", "element"), false, namespaces, defaultNamespaces))
    }
    // The element's own tag is rendered to prefixed text through the same two maps as the
    // attribute names.
    return org.cqframework.cql.shared.serializing.XmlNode.Element(org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), tempAttributes, tempChildren)
}

/**
 * A key that is absent, null or of the wrong JSON kind leaves the field at its value in a new
 * IndexOf instead of raising an error.
 */
fun org.hl7.elm.r1.IndexOf.Companion.fromJsonObject(jsonObject: kotlinx.serialization.json.JsonObject): org.hl7.elm.r1.IndexOf {
    // check for explicit type when this class is abstract
    val jsonType = jsonObject["type"]
    if (jsonType != null) {
        // verify type
        if (jsonType is JsonPrimitive && jsonType.isString) {
            // nothing is required to be done here
        }
    }

    val tempInstance = org.hl7.elm.r1.IndexOf()

    jsonObject["localId"]?.also { jsonElement ->
        if (jsonElement is JsonPrimitive && jsonElement !is JsonNull) {
            // content gives the raw text of any primitive, so a number 5 becomes the string "5".
            tempInstance.localId = jsonElement.content
        }
    }
    jsonObject["locator"]?.also { jsonElement ->
        if (jsonElement is JsonPrimitive && jsonElement !is JsonNull) {
            tempInstance.locator = jsonElement.content
        }
    }
    jsonObject["resultTypeName"]?.also { jsonElement ->
        if (jsonElement is JsonPrimitive && jsonElement !is JsonNull) {
            // toJsonObject writes this key with QName.toString(), which for a namespaced name
            // gives text of the form {namespace}localPart.
            tempInstance.resultTypeName = org.cqframework.cql.shared.serializing.jsonStringToQName(jsonElement.content)
        }
    }
    jsonObject["annotation"]?.also { jsonElement ->
        if (jsonElement is JsonArray) {
            // Array items that are not objects are skipped, and the rest append in array order.
            jsonElement.forEach { tempNode ->
                if (tempNode is JsonObject) {
                    tempInstance.annotation.add(org.hl7.cql_annotations.r1.CqlToElmBase.fromJsonObject(tempNode))
                }
            }
        }
    }
    jsonObject["resultTypeSpecifier"]?.also { jsonElement ->
        if (jsonElement is JsonObject) {
            tempInstance.resultTypeSpecifier = org.hl7.elm.r1.TypeSpecifier.fromJsonObject(jsonElement)
        }
    }
    jsonObject["signature"]?.also { jsonElement ->
        if (jsonElement is JsonArray) {
            jsonElement.forEach { tempNode ->
                if (tempNode is JsonObject) {
                    tempInstance.signature.add(org.hl7.elm.r1.TypeSpecifier.fromJsonObject(tempNode))
                }
            }
        }
    }
    jsonObject["source"]?.also { jsonElement ->
        if (jsonElement is JsonObject) {
            tempInstance.source = org.hl7.elm.r1.Expression.fromJsonObject(jsonElement)
        }
    }
    jsonObject["element"]?.also { jsonElement ->
        if (jsonElement is JsonObject) {
            tempInstance.element = org.hl7.elm.r1.Expression.fromJsonObject(jsonElement)
        }
    }
    return tempInstance
}

/**
 * With withType set, the object carries "type": "IndexOf". Nested values are always written with
 * withType false.
 */
fun org.hl7.elm.r1.IndexOf.toJsonObject(withType: kotlin.Boolean): kotlinx.serialization.json.JsonObject {
    val tempMap = mutableMapOf<String, JsonElement>()
    if (withType) {
        tempMap["type"] = JsonPrimitive("IndexOf")
    }
    this.localId?.also { value ->
        tempMap["localId"] = JsonPrimitive(value)
    }
    this.locator?.also { value ->
        tempMap["locator"] = JsonPrimitive(value)
    }
    this.resultTypeName?.also { value ->
        tempMap["resultTypeName"] = JsonPrimitive(value.toString())
    }
    // annotation and signature are always present, as [] when the list is null or empty, whereas
    // null scalar fields are left out. fromJsonObject reads both shapes.
    tempMap["annotation"] = JsonArray(this._annotation?.map { it.toJsonObject(false) } ?: listOf())
    this.resultTypeSpecifier?.also { value ->
        tempMap["resultTypeSpecifier"] = value.toJsonObject(false)
    }
    tempMap["signature"] = JsonArray(this._signature?.map { it.toJsonObject(false) } ?: listOf())
    this.source?.also { value ->
        tempMap["source"] = value.toJsonObject(false)
    }
    this.element?.also { value ->
        tempMap["element"] = value.toJsonObject(false)
    }
    return JsonObject(tempMap)
}
