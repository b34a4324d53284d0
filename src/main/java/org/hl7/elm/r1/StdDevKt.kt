/*
 * Converts StdDev nodes to and from XML elements and JSON objects, as extension functions on
 * StdDev and its companion. Both readers start from an empty StdDev and fill in only the fields
 * found in the input. Both writers leave out null scalar fields. The XML functions carry a
 * prefix-to-URI namespace map through each call so nested elements can resolve prefixed names,
 * while the JSON functions are stateless. Child nodes are handed to the serializers of their own
 * types, with the type marker turned off.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.serializing.XmlNode
import org.cqframework.cql.shared.serializing.jsonStringToQName
import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName
import org.hl7.cql_annotations.r1.CqlToElmBase
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

fun StdDev.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): StdDev {
    // Namespace declarations on this element override those inherited from the parent
    val namespaceOverrides = xmlElement.attributes
        .filter { attr -> attr.key == "xmlns" || attr.key.startsWith("xmlns:") }
        .map { attr -> attr.key.substringAfter(":", "") to attr.value }
        .toMap()
    
    // Map `plus` lets the right side win, so with a parent entry `"" -> A` and a local `xmlns="B"`
    // the merged map holds `"" -> B` for this element and its children.
    val namespaces = namespacesFromParent + namespaceOverrides
    
    // Looks up whichever prefix this element's scope binds to the XML Schema instance namespace;
    // this is null when no such binding exists.
    val discriminatorNamespace = namespaces.filterValues { v -> v == "http://www.w3.org/2001/XMLSchema-instance" }.keys.firstOrNull()
    
    val typeAttribute = discriminatorNamespace?.let { xmlElement.attributes["$it:type"] }
    when {
        
        else -> { }
    }
    
    return StdDev()
    .apply {
        xmlElement.attributes["localId"]?.let {
            localId = it
        }
        xmlElement.attributes["locator"]?.let {
            locator = it
        }
        xmlElement.attributes["resultTypeName"]?.let {
            // The attribute text is turned into a QName using the merged namespace map, so a
            // prefix declared on this same element is honoured.
            resultTypeName = xmlAttributeValueToQName(it, namespaces)
        }
        xmlElement.attributes["path"]?.let {
            path = it
        }
        // Text and other non-element nodes are skipped, as are elements whose names match none of
        // the cases. Repeated `annotation` or `signature` elements are appended in document order,
        // while a repeated `resultTypeSpecifier` or `source` keeps only the last one.
        xmlElement.children.forEach {
            child ->
            if (child is XmlNode.Element) {
                val name = xmlAttributeValueToQName(child.tagName, namespaces)
                when {
                    name == QName("urn:hl7-org:elm:r1", "annotation") -> annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
                    name == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
                    name == QName("urn:hl7-org:elm:r1", "signature") -> signature.add(TypeSpecifier.fromXmlElement(child, namespaces))
                    name == QName("urn:hl7-org:elm:r1", "source") -> source = Expression.fromXmlElement(child, namespaces)
                }
            }
        }
        
    }
}

fun StdDev.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element {
    // Attributes are collected as plain strings, and QName-valued ones are rendered against the
    // supplied namespace maps first.
    val attributes = mutableMapOf<String, String>()
    // The `xsi:type` attribute names this element's concrete type. Children below are written with
    // it turned off.
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "StdDev"), namespaces, defaultNamespaces)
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
    path?.let {
        attributes["path"] = it
    }
    val children = mutableListOf<XmlNode>()
    // This reads the nullable backing field, so a list that was never created writes no
    // `annotation` children. Children are emitted in a fixed order: annotations,
    // resultTypeSpecifier, signatures, then source.
    _annotation?.forEach {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
    }
    resultTypeSpecifier?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
    }
    _signature?.forEach {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces))
    }
    source?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "source"), false, namespaces, defaultNamespaces))
    }
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

fun StdDev.Companion.fromJsonObject(jsonObject: JsonObject): StdDev {
    return StdDev()
    .apply {
        // The `type` marker is read but sets nothing, because the caller has already picked
        // StdDev.
        when(val jsonType = jsonObject["type"]) {
            is JsonPrimitive -> {
                if (jsonType.isString) {
                    
                }
            }
            else -> {}
        }
        
        when(val jsonLocalId = jsonObject["localId"]) {
            is JsonPrimitive -> {
                // JsonNull is a JsonPrimitive in kotlinx.serialization, so this check is what
                // stops an explicit `null` from being stored. A non-string primitive such as `5`
                // is stored as its text `"5"`, and objects or arrays under this key are ignored.
                if (jsonLocalId !is JsonNull) {
                    localId = jsonLocalId.content
                }
            }
            else -> {}
        }
        
        when(val jsonLocator = jsonObject["locator"]) {
            is JsonPrimitive -> {
                if (jsonLocator !is JsonNull) {
                    locator = jsonLocator.content
                }
            }
            else -> {}
        }
        
        when(val jsonResultTypeName = jsonObject["resultTypeName"]) {
            is JsonPrimitive -> {
                if (jsonResultTypeName !is JsonNull) {
                    // This is paired with the writer's `QName.toString()`, which yields the
                    // `{namespaceURI}localPart` form.
                    resultTypeName = jsonStringToQName(jsonResultTypeName.content)
                }
            }
            else -> {}
        }
        
        when(val jsonPath = jsonObject["path"]) {
            is JsonPrimitive -> {
                if (jsonPath !is JsonNull) {
                    path = jsonPath.content
                }
            }
            else -> {}
        }
        
        when (val jsonannotationArray = jsonObject["annotation"]) {
            is JsonArray -> {
                // Array items that are not objects are dropped without error, and the valid ones
                // are appended to the existing list.
                jsonannotationArray.forEach { elem -> 
                    when(elem) {
                        is JsonObject -> {
                            annotation.add(CqlToElmBase.fromJsonObject(elem))
                        }
                        else -> {}
                    }
                }
            }
            else -> {}
        }
        
        when (val jsonresultTypeSpecifierObject = jsonObject["resultTypeSpecifier"]) {
            is JsonObject -> {
                resultTypeSpecifier = TypeSpecifier.fromJsonObject(jsonresultTypeSpecifierObject)
            }
            else -> {}
        }
        
        when (val jsonsignatureArray = jsonObject["signature"]) {
            is JsonArray -> {
                jsonsignatureArray.forEach { elem -> 
                    when(elem) {
                        is JsonObject -> {
                            signature.add(TypeSpecifier.fromJsonObject(elem))
                        }
                        else -> {}
                    }
                }
            }
            else -> {}
        }
        
        when (val jsonsourceObject = jsonObject["source"]) {
            is JsonObject -> {
                source = Expression.fromJsonObject(jsonsourceObject)
            }
            else -> {}
        }
        
    }
}

fun StdDev.toJsonObject(withType: Boolean): JsonObject {
    return JsonObject(mutableMapOf<String, kotlinx.serialization.json.JsonElement>()
        .apply {
            if (withType) {
                put("type", JsonPrimitive("StdDev"))
            }
            localId?.let {
                put("localId", JsonPrimitive(it))
            }
            locator?.let {
                put("locator", JsonPrimitive(it))
            }
            resultTypeName?.let {
                put("resultTypeName", JsonPrimitive(it.toString()))
            }
            path?.let {
                put("path", JsonPrimitive(it))
            }
            // The JSON writer always emits `annotation` and `signature`, as `[]` when they are
            // empty or were never created. This differs from the XML writer, which emits no
            // elements in that case.
            put("annotation", JsonArray(_annotation?.map { it.toJsonObject(false) } ?: listOf()))
            resultTypeSpecifier?.let {
                put("resultTypeSpecifier", it.toJsonObject(false))
            }
            put("signature", JsonArray(_signature?.map { it.toJsonObject(false) } ?: listOf()))
            source?.let {
                put("source", it.toJsonObject(false))
            }
        }
        )
}
