/*
 * Models an ELM Includes binary expression that may carry a DateTimePrecision, and converts it to
 * and from XML and JSON trees. The with* setters assign a field and return the same instance, so
 * calls can be chained. fromXmlElement and fromJsonObject build a fresh Includes from attributes
 * or scalar keys, then add nested annotation, resultTypeSpecifier, signature and operand values.
 * toXmlElement and toJsonObject write those fields back out, converting nested values through
 * their own serializers with the type marker turned off. Equality and hashing build on the
 * BinaryExpression fields and add precision.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.serializing.jsonStringToQName
import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName
import org.cqframework.cql.shared.serializing.XmlNode
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Includes : BinaryExpression() {
    companion object {
    }

    /**
     * Null means no precision was given. Both serializers then leave out the precision attribute
     * or key, and equals treats two nulls as equal.
     */
    var precision: DateTimePrecision? = null

    open fun withPrecision(value: DateTimePrecision?): Includes {
        this.precision = value
        return this
    }

    override fun withLocalId(value: String?): Includes {
        localId = value
        return this
    }

    override fun withLocator(value: String?): Includes {
        locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Includes {
        resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): Includes {
        // toMutableList builds a new list, so later changes to the caller's list do not reach this
        // instance.
        annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Includes {
        resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): Includes {
        signature = values.toMutableList()
        return this
    }

    override fun withOperand(values: List<Expression>): Includes {
        operand = values.toMutableList()
        return this
    }

    /**
     * Compares the inherited fields through super.equals first, then precision; a non-Includes
     * argument is unequal at once.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Includes) {
            return false
        }
        if (!super.equals(other)) {
            return false
        }
        if (precision != other.precision) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result: Int = 0
        result = super.hashCode()
        // A null precision adds 0, so two instances that are equal with no precision also hash the
        // same, which keeps hashCode consistent with equals.
        result = 31 * result + (precision?.hashCode() ?: 0)
        return result
    }
}

fun Includes.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Includes {
    // Adds this element's xmlns declarations on top of the parent's map, and right-hand entries
    // win. A bare "xmlns" becomes the key "" because substringAfter returns the default when there
    // is no colon, and "xmlns:a" becomes "a". So a child that redeclares "a" overrides the
    // parent's binding.
    val namespaces = (namespacesFromParent + xmlElement.attributes.filterKeys { it == "xmlns" || it.startsWith("xmlns:") }
            .mapKeys { it.key.substringAfter(":", "") }.toMap())
    // xsi:type, if given, is looked up but not yet checked against this type
    val xsiNamespaceName = namespaces.entries.find { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
    val xsiType = xsiNamespaceName?.let { xmlElement.attributes[it + ":type"] }
    if (xsiType != null) {
        // TODO: Check that xsiType is same or derived from the element name
    }
    val ret = Includes()
    xmlElement.attributes["localId"]?.let { attr -> ret.localId = attr }
    xmlElement.attributes["locator"]?.let { attr -> ret.locator = attr }
    // The attribute text is a prefixed name, so it is resolved against the merged map that
    // includes this element's own declarations.
    xmlElement.attributes["resultTypeName"]?.let { attr -> ret.resultTypeName = xmlAttributeValueToQName(attr, namespaces) }
    xmlElement.attributes["precision"]?.let { attr -> ret.precision = attr.let {
        org.hl7.elm.r1.DateTimePrecision.fromValue(it)
    } }
    // Each child tag is resolved to a QName and matched in the ELM r1 namespace. Annotation,
    // signature and operand children are appended in document order. With repeated
    // resultTypeSpecifier children the last one wins. Children with any other name are handed back
    // from the lambda and so never reach ret.
    xmlElement.children.filterIsInstance<XmlNode.Element>().mapNotNull { elementChild ->
        val elementQName = xmlAttributeValueToQName(elementChild.tagName, namespaces)
        when (elementQName) {
            QName("urn:hl7-org:elm:r1", "annotation") -> {
                ret.annotation.add(org.hl7.cql_annotations.r1.CqlToElmBase.fromXmlElement(elementChild, namespaces))
                null
            }
            QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> {
                ret.resultTypeSpecifier = org.hl7.elm.r1.TypeSpecifier.fromXmlElement(elementChild, namespaces)
                null
            }
            QName("urn:hl7-org:elm:r1", "signature") -> {
                ret.signature.add(org.hl7.elm.r1.TypeSpecifier.fromXmlElement(elementChild, namespaces))
                null
            }
            QName("urn:hl7-org:elm:r1", "operand") -> {
                ret.operand.add(org.hl7.elm.r1.Expression.fromXmlElement(elementChild, namespaces))
                null
            }
            else -> elementChild
        }
    }
    return ret
}

/**
 * When withXsiType is true an xsi:type attribute names this element as Includes. This lets a
 * reader tell the concrete type when the tag name alone does not.
 */
fun Includes.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] =
                qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Includes"), namespaces, defaultNamespaces)
    }
    this.localId?.let { attributes["localId"] = it }
    this.locator?.let { attributes["locator"] = it }
    this.resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
    this.precision?.let { attributes["precision"] = it.let { it.value()
} }
    val children = mutableListOf<XmlNode>()
    // The underscore backing lists may be null, in which case nothing is written. Children come
    // out in a fixed order: annotations, resultTypeSpecifier, signatures, operands.
    this._annotation?.forEach {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
    }
    this.resultTypeSpecifier?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
    }
    this._signature?.forEach {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces))
    }
    this._operand?.forEach {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces))
    }
    // The tag QName is turned into its prefixed text with the same namespace maps used for the
    // attributes.
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

/**
 * Scalar keys are copied only when their value is a non-null primitive. An object or array under
 * those keys is skipped without error, and the field stays null.
 */
fun Includes.Companion.fromJsonObject(jsonObject: JsonObject): Includes {
    jsonObject["type"]?.let { if (it is JsonPrimitive && it.isString) it } // TODO: check that JSON type is same or derived from the element name
    val ret = Includes()
    jsonObject["localId"]?.let { el ->
        if (el !is JsonNull && el is JsonPrimitive) {
            ret.localId = el.content
        }
    }
    jsonObject["locator"]?.let { el ->
        if (el !is JsonNull && el is JsonPrimitive) {
            ret.locator = el.content
        }
    }
    jsonObject["resultTypeName"]?.let { el ->
        if (el !is JsonNull && el is JsonPrimitive) {
            // JSON carries resultTypeName as one string, so jsonStringToQName parses it without
            // any namespace map, unlike the XML path.
            ret.resultTypeName = jsonStringToQName(el.content)
        }
    }
    jsonObject["precision"]?.let { el ->
        if (el !is JsonNull && el is JsonPrimitive) {
            ret.precision = el.content.let {
                org.hl7.elm.r1.DateTimePrecision.fromValue(it)
            }
        }
    }
    // Only array values are read here, and array entries that are not objects are dropped. For
    // example, [ {..}, 3 ] adds just one annotation.
    jsonObject["annotation"]?.let { element ->
        if (element is JsonArray) {
            element.forEach {
                if (it is JsonObject) {
                    ret.annotation.add(org.hl7.cql_annotations.r1.CqlToElmBase.fromJsonObject(it))
} }
        }
    }
    jsonObject["resultTypeSpecifier"]?.let { element ->
        if (element is JsonObject) {
            ret.resultTypeSpecifier = org.hl7.elm.r1.TypeSpecifier.fromJsonObject(element)
        }
    }
    jsonObject["signature"]?.let { element ->
        if (element is JsonArray) {
            element.forEach {
                if (it is JsonObject) {
                    ret.signature.add(org.hl7.elm.r1.TypeSpecifier.fromJsonObject(it))
} }
        }
    }
    jsonObject["operand"]?.let { element ->
        if (element is JsonArray) {
            element.forEach {
                if (it is JsonObject) {
                    ret.operand.add(org.hl7.elm.r1.Expression.fromJsonObject(it))
} }
        }
    }
    return ret
}

/**
 * Scalar keys appear only when the field is non-null. The annotation, signature and operand keys
 * are always present and hold an empty array when the backing list is null.
 */
fun Includes.toJsonObject(withType: Boolean): JsonObject {
    val map = mutableMapOf<String, JsonElement>()
    if (withType) {
        map["type"] = JsonPrimitive("Includes")
    }
    this.localId?.let { map["localId"] = JsonPrimitive(it) }
    this.locator?.let { map["locator"] = JsonPrimitive(it) }
    // QName.toString gives the "{namespaceURI}localPart" form, or just the local part when there
    // is no namespace.
    this.resultTypeName?.let { map["resultTypeName"] = JsonPrimitive(it.toString()) }
    this.precision?.let { map["precision"] = JsonPrimitive(it.let { it.value()
}) }
    map["annotation"] = JsonArray(this._annotation?.map {
        it.toJsonObject(false)
} ?: listOf())
    this.resultTypeSpecifier?.let {
        map["resultTypeSpecifier"] = it.toJsonObject(false)
    }
    map["signature"] = JsonArray(this._signature?.map {
        it.toJsonObject(false)
} ?: listOf())
    map["operand"] = JsonArray(this._operand?.map {
        it.toJsonObject(false)
} ?: listOf())
    return JsonObject(map)
}
