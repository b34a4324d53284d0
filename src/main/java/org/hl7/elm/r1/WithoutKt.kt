/*
 * Converts Without nodes between the XmlNode tree model and kotlinx JSON objects, in both
 * directions. Reading XML works like this: it merges namespace declarations, copies the plain
 * attributes and matches each child element by its resolved qualified name in the ELM namespace to
 * the parser for that member type. Writing XML reverses this, emitting the attributes first and
 * then the annotation, resultTypeSpecifier, expression and suchThat children in that order. The
 * JSON pair follows the same field names. Input that is malformed or unknown is skipped silently
 * rather than raising.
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

/**
 * namespacesFromParent maps prefixes to URIs, and the merged map is passed on to every child
 * parser.
 */
fun Without.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Without {
    // Namespace declarations on this element override those inherited from the parent
    val attributeNamespaces = xmlElement.attributes
        .filterKeys { it == "xmlns" || it.startsWith("xmlns:") }
        .map { (key, value) -> Pair(key.substringAfter(":", ""), value) }
        .toMap()
    // An attribute named xmlns gives key "" because substringAfter returns its default when there
    // is no colon, while xmlns:p gives key p.
    val namespaces = namespacesFromParent + attributeNamespaces
    // If several prefixes are bound to the schema-instance URI, the first entry in map iteration
    // order is used; if none is bound, typeAttribute stays null.
    val xsiPrefix = namespaces.entries.firstOrNull() {
        it.value == "http://www.w3.org/2001/XMLSchema-instance"
    }?.key
    val typeAttribute = xsiPrefix?.let {
        xmlElement.attributes["$it:type"]
    }
    //typeAttribute should be "Without"
    val result = Without()
    xmlElement.attributes["localId"]?.let { result.localId = it }
    xmlElement.attributes["locator"]?.let { result.locator = it }
    // The attribute holds a prefixed name, so it is resolved against the merged namespaces,
    // including declarations on this same element.
    xmlElement.attributes["resultTypeName"]?.let { result.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
    xmlElement.attributes["alias"]?.let { result.alias = it }
    // Text and other non-element children are ignored. Matching uses the resolved URI, not the
    // prefix, so any prefix bound to the ELM namespace works.
    xmlElement.children.forEach { child ->
        if (child is XmlNode.Element) {
            val tagName = xmlAttributeValueToQName(child.tagName, namespaces)
            if (tagName == QName("urn:hl7-org:elm:r1", "annotation")) {
                // Repeated annotation elements accumulate in document order, whereas a repeated
                // single-valued child below overwrites the earlier one, so the last one wins.
                result.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
            } else if (tagName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
                result.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
            } else if (tagName == QName("urn:hl7-org:elm:r1", "expression")) {
                result.expression = Expression.fromXmlElement(child, namespaces)
            } else if (tagName == QName("urn:hl7-org:elm:r1", "suchThat")) {
                // expression and suchThat share the same Expression parser, and only the tag name
                // decides which field receives the result.
                result.suchThat = Expression.fromXmlElement(child, namespaces)
            } else {
                // TODO: Unknown child, what to do?
            }
        }
    }
    return result
}

/**
 * tagName becomes the element name. withXsiType adds an xsi:type attribute naming Without, and all
 * names are turned into prefixed strings through namespaces and defaultNamespaces.
 */
fun Without.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes: MutableMap<String, String> = mutableMapOf()
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Without"), namespaces, defaultNamespaces)
    }
    this.localId?.also { attributes["localId"] = it }
    this.locator?.also { attributes["locator"] = it }
    this.resultTypeName?.also { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
    this.alias?.also { attributes["alias"] = it }
    val children: MutableList<XmlNode> = mutableListOf()
    // Reads the nullable backing list, so a null list produces no annotation children.
    this._annotation?.forEach {
        // Children are written with withXsiType false, so they carry no type attribute of their
        // own.
        children += it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)
    }
    this.resultTypeSpecifier?.also {
        children += it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)
    }
    this.expression?.also {
        children += it.toXmlElement(QName("urn:hl7-org:elm:r1", "expression"), false, namespaces, defaultNamespaces)
    }
    this.suchThat?.also {
        children += it.toXmlElement(QName("urn:hl7-org:elm:r1", "suchThat"), false, namespaces, defaultNamespaces)
    }
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

/**
 * The type key is only checked for shape; it never selects the class, which is always Without.
 */
fun Without.Companion.fromJsonObject(jsonObject: JsonObject): Without {
    jsonObject["type"]?.also {
        if (it !is JsonPrimitive || !it.isString) {
            //TODO: Write a warning that type is "Without" but not a string
        }
    }
    val result = Without()
    jsonObject["localId"]?.also {
        // In kotlinx JsonNull is itself a JsonPrimitive, so it must be excluded explicitly.
        // Numbers and booleans still pass and are stored as their text, for example 5 becomes "5".
        if (it is JsonPrimitive && it !is JsonNull) {
            result.localId = it.content
        } else {
            //TODO: Write a warning that localId is not a string
        }
    }
    jsonObject["locator"]?.also {
        if (it is JsonPrimitive && it !is JsonNull) {
            result.locator = it.content
        } else {
            //TODO: Write a warning that locator is not a string
        }
    }
    jsonObject["resultTypeName"]?.also {
        if (it is JsonPrimitive && it !is JsonNull) {
            // The string is turned into a QName by jsonStringToQName, without the namespace maps
            // used on the XML path.
            result.resultTypeName = jsonStringToQName(it.content)
        } else {
            //TODO: Write a warning that resultTypeName is not a string
        }
    }
    jsonObject["alias"]?.also {
        if (it is JsonPrimitive && it !is JsonNull) {
            result.alias = it.content
        } else {
            //TODO: Write a warning that alias is not a string
        }
    }
    jsonObject["annotation"]?.also {
        // Entries that are not objects are skipped one by one, so an array holding an object and
        // the number 3 yields one annotation.
        if (it is JsonArray) {
            it.forEach {
                if (it is JsonObject) {
                    result.annotation.add(CqlToElmBase.fromJsonObject(it))
                } else {
                    //TODO: Write a warning that array contents is not a JsonObject
                }
            }
        } else {
            //TODO: Write a warning that annotation is not an array
        }
    }
    jsonObject["resultTypeSpecifier"]?.also {
        if (it is JsonObject) {
            result.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
        } else {
            //TODO: Write a warning that resultTypeSpecifier is not an object
        }
    }
    jsonObject["expression"]?.also {
        if (it is JsonObject) {
            result.expression = Expression.fromJsonObject(it)
        } else {
            //TODO: Write a warning that expression is not an object
        }
    }
    jsonObject["suchThat"]?.also {
        if (it is JsonObject) {
            result.suchThat = Expression.fromJsonObject(it)
        } else {
            //TODO: Write a warning that suchThat is not an object
        }
    }
    return result
}

/**
 * withType adds "type": "Without" so a reader expecting a supertype can tell which class to build.
 */
fun Without.toJsonObject(withType: Boolean): JsonObject {
    val content: MutableMap<String, JsonElement> = mutableMapOf()
    if (withType) {
        content["type"] = JsonPrimitive("Without")
    }
    this.localId?.also { content["localId"] = JsonPrimitive(it) }
    this.locator?.also { content["locator"] = JsonPrimitive(it) }
    // The QName is written as its toString form.
    this.resultTypeName?.also { content["resultTypeName"] = JsonPrimitive(it.toString()) }
    this.alias?.also { content["alias"] = JsonPrimitive(it) }
    val annotationContent: MutableList<JsonElement> = mutableListOf()
    this._annotation?.forEach {
        annotationContent += it.toJsonObject(false)
    }
    // annotation is always present, as an empty array when there are none, while the other keys
    // are left out when their value is null.
    content["annotation"] = JsonArray(annotationContent)
    // Nested values are written with withType false.
    this.resultTypeSpecifier?.also { content["resultTypeSpecifier"] = it.toJsonObject(false) }
    this.expression?.also { content["expression"] = it.toJsonObject(false) }
    this.suchThat?.also { content["suchThat"] = it.toJsonObject(false) }
    return JsonObject(content)
}
