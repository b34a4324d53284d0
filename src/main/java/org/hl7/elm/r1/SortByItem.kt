/*
 * Declares the abstract sort-key base SortByItem, which adds a direction to Element, together with
 * the functions that read and write it in XML and JSON. Because the class is abstract, each reader
 * dispatches on the type tag (xsi:type or "type") to ByDirection, ByColumn or ByExpression. Each
 * writer dispatches on the runtime class. Any other case ends in an IllegalStateException from
 * error.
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
 * One key of a sort: by direction alone, by a column or by an expression.
 */
@JsOnlyExport
abstract class SortByItem : Element() {
    /**
     * Null means no direction was given, and both equals and hashCode include this field.
     */
    var direction: SortDirection? = null

    /**
     * The with* methods set one field and return this typed as SortByItem, so calls can be
     * chained.
     */
    override fun withLocalId(value: String?): SortByItem {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): SortByItem {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): SortByItem {
        this.resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): SortByItem {
        // toMutableList copies the values, so later changes to the caller's list do not reach this
        // item.
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): SortByItem {
        this.resultTypeSpecifier = value
        return this
    }

    open fun withDirection(value: SortDirection?): SortByItem {
        this.direction = value
        return this
    }

    /**
     * Two items are equal only when the other one is also a SortByItem, the inherited state
     * matches through super.equals, and the directions match.
     */
    override fun equals(other: Any?): Boolean {
        if (other is SortByItem) {
            if (!super.equals(other)) {
                return false
            }
            if (this.direction != other.direction) {
                return false
            }
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // Example: if super.hashCode() is 5 and direction is null, the result is 31*5 + 0 = 155.
        result = 31 * result + (this.direction?.hashCode() ?: 0)
        return result
    }

    /**
     * The empty companion exists so the extension functions below can be called as
     * SortByItem.fromXmlElement and the like.
     */
    companion object
}

/**
 * Only the concrete subtypes can be built; a missing or unknown xsi:type is refused.
 */
fun SortByItem.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): SortByItem {
    // The merged map is passed to the chosen subtype's reader as its parent map, so the subtype
    // resolves the same prefixes.
    val namespaces: Map<String, String> = namespacesFromParent + xmlElement.attributes
        .filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
        .mapKeys { it.key.substringAfter(":", "") }
    val xsiPrefix: String? = namespaces.entries.firstOrNull { (_, namespace) ->
        namespace == "http://www.w3.org/2001/XMLSchema-instance"
    }?.key
    // If no prefix is bound to the XMLSchema-instance namespace, actualQName stays null and none
    // of the branches below match. Otherwise the value is resolved to a QName before the
    // comparison.
    val actualQName: QName? = xsiPrefix?.let { xmlElement.attributes["$it:type"] }?.let {
        xmlAttributeValueToQName(it, namespaces)
    }

    if (actualQName == QName("urn:hl7-org:elm:r1", "ByDirection")) {
        return ByDirection.fromXmlElement(xmlElement, namespaces)
    }

    if (actualQName == QName("urn:hl7-org:elm:r1", "ByColumn")) {
        return ByColumn.fromXmlElement(xmlElement, namespaces)
    }

    if (actualQName == QName("urn:hl7-org:elm:r1", "ByExpression")) {
        return ByExpression.fromXmlElement(xmlElement, namespaces)
    }

    error("Cannot deserialize abstract class org.hl7.elm.r1.SortByItem")
}

/**
 * Each subtype writes itself with its xsi:type, so that a reader can pick it again.
 */
fun SortByItem.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>,
): XmlNode.Element {
    // The withXsiType argument is not consulted.
    return when (this) {
        is ByDirection -> this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is ByColumn -> this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is ByExpression -> this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
        else -> error("Cannot serialize abstract class org.hl7.elm.r1.SortByItem")
    }
}

fun SortByItem.Companion.fromJsonObject(jsonObject: JsonObject): SortByItem {
    val type = jsonObject["type"]
    // The value must be a string primitive whose content equals a subtype name exactly. A
    // different case, a missing key or a non-string value reaches error.
    if (type is JsonPrimitive && type.isString) {
        when (type.content) {
            "ByDirection" -> return ByDirection.fromJsonObject(jsonObject)
            "ByColumn" -> return ByColumn.fromJsonObject(jsonObject)
            "ByExpression" -> return ByExpression.fromJsonObject(jsonObject)
        }
    }
    error("Cannot deserialize abstract class org.hl7.elm.r1.SortByItem")
}

fun SortByItem.toJsonObject(withType: Boolean): JsonObject {
    // withType is not consulted and true is always passed, so the "type" key that fromJsonObject
    // needs is always written.
    return when (this) {
        is ByDirection -> this.toJsonObject(true)
        is ByColumn -> this.toJsonObject(true)
        is ByExpression -> this.toJsonObject(true)
        else -> error("Cannot serialize abstract class org.hl7.elm.r1.SortByItem")
    }
}
