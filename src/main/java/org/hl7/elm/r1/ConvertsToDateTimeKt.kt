/*
 * Converts ConvertsToDateTime nodes to and from XML elements and JSON objects. The XML reader
 * merges the parent's namespace declarations with the element's own, then resolves attribute
 * QNames and child tag names against that map. It fills localId, locator and resultTypeName from
 * attributes, and annotation, resultTypeSpecifier, signature and operand from child elements. Each
 * child is handed to its own type's converter. The writers emit the same fields back and pass the
 * namespace maps down, so nested elements share prefixes.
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

fun ConvertsToDateTime.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>
): ConvertsToDateTime {
    // An "xmlns" declaration maps to the empty key, the default namespace, because substringAfter
    // returns "" when there is no colon; "xmlns:p" maps to "p".
    val namespaceOverrides = xmlElement.attributes
        .filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
        .mapKeys { it.key.substringAfter(":", "") }
    // On a duplicate prefix the element's own declaration wins, since the right-hand map of +
    // overrides the left.
    val namespaces = namespacesFromParent + namespaceOverrides
    // Looks up whichever prefix is bound to the XML Schema instance namespace, so the type
    // attribute is found whatever prefix the document uses.
    val xsiTypeKey = namespaces.entries.find { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
    if (xsiTypeKey != null) {
        val xsiType = xmlElement.attributes["$xsiTypeKey:type"]
        if (xsiType != null) {
            // TODO: Check the type argument for a match
        }
    }

    val res = ConvertsToDateTime()
    if (xmlElement.attributes["localId"] != null) {
        res.localId = xmlElement.attributes["localId"]!!
    }
    if (xmlElement.attributes["locator"] != null) {
        res.locator = xmlElement.attributes["locator"]!!
    }
    if (xmlElement.attributes["resultTypeName"] != null) {
        res.resultTypeName =
            xmlAttributeValueToQName(xmlElement.attributes["resultTypeName"]!!, namespaces)
    }
    // Non-element nodes and tags outside these four names are ignored. Annotation and signature
    // entries accumulate in document order, while a repeated resultTypeSpecifier or operand keeps
    // only the last one.
    xmlElement.children.forEach { child ->
        if (child is XmlNode.Element) {
            val tagName = xmlAttributeValueToQName(child.tagName, namespaces)
            if (tagName == QName("urn:hl7-org:elm:r1", "annotation")) {
                res.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
            }
            else if (tagName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
                res.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
            }
            else if (tagName == QName("urn:hl7-org:elm:r1", "signature")) {
                res.signature.add(TypeSpecifier.fromXmlElement(child, namespaces))
            }
            else if (tagName == QName("urn:hl7-org:elm:r1", "operand")) {
                res.operand = Expression.fromXmlElement(child, namespaces)
            }

        }
    }
    return res
}

fun ConvertsToDateTime.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        // Only the outer element can carry xsi:type; every nested child below is written with
        // withXsiType false.
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "ConvertsToDateTime"), namespaces, defaultNamespaces)
    }
    if (localId != null) {
        attributes["localId"] = localId!!
    }
    if (locator != null) {
        attributes["locator"] = locator!!
    }
    if (resultTypeName != null) {
        attributes["resultTypeName"] =
            qNameToXmlAttributeValue(resultTypeName!!, namespaces, defaultNamespaces)
    }

    // Children are written in the order annotation, resultTypeSpecifier, signature, operand. A
    // null _annotation or _signature backing list produces no elements.
    val children = buildList<XmlNode.Element> {
        _annotation?.forEach {
            add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
        }
        resultTypeSpecifier?.also {
            add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
        }
        _signature?.forEach {
            add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces))
        }
        operand?.let {
            add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces))
        }
    }
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

fun ConvertsToDateTime.Companion.fromJsonObject(jsonObject: JsonObject): ConvertsToDateTime {
    jsonObject["type"]?.also { if (it is JsonPrimitive && it.isString) {
        // TODO: Check the type argument for a match
    } }

    val res = ConvertsToDateTime()
    // JsonNull is itself a JsonPrimitive, so without this check a JSON null would set the string
    // "null".
    jsonObject["localId"]?.also { if(it is JsonPrimitive && it !is JsonNull) {
        res.localId = it.content
    } }
    jsonObject["locator"]?.also { if(it is JsonPrimitive && it !is JsonNull) {
        res.locator = it.content
    } }
    jsonObject["resultTypeName"]?.also { if(it is JsonPrimitive&& it !is JsonNull) {
        // The writer stores QName.toString(), which has the form "{namespaceURI}localPart" (or
        // just localPart when there is no namespace), and jsonStringToQName reads that string back
        // here.
        res.resultTypeName = jsonStringToQName(it.content)
    } }
    // Array entries that are not objects are dropped by filterIsInstance, and a non-array value
    // leaves the list untouched.
    jsonObject["annotation"]?.also { if (it is JsonArray) {
        res.annotation.addAll(it.filterIsInstance<JsonObject>().map { CqlToElmBase.fromJsonObject(it) })
    } }
    jsonObject["resultTypeSpecifier"]?.also { if (it is JsonObject) {
        res.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
    } }
    jsonObject["signature"]?.also { if (it is JsonArray) {
        res.signature.addAll(it.filterIsInstance<JsonObject>().map { TypeSpecifier.fromJsonObject(it) })
    } }
    jsonObject["operand"]?.also { if (it is JsonObject) {
        res.operand = Expression.fromJsonObject(it)
    } }
    return res
}

fun ConvertsToDateTime.toJsonObject(withType: Boolean): JsonObject {
    val properties = mutableMapOf<String, JsonElement>()
    if (withType) {
        properties["type"] = JsonPrimitive("ConvertsToDateTime")
    }
    if (localId != null) {
        properties["localId"] = JsonPrimitive(localId)
    }
    if (locator != null) {
        properties["locator"] = JsonPrimitive(locator)
    }
    if (resultTypeName != null) {
        properties["resultTypeName"] = JsonPrimitive(resultTypeName.toString())
    }
    // Annotation and signature are always emitted, as empty arrays when their backing list is
    // null, whereas resultTypeSpecifier and operand are left out when null.
    properties["annotation"] = JsonArray(_annotation?.map { it.toJsonObject(false) } ?: listOf())
    resultTypeSpecifier?.also {
        properties["resultTypeSpecifier"] = it.toJsonObject(false)
    }
    properties["signature"] = JsonArray(_signature?.map { it.toJsonObject(false) } ?: listOf())
    operand?.also {
        properties["operand"] = it.toJsonObject(false)
    }

    return JsonObject(properties)
}
