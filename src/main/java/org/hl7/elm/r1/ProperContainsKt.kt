/*
 * Converts a ProperContains expression node to and from XML elements and JSON objects, as
 * extension functions on the class and its companion. Reading builds a new ProperContains and
 * copies the scalar attributes first. It then sets or appends child nodes by name (annotation,
 * resultTypeSpecifier, signature, operand), handing each child to the fromXmlElement or
 * fromJsonObject of that child's type. Writing follows the same order: scalars, then annotation,
 * resultTypeSpecifier, signature and operand. Namespace maps built while reading are passed down,
 * so nested children can resolve prefixes declared on any ancestor.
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

fun ProperContains.Companion.fromXmlElement(xmlElement: Element, namespacesFromParent: Map<String, String>): ProperContains {
    // Collects the xmlns declarations on this element, keyed by prefix; for example xmlns:a="x"
    // becomes a -> x, while a bare xmlns has no colon and so gets the empty-string key.
    val namespaceOverrides = xmlElement.attributes.filterKeys { it == "xmlns" || it.startsWith("xmlns:") }.mapKeys { it.key.substringAfter(":", "") }
    // Map plus lets a prefix declared on this element override the same prefix inherited from the
    // parent.
    val namespaces = namespacesFromParent + namespaceOverrides


    namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key?.let { xsiPrefix ->
        xmlElement.attributes["$xsiPrefix:type"]?.let { }
    }
    return ProperContains().also { result ->
        xmlElement.attributes["localId"]?.let { result.localId = it }
        xmlElement.attributes["locator"]?.let { result.locator = it }
        // resultTypeName is written as a prefixed name, so it is resolved against the combined
        // namespace map rather than stored literally.
        xmlElement.attributes["resultTypeName"]?.let { result.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
        xmlElement.attributes["precision"]?.let { result.precision = DateTimePrecision.fromValue(it) }
        // Non-element children such as text are ignored, and elements whose qualified name matches
        // none of the four branches are skipped without error.
        xmlElement.children.forEach { childNode ->
            when (childNode) {
                is Element -> {
                    // Resolving the tag to a namespace URI lets children match whatever prefix the
                    // document binds to the ELM namespace.
                    val tagName = xmlAttributeValueToQName(childNode.tagName, namespaces)
                    when (tagName) {
                        // Repeated annotation, signature and operand children accumulate in
                        // document order through +=, whereas a second resultTypeSpecifier replaces
                        // the first.
                        QName("urn:hl7-org:elm:r1", "annotation") -> result.annotation += CqlToElmBase.fromXmlElement(childNode, namespaces)
                        QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> result.resultTypeSpecifier = TypeSpecifier.fromXmlElement(childNode, namespaces)
                        QName("urn:hl7-org:elm:r1", "signature") -> result.signature += TypeSpecifier.fromXmlElement(childNode, namespaces)
                        QName("urn:hl7-org:elm:r1", "operand") -> result.operand += Expression.fromXmlElement(childNode, namespaces)
                    }
                }
                else -> {}
            }
        }
    }
}

/**
 * When withXsiType is true, an xsi:type attribute naming ProperContains is added so a reader can
 * tell the concrete subtype; every nested child is written with false.
 */
fun ProperContains.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): Element {
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] =
            qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "ProperContains"), namespaces, defaultNamespaces)
    }
    this.localId?.let { attributes["localId"] = it }
    this.locator?.let { attributes["locator"] = it }
    this.resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
    this.precision?.let { attributes["precision"] = it.value() }
    val children = mutableListOf<XmlNode>()
    // The backing lists are nullable and read directly; a null list emits no child elements for
    // that name.
    this._annotation?.forEach {
        children += it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)
    }
    this.resultTypeSpecifier?.let {
        children += it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)
    }
    this._signature?.forEach {
        children += it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces)
    }
    this._operand?.forEach {
        children += it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces)
    }
    // The element's own tag is converted to its prefixed form with the same namespace maps used
    // for the attributes.
    return Element(
        tagName = qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes = attributes,
        children = children
    )
}

/**
 * A field is copied only when its key is present with the expected JSON shape. A JSON null or
 * non-primitive scalar, or a list value that is not an array, leaves the default unchanged. Array
 * entries that are not objects are dropped.
 */
fun ProperContains.Companion.fromJsonObject(jsonObject: JsonObject): ProperContains {
    val typeValue = jsonObject["type"]
    if (typeValue == null || typeValue !is JsonPrimitive || !typeValue.isString) {
    }
    return ProperContains().also { result ->
        jsonObject["localId"]?.let { if (it is JsonPrimitive && it !is JsonNull) result.localId = it.content }
        jsonObject["locator"]?.let { if (it is JsonPrimitive && it !is JsonNull) result.locator = it.content }
        // The string content is parsed into a QName by jsonStringToQName instead of being resolved
        // against namespace prefixes as in XML.
        jsonObject["resultTypeName"]?.let { if (it is JsonPrimitive && it !is JsonNull) result.resultTypeName = jsonStringToQName(it.content) }
        jsonObject["precision"]?.let { if (it is JsonPrimitive && it !is JsonNull) result.precision = DateTimePrecision.fromValue(it.content) }
        // Each object in the array is decoded by the annotation type's own fromJsonObject and
        // appended in array order.
        jsonObject["annotation"]?.let { if (it is JsonArray) it.forEach {
            if (it is JsonObject) result.annotation += CqlToElmBase.fromJsonObject(it)
        } }
        jsonObject["resultTypeSpecifier"]?.let { if (it is JsonObject) result.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it) }
        jsonObject["signature"]?.let { if (it is JsonArray) it.forEach {
            if (it is JsonObject) result.signature += TypeSpecifier.fromJsonObject(it)
        } }
        jsonObject["operand"]?.let { if (it is JsonArray) it.forEach {
            if (it is JsonObject) result.operand += Expression.fromJsonObject(it)
        } }
    }
}

/**
 * When withType is true, a "type" discriminator naming ProperContains is added; nested objects are
 * always written without one.
 */
fun ProperContains.toJsonObject(withType: Boolean): JsonObject {
    return JsonObject(mutableMapOf<String, JsonElement>().also { result ->
        if (withType) {
            result["type"] = JsonPrimitive("ProperContains")
        }
        this.localId?.let { result["localId"] = JsonPrimitive(it) }
        this.locator?.let { result["locator"] = JsonPrimitive(it) }
        // QName.toString yields the {namespaceURI}localPart form, or just the local part when the
        // namespace is empty.
        this.resultTypeName?.let { result["resultTypeName"] = JsonPrimitive(it.toString()) }
        this.precision?.let { result["precision"] = JsonPrimitive(it.value()) }
        // List fields are always written as arrays, so a null backing list becomes [] instead of a
        // missing key, unlike absent scalars and resultTypeSpecifier, which are omitted.
        result["annotation"] = JsonArray((this._annotation?.map {
            it.toJsonObject(false)
        }).orEmpty())
        this.resultTypeSpecifier?.let { result["resultTypeSpecifier"] = it.toJsonObject(false) }
        result["signature"] = JsonArray((this._signature?.map {
            it.toJsonObject(false)
        }).orEmpty())
        result["operand"] = JsonArray((this._operand?.map {
            it.toJsonObject(false)
        }).orEmpty())
    })
}
