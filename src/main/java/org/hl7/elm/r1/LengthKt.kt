/*
 * Converts a Length expression node to and from XML element trees and JSON objects, using
 * extension functions on Length and its companion. The XML reader merges this element's namespace
 * declarations with the parent's. It reads simple fields from attributes and sends each child
 * element, by its resolved qualified name, to the reader for the matching nested type, passing the
 * merged map down. The writers emit fields in a fixed order and hand nested values to their own
 * toXmlElement or toJsonObject, adding a type marker only when the caller asks. The JSON reader
 * skips values of the wrong JSON shape instead of failing.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName
import org.cqframework.cql.shared.serializing.jsonStringToQName
import org.cqframework.cql.shared.serializing.XmlNode
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toXmlElement
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.toJsonObject

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

fun Length.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>):
        Length {
    // A key of plain "xmlns" maps to the empty prefix, because substringAfter returns its ""
    // default when there is no colon, while "xmlns:a" maps to "a".
    val namespaceNodes = xmlElement.attributes
        .filterKeys { it == "xmlns" || it.startsWith("xmlns:")}
        .mapKeys { it.key.substringAfter(":", "") }
    // Map plus puts the right-hand entries last, so a prefix that is redeclared on this element
    // overrides the parent's binding for this element and its children.
    val namespaces = namespacesFromParent + namespaceNodes
    val xsiNamespacePrefix = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance"}?.key
    val xsiVanilla = if (xsiNamespacePrefix == null) {
        null
    }
    else {
        val xsiTypePrefix = "$xsiNamespacePrefix:type"
        val xsiType = xmlElement.attributes[xsiTypePrefix]
    }
    val retVal = Length()
    xmlElement.attributes["localId"]?.let { retVal.localId = it }
    
    xmlElement.attributes["locator"]?.let { retVal.locator = it }
    
    // The value is a prefixed name that is resolved against the merged namespaces, so this must
    // run after they are built.
    xmlElement.attributes["resultTypeName"]?.let { retVal.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
    
    // Only element children are examined, so text nodes are ignored, and tags with an unknown name
    // or a namespace other than ELM fall into the empty else branch and are dropped.
    xmlElement.children.filterIsInstance<XmlNode.Element>().forEach {
        val tagname = xmlAttributeValueToQName(it.tagName, namespaces)
        when (tagname) {
            // annotation and signature append, so repeated child elements accumulate in document
            // order, while resultTypeSpecifier and operand assign, so a later duplicate replaces
            // an earlier one.
            QName("urn:hl7-org:elm:r1", "annotation") -> { retVal.annotation.add(org.hl7.cql_annotations.r1.CqlToElmBase.fromXmlElement(it, namespaces)) }
            
            QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> { retVal.resultTypeSpecifier = org.hl7.elm.r1.TypeSpecifier.fromXmlElement(it, namespaces) }
            
            QName("urn:hl7-org:elm:r1", "signature") -> { retVal.signature.add(org.hl7.elm.r1.TypeSpecifier.fromXmlElement(it, namespaces)) }
            
            QName("urn:hl7-org:elm:r1", "operand") -> { retVal.operand = org.hl7.elm.r1.Expression.fromXmlElement(it, namespaces) }
            
            else -> { }
        }
    }
    return retVal
}

/**
 * When withXsiType is true, an xsi:type attribute naming the ELM Length type is added, with both
 * names prefixed through namespaces and defaultNamespaces, and every nested child is written with
 * false.
 */
fun Length.toXmlElement  (tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>,
        defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes = linkedMapOf<String, String>()
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces,
                defaultNamespaces)] = qNameToXmlAttributeValue(
                QName("urn:hl7-org:elm:r1", "Length"), namespaces, defaultNamespaces)
    }
    localId?.let { attributes["localId"] = it }
    locator?.let { attributes["locator"] = it }
    val children = mutableListOf<XmlNode>()
    // This reads the backing field _annotation, so a null list writes no annotation children at
    // all.
    this._annotation?.forEach {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces,
                defaultNamespaces))
    }
    resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
    
    this.resultTypeSpecifier?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces,
                defaultNamespaces))
    }
    
    this._signature?.forEach {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces,
                defaultNamespaces))
    }
    
    this.operand?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces,
            defaultNamespaces)) }
    
    // The element's own tag is prefixed through the same two maps that are used for the attribute
    // names.
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), children = children,
            attributes = attributes)
}

/**
 * Each key is copied only when its value has the expected JSON shape, so an absent key, null or
 * mismatched value leaves the field at its Length() default.
 */
fun Length.Companion.fromJsonObject(jsonObject: JsonObject): Length {
    val jsonObjType = jsonObject["type"]
    if (jsonObjType !is JsonPrimitive || !jsonObjType.isString) {
    }
    val retVal = Length()
    val jsonObjectLocalId = jsonObject["localId"]
    // JsonNull is itself a JsonPrimitive, so it is excluded here, otherwise content would store
    // the text "null".
    if (jsonObjectLocalId is JsonPrimitive && jsonObjectLocalId !is JsonNull) {
        retVal.localId = jsonObjectLocalId.content
    }
    
    val jsonObjectLocator = jsonObject["locator"]
    if (jsonObjectLocator is JsonPrimitive && jsonObjectLocator !is JsonNull) {
        retVal.locator = jsonObjectLocator.content
    }
    
    val jsonObjectResultTypeName = jsonObject["resultTypeName"]
    if (jsonObjectResultTypeName is JsonPrimitive && jsonObjectResultTypeName !is JsonNull) {
        retVal.resultTypeName = jsonStringToQName(jsonObjectResultTypeName.content)
    }
    
    val jsonObjectAnnotation = jsonObject["annotation"]
    // Array elements that are not objects are skipped silently rather than rejected.
    if (jsonObjectAnnotation is JsonArray) {
        jsonObjectAnnotation.forEach {
            if (it is JsonObject) {
                retVal.annotation.add(org.hl7.cql_annotations.r1.CqlToElmBase.fromJsonObject(it))
            }
        }
    }
    
    val jsonObjectResultTypeSpecifier = jsonObject["resultTypeSpecifier"]
    if (jsonObjectResultTypeSpecifier is JsonObject) {
        retVal.resultTypeSpecifier = org.hl7.elm.r1.TypeSpecifier.fromJsonObject(jsonObjectResultTypeSpecifier)
    }
    
    val jsonObjectSignature = jsonObject["signature"]
    if (jsonObjectSignature is JsonArray) {
        jsonObjectSignature.forEach {
            if (it is JsonObject) {
                retVal.signature.add(org.hl7.elm.r1.TypeSpecifier.fromJsonObject(it))
            }
        }
    }
    
    val jsonObjectOperand = jsonObject["operand"]
    if (jsonObjectOperand is JsonObject) {
        retVal.operand = org.hl7.elm.r1.Expression.fromJsonObject(jsonObjectOperand)
    }
    
    return retVal
}

fun Length.toJsonObject(withType: Boolean): JsonObject {
    val jsonProperties = linkedMapOf<String, JsonElement>()
    var inBuf: JsonElement? = null
    if (withType) {
        jsonProperties["type"] = JsonPrimitive("Length")
    }
    
    this.localId?.let { jsonProperties["localId"] = JsonPrimitive(it) }
    
    this.locator?.let { jsonProperties["locator"] = JsonPrimitive(it) }
    
    // QName.toString produces "{namespaceURI}localPart", or only the local part when the namespace
    // is empty.
    this.resultTypeName?.let { jsonProperties["resultTypeName"] = JsonPrimitive(it.toString()) }
    
    this._annotation?.let { inBuf = JsonArray(it.map { it.toJsonObject(false) }) }
    // The annotation and signature keys are always present, as an empty array when the backing
    // list is null, while scalar keys are left out when they are null.
    jsonProperties["annotation"] = inBuf ?: JsonArray(listOf())
    
    this.resultTypeSpecifier?.let { jsonProperties["resultTypeSpecifier"] = it.toJsonObject(false) }
    
    inBuf = null
    this._signature?.let { inBuf = JsonArray(it.map { it.toJsonObject(false) }) }
    jsonProperties["signature"] = inBuf ?: JsonArray(listOf())
    
    this.operand?.let { jsonProperties["operand"] = it.toJsonObject(false) }
    
    return JsonObject(jsonProperties)
}
