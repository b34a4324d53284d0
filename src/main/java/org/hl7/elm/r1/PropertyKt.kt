/*
 * Converts ELM Property nodes to and from XML element trees and JSON objects, using four extension
 * functions that mirror each other. Each reader first checks for a Search discriminator (xsi:type
 * in XML, the type key in JSON) and hands the whole input to Search's reader. Each writer likewise
 * hands a Search instance to Search's writer, so one entry point serves both types. Scalar fields
 * travel as attributes or primitive members. The annotation, resultTypeSpecifier and source fields
 * are nested and converted by their own types' functions, which receive the same namespace maps.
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

fun Property.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Property {
    val xsiUriToPrefix = setOf<String>("http://www.w3.org/2001/XMLSchema-instance")
    // Collects the xmlns declarations on this element as prefix-to-URI pairs; a bare xmlns gives
    // an empty prefix key for the default namespace.
    val namespaceOverrides = xmlElement.attributes
        .filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
        .map { it.key.substringAfter(":", "") to it.value }
        .toMap()
    // Right-hand entries win, so a prefix redeclared on this element shadows the parent's binding,
    // and this merged map is what every nested reader receives.
    val namespaces = namespacesFromParent + namespaceOverrides
    // Whichever prefix is bound to the XML Schema instance URI is used, because a document may
    // choose any prefix; if none is bound, no xsi:type check happens and the element is read as a
    // plain Property.
    val xsiPrefix = namespaces.entries.find { it.value in xsiUriToPrefix }?.key
    if (xsiPrefix != null) {
        val xsiType = xmlElement.attributes["${xsiPrefix}:type"]?.let { xmlAttributeValueToQName(it, namespaces) }
        // Delegate to the subtype named by xsi:type
        if (xsiType == QName("urn:hl7-org:elm:r1", "Search")) {
            return Search.fromXmlElement(xmlElement, namespaces)
        }
    }

    val returnValue = Property()
    xmlElement.attributes["localId"]?.also { returnValue.localId = it }
    xmlElement.attributes["locator"]?.also { returnValue.locator = it }
    // The attribute text is a prefixed name, so it is resolved against the merged namespaces
    // instead of being stored as a string.
    xmlElement.attributes["resultTypeName"]?.also { returnValue.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
    xmlElement.attributes["path"]?.also { returnValue.path = it }
    xmlElement.attributes["scope"]?.also { returnValue.scope = it }
    // Only element children are read and unknown tags are ignored; annotation may repeat and
    // accumulates in document order, while a repeated resultTypeSpecifier or source keeps the last
    // one seen.
    xmlElement.children.forEach {
        if (it is XmlNode.Element) {
            val childName = xmlAttributeValueToQName(it.tagName, namespaces)
            if (childName == QName("urn:hl7-org:elm:r1", "annotation")) {
                returnValue.annotation.add(CqlToElmBase.fromXmlElement(it, namespaces))
            } else if (childName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
                returnValue.resultTypeSpecifier = TypeSpecifier.fromXmlElement(it, namespaces)
            } else if (childName == QName("urn:hl7-org:elm:r1", "source")) {
                returnValue.source = Expression.fromXmlElement(it, namespaces)
            }
        }
    }
    return returnValue
}

@Suppress("unused")
fun Property.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    // A Search is written with xsi:type whatever the caller passed, so a reader can tell it apart
    // from a plain Property.
    if (this is Search) {
        return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    val elementName = qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces)
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        // Both the attribute name and the type name go through the same prefix mapping as every
        // other qualified name written here.
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Property"), namespaces, defaultNamespaces)
    }
    if (this.localId != null) {
        attributes["localId"] = this.localId!!
    }
    if (this.locator != null) {
        attributes["locator"] = this.locator!!
    }
    if (this.resultTypeName != null) {
        attributes["resultTypeName"] = qNameToXmlAttributeValue(this.resultTypeName!!, namespaces, defaultNamespaces)
    }
    if (this.path != null) {
        attributes["path"] = this.path!!
    }
    if (this.scope != null) {
        attributes["scope"] = this.scope!!
    }
    // Children are emitted in the order annotation, resultTypeSpecifier, source, and each nested
    // child is written without xsi:type.
    val children = mutableListOf<XmlNode>()
    // A null backing list produces no annotation children at all.
    this._annotation?.forEach {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
    }
    if (this.resultTypeSpecifier != null) {
        children.add(this.resultTypeSpecifier!!.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
    }
    if (this.source != null) {
        children.add(this.source!!.toXmlElement(QName("urn:hl7-org:elm:r1", "source"), false, namespaces, defaultNamespaces))
    }
    return XmlNode.Element(elementName, attributes, children)
}

fun Property.Companion.fromJsonObject(jsonObject: JsonObject): Property {
    val type = jsonObject["type"]
    // Only a string type equal to Search redirects; a missing or different type falls through to
    // reading a plain Property.
    if (type is JsonPrimitive && type.isString && type.content == "Search") {
        return Search.fromJsonObject(jsonObject)
    }
    val returnValue = Property()
    // JsonNull is itself a JsonPrimitive, hence the second test; other primitives are taken by
    // their text, so a number 5 gives localId "5".
    jsonObject["localId"]?.also { if (it is JsonPrimitive && it !is JsonNull) returnValue.localId = it.content }
    jsonObject["locator"]?.also { if (it is JsonPrimitive && it !is JsonNull) returnValue.locator = it.content }
    jsonObject["resultTypeName"]?.also { if (it is JsonPrimitive && it !is JsonNull) returnValue.resultTypeName = jsonStringToQName(it.content) }
    jsonObject["path"]?.also { if (it is JsonPrimitive && it !is JsonNull) returnValue.path = it.content }
    jsonObject["scope"]?.also { if (it is JsonPrimitive && it !is JsonNull) returnValue.scope = it.content }
    // Array entries that are not objects are skipped rather than failing the whole read.
    if (jsonObject["annotation"] is JsonArray) {
        (jsonObject["annotation"] as JsonArray).forEach {
            if (it !is JsonObject) {
                return@forEach  // "continue"
            }
            returnValue.annotation.add(CqlToElmBase.fromJsonObject(it))
        }
    }
    // An absent or wrongly typed value leaves the field null.
    if (jsonObject["resultTypeSpecifier"] is JsonObject) {
        returnValue.resultTypeSpecifier = TypeSpecifier.fromJsonObject(jsonObject["resultTypeSpecifier"] as JsonObject)
    }
    if (jsonObject["source"] is JsonObject) {
        returnValue.source = Expression.fromJsonObject(jsonObject["source"] as JsonObject)
    }
    return returnValue
}

@Suppress("unused")
fun Property.toJsonObject(withType: Boolean): JsonObject {
    if (this is Search) {
        return this.toJsonObject(true)
    }
    val returnValue = mutableMapOf<String, JsonElement>()
    // Nested values are always written with withType false, so only the caller decides whether the
    // top object carries a discriminator.
    if (withType) {
        returnValue["type"] = JsonPrimitive("Property")
    }
    if (this.localId != null) {
        returnValue["localId"] = JsonPrimitive(this.localId!!)
    }
    if (this.locator != null) {
        returnValue["locator"] = JsonPrimitive(this.locator!!)
    }
    if (this.resultTypeName != null) {
        // QName.toString renders {namespaceURI}localPart, or only the local part when the
        // namespace is empty.
        returnValue["resultTypeName"] = JsonPrimitive(this.resultTypeName!!.toString())
    }
    if (this.path != null) {
        returnValue["path"] = JsonPrimitive(this.path!!)
    }
    if (this.scope != null) {
        returnValue["scope"] = JsonPrimitive(this.scope!!)
    }
    // Unlike the XML writer, this always writes annotation, as an empty array when there are none.
    returnValue["annotation"] = JsonArray(this._annotation?.map { it.toJsonObject(false) } ?: listOf())
    if (this.resultTypeSpecifier != null) {
        returnValue["resultTypeSpecifier"] = this.resultTypeSpecifier!!.toJsonObject(false)
    }
    if (this.source != null) {
        returnValue["source"] = this.source!!.toJsonObject(false)
    }
    return JsonObject(returnValue)
}
