/*
 * Reads and writes a ByExpression, a sort key ordered by an expression, as XML and JSON trees.
 * Both readers create an empty instance with also and fill in whatever attributes or keys are
 * present. They then decode nested annotation, resultTypeSpecifier and expression children through
 * their own readers, passing the merged namespace map down on the XML side. Both writers emit
 * scalar fields first and nested elements after, in the order annotation, resultTypeSpecifier,
 * expression, and skip any null field.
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

fun ByExpression.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): ByExpression {
    // Turns xmlns and xmlns:prefix attributes into a prefix-to-URI map; for xmlns:elm the key is
    // elm.
    val namespaceOverrides = xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }.map { Pair(it.key.substringAfter(":", ""), it.value) }.toMap()
    // Declarations on this element override same-prefix entries from the parent, since the
    // right-hand map wins.
    val namespaces = namespacesFromParent + namespaceOverrides
    // The xsi:type attribute is read but not used to select a subtype
    val xsiType = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.let { xsiNamespace ->
        val xsiTypeAttributeName = xsiNamespace.key + ":type"
        xmlElement.attributes[xsiTypeAttributeName]
    }

    // also runs the block for its side effects and then returns the same instance, so the filled
    // object is the function's result.
    return ByExpression().also { instance ->
    xmlElement.attributes["localId"]?.let { instance.localId = it }
    xmlElement.attributes["locator"]?.let { instance.locator = it }
    // resultTypeName is a prefixed name in XML. It is resolved with the merged map, so
    // declarations made on this element take effect.
    xmlElement.attributes["resultTypeName"]?.let { instance.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
    // direction is stored in its schema-value form, the same text toXmlElement writes with
    // value().
    xmlElement.attributes["direction"]?.let { instance.direction = SortDirection.fromValue(it) }
        // Only annotation, resultTypeSpecifier and expression children are read; text nodes and
        // other elements are skipped. Annotations build up in document order, and a repeated
        // resultTypeSpecifier or expression keeps the last one.
        xmlElement.children.forEach { childNode ->
            if (childNode is XmlNode.Element) {
                // Comparison is on the resolved QName. Any prefix bound to urn:hl7-org:elm:r1
                // matches, and a tag in another namespace with the same local name does not.
                val childName = xmlAttributeValueToQName(childNode.tagName, namespaces)
                val childQName = QName("urn:hl7-org:elm:r1", "annotation")
                if (childName == childQName) {
                    instance.annotation.add(CqlToElmBase.fromXmlElement(childNode, namespaces))
                } else {
                    val childQName = QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")
                    if (childName == childQName) {
                        instance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(childNode, namespaces)
                    } else {
                        val childQName = QName("urn:hl7-org:elm:r1", "expression")
                        if (childName == childQName) {
                            // The child is decoded by Expression's own reader with the merged
                            // namespaces, so it can resolve prefixes declared here.
                            instance.expression = Expression.fromXmlElement(childNode, namespaces)
                        }
                    }
                }
            }
        }
    }
}

fun ByExpression.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String,String>): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        // Both the attribute name and its value go through qNameToXmlAttributeValue, so their
        // prefixes come from the same maps as every other name in the output.
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] =
            qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "ByExpression"), namespaces, defaultNamespaces)
    }
    localId?.let { localIdValue -> attributes["localId"] = localIdValue }
    locator?.let { locatorValue -> attributes["locator"] = locatorValue }
    resultTypeName?.let { resultTypeNameValue -> attributes["resultTypeName"] = qNameToXmlAttributeValue(resultTypeNameValue, namespaces, defaultNamespaces) }
    direction?.let { directionValue -> attributes["direction"] = directionValue.value() }
    val children = mutableListOf<XmlNode>()
    // Annotations come from the nullable backing field. A null list writes no children here,
    // whereas the JSON writer turns it into an empty array.
    this._annotation?.forEach { annotationValue -> children.add(annotationValue.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
    resultTypeSpecifier?.let { resultTypeSpecifierValue -> children.add(resultTypeSpecifierValue.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    expression?.let { expressionValue -> children.add(expressionValue.toXmlElement(QName("urn:hl7-org:elm:r1", "expression"), false, namespaces, defaultNamespaces)) }
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

fun ByExpression.Companion.fromJsonObject(jsonObject: JsonObject): ByExpression {
    // The type name is read but not used to select a subtype
    val typeName = jsonObject["type"]?.let { 
        if (it is JsonPrimitive && it.isString) {
            it.content
        } else {
            null
        }
    }

    return ByExpression().also { instance ->
    jsonObject["localId"]?.let {
        // JsonNull is a JsonPrimitive, so it is excluded explicitly. Other primitives, including
        // numbers, are taken by their text content.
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
            // JSON holds the QName in the string form that toJsonObject produces with toString, so
            // no namespace map is involved.
            instance.resultTypeName = jsonStringToQName(it.content)
        }
    }
    jsonObject["direction"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            instance.direction = SortDirection.fromValue(it.content)
        }
    }
    jsonObject["annotation"]?.let {
        if (it !is JsonNull && it is JsonArray) {
            // Only object items are decoded. Anything else in the array is dropped, and the
            // remaining items keep their order.
            it.forEach { item ->
                if (item is JsonObject) {
                    instance.annotation.add(CqlToElmBase.fromJsonObject(item))
                }
            }
        }
    }
    jsonObject["resultTypeSpecifier"]?.let {
        if (it !is JsonNull && it is JsonObject) {
            instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
        }
    }
    jsonObject["expression"]?.let {
        if (it !is JsonNull && it is JsonObject) {
            // A non-object value, such as a string or null, leaves expression unset.
            instance.expression = Expression.fromJsonObject(it)
        }
    }
    }
}

fun ByExpression.toJsonObject(withType: Boolean): JsonObject {
    val jsonMap = mutableMapOf<String, JsonElement>()
    // The "type" key is emitted only when requested. Nested annotations, resultTypeSpecifier and
    // expression are always written without it.
    if (withType) {
        jsonMap["type"] = JsonPrimitive("ByExpression")
    }
    localId?.let { jsonMap["localId"] = JsonPrimitive(it) }
    locator?.let { jsonMap["locator"] = JsonPrimitive(it) }
    // QName.toString gives {namespaceURI}localPart, so the JSON form needs no prefix bindings.
    resultTypeName?.let { jsonMap["resultTypeName"] = JsonPrimitive(it.toString()) }
    direction?.let { jsonMap["direction"] = JsonPrimitive(it.value()) }
    // A null annotation list is written as an empty array
    jsonMap["annotation"] = JsonArray(this._annotation?.map { it.toJsonObject(false) } ?: emptyList())
    resultTypeSpecifier?.let { jsonMap["resultTypeSpecifier"] = it.toJsonObject(false) }
    expression?.let { jsonMap["expression"] = it.toJsonObject(false) }
    return JsonObject(jsonMap)
}
