/*
 * ToTime is an ELM unary expression, and the four extension functions below convert it to and from
 * XML nodes and JSON objects. Each with* method sets a field on the receiver and returns that same
 * object, so it changes the object rather than copying it. XML reading merges this element's
 * namespace declarations onto the parent's map, then matches child tags by qualified name in the
 * ELM namespace. XML writing emits attributes first, then the annotation, resultTypeSpecifier,
 * signature and operand children in that order. JSON reading takes a property only when it has the
 * expected JSON kind and skips anything else silently.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonArray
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
 * ToTime adds no state of its own. The overrides only narrow the return type so that chained with*
 * calls keep the ToTime type.
 */
@JsOnlyExport
open class ToTime : UnaryExpression() {

    override fun withLocalId(value: String?): ToTime {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): ToTime {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): ToTime {
        this.resultTypeName = value
        return this
    }

    /**
     * The given list is copied into a new mutable list, so later changes to the caller's list do
     * not reach this expression.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): ToTime {
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): ToTime {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): ToTime {
        this.signature = values.toMutableList()
        return this
    }

    override fun withOperand(value: Expression?): ToTime {
        this.operand = value
        return this
    }

    /**
     * Only the runtime type is checked before deferring to UnaryExpression, which holds all the
     * compared state; hashCode likewise returns the superclass hash unchanged, keeping the two
     * consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is ToTime) return false
        if (!super.equals(other)) return false
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        return result
    }

    companion object {}
}

public fun ToTime.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): ToTime {
    // A bare "xmlns" maps to key "" because substringAfter returns the given default when there is
    // no colon, and "xmlns:a" maps to "a". These entries are added after the parent's map, so a
    // local declaration overrides an inherited one.
    val namespaceOverrides = xmlElement.attributes.filterKeys { it == "xmlns" || it.startsWith("xmlns:") }.mapKeys { it.key.substringAfter(":", "") }
    val namespaces = namespacesFromParent + namespaceOverrides
    // This is the prefix bound to the XML Schema instance namespace, or null when no prefix is
    // bound to it.
    val xsiSchemaNamespacePrefix = namespaces.entries.find { (_, v) -> v == "http://www.w3.org/2001/XMLSchema-instance" }?.key
    // The xsi:type attribute is looked up but not used
    val xsiType = xsiSchemaNamespacePrefix?.let { xmlElement.attributes["$it:type"] }

    val result = ToTime()

    xmlElement.attributes["localId"]?.let { result.localId = it }
    xmlElement.attributes["locator"]?.let { result.locator = it }
    // The prefix in resultTypeName is resolved against the merged namespaces, so it must be
    // declared on this element or on an ancestor.
    xmlElement.attributes["resultTypeName"]?.let { result.resultTypeName = xmlAttributeValueToQName(it, namespaces) }

    for (child in xmlElement.children) {
        if (child is XmlNode.Element) {
            val elementQName = xmlAttributeValueToQName(child.tagName, namespaces)
            when(elementQName) {
                // Children are matched by resolved qualified name rather than by raw tag text.
                // Repeated annotation and signature elements append in document order, while a
                // repeated resultTypeSpecifier or operand keeps the last one. Other names and
                // non-element nodes are ignored.
                QName("urn:hl7-org:elm:r1", "annotation") -> result.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> result.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
                QName("urn:hl7-org:elm:r1", "signature") -> result.signature.add(TypeSpecifier.fromXmlElement(child, namespaces))
                QName("urn:hl7-org:elm:r1", "operand") -> result.operand = Expression.fromXmlElement(child, namespaces)
            }
        }
    }

    return result
}

public fun ToTime.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    var attributes = buildMap {
        if (withXsiType) {
            // With withXsiType set, an xsi:type attribute naming ToTime is written, and its prefix
            // comes from the supplied namespace maps.
            put(qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces),
                qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "ToTime"), namespaces, defaultNamespaces))
        }
        localId?.let { put("localId", it) }
        locator?.let { put("locator", it) }
        resultTypeName?.let { put("resultTypeName", qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)) }
    }

    var children = buildList {
            // Nested elements are written with withXsiType false. The backing fields _annotation
            // and _signature are read directly, and a null list writes no children.
            _annotation?.forEach {
                add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
            }
            resultTypeSpecifier?.let {
                add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
            }
            _signature?.forEach {
                add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces))
            }
            operand?.let {
                add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces))
            }
    }

    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

public fun ToTime.Companion.fromJsonObject(jsonObject: JsonObject): ToTime {
    // The type property is checked but not used
    when(jsonObject["type"]) {
        is JsonPrimitive -> {
            if ((jsonObject["type"] as JsonPrimitive).isString) {
            }
        }
        else -> {
        }
    }

    val result = ToTime()

    // Each scalar is copied only when it is a non-null JSON primitive, and anything else leaves
    // the default in place. content yields the text form, so a numeric localId of 5 becomes "5".
    when(jsonObject["localId"]) {
        is JsonPrimitive -> {
            if ((jsonObject["localId"] as JsonPrimitive) !is JsonNull) {
                result.localId = (jsonObject["localId"] as JsonPrimitive).content
            }
        }
        else -> {
        }
    }
    when(jsonObject["locator"]) {
        is JsonPrimitive -> {
            if ((jsonObject["locator"] as JsonPrimitive) !is JsonNull) {
                result.locator = (jsonObject["locator"] as JsonPrimitive).content
            }
        }
        else -> {
        }
    }
    when(jsonObject["resultTypeName"]) {
        is JsonPrimitive -> {
            if ((jsonObject["resultTypeName"] as JsonPrimitive) !is JsonNull) {
                // The text is parsed by jsonStringToQName; toJsonObject writes this field using
                // QName.toString().
                result.resultTypeName = jsonStringToQName((jsonObject["resultTypeName"] as JsonPrimitive).content)
            }
        }
        else -> {
        }
    }
    // Array entries that are not JSON objects are skipped. Objects are appended in order after
    // whatever the list already holds.
    when(jsonObject["annotation"]) {
        is JsonArray -> {
            for (element in jsonObject["annotation"] as JsonArray) {
                when(element) {
                    is JsonObject -> result.annotation.add(CqlToElmBase.fromJsonObject(element))
                    else -> {
                    }
                }
            }
        }
        else -> {
        }
    }
    // When resultTypeSpecifier, or operand below, is absent, null or not an object, the field
    // stays null.
    when(jsonObject["resultTypeSpecifier"]) {
        is JsonObject -> {
            result.resultTypeSpecifier = TypeSpecifier.fromJsonObject((jsonObject["resultTypeSpecifier"] as JsonObject))
        }
        else -> {
        }
    }
    when(jsonObject["signature"]) {
        is JsonArray -> {
            for (element in jsonObject["signature"] as JsonArray) {
                when(element) {
                    is JsonObject -> result.signature.add(TypeSpecifier.fromJsonObject(element))
                    else -> {
                    }
                }
            }
        }
        else -> {
        }
    }
    when(jsonObject["operand"]) {
        is JsonObject -> {
            result.operand = Expression.fromJsonObject((jsonObject["operand"] as JsonObject))
        }
        else -> {
        }
    }

    return result
}

public fun ToTime.toJsonObject(withType: Boolean): JsonObject {
    // Nested values are written with withType false, so only the top-level object can carry a
    // "type" property.
    var properties = buildMap {
        if (withType) {
            put("type", JsonPrimitive("ToTime"))
        }
        localId?.let { put("localId", JsonPrimitive(it)) }
        locator?.let { put("locator", JsonPrimitive(it)) }
        resultTypeName?.let { put("resultTypeName", JsonPrimitive(it.toString())) }
        // The annotation and signature keys are always written, as [] when the lists are null or
        // empty, while null scalar fields are left out entirely.
        put("annotation", JsonArray(
            _annotation?.map { it.toJsonObject(false) }.orEmpty())
        )
        resultTypeSpecifier?.let { put("resultTypeSpecifier", it.toJsonObject(false)) }
        put("signature", JsonArray(
            _signature?.map { it.toJsonObject(false) }.orEmpty())
        )
        operand?.let { put("operand", it.toJsonObject(false)) }
    }

    return JsonObject(properties)
}
