/*
 * Defines the DateTime node of the ELM tree, converts it to and from XML element trees, and
 * converts it to and from kotlinx JSON objects. The class holds eight nullable operand
 * expressions, chainable setters, and value-based equals and hashCode. The readers start from an
 * empty DateTime and fill only the fields whose XML child or JSON key is present, leaving every
 * other field at its default. The writers emit the inherited attributes first, then annotation,
 * resultTypeSpecifier and signature, then the operands from year to timezoneOffset. Each nested
 * value is written with its type flag set to false, and null operands are left out.
 */
package org.hl7.elm.r1

import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement
import javax.xml.namespace.QName
import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

/**
 * Operator expression built from year, month, day, hour, minute, second, millisecond and
 * timezoneOffset operands; each may be null.
 */
@JsOnlyExport
open class DateTime : OperatorExpression() {
    /**
     * Each operand is an Expression subtree or null; a null operand makes no XML child or JSON
     * key, and a missing child or key leaves it null when read back.
     */
    var year: Expression? = null
    var month: Expression? = null
    var day: Expression? = null
    var hour: Expression? = null
    var minute: Expression? = null
    var second: Expression? = null
    var millisecond: Expression? = null
    var timezoneOffset: Expression? = null

    /**
     * Each overridden with-method narrows the return type to DateTime, so a chain such as
     * DateTime().withLocalId("a").withYear(y) keeps the DateTime setters available.
     */
    override fun withLocalId(value: String?): DateTime {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): DateTime {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): DateTime {
        this.resultTypeName = value
        return this
    }

    /**
     * toMutableList copies values into a new list, so later changes to the caller's list do not
     * reach this node.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): DateTime {
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): DateTime {
        this.resultTypeSpecifier = value
        return this
    }

    /**
     * Like withAnnotation, this copies values into a new mutable list rather than keeping the
     * caller's list.
     */
    override fun withSignature(values: List<TypeSpecifier>): DateTime {
        this.signature = values.toMutableList()
        return this
    }

    /**
     * Operand setters are open and chainable; DateTime().withYear(y).withMonth(m) leaves day
     * through timezoneOffset null.
     */
    open fun withYear(value: Expression?): DateTime {
        this.year = value
        return this
    }

    open fun withMonth(value: Expression?): DateTime {
        this.month = value
        return this
    }

    open fun withDay(value: Expression?): DateTime {
        this.day = value
        return this
    }

    open fun withHour(value: Expression?): DateTime {
        this.hour = value
        return this
    }

    open fun withMinute(value: Expression?): DateTime {
        this.minute = value
        return this
    }

    open fun withSecond(value: Expression?): DateTime {
        this.second = value
        return this
    }

    open fun withMillisecond(value: Expression?): DateTime {
        this.millisecond = value
        return this
    }

    open fun withTimezoneOffset(value: Expression?): DateTime {
        this.timezoneOffset = value
        return this
    }

    /**
     * The is-check accepts subclass instances, and super.equals compares the inherited fields.
     * Each operand is then compared with ==, so two null operands match and non-null ones use
     * Expression.equals.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is DateTime) return false
        if (!super.equals(other)) return false
        if (this.year != other.year) return false
        if (this.month != other.month) return false
        if (this.day != other.day) return false
        if (this.hour != other.hour) return false
        if (this.minute != other.minute) return false
        if (this.second != other.second) return false
        if (this.millisecond != other.millisecond) return false
        if (this.timezoneOffset != other.timezoneOffset) return false
        return true
    }

    /**
     * Uses the same fields as equals; a null field counts as 0.
     */
    override fun hashCode(): Int {
        // Starting from the inherited hash, each operand is folded in with the multiplier 31 in
        // the same order as equals. If super.hashCode() is 1 and every operand is null, the result
        // is 31^8 wrapped into Int arithmetic.
        var result = super.hashCode()
        result = 31 * result + (this.year?.hashCode() ?: 0)
        result = 31 * result + (this.month?.hashCode() ?: 0)
        result = 31 * result + (this.day?.hashCode() ?: 0)
        result = 31 * result + (this.hour?.hashCode() ?: 0)
        result = 31 * result + (this.minute?.hashCode() ?: 0)
        result = 31 * result + (this.second?.hashCode() ?: 0)
        result = 31 * result + (this.millisecond?.hashCode() ?: 0)
        result = 31 * result + (this.timezoneOffset?.hashCode() ?: 0)
        return result
    }

    /**
     * An empty companion lets the two reader extensions be called as DateTime.fromXmlElement(...)
     * and DateTime.fromJsonObject(...).
     */
    companion object
}

fun DateTime.Companion.fromXmlElement(xmlElement: org.cqframework.cql.shared.serializing.XmlNode.Element, namespacesFromParent: Map<String, String>): org.hl7.elm.r1.DateTime {
    // Handle namespace overrides
    val namespaceOverrides = xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }.map { it.key.substringAfter(":", "") to it.value }.toMap()
    // With map plus, declarations on this element replace inherited ones that use the same prefix.
    // The merged map is then used for this element's attributes and passed down to every child.
    val namespaces = namespacesFromParent + namespaceOverrides


    // Look up the xsi:type attribute
    val supertype = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }
    val typeNameValue = supertype?.let {xmlElement.attributes["${it.key}:type"] }

    val result = org.hl7.elm.r1.DateTime()

    // Attributes are copied only when present, so an absent localId, locator or resultTypeName
    // stays at its default.
    val localIdAttribute = xmlElement.attributes["localId"]
    if (localIdAttribute != null) {
        result.localId = localIdAttribute
    }
    val locatorAttribute = xmlElement.attributes["locator"]
    if (locatorAttribute != null) {
        result.locator = locatorAttribute
    }
    val resultTypeNameAttribute = xmlElement.attributes["resultTypeName"]
    if (resultTypeNameAttribute != null) {
        // The prefix in the value is resolved against the merged map, so a prefix declared on this
        // same element is found.
        result.resultTypeName = org.cqframework.cql.shared.serializing.xmlAttributeValueToQName(resultTypeNameAttribute, namespaces)
    }
    // Only element children are examined; any other node kind is skipped. Each tag is turned into
    // a QName and matched against names in the ELM namespace, so unknown or foreign tags are
    // ignored. Because of this, the order of children does not matter.
    xmlElement.children.forEach { childNode ->
        if (childNode is org.cqframework.cql.shared.serializing.XmlNode.Element) {
            val tagName = org.cqframework.cql.shared.serializing.xmlAttributeValueToQName(childNode.tagName, namespaces)
            if (tagName == javax.xml.namespace.QName("urn:hl7-org:elm:r1", "annotation")) {
                // annotation and signature children are appended in document order, so repeated
                // children build a list.
                result.annotation.add(org.hl7.cql_annotations.r1.CqlToElmBase.fromXmlElement(childNode, namespaces))
            }
            else if (tagName == javax.xml.namespace.QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
                // Single-valued fields are overwritten, so if resultTypeSpecifier or an operand
                // appears twice, the last one wins.
                result.resultTypeSpecifier = org.hl7.elm.r1.TypeSpecifier.fromXmlElement(childNode, namespaces)
            }
            else if (tagName == javax.xml.namespace.QName("urn:hl7-org:elm:r1", "signature")) {
                result.signature.add(org.hl7.elm.r1.TypeSpecifier.fromXmlElement(childNode, namespaces))
            }
            else if (tagName == javax.xml.namespace.QName("urn:hl7-org:elm:r1", "year")) {
                // Every operand is parsed by Expression.fromXmlElement with the merged namespaces,
                // so prefixes declared further up still resolve inside the subtree.
                result.year = org.hl7.elm.r1.Expression.fromXmlElement(childNode, namespaces)
            }
            else if (tagName == javax.xml.namespace.QName("urn:hl7-org:elm:r1", "month")) {
                result.month = org.hl7.elm.r1.Expression.fromXmlElement(childNode, namespaces)
            }
            else if (tagName == javax.xml.namespace.QName("urn:hl7-org:elm:r1", "day")) {
                result.day = org.hl7.elm.r1.Expression.fromXmlElement(childNode, namespaces)
            }
            else if (tagName == javax.xml.namespace.QName("urn:hl7-org:elm:r1", "hour")) {
                result.hour = org.hl7.elm.r1.Expression.fromXmlElement(childNode, namespaces)
            }
            else if (tagName == javax.xml.namespace.QName("urn:hl7-org:elm:r1", "minute")) {
                result.minute = org.hl7.elm.r1.Expression.fromXmlElement(childNode, namespaces)
            }
            else if (tagName == javax.xml.namespace.QName("urn:hl7-org:elm:r1", "second")) {
                result.second = org.hl7.elm.r1.Expression.fromXmlElement(childNode, namespaces)
            }
            else if (tagName == javax.xml.namespace.QName("urn:hl7-org:elm:r1", "millisecond")) {
                result.millisecond = org.hl7.elm.r1.Expression.fromXmlElement(childNode, namespaces)
            }
            else if (tagName == javax.xml.namespace.QName("urn:hl7-org:elm:r1", "timezoneOffset")) {
                result.timezoneOffset = org.hl7.elm.r1.Expression.fromXmlElement(childNode, namespaces)
            }
        }
    }
    return result
}

/**
 * The caller supplies tagName, so the parent chooses this element's name. Prefixes for names and
 * attribute values come from qNameToXmlAttributeValue with namespaces and defaultNamespaces.
 */
fun DateTime.toXmlElement(tagName: javax.xml.namespace.QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): org.cqframework.cql.shared.serializing.XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    // When requested, a type attribute in the XML Schema instance namespace names DateTime in the
    // ELM namespace, and both parts are turned into prefixed strings.
    if (withXsiType == true) {
        attributes[org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(javax.xml.namespace.QName("urn:hl7-org:elm:r1", "DateTime"), namespaces, defaultNamespaces)
    }
    if (this.localId != null) {
        // The !! follows a null check on the same property; resultTypeName below follows the same
        // pattern.
        attributes["localId"] = this.localId!!
    }
    if (this.locator != null) {
        attributes["locator"] = this.locator!!
    }
    if (this.resultTypeName != null) {
        attributes["resultTypeName"] = org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(this.resultTypeName!!, namespaces, defaultNamespaces)
    }
    // Children are added in a fixed order: annotation, resultTypeSpecifier, signature, then year
    // through timezoneOffset.
    val children = mutableListOf<org.cqframework.cql.shared.serializing.XmlNode>(
    )
    // The backing lists may be null; ?. then adds no children instead of throwing.
    this._annotation?.forEach {
        // Nested values are written with withXsiType false, and each wrapper element's name
        // identifies which field it holds.
        children.add(it.toXmlElement(javax.xml.namespace.QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)
        )

    }
    if (this.resultTypeSpecifier != null) {
        children.add(this.resultTypeSpecifier!!.toXmlElement(javax.xml.namespace.QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)
        )

    }
    this._signature?.forEach {
        children.add(it.toXmlElement(javax.xml.namespace.QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces)
        )

    }
    // Null operands produce no element, which matches the reader leaving absent operands null.
    if (this.year != null) {
        children.add(this.year!!.toXmlElement(javax.xml.namespace.QName("urn:hl7-org:elm:r1", "year"), false, namespaces, defaultNamespaces)
        )

    }
    if (this.month != null) {
        children.add(this.month!!.toXmlElement(javax.xml.namespace.QName("urn:hl7-org:elm:r1", "month"), false, namespaces, defaultNamespaces)
        )

    }
    if (this.day != null) {
        children.add(this.day!!.toXmlElement(javax.xml.namespace.QName("urn:hl7-org:elm:r1", "day"), false, namespaces, defaultNamespaces)
        )

    }
    if (this.hour != null) {
        children.add(this.hour!!.toXmlElement(javax.xml.namespace.QName("urn:hl7-org:elm:r1", "hour"), false, namespaces, defaultNamespaces)
        )

    }
    if (this.minute != null) {
        children.add(this.minute!!.toXmlElement(javax.xml.namespace.QName("urn:hl7-org:elm:r1", "minute"), false, namespaces, defaultNamespaces)
        )

    }
    if (this.second != null) {
        children.add(this.second!!.toXmlElement(javax.xml.namespace.QName("urn:hl7-org:elm:r1", "second"), false, namespaces, defaultNamespaces)
        )

    }
    if (this.millisecond != null) {
        children.add(this.millisecond!!.toXmlElement(javax.xml.namespace.QName("urn:hl7-org:elm:r1", "millisecond"), false, namespaces, defaultNamespaces)
        )

    }
    if (this.timezoneOffset != null) {
        children.add(this.timezoneOffset!!.toXmlElement(javax.xml.namespace.QName("urn:hl7-org:elm:r1", "timezoneOffset"), false, namespaces, defaultNamespaces)
        )

    }
    // The element is built from the prefixed tag name, the attribute map and the ordered children.
    return org.cqframework.cql.shared.serializing.XmlNode.Element(
        org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes,
        children
    )
}

fun DateTime.Companion.fromJsonObject(jsonObject: kotlinx.serialization.json.JsonObject): org.hl7.elm.r1.DateTime {
    val typeAttribute = jsonObject["type"]
    if (typeAttribute != null && typeAttribute is kotlinx.serialization.json.JsonPrimitive && typeAttribute.isString == true) {
    }
    // No field is set from the type key; the result is built only from the keys read below.
    val result = org.hl7.elm.r1.DateTime()

    // A value is used only if it is a non-null JsonPrimitive. JsonNull is itself a JsonPrimitive,
    // hence the second check. content turns a number such as 5 into "5". A missing key yields
    // null, which fails the is-check and leaves the field unset.
    jsonObject["localId"].let {
        if (it is kotlinx.serialization.json.JsonPrimitive) {
            if (it !is kotlinx.serialization.json.JsonNull) {
                result.localId = it.content
            }
        }
    }
    jsonObject["locator"].let {
        if (it is kotlinx.serialization.json.JsonPrimitive) {
            if (it !is kotlinx.serialization.json.JsonNull) {
                result.locator = it.content
            }
        }
    }
    jsonObject["resultTypeName"].let {
        if (it is kotlinx.serialization.json.JsonPrimitive) {
            if (it !is kotlinx.serialization.json.JsonNull) {
                // toJsonObject writes this value with QName.toString, which gives a string such as
                // "{urn:x}Name". jsonStringToQName parses that string back.
                result.resultTypeName = org.cqframework.cql.shared.serializing.jsonStringToQName(it.content)
            }
        }
    }
    // A non-array value is ignored, and non-object entries inside the array are skipped silently.
    jsonObject["annotation"].let { annotation ->
        if (annotation is kotlinx.serialization.json.JsonArray) {
            annotation.forEach {
                if (it is kotlinx.serialization.json.JsonObject) {
                    result.annotation.add(
                        org.hl7.cql_annotations.r1.CqlToElmBase.fromJsonObject(it)
                )
                }
            }
        }
    }
    // The value is read only when it is a JSON object; null or a primitive leaves the field null.
    jsonObject["resultTypeSpecifier"].let {
        if (it is kotlinx.serialization.json.JsonObject) {
            result.resultTypeSpecifier = org.hl7.elm.r1.TypeSpecifier.fromJsonObject(it)
        }
    }
    jsonObject["signature"].let { signature ->
        if (signature is kotlinx.serialization.json.JsonArray) {
            signature.forEach {
                if (it is kotlinx.serialization.json.JsonObject) {
                    result.signature.add(
                        org.hl7.elm.r1.TypeSpecifier.fromJsonObject(it)
                )
                }
            }
        }
    }
    // Operands follow the same rule: only a JSON object is parsed, through
    // Expression.fromJsonObject.
    jsonObject["year"].let {
        if (it is kotlinx.serialization.json.JsonObject) {
            result.year = org.hl7.elm.r1.Expression.fromJsonObject(it)
        }
    }
    jsonObject["month"].let {
        if (it is kotlinx.serialization.json.JsonObject) {
            result.month = org.hl7.elm.r1.Expression.fromJsonObject(it)
        }
    }
    jsonObject["day"].let {
        if (it is kotlinx.serialization.json.JsonObject) {
            result.day = org.hl7.elm.r1.Expression.fromJsonObject(it)
        }
    }
    jsonObject["hour"].let {
        if (it is kotlinx.serialization.json.JsonObject) {
            result.hour = org.hl7.elm.r1.Expression.fromJsonObject(it)
        }
    }
    jsonObject["minute"].let {
        if (it is kotlinx.serialization.json.JsonObject) {
            result.minute = org.hl7.elm.r1.Expression.fromJsonObject(it)
        }
    }
    jsonObject["second"].let {
        if (it is kotlinx.serialization.json.JsonObject) {
            result.second = org.hl7.elm.r1.Expression.fromJsonObject(it)
        }
    }
    jsonObject["millisecond"].let {
        if (it is kotlinx.serialization.json.JsonObject) {
            result.millisecond = org.hl7.elm.r1.Expression.fromJsonObject(it)
        }
    }
    jsonObject["timezoneOffset"].let {
        if (it is kotlinx.serialization.json.JsonObject) {
            result.timezoneOffset = org.hl7.elm.r1.Expression.fromJsonObject(it)
        }
    }
return result
}

/**
 * withType adds "type": "DateTime". Nested values are always written with false, so only the
 * top-level call decides whether the type key appears.
 */
fun DateTime.toJsonObject(withType: Boolean): kotlinx.serialization.json.JsonObject {
    val attributes = mutableMapOf<String, kotlinx.serialization.json.JsonElement>(
    )
    // mutableMapOf keeps insertion order, so the keys come out in the order they are set below.
    if (withType) attributes["type"] = kotlinx.serialization.json.JsonPrimitive("DateTime")
    if (this.localId != null) {
        attributes["localId"] = kotlinx.serialization.json.JsonPrimitive(this.localId!!)
    }
    if (this.locator != null) {
        attributes["locator"] = kotlinx.serialization.json.JsonPrimitive(this.locator!!)
    }
    if (this.resultTypeName != null) {
        attributes["resultTypeName"] = kotlinx.serialization.json.JsonPrimitive(this.resultTypeName!!.toString())
    }
    // annotation is always written, even when the backing list is null or empty, in which case it
    // becomes []. Reading that [] back gives an empty list.
    attributes["annotation"] = kotlinx.serialization.json.JsonArray(
        this._annotation?.map {
                    it.toJsonObject(false)
            }
        ?: listOf()
    )

    if (this.resultTypeSpecifier != null) {
        attributes["resultTypeSpecifier"] = this.resultTypeSpecifier!!.toJsonObject(false)
    }
    // signature is always present in the same way, unlike the single-valued fields, which are
    // omitted when null.
    attributes["signature"] = kotlinx.serialization.json.JsonArray(
        this._signature?.map {
                    it.toJsonObject(false)
            }
        ?: listOf()
    )

    // Null operands are left out entirely rather than written as JSON null.
    if (this.year != null) {
        attributes["year"] = this.year!!.toJsonObject(false)
    }
    if (this.month != null) {
        attributes["month"] = this.month!!.toJsonObject(false)
    }
    if (this.day != null) {
        attributes["day"] = this.day!!.toJsonObject(false)
    }
    if (this.hour != null) {
        attributes["hour"] = this.hour!!.toJsonObject(false)
    }
    if (this.minute != null) {
        attributes["minute"] = this.minute!!.toJsonObject(false)
    }
    if (this.second != null) {
        attributes["second"] = this.second!!.toJsonObject(false)
    }
    if (this.millisecond != null) {
        attributes["millisecond"] = this.millisecond!!.toJsonObject(false)
    }
    if (this.timezoneOffset != null) {
        attributes["timezoneOffset"] = this.timezoneOffset!!.toJsonObject(false)
    }
    // The finished map becomes the JsonObject that fromJsonObject reads back key by key.
    return kotlinx.serialization.json.JsonObject(attributes)
}
