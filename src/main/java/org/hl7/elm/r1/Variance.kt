/*
 * Variance is an ELM aggregate expression node that adds no fields of its own. It offers fluent
 * setters, value equality and four converters: reading from and writing to an XML node tree, and
 * reading from and writing to a JSON object. All four converters work only on the fields inherited
 * from AggregateExpression. The XML reader builds a namespace map, fills attributes, then
 * dispatches child elements by qualified name. The writers emit the same fields back, with nested
 * children written without a type marker.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.cqframework.cql.shared.serializing.XmlNode
import org.cqframework.cql.shared.serializing.jsonStringToQName
import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName
import org.hl7.cql_annotations.r1.CqlToElmBase
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement
import org.cqframework.cql.shared.JsOnlyExport
import kotlin.collections.List

@JsOnlyExport
open class Variance: AggregateExpression() {
    /**
     * Each with method assigns one inherited field and returns this, typed as Variance, so calls
     * can be chained without casting back from the base type.
     */
    override fun withLocalId(value: String?): Variance {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): Variance {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Variance {
        this.resultTypeName = value
        return this
    }

    override fun withPath(value: String?): Variance {
        this.path = value
        return this
    }

    /**
     * toMutableList builds a new list, so later changes to the caller's list do not reach this
     * node, and the node's list can be appended to.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): Variance {
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Variance {
        this.resultTypeSpecifier = value
        return this
    }

    /**
     * Like withAnnotation, this stores a fresh mutable copy of the given signature list.
     */
    override fun withSignature(values: List<TypeSpecifier>): Variance {
        this.signature = values.toMutableList()
        return this
    }

    override fun withSource(value: Expression?): Variance {
        this.source = value
        return this
    }

    /**
     * Variance adds no fields, so equality is the inherited comparison plus a Variance type check.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Variance) {
            if (!super.equals(other)) {
                return false
            }
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        var result = 0
        // Matches equals by using only the inherited hash, so equal Variances hash alike.
        result = super.hashCode()
        return result
    }

    companion object
}

fun Variance.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Variance {
    // Collects namespace declarations on this element: a bare "xmlns" maps to the empty prefix,
    // because substringAfter returns its empty default when there is no colon, and "xmlns:a" maps
    // to "a".
    val namespaceOverrides = xmlElement.attributes
        .filterKeys { it == "xmlns" || it.startsWith("xmlns:") }.entries
        .associate { it.key.substringAfter(":", "") to it.value }
    // The right-hand map wins on duplicate keys, so a prefix redeclared on this element shadows
    // the parent's binding for this element and its children.
    val namespaces = namespacesFromParent + namespaceOverrides
    
    // Finds the first prefix bound to the XML Schema instance namespace, so the type attribute is
    // found under whatever prefix the document chose.
    val xsiTypeAttributeKey = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
    xsiTypeAttributeKey?.let {
        xmlElement.attributes["$it:type"]?.let {
            // the xsi:type value is read but not validated
        }
    }
    
    // Attributes and children that are absent leave their fields at the defaults, so a missing
    // optional field stays unset and nothing fails.
    val result = Variance()
    xmlElement.attributes["localId"]?.let {
        result.localId = it
    }
    xmlElement.attributes["locator"]?.let {
        result.locator = it
    }
    xmlElement.attributes["resultTypeName"]?.let {
        // The prefix in the attribute value is resolved through the merged namespace map, not
        // taken as literal text.
        result.resultTypeName = xmlAttributeValueToQName(it, namespaces)
    }
    xmlElement.attributes["path"]?.let {
        result.path = it
    }
    // Text and other non-element children are skipped, and so are elements whose qualified name
    // matches none of the four cases below.
    for (child in xmlElement.children) {
        when (child) {
            is XmlNode.Element -> {
                // Tag names are compared as resolved QNames, so "elm:source" and an unprefixed
                // "source" under the same default namespace both match.
                val qName = xmlAttributeValueToQName(child.tagName, namespaces)
                when (qName) {
                    QName("urn:hl7-org:elm:r1", "annotation") -> {
                        // Repeated annotation and signature elements are appended in document
                        // order, while a repeated resultTypeSpecifier or source element overwrites
                        // the earlier one, so the last one wins.
                        result.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
                    }
                    QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> {
                        result.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
                    }
                    QName("urn:hl7-org:elm:r1", "signature") -> {
                        result.signature.add(TypeSpecifier.fromXmlElement(child, namespaces))
                    }
                    QName("urn:hl7-org:elm:r1", "source") -> {
                        result.source = Expression.fromXmlElement(child, namespaces)
                    }
                }
            }
            else -> {
                // ignore
            }
        }
    }
    return result
}

/**
 * When withXsiType is true, an xsi:type attribute naming Variance is added so a reader can tell
 * the concrete node type. Nested children are always written with it set to false.
 */
fun Variance.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Variance"), namespaces, defaultNamespaces)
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
    // This reads the backing field directly, so an annotation list that is null produces no
    // elements rather than creating an empty list.
    _annotation?.let {
        for (child in it) {
            children.add(child.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
        }
    }
    resultTypeSpecifier?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
    }
    _signature?.let {
        for (child in it) {
            children.add(child.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces))
        }
    }
    source?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "source"), false, namespaces, defaultNamespaces))
    }
    // Children are emitted in a fixed order: annotation, resultTypeSpecifier, signature, then
    // source.
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

fun Variance.Companion.fromJsonObject(jsonObject: JsonObject): Variance {
    jsonObject["type"]?.let {
        // the type value is read but not validated
        if (it is JsonPrimitive && it.isString) {
        }
    }
    val result = Variance()
    jsonObject["localId"]?.let {
        // JsonNull is itself a JsonPrimitive and must be excluded explicitly. A non-string
        // primitive is taken as its text, so 5 becomes "5".
        if (it is JsonPrimitive && it !is JsonNull) {
            result.localId = it.content
        }
    }
    jsonObject["locator"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            result.locator = it.content
        }
    }
    jsonObject["resultTypeName"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            result.resultTypeName = jsonStringToQName(it.content)
        }
    }
    jsonObject["path"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            result.path = it.content
        }
    }
    jsonObject["annotation"]?.let {
        // A value that is not an array, or an entry that is not an object, is dropped silently
        // rather than rejected.
        if (it is JsonArray) {
            for (i in it) {
                if (i is JsonObject) {
                    result.annotation.add(CqlToElmBase.fromJsonObject(i))
                }
            }
        }
    }
    jsonObject["resultTypeSpecifier"]?.let {
        if (it is JsonObject) {
            result.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
        }
    }
    jsonObject["signature"]?.let {
        if (it is JsonArray) {
            for (i in it) {
                if (i is JsonObject) {
                    result.signature.add(TypeSpecifier.fromJsonObject(i))
                }
            }
        }
    }
    jsonObject["source"]?.let {
        if (it is JsonObject) {
            result.source = Expression.fromJsonObject(it)
        }
    }
    return result
}

/**
 * Scalar fields are omitted when null, but annotation and signature are always written as arrays,
 * which are empty when the list is null.
 */
fun Variance.toJsonObject(withType: Boolean): JsonObject {
    val result = mutableMapOf<String, JsonElement>()
    if (withType) {
        result["type"] = JsonPrimitive("Variance")
    }
    localId?.let {
        result["localId"] = JsonPrimitive(it)
    }
    locator?.let {
        result["locator"] = JsonPrimitive(it)
    }
    resultTypeName?.let {
        // QName.toString gives the "{namespace}local" form, and that form is the string
        // jsonStringToQName is given on the way back.
        result["resultTypeName"] = JsonPrimitive(it.toString())
    }
    path?.let {
        result["path"] = JsonPrimitive(it)
    }
    result["annotation"] = JsonArray((_annotation ?: listOf()).map { it.toJsonObject(false) })
    resultTypeSpecifier?.let {
        result["resultTypeSpecifier"] = it.toJsonObject(false)
    }
    result["signature"] = JsonArray((_signature ?: listOf()).map { it.toJsonObject(false) })
    source?.let {
        result["source"] = it.toJsonObject(false)
    }
    return JsonObject(result)
}
