/*
 * Children is an operator expression node that holds one optional operand in source. It has
 * chainable setters and value equality, and it converts to and from an XmlNode tree and a kotlinx
 * JsonObject. The XML reader merges the parent's namespace bindings with the element's own
 * declarations. It then fills attributes and recognised child elements, passing the merged map
 * down to the nested readers. The XML writer and the JSON pair handle the same fields, and each
 * reader builds a fresh instance.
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
import org.cqframework.cql.shared.JsOnlyExport
import kotlin.collections.List

/**
 * Operator expression with one operand, source.
 */
@JsOnlyExport
open class Children : OperatorExpression() {
    /**
     * A null source means there is no operand, and both writers then leave it out.
     */
    var source: Expression? = null

    /**
     * Each with method assigns its value and returns this, so calls can be chained while the
     * static type stays Children.
     */
    override fun withLocalId(value: String?): Children {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): Children {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Children {
        this.resultTypeName = value
        return this
    }

    /**
     * The given list is copied into a new mutable list, so later changes to the caller's list do
     * not reach this node.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): Children {
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Children {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): Children {
        this.signature = values.toMutableList()
        return this
    }

    open fun withSource(value: Expression?): Children {
        this.source = value
        return this
    }

    /**
     * The other object must be a Children, its inherited fields must match through super.equals,
     * and its source must be equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Children) return false
        if (!super.equals(other)) return false
        if (this.source != other.source) return false
        return true
    }

    /**
     * Uses the same fields as equals; a null field counts as 0.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        // For example, an inherited hash of 7 with a null source gives 31 * 7 + 0 = 217.
        result = 31 * result + (this.source?.hashCode() ?: 0)
        return result
    }

    companion object
}

/**
 * namespacesFromParent maps prefixes to namespace URIs that are in scope; the map merged with this
 * element's declarations resolves all names read here.
 */
fun Children.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>,
): Children {
    // Namespace resolution
    val namespaceOverrides =
        xmlElement.attributes
            .filter { e -> e.key == "xmlns" || e.key.startsWith("xmlns:") }
            .map { e -> e.key.substringAfter(":", "") to e.value}
            .toMap()

    // "xmlns" becomes the empty prefix and "xmlns:x" becomes "x". A declaration on this element
    // replaces a parent binding with the same prefix, because the right operand of + wins.
    val namespaces = namespacesFromParent + namespaceOverrides

    // The prefix bound to the XML Schema instance namespace is found here; with no such binding
    // the prefix and xsiType are null.
    val xsiPrefix =
        namespaces.entries.firstOrNull { e -> e.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
    val xsiType = xsiPrefix?.let { xmlElement.attributes["${xsiPrefix}:type"] }

    val instance = Children()
    xmlElement.attributes["localId"]?.also { value -> instance.localId = value }
    xmlElement.attributes["locator"]?.also { value -> instance.locator = value }
    // resultTypeName holds a prefixed name and is resolved to a QName through the merged
    // namespaces.
    xmlElement.attributes["resultTypeName"]?.also { value -> instance.resultTypeName = xmlAttributeValueToQName(value, namespaces) }
    // Only element children are handled, and tags other than the four ELM names are ignored.
    // Repeated annotation and signature elements append in document order. A repeated
    // resultTypeSpecifier or source overwrites the earlier one, so the last one wins.
    xmlElement
        .children
        .forEach { child ->
            when (child) {
                is XmlNode.Element -> {
                    // Tags are compared as resolved QNames, so any prefix bound to the ELM
                    // namespace matches.
                    val name = xmlAttributeValueToQName(child.tagName, namespaces)
                    if (name == QName("urn:hl7-org:elm:r1", "annotation")) {
						instance.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
                    } else if (name == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
						instance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
                    } else if (name == QName("urn:hl7-org:elm:r1", "signature")) {
						instance.signature.add(TypeSpecifier.fromXmlElement(child, namespaces))
                    } else if (name == QName("urn:hl7-org:elm:r1", "source")) {
						instance.source = Expression.fromXmlElement(child, namespaces)
                    }
                }

                else -> {
                }
            }
        }

    return instance
}

/**
 * withXsiType adds an xsi:type attribute whose value is the Children QName. Both the attribute
 * name and its value are rendered with the given namespace maps. Nested elements are always
 * written without xsi:type.
 */
fun Children.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>,
): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        attributes.put(
            qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
                namespaces,
                defaultNamespaces),
            qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Children"),
                namespaces,
                defaultNamespaces)
        )
    }
    localId?.also { value -> attributes["localId"] = value }
    locator?.also { value -> attributes["locator"] = value }
    resultTypeName?.also { value -> attributes["resultTypeName"] = qNameToXmlAttributeValue(value, namespaces, defaultNamespaces) }
    // Children are emitted in the order annotation, resultTypeSpecifier, signature, source.
    val children = mutableListOf<XmlNode>()
    // When the backing field is null, no annotation elements are written.
    _annotation
        ?.forEach { value ->
			children.add(value.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
        }
    resultTypeSpecifier
        ?.also { value ->
			children.add(value.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
        }
    _signature
        ?.forEach { value ->
			children.add(value.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces))
        }
    source
        ?.also { value ->
			children.add(value.toXmlElement(QName("urn:hl7-org:elm:r1", "source"), false, namespaces, defaultNamespaces))
        }

    return XmlNode.Element(
        tagName = qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes = attributes,
        children = children
    )
}

fun Children.Companion.fromJsonObject(jsonObject: JsonObject): Children {
    jsonObject["type"]?.also { value -> if (value is JsonPrimitive && value.isString) { } }

    val instance = Children()
    // Any non-null JSON primitive is accepted and its content is taken as text, so a number 5 for
    // localId becomes "5".
    jsonObject["localId"]
        ?.also { value ->
            if (value is JsonPrimitive && value !is JsonNull) {
                instance.localId = value.content
            }
        }
    jsonObject["locator"]
        ?.also { value ->
            if (value is JsonPrimitive && value !is JsonNull) {
                instance.locator = value.content
            }
        }
    jsonObject["resultTypeName"]
        ?.also { value ->
            if (value is JsonPrimitive && value !is JsonNull) {
                instance.resultTypeName = jsonStringToQName(value.content)
            }
        }
    (jsonObject["annotation"] as? JsonArray)?.forEach { element ->
        if (element is JsonObject) {
            // Array entries that are not objects are skipped. A value that is not an array leaves
            // the list as it was.
            instance.annotation.add(CqlToElmBase.fromJsonObject(element))
        }
    }
    (jsonObject["resultTypeSpecifier"] as? JsonObject)?.let { value ->
        instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(value)
    }
    (jsonObject["signature"] as? JsonArray)?.forEach { element ->
        if (element is JsonObject) {
            instance.signature.add(TypeSpecifier.fromJsonObject(element))
        }
    }
    (jsonObject["source"] as? JsonObject)?.let { value ->
        instance.source = Expression.fromJsonObject(value)
    }
    return instance
}

/**
 * withType adds "type": "Children". Nested values are always written without a type entry.
 */
fun Children.toJsonObject(withType: Boolean): JsonObject {
    val entries = mutableMapOf<String, JsonElement>()
    if (withType) entries["type"] = JsonPrimitive("Children")
    localId?.also { value -> entries["localId"] = JsonPrimitive(value) }
    locator?.also { value -> entries["locator"] = JsonPrimitive(value) }
    // QName.toString() gives "{uri}local" for a namespaced name, and just the local part when
    // there is no namespace.
    resultTypeName?.also { value -> entries["resultTypeName"] = JsonPrimitive(value.toString()) }
    // annotation and signature are always written, as empty arrays when unset. Null scalar and
    // object fields are left out.
    entries["annotation"] = JsonArray(_annotation?.map { it.toJsonObject(false) } ?: emptyList())
    resultTypeSpecifier?.also { value -> entries["resultTypeSpecifier"] = value.toJsonObject(false) }
    entries["signature"] = JsonArray(_signature?.map { it.toJsonObject(false) } ?: emptyList())
    source?.also { value -> entries["source"] = value.toJsonObject(false) }
    return JsonObject(entries)
}
