/*
 * Converts PointFrom nodes between XML element trees and JSON objects in both directions. The XML
 * reader merges the parent's namespace declarations with the element's own xmlns attributes,
 * resolves qualified names against that merged map, and hands each recognised child element to the
 * reader of its nested type. The XML writer emits attributes and then children in a fixed order.
 * The JSON pair mirrors this, and nested objects are written without a type field. Each reader
 * starts from a new PointFrom and sets only the fields present in the input.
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

fun PointFrom.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>
): PointFrom {

    // Maps each namespace declaration to its prefix, so xmlns:a="x" gives "a" to "x"; a bare xmlns
    // attribute has no colon, so substringAfter returns its fallback and the declaration is stored
    // under an empty prefix.
    val namespaceOverrides = xmlElement.attributes
            .filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
            .map { it.key.substringAfter(":", "") to it.value }
            .toMap()

    // Map addition lets the element's own declarations replace any parent entry with the same
    // prefix, and this merged map is passed down to every child reader.
    val namespaces = namespacesFromParent + namespaceOverrides

    // The xsi:type attribute is looked up but not checked
    namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key?.let { xmlElement.attributes[it + ":type"]?.let { } }

    return PointFrom().apply {
        xmlElement.attributes["localId"]?.let { localId = it }
        xmlElement.attributes["locator"]?.let { locator = it }
        xmlElement.attributes["resultTypeName"]?.let { resultTypeName = xmlAttributeValueToQName(it, namespaces) }

        // Non-element children such as text are skipped, and elements whose qualified name matches
        // none of the four ELM tags below are ignored.
        xmlElement.children.forEach {
        if(it is XmlNode.Element) {
            val childTagName = xmlAttributeValueToQName(it.tagName, namespaces)
                
                ;
                // Repeated annotation and signature elements accumulate in document order, while a
                // repeated resultTypeSpecifier or operand keeps only the last one read.
                if(childTagName == QName("urn:hl7-org:elm:r1", "annotation")) {
                    annotation.add(CqlToElmBase.fromXmlElement(it, namespaces))
                }
                else if(childTagName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
                    resultTypeSpecifier = TypeSpecifier.fromXmlElement(it, namespaces)
                }
                else if(childTagName == QName("urn:hl7-org:elm:r1", "signature")) {
                    signature.add(TypeSpecifier.fromXmlElement(it, namespaces))
                }
                else if(childTagName == QName("urn:hl7-org:elm:r1", "operand")) {
                    operand = Expression.fromXmlElement(it, namespaces)
                }
            }
        }
    }
}

/**
 * withXsiType affects only this element's xsi:type attribute; nested children are always written
 * with false.
 */
fun PointFrom.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    if(withXsiType) {
        attributes.put(
            qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces),
            qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "PointFrom"), namespaces, defaultNamespaces)
        )
    }

    localId?.let {
        attributes.put("localId", it)
    }
    locator?.let {
        attributes.put("locator", it)
    }
    resultTypeName?.let {
        attributes.put("resultTypeName", qNameToXmlAttributeValue(it, namespaces, defaultNamespaces))
    }

    val children = mutableListOf<XmlNode>()
    
    // Reading the backing field means a list that was never set produces no annotation children.
    // Children are emitted in the order annotation, resultTypeSpecifier, signature, operand.
    this._annotation?.forEach {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
    }
    
    this.resultTypeSpecifier?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
    }
    
    this._signature?.forEach {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces))
    }
    
    this.operand?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces))
    }

    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

fun PointFrom.Companion.fromJsonObject(jsonObject: JsonObject): PointFrom {
    jsonObject["type"]?.let { if (it is JsonPrimitive && it.isString) { } }

    return PointFrom().apply {
        // Values of the wrong JSON kind are skipped without error; JsonNull needs its own check
        // because it is itself a JsonPrimitive.
        jsonObject["localId"]?.let { if(it !is JsonPrimitive || it is JsonNull) {  } else {
            localId = it.content
        } }
        jsonObject["locator"]?.let { if(it !is JsonPrimitive || it is JsonNull) {  } else {
            locator = it.content
        } }
        jsonObject["resultTypeName"]?.let { if(it !is JsonPrimitive || it is JsonNull) {  } else {
            resultTypeName = jsonStringToQName(it.content)
        } }

        // Array entries that are not objects are dropped, and the rest are appended in order.
        jsonObject["annotation"]?.let { if(it !is JsonArray) {  } else {
            it.forEach {
                if(it !is JsonObject) {  } else {
                    annotation.add(CqlToElmBase.fromJsonObject(it))
                }
            }
        } }

        jsonObject["resultTypeSpecifier"]?.let { if(it !is JsonObject) {  } else {
            resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
        } }

        jsonObject["signature"]?.let { if(it !is JsonArray) {  } else {
            it.forEach {
                if(it !is JsonObject) {  } else {
                    signature.add(TypeSpecifier.fromJsonObject(it))
                }
            }
        } }

        jsonObject["operand"]?.let { if(it !is JsonObject) {  } else {
            operand = Expression.fromJsonObject(it)
        } }
    }
}

fun PointFrom.toJsonObject(withType: Boolean): JsonObject {
    val rtn = mutableMapOf<String, JsonElement>()

    if(withType) {
        rtn.put("type", JsonPrimitive("PointFrom"))
    }

    localId?.let { rtn.put("localId", JsonPrimitive(it)) }

    locator?.let { rtn.put("locator", JsonPrimitive(it)) }

    // QName.toString gives the {namespace}localPart form, e.g. {urn:hl7-org:elm:r1}Integer, or
    // just the local part when the namespace is empty.
    resultTypeName?.let { rtn.put("resultTypeName", JsonPrimitive(it.toString())) }

    
    // Unlike the XML writer, this always writes an annotation key, as an empty array when the
    // backing list is null; signature is handled the same way.
    rtn.put("annotation", JsonArray(_annotation?.map { it.toJsonObject(false) } ?: listOf()))

    resultTypeSpecifier?.let { rtn.put("resultTypeSpecifier", it.toJsonObject(false)) }

    
    rtn.put("signature", JsonArray(_signature?.map { it.toJsonObject(false) } ?: listOf()))

    operand?.let { rtn.put("operand", it.toJsonObject(false)) }
    
    return JsonObject(rtn)
}
