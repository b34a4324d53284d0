/*
 * Converts With query clauses between the XML node model and kotlinx JSON trees, with one reader
 * and one writer for each format. Both readers build an empty With and fill only the properties
 * present in the input. Nested annotation, type specifier and expression values go to the matching
 * reader or writer of their own type. The XML side carries a prefix-to-namespace map down through
 * nested calls. Each writer takes a flag that adds a type marker so a polymorphic reader can tell
 * this clause apart.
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
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

fun With.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): With {
    val declaredNamespaces = mutableMapOf<String, String>()
    for ((attributeName, attributeValue) in xmlElement.attributes) {
        if (attributeName != "xmlns" && !attributeName.startsWith("xmlns:")) continue
        declaredNamespaces[attributeName] = attributeValue
    }
    // Kotlin map plus lets this element's own declarations override the parent's, and
    // substringAfter turns "xmlns:xsi" into "xsi" and a bare "xmlns" into the empty key for the
    // default namespace.
    val namespaces = namespacesFromParent + declaredNamespaces.mapKeys { it.key.substringAfter(":", "") }
    var xsiPrefix: String? = null
    // The first prefix bound to the XML Schema instance namespace wins; if none is declared,
    // xsiPrefix stays null.
    for ((prefix, namespace) in namespaces) {
        if (namespace == "http://www.w3.org/2001/XMLSchema-instance") {
            xsiPrefix = prefix
            break
        }
    }
    val actualXsiType = xsiPrefix?.let { xmlElement.attributes["$it:type"] }
    val instance = With()
    xmlElement.attributes["localId"]?.also { attributeValue -> instance.localId = attributeValue }
    xmlElement.attributes["locator"]?.also { attributeValue -> instance.locator = attributeValue }
    xmlElement.attributes["resultTypeName"]?.also { attributeValue -> instance.resultTypeName = xmlAttributeValueToQName(attributeValue, namespaces) }
    xmlElement.attributes["alias"]?.also { attributeValue -> instance.alias = attributeValue }
    // Text and other non-element children are skipped, and unknown tags are ignored. Repeated
    // annotation elements accumulate, while a repeated singleton tag such as expression keeps the
    // last one read.
    for (child in xmlElement.children) {
        if (child !is XmlNode.Element) continue
        // Tag names are resolved against the merged namespaces, so a prefixed tag matches the ELM
        // QName whatever prefix the document chose.
        var childTagName = xmlAttributeValueToQName(child.tagName, namespaces)
        if (childTagName == QName("urn:hl7-org:elm:r1", "annotation")) {
            instance.annotation += CqlToElmBase.fromXmlElement(child, namespaces)
        }
        if (childTagName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
            instance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
        }
        if (childTagName == QName("urn:hl7-org:elm:r1", "expression")) {
            instance.expression = Expression.fromXmlElement(child, namespaces)
        }
        if (childTagName == QName("urn:hl7-org:elm:r1", "suchThat")) {
            instance.suchThat = Expression.fromXmlElement(child, namespaces)
        }
    }
    return instance
}

fun With.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    // The xsi:type attribute is written only when the caller needs a polymorphic marker. Nested
    // children pass false because their element names already fix their type.
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "With"), namespaces, defaultNamespaces)
    }
    localId?.also { propertyValue -> attributes["localId"] = propertyValue }
    locator?.also { propertyValue -> attributes["locator"] = propertyValue }
    resultTypeName?.also { propertyValue -> attributes["resultTypeName"] = qNameToXmlAttributeValue(propertyValue, namespaces, defaultNamespaces) }
    alias?.also { propertyValue -> attributes["alias"] = propertyValue }
    val children = mutableListOf<XmlNode>()
    // The backing field is read directly, and when it is null no annotation children are emitted.
    _annotation?.let { annotationValues ->
        for (element in annotationValues) {
            children += element.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)
        }
    }
    // Children are appended in a fixed order: annotations, resultTypeSpecifier, expression,
    // suchThat.
    resultTypeSpecifier?.also { element -> children += element.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces) }
    expression?.also { element -> children += element.toXmlElement(QName("urn:hl7-org:elm:r1", "expression"), false, namespaces, defaultNamespaces) }
    suchThat?.also { element -> children += element.toXmlElement(QName("urn:hl7-org:elm:r1", "suchThat"), false, namespaces, defaultNamespaces) }
    return XmlNode.Element(tagName = qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes = attributes, children = children)
}

fun With.Companion.fromJsonObject(jsonObject: JsonObject): With {
    val typeElement = jsonObject["type"]
    // The type value is checked but has no effect, since the result is always a plain With.
    if (typeElement != null) {
        if (typeElement is JsonPrimitive && typeElement.isString) {
            // The type property is not used here
        }
    }
    val instance = With()
    // Scalar properties are taken only from non-null primitives, so an object, an array or a JSON
    // null leaves the property unset rather than failing.
    jsonObject["localId"]?.also { jsonElement ->
        if (jsonElement is JsonPrimitive && jsonElement !is JsonNull) instance.localId = jsonElement.content
    }
    jsonObject["locator"]?.also { jsonElement ->
        if (jsonElement is JsonPrimitive && jsonElement !is JsonNull) instance.locator = jsonElement.content
    }
    jsonObject["resultTypeName"]?.also { jsonElement ->
        if (jsonElement is JsonPrimitive && jsonElement !is JsonNull) instance.resultTypeName = jsonStringToQName(jsonElement.content)
    }
    jsonObject["alias"]?.also { jsonElement ->
        if (jsonElement is JsonPrimitive && jsonElement !is JsonNull) instance.alias = jsonElement.content
    }
    // Only an array is read here, and non-object items in it are silently dropped.
    jsonObject["annotation"]?.also { jsonElement ->
        if (jsonElement is JsonArray) {
            for (jsonArrayItem in jsonElement) {
                if (jsonArrayItem is JsonObject) instance.annotation += CqlToElmBase.fromJsonObject(jsonArrayItem)
            }
        }
    }
    jsonObject["resultTypeSpecifier"]?.also { jsonElement ->
        if (jsonElement is JsonObject) instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(jsonElement)
    }
    jsonObject["expression"]?.also { jsonElement ->
        if (jsonElement is JsonObject) instance.expression = Expression.fromJsonObject(jsonElement)
    }
    jsonObject["suchThat"]?.also { jsonElement ->
        if (jsonElement is JsonObject) instance.suchThat = Expression.fromJsonObject(jsonElement)
    }
    return instance
}

fun With.toJsonObject(withType: Boolean): JsonObject {
    val jsonProperties = mutableMapOf<String, JsonElement>()
    // Add type property
    if (withType) {
        // The marker is the bare name "With", not a namespaced QName as in the XML writer.
        jsonProperties["type"] = JsonPrimitive("With")
    }
    // Add properties
    localId?.also { propertyValue -> jsonProperties["localId"] = JsonPrimitive(propertyValue) }
    locator?.also { propertyValue -> jsonProperties["locator"] = JsonPrimitive(propertyValue) }
    // QName.toString gives the "{namespace}local" form, so QName("urn:hl7-org:elm:r1", "Integer")
    // becomes "{urn:hl7-org:elm:r1}Integer"; jsonStringToQName in the reader receives this text.
    resultTypeName?.also { propertyValue -> jsonProperties["resultTypeName"] = JsonPrimitive(propertyValue.toString()) }
    alias?.also { propertyValue -> jsonProperties["alias"] = JsonPrimitive(propertyValue) }
    // Unlike the other properties, annotation is always written, as an empty array when the
    // backing field is null.
    jsonProperties["annotation"] = JsonArray(_annotation.let { propertyValues ->
        if (propertyValues == null) {
            emptyList()
        } else {
            propertyValues.map { propertyValue -> propertyValue.toJsonObject(false) }
        }
    })
    resultTypeSpecifier?.also { propertyValue -> jsonProperties["resultTypeSpecifier"] = propertyValue.toJsonObject(false) }
    expression?.also { propertyValue -> jsonProperties["expression"] = propertyValue.toJsonObject(false) }
    suchThat?.also { propertyValue -> jsonProperties["suchThat"] = propertyValue.toJsonObject(false) }
    return JsonObject(jsonProperties)
}
