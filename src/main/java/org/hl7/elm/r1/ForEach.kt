/*
 * Models an ELM ForEach expression and converts it to and from XML nodes and JSON objects. It adds
 * a scope name and two sub-expressions, source and element, to the inherited Expression fields.
 * The chaining setters, value equality and all four converters work on the same mutable fields.
 * The XML reader resolves prefixes through a namespace map passed down from the parent, and the
 * writer turns QNames back into prefixed names using the given maps. A missing attribute, child or
 * key leaves its field null.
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
 * All three fields below start null, so a new ForEach has no scope, source or element until a
 * setter or a reader fills them.
 */
@JsOnlyExport
open class ForEach : Expression() {

    var scope: String? = null

    var source: Expression? = null

    var element: Expression? = null

    /**
     * Each with* setter mutates this instance and returns it so calls chain; the overrides keep
     * the chain typed as ForEach.
     */
    open fun withScope(value: String?): ForEach {
        scope = value
        return this
    }

    override fun withLocalId(value: String?): ForEach {
        localId = value
        return this
    }

    override fun withLocator(value: String?): ForEach {
        locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): ForEach {
        resultTypeName = value
        return this
    }

    open fun withSource(value: Expression?): ForEach {
        source = value
        return this
    }

    open fun withElement(value: Expression?): ForEach {
        element = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): ForEach {
        _annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): ForEach {
        resultTypeSpecifier = value
        return this
    }

    /**
     * Inherited fields are checked first through super.equals; source and element then compare
     * through their own equals, so nested trees are compared in depth.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is ForEach) {
            return false
        }
        if (!super.equals(other)) {
            return false
        }
        if (scope != other.scope) {
            return false
        }
        if (source != other.source) {
            return false
        }
        if (element != other.element) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // A null field adds 0, matching equals, which treats two nulls as equal.
        result = 31 * result + (scope?.hashCode() ?: 0)
        result = 31 * result + (source?.hashCode() ?: 0)
        result = 31 * result + (element?.hashCode() ?: 0)
        return result
    }

    companion object
}

/**
 * namespacesFromParent is never modified. The merged copy is used for this element and is passed
 * on to every child reader.
 */
fun ForEach.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): ForEach {
    // Namespace declarations on this element override those inherited from the parent
    val namespacesFromXmlElement = xmlElement.attributes
        .filterKeys { attributeName -> attributeName == "xmlns" || attributeName.startsWith("xmlns:") }
        .mapKeys { it.key.substringAfter(":", "") }
        .toMap()
    // In map addition the right-hand side wins, so an element that declares xmlns:x rebinds x for
    // itself and its children. For example, attribute xmlns:xsi becomes key xsi, while a bare
    // xmlns gets the fallback key given to substringAfter.
    val namespaces = namespacesFromParent + namespacesFromXmlElement
    val wrappedElementXsiTypeAttributePrefix = namespaces.entries.find { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
    val wrappedElementXsiTypeValue = wrappedElementXsiTypeAttributePrefix?.let { xmlElement.attributes["$it:type"] }
    val obj = ForEach()
    xmlElement.attributes["localId"]?.let { obj.localId = it }
    xmlElement.attributes["locator"]?.let { obj.locator = it }
    // resultTypeName holds a prefixed name, so it is resolved against the merged map, which must
    // therefore be built first.
    xmlElement.attributes["resultTypeName"]?.let { obj.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
    xmlElement.attributes["scope"]?.let { obj.scope = it }
    // Only element children count. Tags other than the four known ELM names are ignored.
    // Annotations are appended in document order, and a repeated resultTypeSpecifier, source or
    // element keeps the last one read.
    xmlElement.children.forEach { elementChild ->
        if (elementChild is XmlNode.Element) {
            // Tags are compared as QNames, so a match depends on the namespace URI the prefix
            // resolves to, not on the prefix text.
            val elementChildTagNameQName = xmlAttributeValueToQName(elementChild.tagName, namespaces)
            when {
                elementChildTagNameQName == QName("urn:hl7-org:elm:r1", "annotation") -> obj.annotation.add(CqlToElmBase.fromXmlElement(elementChild, namespaces))
                elementChildTagNameQName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> obj.resultTypeSpecifier = TypeSpecifier.fromXmlElement(elementChild, namespaces)
                elementChildTagNameQName == QName("urn:hl7-org:elm:r1", "source") -> obj.source = Expression.fromXmlElement(elementChild, namespaces)
                elementChildTagNameQName == QName("urn:hl7-org:elm:r1", "element") -> obj.element = Expression.fromXmlElement(elementChild, namespaces)
            }
        }
    }
    return obj
}

/**
 * namespaces and defaultNamespaces decide the prefix written for each QName, including the tag and
 * the optional xsi:type attribute that names ForEach.
 */
fun ForEach.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        attributes.put(
            qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces),
            qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "ForEach"), namespaces, defaultNamespaces)
        )
    }
    // A null field writes no attribute, so reading the result back restores it as null.
    localId?.let { attributes.put("localId", it) }
    locator?.let { attributes.put("locator", it) }
    resultTypeName?.let { attributes.put("resultTypeName", qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)) }
    scope?.let { attributes.put("scope", it) }
    // Children are written as annotations, resultTypeSpecifier, source, then element, each with
    // withXsiType false. The reader matches children by tag, not by position.
    val children = mutableListOf<XmlNode>()
    // Reads the backing field directly, so a null list writes no annotation children.
    _annotation?.let { it.forEach { item -> children.add(item.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) } }
    resultTypeSpecifier?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    source?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "source"), false, namespaces, defaultNamespaces)) }
    element?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "element"), false, namespaces, defaultNamespaces)) }
    return XmlNode.Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes,
        children
    )
}

/**
 * Keys are looked up by name. A value of the wrong JSON kind is skipped like a missing key, and
 * the type key has no effect on the result.
 */
fun ForEach.Companion.fromJsonObject(jsonObject: JsonObject): ForEach {
    val type = jsonObject["type"]
    when (type) {
        is JsonPrimitive -> if (type.isString) {
        }
        else -> {}
    }
    val obj = ForEach()
    With@ run {
        val jsonElement = jsonObject["localId"]
        when (jsonElement) {
            is JsonPrimitive -> {
                // JsonNull is itself a JsonPrimitive, so this check stops an explicit null from
                // being stored as text. A number or boolean is kept as its literal text.
                if (jsonElement !is JsonNull) {
                    obj.localId = jsonElement.content
                }
            }
            else -> {}
        }
    }
    With@ run {
        val jsonElement = jsonObject["locator"]
        when (jsonElement) {
            is JsonPrimitive -> {
                if (jsonElement !is JsonNull) {
                    obj.locator = jsonElement.content
                }
            }
            else -> {}
        }
    }
    With@ run {
        val jsonElement = jsonObject["resultTypeName"]
        when (jsonElement) {
            is JsonPrimitive -> {
                if (jsonElement !is JsonNull) {
                    obj.resultTypeName = jsonStringToQName(jsonElement.content)
                }
            }
            else -> {}
        }
    }
    With@ run {
        val jsonElement = jsonObject["scope"]
        when (jsonElement) {
            is JsonPrimitive -> {
                if (jsonElement !is JsonNull) {
                    obj.scope = jsonElement.content
                }
            }
            else -> {}
        }
    }
    With@ run {
        val jsonElement = jsonObject["annotation"]
        when (jsonElement) {
            is JsonArray -> {
                // Array entries that are not objects are skipped; objects are appended in array
                // order.
                jsonElement.forEach { jsonElement1 ->
                    when (jsonElement1) {
                        is JsonObject -> obj.annotation.add(CqlToElmBase.fromJsonObject(jsonElement1))
                        else -> {}
                    }
                }
            }
            else -> {}
        }
    }
    With@ run {
        val jsonElement = jsonObject["resultTypeSpecifier"]
        when (jsonElement) {
            is JsonObject -> {
                obj.resultTypeSpecifier = TypeSpecifier.fromJsonObject(jsonElement)
            }
            else -> {}
        }
    }
    With@ run {
        val jsonElement = jsonObject["source"]
        when (jsonElement) {
            is JsonObject -> {
                obj.source = Expression.fromJsonObject(jsonElement)
            }
            else -> {}
        }
    }
    With@ run {
        val jsonElement = jsonObject["element"]
        when (jsonElement) {
            is JsonObject -> {
                obj.element = Expression.fromJsonObject(jsonElement)
            }
            else -> {}
        }
    }
    return obj
}

/**
 * withType adds a type key of ForEach. Nested values are written with withType false, and null
 * scalar or nested fields are left out.
 */
fun ForEach.toJsonObject(withType: Boolean): JsonObject {
    val jsonMap = mutableMapOf<String, JsonElement>()
    if (withType) {
        jsonMap.put("type", JsonPrimitive("ForEach"))
    }
    localId?.let { jsonMap.put("localId", JsonPrimitive(it)) }
    locator?.let { jsonMap.put("locator", JsonPrimitive(it)) }
    // QName.toString gives {namespaceURI}localPart, for example {urn:hl7-org:elm:r1}ForEach, or
    // just the local part when the namespace is empty.
    resultTypeName?.let { jsonMap.put("resultTypeName", JsonPrimitive(it.toString())) }
    scope?.let { jsonMap.put("scope", JsonPrimitive(it)) }
    // Unlike the other fields, annotation is always written, as an empty array when the list is
    // null, so every output has this key.
    jsonMap.put("annotation", JsonArray(_annotation?.map { it.toJsonObject(false) } ?: listOf()))
    resultTypeSpecifier?.let { jsonMap.put("resultTypeSpecifier", it.toJsonObject(false)) }
    source?.let { jsonMap.put("source", it.toJsonObject(false)) }
    element?.let { jsonMap.put("element", it.toJsonObject(false)) }
    return JsonObject(jsonMap)
}
