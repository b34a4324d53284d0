/*
 * Converts Max nodes to and from JSON objects and XML element trees. The two writers are extension
 * functions on an instance and the two readers are extensions on the companion. Writers emit the
 * scalar fields as JSON properties or XML attributes. They emit annotation, resultTypeSpecifier,
 * signature and source as nested objects or child elements, handing each to its own type's
 * converter with type tagging switched off. Readers start from an empty Max and fill in only
 * entries that are present and of the expected shape, skipping anything missing or mismatched
 * instead of failing.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonArray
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

/**
 * withType adds a "type":"Max" discriminator, and nested children are always written with false.
 * Annotation and signature are always emitted, as empty arrays when their backing lists are null,
 * while other absent fields are left out entirely.
 */
fun Max.toJsonObject(withType: kotlin.Boolean): JsonObject {
    return JsonObject(buildMap {
        if (withType) {
            put("type", JsonPrimitive("Max"))
        }
        localId?.let { put("localId", JsonPrimitive(it)) }
        locator?.let { put("locator", JsonPrimitive(it)) }
        // QName.toString gives "{namespaceURI}localPart" when a namespace is set, and just the
        // local part otherwise.
        resultTypeName?.let { put("resultTypeName", JsonPrimitive(it.toString())) }
        path?.let { put("path", JsonPrimitive(it)) }
        put("annotation", JsonArray(_annotation?.map { it.toJsonObject(false) } ?: listOf()))
        resultTypeSpecifier?.let { put("resultTypeSpecifier", it.toJsonObject(false)) }
        put("signature", JsonArray(_signature?.map { it.toJsonObject(false) } ?: listOf()))
        source?.let { put("source", it.toJsonObject(false)) }
    })
}

fun Max.Companion.fromJsonObject(jsonObject: JsonObject): Max {
    val type = (jsonObject["type"] as? JsonPrimitive)?.let {
        if (it.isString) {
            it.content 
        } else {
            null 
        }
        }
    return Max().also {
        // JsonNull is itself a JsonPrimitive whose content is the text "null", so the extra check
        // keeps an explicit null from being stored as that string; such entries leave the field
        // unset.
        jsonObject["localId"]?.let { 
            if (it is JsonPrimitive && it !is JsonNull) {
                it.content 
            } else {
                null 
            }
            }?.let { localId -> it.localId = localId }
        jsonObject["locator"]?.let { 
            if (it is JsonPrimitive && it !is JsonNull) {
                it.content 
            } else {
                null 
            }
            }?.let { locator -> it.locator = locator }
        // The text is turned back into a QName by jsonStringToQName.
        jsonObject["resultTypeName"]?.let { 
            if (it is JsonPrimitive && it !is JsonNull) {
                it.content 
            } else {
                null 
            }
            }?.let { resultTypeName -> it.resultTypeName = jsonStringToQName(resultTypeName) }
        jsonObject["path"]?.let { 
            if (it is JsonPrimitive && it !is JsonNull) {
                it.content 
            } else {
                null 
            }
            }?.let { path -> it.path = path }
        // Non-object array items are dropped and a non-array value is ignored. Survivors are
        // appended in array order to the new node's annotation list.
        jsonObject["annotation"]?.let { 
            if (it is JsonArray) {
                it.mapNotNull { 
                    if (it is JsonObject) {
                        CqlToElmBase.fromJsonObject(it) 
                    } else {
                        null 
                    }
                    } 
            } else {
                null 
            }
            }?.forEach { annotation -> it.annotation.add(annotation) }
        // Only a JSON object is decoded; any other value leaves resultTypeSpecifier unset.
        jsonObject["resultTypeSpecifier"]?.let { 
            if (it is JsonObject) {
                TypeSpecifier.fromJsonObject(it) 
            } else {
                null 
            }
            }?.let { resultTypeSpecifier -> it.resultTypeSpecifier = resultTypeSpecifier }
        // Handled like annotation: only object items inside an array are decoded, in order.
        jsonObject["signature"]?.let { 
            if (it is JsonArray) {
                it.mapNotNull { 
                    if (it is JsonObject) {
                        TypeSpecifier.fromJsonObject(it) 
                    } else {
                        null 
                    }
                    } 
            } else {
                null 
            }
            }?.forEach { signature -> it.signature.add(signature) }
        // The nested object is decoded as a general Expression.
        jsonObject["source"]?.let { 
            if (it is JsonObject) {
                Expression.fromJsonObject(it) 
            } else {
                null 
            }
            }?.let { source -> it.source = source }
    }
}

/**
 * Element and attribute names are rendered by qNameToXmlAttributeValue against the caller's
 * namespaces and defaultNamespaces maps. Children come out in a fixed order: annotations,
 * resultTypeSpecifier, signatures, then source.
 */
fun Max.toXmlElement(tagName: QName, withXsiType: kotlin.Boolean, namespaces:Map<String, String>, defaultNamespaces:Map<String, String>): XmlNode.Element {
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), buildMap {
        if (withXsiType) {
            // Marks the element as xsi:type Max, which is needed when the tag name alone does not
            // identify the concrete type.
            put(qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces), qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Max"), namespaces, defaultNamespaces))
        }
        // Only non-null scalar fields become attributes; nested parts go into the child list
        // below.
        localId?.let { this["localId"] = it }
        locator?.let { this["locator"] = it }
        resultTypeName?.let { this["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
        path?.let { this["path"] = it }
    }.toMap(), buildList {
        _annotation?.forEach { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
        resultTypeSpecifier?.let { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
        _signature?.forEach { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces)) }
        source?.let { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "source"), false, namespaces, defaultNamespaces)) }
    })
}

fun Max.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Max {
    // The parent's prefix map is overlaid with this element's own xmlns declarations, so local
    // ones win. A bare "xmlns" maps to key "" because substringAfter returns the default when ":"
    // is absent, while "xmlns:a" maps to "a".
    var namespaces = namespacesFromParent + (xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }.mapKeys { it.key.substringAfter(":", "") })
    val type = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance"}?.let { xsiQname -> xmlElement.attributes["${xsiQname.key}:type"] }
    return Max().also {
        xmlElement.attributes["localId"]?.let { localId -> it.localId = localId }
        xmlElement.attributes["locator"]?.let { locator -> it.locator = locator }
        // The prefix in the attribute value is resolved against the merged map built above.
        xmlElement.attributes["resultTypeName"]?.let { resultTypeName -> it.resultTypeName = xmlAttributeValueToQName(resultTypeName, namespaces) }
        xmlElement.attributes["path"]?.let { path -> it.path = path }
        // Children are matched by their resolved qualified name, and text nodes and unknown
        // elements are skipped. Repeated annotation or signature elements accumulate in document
        // order, while a repeated resultTypeSpecifier or source keeps the last one.
        xmlElement.children.forEach { child -> 
            val currentNamespaces = namespaces
            if (child is XmlNode.Element) {
                when (xmlAttributeValueToQName(child.tagName, currentNamespaces)) {
                    // The merged map is passed down so nested elements inherit this element's
                    // declarations.
                    QName("urn:hl7-org:elm:r1", "annotation") -> it.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
                    QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> it.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
                    QName("urn:hl7-org:elm:r1", "signature") -> it.signature.add(TypeSpecifier.fromXmlElement(child, namespaces))
                    QName("urn:hl7-org:elm:r1", "source") -> it.source = Expression.fromXmlElement(child, namespaces)
                    }
            }        }
        }
}
