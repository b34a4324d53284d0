/*
 * Converts a Successor expression node to and from generic XML element trees and JSON objects,
 * alongside the class's chainable with* setters. Reading XML merges the element's namespace
 * declarations into the parent's scope, then copies attributes and recognised ELM child elements
 * onto a fresh instance, passing the merged scope down to nested readers. Writing XML or JSON
 * emits the same fields in a fixed order and delegates each nested value to its own type's
 * converter. The JSON reader and writer use the same keys as the XML attribute and child names.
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
import kotlin.collections.List
import org.cqframework.cql.shared.JsOnlyExport

/**
 * Successor adds no state of its own. The overrides only narrow the return type so that chained
 * with* calls keep the Successor type.
 */
@JsOnlyExport
open class Successor : UnaryExpression() {

    override fun withLocalId(value: String?): Successor {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): Successor {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Successor {
        this.resultTypeName = value
        return this
    }

    /**
     * Copies the given list into a new mutable list, so later changes to the caller's list do not
     * reach this node.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): Successor {
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Successor {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): Successor {
        this.signature = values.toMutableList()
        return this
    }

    override fun withOperand(value: Expression?): Successor {
        this.operand = value
        return this
    }

    /**
     * Any Successor, including a subclass instance, passes the type check; the field comparison is
     * left entirely to the superclass.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Successor) return false
        if (!super.equals(other)) return false
        return true
    }

    /**
     * Uses only the superclass hash, matching equals, which compares no extra fields.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        return result
    }

    companion object {}
}

/**
 * namespacesFromParent maps prefixes to URIs in scope at the parent; the merged map is handed to
 * every child reader so nested QNames resolve in the same scope.
 */
fun Successor.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Successor {
    // Turns xmlns declarations into prefix-to-URI pairs: a bare xmlns gets the empty key for the
    // default namespace, and xmlns:t="urn:x" yields "t" to "urn:x".
    val namespaceOverrides = xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }.map { val key = it.key.substringAfter(":", ""); val value = it.value; key to value }.toMap()
    // Map plus lets the right side win, so a prefix redeclared on this element overrides the
    // parent's binding.
    val namespaces = namespacesFromParent + namespaceOverrides
    val xsiTypeAttr = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key.let { prefix -> if (prefix != null) xmlElement.attributes.get("${prefix}:type") else null }
    val rtn = Successor()
    val localId = xmlElement.attributes.get("localId")
    if (localId != null) {
        rtn.localId = localId
    }
    val locator = xmlElement.attributes.get("locator")
    if (locator != null) {
        rtn.locator = locator
    }
    val resultTypeName = xmlElement.attributes.get("resultTypeName")
    if (resultTypeName != null) {
        rtn.resultTypeName = xmlAttributeValueToQName(resultTypeName, namespaces)
    }
    // Tags are resolved to QNames and matched in the ELM namespace; text nodes and unknown tags
    // are skipped. Repeated annotation or signature children append in document order, while a
    // repeated resultTypeSpecifier or operand keeps the last one.
    for (childElement in xmlElement.children) {
        if (childElement is XmlNode.Element) {
            val localPart = xmlAttributeValueToQName(childElement.tagName, namespaces)
            if (localPart == QName("urn:hl7-org:elm:r1", "annotation")) {
                rtn.annotation.add(CqlToElmBase.fromXmlElement(childElement, namespaces))
                continue
            }
            if (localPart == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
                rtn.resultTypeSpecifier = TypeSpecifier.fromXmlElement(childElement, namespaces)
                continue
            }
            if (localPart == QName("urn:hl7-org:elm:r1", "signature")) {
                rtn.signature.add(TypeSpecifier.fromXmlElement(childElement, namespaces))
                continue
            }
            if (localPart == QName("urn:hl7-org:elm:r1", "operand")) {
                rtn.operand = Expression.fromXmlElement(childElement, namespaces)
                continue
            }
        }
    }
    return rtn
}

/**
 * When withXsiType is true, adds an xsi:type attribute naming Successor in the ELM namespace, with
 * prefixes chosen through namespaces and defaultNamespaces.
 */
fun Successor.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val shouldWriteXsiType = withXsiType
    val attributes = mutableMapOf<String, String>()
    if (shouldWriteXsiType) {
        attributes.put(qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces), qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Successor"), namespaces, defaultNamespaces))
    }
    localId?.let { attributes.put("localId", it) }
    locator?.let { attributes.put("locator", it) }
    resultTypeName?.let { attributes.put("resultTypeName", qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)) }
    // Children are written as annotation, resultTypeSpecifier, signature, then operand, and each
    // nested call gets withXsiType false.
    val children: MutableList<XmlNode> = mutableListOf()
    // The backing list is read through a safe call, so a null list writes no annotation children.
    _annotation?.forEach { value -> children.add(value.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
    resultTypeSpecifier?.let { value -> children.add(value.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    _signature?.forEach { value -> children.add(value.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces)) }
    operand?.let { value -> children.add(value.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces)) }
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

/**
 * Missing keys or values of the wrong JSON shape leave the field at its default rather than
 * failing; a numeric localId 5 is a JsonPrimitive and is stored as the string "5".
 */
fun Successor.Companion.fromJsonObject(jsonObject: JsonObject): Successor {
    val type = jsonObject.get("type")
    run {
        if (type is JsonPrimitive) {
            if (type.isString) {
            }
        }
    }
    val rtn = Successor()
    val localId = jsonObject.get("localId")
    run {
        if (localId is JsonPrimitive) {
            // JsonNull is itself a JsonPrimitive whose content is the text "null", so this check
            // keeps a JSON null from being stored as that text.
            if (localId !is JsonNull) {
                rtn.localId = localId.content
            }
        }
    }
    val locator = jsonObject.get("locator")
    run {
        if (locator is JsonPrimitive) {
            if (locator !is JsonNull) {
                rtn.locator = locator.content
            }
        }
    }
    val resultTypeName = jsonObject.get("resultTypeName")
    run {
        if (resultTypeName is JsonPrimitive) {
            if (resultTypeName !is JsonNull) {
                // toJsonObject writes this field with QName.toString, which gives the form
                // {namespaceURI}localPart.
                rtn.resultTypeName = jsonStringToQName(resultTypeName.content)
            }
        }
    }
    val annotation = jsonObject.get("annotation")
    run {
        // Array items that are not JSON objects are dropped without error.
        if (annotation is JsonArray) {
            for (item0 in annotation) {
                if (item0 is JsonObject) {
                    rtn.annotation.add(CqlToElmBase.fromJsonObject(item0))
                }
            }
        }
    }
    val resultTypeSpecifier = jsonObject.get("resultTypeSpecifier")
    run {
        if (resultTypeSpecifier is JsonObject) {
            rtn.resultTypeSpecifier = TypeSpecifier.fromJsonObject(resultTypeSpecifier)
        }
    }
    val signature = jsonObject.get("signature")
    run {
        if (signature is JsonArray) {
            for (item0 in signature) {
                if (item0 is JsonObject) {
                    rtn.signature.add(TypeSpecifier.fromJsonObject(item0))
                }
            }
        }
    }
    val operand = jsonObject.get("operand")
    run {
        if (operand is JsonObject) {
            rtn.operand = Expression.fromJsonObject(operand)
        }
    }
    return rtn
}

/**
 * withType adds "type": "Successor", while nested values are always written without a type key.
 * Null scalar fields are omitted, but annotation and signature are always present, as empty arrays
 * when the list is null or empty.
 */
fun Successor.toJsonObject(withType: Boolean): JsonObject {
    val map: MutableMap<String, JsonElement> = mutableMapOf()
    if (withType) {
        map["type"] = JsonPrimitive("Successor")
    }
    localId?.let { map["localId"] = JsonPrimitive(it) }
    locator?.let { map["locator"] = JsonPrimitive(it) }
    resultTypeName?.let { map["resultTypeName"] = JsonPrimitive(it.toString()) }
    run {
        val items: MutableList<JsonElement> = mutableListOf()
        _annotation?.forEach { value ->
            items.add(value.toJsonObject(false))
        }
        map["annotation"] = JsonArray(items)
    }
    resultTypeSpecifier?.let { map["resultTypeSpecifier"] = it.toJsonObject(false) }
    run {
        val items: MutableList<JsonElement> = mutableListOf()
        _signature?.forEach { value ->
            items.add(value.toJsonObject(false))
        }
        map["signature"] = JsonArray(items)
    }
    operand?.let { map["operand"] = it.toJsonObject(false) }
    return JsonObject(map)
}
