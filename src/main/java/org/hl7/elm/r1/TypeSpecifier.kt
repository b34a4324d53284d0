/*
 * Converts the abstract ELM type specifier to and from XML and JSON by handing off to one of six
 * concrete subtypes, and narrows the inherited with* setters so chained calls return a
 * TypeSpecifier. On read, the XML path picks the subtype from the xsi:type attribute, resolved
 * against the namespaces in scope, and the JSON path picks it from the "type" string. On write, a
 * when over the runtime class calls the subtype's own writer. Anything outside the six subtypes
 * ends in an error.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName
import kotlin.collections.List

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import org.cqframework.cql.shared.JsOnlyExport
import org.cqframework.cql.shared.serializing.XmlNode
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName
import org.hl7.cql_annotations.r1.CqlToElmBase

/**
 * The type of a value, as named, list, interval, tuple, choice or parameter type.
 */
@JsOnlyExport
abstract class TypeSpecifier : Element() {

    /**
     * Assigns the inherited field and returns this so that setters chain; the other with*
     * overrides here work the same way.
     */
    override fun withLocalId(value: String?): TypeSpecifier {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): TypeSpecifier {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): TypeSpecifier {
        this.resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): TypeSpecifier {
        // Stores a fresh mutable copy, so later changes to the caller's list do not reach this
        // element.
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): TypeSpecifier {
        this.resultTypeSpecifier = value
        return this
    }
    companion object
}

/**
 * Only the concrete subtypes can be built; a missing or unknown xsi:type is refused.
 */
fun TypeSpecifier.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): TypeSpecifier {
    // This element's namespace declarations are laid over the parent's, and on a clash the map +
    // keeps the child's binding. A key like xmlns:xsi becomes the prefix xsi, and a bare xmlns
    // becomes an empty key for the default namespace.
    val namespaces: Map<String, String> = namespacesFromParent + xmlElement.attributes
        .filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
        .mapKeys { it.key.substringAfter(":", "") }
    // Takes the first prefix bound to the XML Schema instance namespace. Without such a binding no
    // type can be read, and the call ends in the error below.
    val xsiPrefix: String? = namespaces.entries.firstOrNull { (_, namespace) ->
        namespace == "http://www.w3.org/2001/XMLSchema-instance"
    }?.key
    // The xsi:type value is itself a prefixed name, so it is resolved through the same merged map.
    // With elm bound to urn:hl7-org:elm:r1, elm:ListTypeSpecifier becomes the ListTypeSpecifier
    // QName matched below.
    val actualQName: QName? = xsiPrefix?.let { xmlElement.attributes["$it:type"] }?.let {
        xmlAttributeValueToQName(it, namespaces)
    }

    // QName equality uses namespace and local name only, so the prefix the document chose does not
    // matter.
    if (actualQName == QName("urn:hl7-org:elm:r1", "NamedTypeSpecifier")) {
        return NamedTypeSpecifier.fromXmlElement(xmlElement, namespaces)
    }

    if (actualQName == QName("urn:hl7-org:elm:r1", "ListTypeSpecifier")) {
        return ListTypeSpecifier.fromXmlElement(xmlElement, namespaces)
    }

    if (actualQName == QName("urn:hl7-org:elm:r1", "IntervalTypeSpecifier")) {
        return IntervalTypeSpecifier.fromXmlElement(xmlElement, namespaces)
    }

    if (actualQName == QName("urn:hl7-org:elm:r1", "TupleTypeSpecifier")) {
        return TupleTypeSpecifier.fromXmlElement(xmlElement, namespaces)
    }

    if (actualQName == QName("urn:hl7-org:elm:r1", "ChoiceTypeSpecifier")) {
        return ChoiceTypeSpecifier.fromXmlElement(xmlElement, namespaces)
    }

    if (actualQName == QName("urn:hl7-org:elm:r1", "ParameterTypeSpecifier")) {
        return ParameterTypeSpecifier.fromXmlElement(xmlElement, namespaces)
    }

    error("Cannot deserialize abstract class org.hl7.elm.r1.TypeSpecifier")
}

/**
 * Each subtype writes itself with its xsi:type, so that a reader can pick it again.
 */
fun TypeSpecifier.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>,
): XmlNode.Element {
    return when (this) {
        is NamedTypeSpecifier -> this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is ListTypeSpecifier -> this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is IntervalTypeSpecifier -> this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is TupleTypeSpecifier -> this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is ChoiceTypeSpecifier -> this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is ParameterTypeSpecifier -> this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
        else -> error("Cannot serialize abstract class org.hl7.elm.r1.TypeSpecifier")
    }
}

/**
 * Reads the discriminator written by toJsonObject below. It must be a JSON string, so a missing,
 * null or numeric "type" falls through to the error.
 */
fun TypeSpecifier.Companion.fromJsonObject(jsonObject: JsonObject): TypeSpecifier {
    val type = jsonObject["type"]
    if (type is JsonPrimitive && type.isString) {
        when (type.content) {
            "NamedTypeSpecifier" -> return NamedTypeSpecifier.fromJsonObject(jsonObject)
            "ListTypeSpecifier" -> return ListTypeSpecifier.fromJsonObject(jsonObject)
            "IntervalTypeSpecifier" -> return IntervalTypeSpecifier.fromJsonObject(jsonObject)
            "TupleTypeSpecifier" -> return TupleTypeSpecifier.fromJsonObject(jsonObject)
            "ChoiceTypeSpecifier" -> return ChoiceTypeSpecifier.fromJsonObject(jsonObject)
            "ParameterTypeSpecifier" -> return ParameterTypeSpecifier.fromJsonObject(jsonObject)
        }
    }
    error("Cannot deserialize abstract class org.hl7.elm.r1.TypeSpecifier")
}

/**
 * Like the XML writer, this always asks the subtype for its "type" property whatever withType
 * holds, so fromJsonObject above can pick the subtype again.
 */
fun TypeSpecifier.toJsonObject(withType: Boolean): JsonObject {
    return when (this) {
        is NamedTypeSpecifier -> this.toJsonObject(true)
        is ListTypeSpecifier -> this.toJsonObject(true)
        is IntervalTypeSpecifier -> this.toJsonObject(true)
        is TupleTypeSpecifier -> this.toJsonObject(true)
        is ChoiceTypeSpecifier -> this.toJsonObject(true)
        is ParameterTypeSpecifier -> this.toJsonObject(true)
        else -> error("Cannot serialize abstract class org.hl7.elm.r1.TypeSpecifier")
    }
}
