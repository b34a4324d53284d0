/*
 * Converts CodeSystemRef objects to and from generic XML element trees and JSON objects. The XML
 * reader works out the namespaces in scope, copies the plain attributes, and dispatches the child
 * elements by their resolved qualified name. The XML writer mirrors that order and passes the same
 * namespace maps down to nested annotation and type specifier elements. The JSON pair reads and
 * writes the same fields by key, and only the top level can carry a type discriminator.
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

fun CodeSystemRef.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): CodeSystemRef {
    // Turns this element's own namespace declarations into prefix keys: "xmlns" becomes "" (the
    // default namespace), because substringAfter returns the fallback when there is no colon, and
    // "xmlns:a" becomes "a".
    val namespaceOverrides = xmlElement.attributes
        .filterKeys { it == "xmlns" || it.startsWith("xmlns:") }
        .mapKeys { (key, _) -> key.substringAfter(":", "") }
    // Map addition lets the right-hand side win, so a prefix redeclared on this element shadows
    // the parent's binding for this element and its children.
    val namespaces = namespacesFromParent + namespaceOverrides
    
    namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key?.let { it ->
        xmlElement.attributes["$it:type"]?.let {  }
    }

    return CodeSystemRef().apply {
        xmlElement.attributes["localId"]?.let { localId = it }
        
        xmlElement.attributes["locator"]?.let { locator = it }
        
        xmlElement.attributes["resultTypeName"]?.let { resultTypeName = xmlAttributeValueToQName(it, namespaces) }
        
        xmlElement.attributes["name"]?.let { name = it }
        
        xmlElement.attributes["libraryName"]?.let { libraryName = it }
        
        // Text nodes are dropped, and tags are compared as resolved QNames, so any prefix bound to
        // the ELM namespace matches. Unknown tags are silently ignored; annotations accumulate,
        // while a repeated resultTypeSpecifier keeps the last one.
        xmlElement.children.mapNotNull { it as? XmlNode.Element }.forEach { element ->
            val name = xmlAttributeValueToQName(element.tagName, namespaces)
            when {
                name == QName("urn:hl7-org:elm:r1", "annotation") -> annotation.add(CqlToElmBase.fromXmlElement(element, namespaces))
                
                name == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> resultTypeSpecifier = TypeSpecifier.fromXmlElement(element, namespaces)
            }
        }
        
    }
}

fun CodeSystemRef.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    // The xsi:type attribute is needed when the element type cannot be inferred from its tag;
    // nested children below always pass false.
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance","type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1","CodeSystemRef"), namespaces, defaultNamespaces)
    }
    
    this.localId?.let { attributes["localId"] = it }

    this.locator?.let { attributes["locator"] = it }

    this.resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }

    this.name?.let { attributes["name"] = it }

    this.libraryName?.let { attributes["libraryName"] = it }

    val children = mutableListOf<XmlNode>()
    
    // The nullable backing list is read directly, so an unset annotation list produces no child
    // elements.
    this._annotation?.forEach { 
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1","annotation"), false, namespaces, defaultNamespaces))
    }

    
    this.resultTypeSpecifier?.let { 
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1","resultTypeSpecifier"), false, namespaces, defaultNamespaces))
    }


    return XmlNode.Element(
        tagName = qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes = attributes,
        children = children
    )
}

fun CodeSystemRef.Companion.fromJsonObject(jsonObject: JsonObject): CodeSystemRef {
    // The "type" discriminator is inspected but not used here.
    jsonObject["type"]?.let {
        if (!(it is JsonPrimitive && it.isString)) {
            
        }
    }

    return CodeSystemRef().apply {
        // JsonNull is itself a JsonPrimitive whose content is "null", so without the extra check
        // an explicit null would become the literal string "null".
        jsonObject["localId"]?.let { if (it is JsonPrimitive && it !is JsonNull) localId = it.content  }
        jsonObject["locator"]?.let { if (it is JsonPrimitive && it !is JsonNull) locator = it.content  }
        jsonObject["resultTypeName"]?.let { if (it is JsonPrimitive && it !is JsonNull) resultTypeName = jsonStringToQName(it.content)  }
        jsonObject["name"]?.let { if (it is JsonPrimitive && it !is JsonNull) name = it.content  }
        jsonObject["libraryName"]?.let { if (it is JsonPrimitive && it !is JsonNull) libraryName = it.content  }
        // Array entries that are not objects are skipped, and decoded annotations are appended to
        // the existing list.
        jsonObject["annotation"]?.let { if (it is JsonArray) it.mapNotNull { it as? JsonObject }.mapTo(annotation) { CqlToElmBase.fromJsonObject(it) } }
        jsonObject["resultTypeSpecifier"]?.let { if (it is JsonObject) resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)   }
        
    }
}

fun CodeSystemRef.toJsonObject(withType: Boolean): JsonObject {
    val map = mutableMapOf<String, JsonElement>()
    // Only callers that need the discriminator request it; nested objects below are written with
    // false.
    if (withType) {
        map["type"] = JsonPrimitive("CodeSystemRef")
    }
    
    this.localId?.let { map["localId"] = JsonPrimitive(it) }
    this.locator?.let { map["locator"] = JsonPrimitive(it) }
    // QName.toString yields "{namespaceURI}localPart", or just the local part when the namespace
    // is empty.
    this.resultTypeName?.let { map["resultTypeName"] = JsonPrimitive(it.toString()) }
    this.name?.let { map["name"] = JsonPrimitive(it) }
    this.libraryName?.let { map["libraryName"] = JsonPrimitive(it) }
    // Unlike the optional fields, annotation is always emitted, as an empty array when there are
    // none.
    map["annotation"] = JsonArray(this._annotation?.map { it.toJsonObject(false) } ?: listOf())
    
    this.resultTypeSpecifier?.let { map["resultTypeSpecifier"] = it.toJsonObject(false) }
    
    
    return JsonObject(map)
}
