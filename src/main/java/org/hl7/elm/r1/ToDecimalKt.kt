/*
 * Reads and writes ToDecimal nodes as XML and JSON trees by adding extension functions to the
 * class and its companion. The XML reader first merges the element's own namespace declarations
 * into the inherited map, because both the resultTypeName attribute and the child tag names are
 * resolved to QNames through that map. Both readers start from an empty ToDecimal and set only the
 * fields present in the input, matching children by name. The writers emit scalar fields as
 * attributes or primitives, then nested nodes in a fixed order, and add a type marker only when
 * the caller asks for one.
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

fun ToDecimal.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): ToDecimal {
    // A bare "xmlns" key has no colon, so substringAfter yields "" and maps the default namespace;
    // "xmlns:elm" maps prefix "elm".
    val namespaceOverrides = xmlElement.attributes.filter { (it.key == "xmlns") || it.key.startsWith("xmlns:") }.map { it.key.substringAfter(":", "") to it.value }.toMap()
    // On a duplicate prefix the right-hand map wins, so a declaration on this element shadows the
    // parent's one for this subtree.
    val namespaces = namespacesFromParent + namespaceOverrides

    if (namespaces.any { it.value == "http://www.w3.org/2001/XMLSchema-instance" }) {
        val xsiPrefix = namespaces.filter { it.value == "http://www.w3.org/2001/XMLSchema-instance" }.map { it.key }.first()
        val xsiType = xmlElement.attributes["${xsiPrefix}:type"]
    }


    val f = ToDecimal()

    xmlElement.attributes["localId"]?.let { attrValue -> f.localId = attrValue }

    xmlElement.attributes["locator"]?.let { attrValue -> f.locator = attrValue }

    xmlElement.attributes["resultTypeName"]?.let { attrValue -> f.resultTypeName = xmlAttributeValueToQName(attrValue, namespaces) }

    // Only element children are read, and tags are compared as resolved QNames, so "elm:operand"
    // and an unprefixed "operand" under the default namespace both match; unknown tags are skipped
    // silently.
    for (child in xmlElement.children.filterIsInstance<XmlNode.Element>()) {
        val qName = xmlAttributeValueToQName(child.tagName, namespaces)
        when (qName)
        {
            in listOf(QName("urn:hl7-org:elm:r1", "annotation")) -> {
                // Repeated annotation and signature children are appended in document order, while
                // resultTypeSpecifier and operand are single-valued, so a later occurrence
                // overwrites an earlier one.
                f.annotation.add( CqlToElmBase.fromXmlElement(child, namespaces) )
            }
            in listOf(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) -> {
                f.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
            }
            in listOf(QName("urn:hl7-org:elm:r1", "signature")) -> {
                f.signature.add( TypeSpecifier.fromXmlElement(child, namespaces) )
            }
            in listOf(QName("urn:hl7-org:elm:r1", "operand")) -> {
                f.operand = Expression.fromXmlElement(child, namespaces)
            }
        }
    }

    return f
}

fun ToDecimal.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element {
    val xmlAttributes: MutableMap<String, String> = mutableMapOf()

    // The type attribute's name and value both go through the namespace maps, so the emitted
    // prefixes follow the caller's declarations rather than fixed strings.
    if (withXsiType) {
        xmlAttributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "ToDecimal"), namespaces, defaultNamespaces)
    }
    localId?.also { localId -> xmlAttributes["localId"] = localId }
    locator?.also { locator -> xmlAttributes["locator"] = locator }
    resultTypeName?.also { resultTypeName -> xmlAttributes["resultTypeName"] = qNameToXmlAttributeValue(resultTypeName, namespaces, defaultNamespaces) }
    val xmlElements: MutableList<XmlNode.Element> = mutableListOf()

    // Children are written as annotation, resultTypeSpecifier, signature, then operand, whatever
    // order the fields were set in; nested elements get withXsiType false.
    _annotation?.forEach { annotation ->
        xmlElements.add(
            annotation.toXmlElement(
                QName("urn:hl7-org:elm:r1", "annotation"),
                false, namespaces, defaultNamespaces
            )
        )
    }

    resultTypeSpecifier?.also { resultTypeSpecifier -> xmlElements.add(resultTypeSpecifier.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"),false, namespaces, defaultNamespaces)) }

    _signature?.forEach { signature ->
        xmlElements.add(
            signature.toXmlElement(
                QName("urn:hl7-org:elm:r1", "signature"),
                false, namespaces, defaultNamespaces
            )
        )
    }

    operand?.also { operand -> xmlElements.add(operand.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"),false, namespaces, defaultNamespaces)) }

    return XmlNode.Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        xmlAttributes,
        xmlElements
    )

}

fun ToDecimal.Companion.fromJsonObject(jsonObject: JsonObject): ToDecimal {
    jsonObject["type"]?.let { jsonValue -> if (jsonValue is JsonPrimitive && jsonValue.isString) { } }


    val f = ToDecimal()

    // JsonNull is itself a JsonPrimitive, which is why it is excluded explicitly; other primitives
    // are taken by content, so a number 5 becomes "5".
    jsonObject["localId"]?.let { jsonValue -> if (jsonValue is JsonPrimitive && jsonValue !is JsonNull) f.localId = jsonValue.content }

    jsonObject["locator"]?.let { jsonValue -> if (jsonValue is JsonPrimitive && jsonValue !is JsonNull) f.locator = jsonValue.content }

    jsonObject["resultTypeName"]?.let { jsonValue -> if (jsonValue is JsonPrimitive && jsonValue !is JsonNull) f.resultTypeName = jsonStringToQName(jsonValue.content) }

    // Array entries that are not JSON objects are dropped without error, and so is a non-array
    // value.
    jsonObject["annotation"]?.let { jsonValue -> if (jsonValue is JsonArray) { for (element in jsonValue.filterIsInstance(JsonObject::class.java)) { f.annotation.add(CqlToElmBase.fromJsonObject(element)) } } }

    jsonObject["resultTypeSpecifier"]?.let { jsonValue -> if (jsonValue is JsonObject) f.resultTypeSpecifier = TypeSpecifier.fromJsonObject(jsonValue) }

    jsonObject["signature"]?.let { jsonValue -> if (jsonValue is JsonArray) { for (element in jsonValue.filterIsInstance(JsonObject::class.java)) { f.signature.add(TypeSpecifier.fromJsonObject(element)) } } }

    jsonObject["operand"]?.let { jsonValue -> if (jsonValue is JsonObject) f.operand = Expression.fromJsonObject(jsonValue) }

    return f
}

fun ToDecimal.toJsonObject(withType: Boolean): JsonObject {

    val jsonElements: MutableMap<String, JsonElement> = mutableMapOf()

    if (withType) {
        jsonElements["type"] = JsonPrimitive("ToDecimal")
    }
    localId?.also { localId -> jsonElements["localId"] = JsonPrimitive(localId) }
    locator?.also { locator -> jsonElements["locator"] = JsonPrimitive(locator) }
    // QName.toString gives "{namespaceURI}localPart", or just the local part when there is no
    // namespace.
    resultTypeName?.also { resultTypeName -> jsonElements["resultTypeName"] = JsonPrimitive(resultTypeName.toString()) }

    // Unlike the scalar fields, which are left out when null, annotation and signature are always
    // written, as an empty array when there is no list.
    jsonElements["annotation"] = JsonArray(_annotation?.map { annotation -> annotation.toJsonObject(false) } ?: listOf())

    resultTypeSpecifier?.also { resultTypeSpecifier -> jsonElements["resultTypeSpecifier"] = resultTypeSpecifier.toJsonObject(false) }

    jsonElements["signature"] = JsonArray(_signature?.map { signature -> signature.toJsonObject(false) } ?: listOf())

    operand?.also { operand -> jsonElements["operand"] = operand.toJsonObject(false) }

    return JsonObject(jsonElements)
}
