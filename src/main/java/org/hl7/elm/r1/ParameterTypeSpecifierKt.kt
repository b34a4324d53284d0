/*
 * Converts ParameterTypeSpecifier to and from XML elements and JSON objects for the ELM r1 schema.
 * The XML reader resolves prefixes through a namespace map that it extends with each element's own
 * xmlns declarations and passes down to nested readers. Both readers copy the scalar attributes
 * localId, locator, resultTypeName and parameterName. Both readers then hand annotation entries to
 * CqlToElmBase and the nested resultTypeSpecifier to TypeSpecifier. Both writers emit the same
 * fields and ask nested values to omit their own type marker.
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
import org.cqframework.cql.shared.serializing.XmlNode.Element
import org.hl7.cql_annotations.r1.CqlToElmBase
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement

public fun ParameterTypeSpecifier.Companion.fromXmlElement(xmlElement: Element,
        namespacesFromParent: Map<String, String>): ParameterTypeSpecifier {
    // Namespace declarations on this element override those inherited from the parent
    val declaredNamespaces = xmlElement.attributes.filterKeys {
        it == "xmlns" || it.startsWith("xmlns:") }
    // Keys are turned into prefixes: "xmlns:elm" becomes "elm" and a bare "xmlns" becomes "", the
    // default namespace, so unprefixed names in this subtree resolve against it.
    val namespaces = namespacesFromParent + declaredNamespaces.mapKeys { it.key.substringAfter(":", "") }

    // Finds the first prefix bound to the XML Schema instance namespace, or null when none is in
    // scope.
    val xsiPrefix = namespaces.firstNotNullOfOrNull { if (it.value
            == "http://www.w3.org/2001/XMLSchema-instance") it.key else null }
    if (xsiPrefix != null) {
        xmlElement.attributes["${xsiPrefix}:type"]?.also {
        }
    }

    val instance = ParameterTypeSpecifier()
    xmlElement.attributes["localId"]?.also {
        instance.localId = it
    }
    xmlElement.attributes["locator"]?.also {
        instance.locator = it
    }
    xmlElement.attributes["resultTypeName"]?.also {
        instance.resultTypeName = xmlAttributeValueToQName(it, namespaces)
    }
    xmlElement.attributes["parameterName"]?.also {
        instance.parameterName = it
    }
    xmlElement.children.forEach { child ->
        if (child is Element) {
            // Child tags are compared as resolved QNames, so "elm:annotation" and an unprefixed
            // "annotation" under a default namespace of urn:hl7-org:elm:r1 both match; children
            // with any other name are skipped without error.
            when (xmlAttributeValueToQName(child.tagName, namespaces)) {
                // Each annotation child is appended, so repeated elements keep their document
                // order.
                QName("urn:hl7-org:elm:r1", "annotation") -> instance.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
                // If several resultTypeSpecifier children appear, the last one wins.
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> instance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
            }
        }
    }
    return instance
}

/**
 * Builds the element with attributes only for non-null fields, and adds xsi:type naming
 * ParameterTypeSpecifier when withXsiType is true.
 */
public fun ParameterTypeSpecifier.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String,
        String>, defaultNamespaces: Map<String, String>): Element {
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
            namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1",
                "ParameterTypeSpecifier"), namespaces, defaultNamespaces)
    }
    localId?.also {
        attributes["localId"] = it
    }
    locator?.also {
        attributes["locator"] = it
    }
    resultTypeName?.also {
        attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)
    }
    parameterName?.also {
        attributes["parameterName"] = it
    }
    val children = mutableListOf<XmlNode>()
    // A null backing list yields no annotation children at all.
    _annotation?.forEach {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces,
            defaultNamespaces))
    }
    resultTypeSpecifier?.also {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false,
            namespaces, defaultNamespaces))
    }
    // The tag QName is rendered as a prefixed name using the same namespace maps as the
    // attributes.
    return Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

/**
 * Each field is read only when its JSON value has the expected shape; a value of the wrong kind or
 * a JSON null leaves the field unset rather than failing.
 */
public fun ParameterTypeSpecifier.Companion.fromJsonObject(jsonObject: JsonObject): ParameterTypeSpecifier {
    val element = jsonObject["type"]
    if (element != null) {
        if (element is JsonPrimitive && element.isString) {
        }
    }
    val instance = ParameterTypeSpecifier()
    jsonObject["localId"]?.also { element ->
        if (element is JsonPrimitive && element !is JsonNull) {
            instance.localId = element.content
        }
    }
    jsonObject["locator"]?.also { element ->
        if (element is JsonPrimitive && element !is JsonNull) {
            instance.locator = element.content
        }
    }
    jsonObject["resultTypeName"]?.also { element ->
        if (element is JsonPrimitive && element !is JsonNull) {
            // Reads the same string form that toJsonObject writes through QName.toString.
            instance.resultTypeName = jsonStringToQName(element.content)
        }
    }
    jsonObject["parameterName"]?.also { element ->
        if (element is JsonPrimitive && element !is JsonNull) {
            instance.parameterName = element.content
        }
    }
    jsonObject["annotation"]?.also { element ->
        if (element is JsonArray) {
            // Array entries that are not objects are skipped.
            for (elmt in element) {
                if (elmt is JsonObject) {
                    instance.annotation.add(CqlToElmBase.fromJsonObject(elmt))
                }
            }
        }
    }
    jsonObject["resultTypeSpecifier"]?.also { element ->
        if (element is JsonObject) {
            instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(element)
        }
    }
    return instance
}

/**
 * The "type" discriminator is written only when withType is true, and nested objects are always
 * written without one.
 */
public fun ParameterTypeSpecifier.toJsonObject(withType: Boolean): JsonObject {
    val entries = mutableMapOf<String, JsonElement>()
    if (withType) {
        entries["type"] = JsonPrimitive("ParameterTypeSpecifier")
    }
    localId?.also {
        entries["localId"] = JsonPrimitive(it)
    }
    locator?.also {
        entries["locator"] = JsonPrimitive(it)
    }
    resultTypeName?.also {
        // QName.toString gives "{namespaceURI}localPart", for example
        // "{urn:hl7-org:elm:r1}Integer", or only the local part when the namespace is empty.
        entries["resultTypeName"] = JsonPrimitive(it.toString())
    }
    parameterName?.also {
        entries["parameterName"] = JsonPrimitive(it)
    }
    // Unlike the other optional fields, annotation is always present and becomes an empty array
    // when nothing is stored.
    entries["annotation"] = JsonArray(this._annotation?.map { it.toJsonObject(false) } ?:
        listOf())
    resultTypeSpecifier?.also {
        entries["resultTypeSpecifier"] = it.toJsonObject(false)
    }
    return JsonObject(entries)
}
