/*
 * Models an ELM interval selector and converts it to and from XML element trees and JSON objects.
 * The class holds two bound expressions and two closed flags on top of the inherited Expression
 * fields, and its chained with-setters let callers build an instance step by step. fromXmlElement
 * and fromJsonObject each create a new instance and fill only the fields present in the input.
 * toXmlElement and toJsonObject write only the non-null fields, so a null field round-trips as
 * absent. Nested annotation, resultTypeSpecifier, low and high values are handed to the matching
 * converters of their own types.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean

import org.cqframework.cql.shared.JsOnlyExport
import org.cqframework.cql.shared.serializing.XmlNode
import org.hl7.cql_annotations.r1.CqlToElmBase
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement
import kotlin.collections.List

/**
 * Interval selector: low and high bounds, each with a flag telling whether it is closed.
 */
@JsOnlyExport
public open class Interval : Expression() {
    /**
     * Lower bound expression. It stays null when the input has neither an XML low child nor a JSON
     * low object, and it is then left out of both outputs.
     */
    public var low: Expression? = null

    public var high: Expression? = null

    /**
     * Null means the flag was never given, which is different from false. An instance with null
     * and one with false are not equal, and only the false one writes a lowClosed attribute or
     * key.
     */
    public var lowClosed: Boolean? = null

    public var highClosed: Boolean? = null

    /**
     * Each with-setter assigns one field and returns the same instance so calls can be chained.
     * The overrides narrow the return type to Interval.
     */
    public override fun withLocalId(`value`: String?): Interval {
        this.localId = `value`
        return this
    }

    public override fun withLocator(`value`: String?): Interval {
        this.locator = `value`
        return this
    }

    public override fun withResultTypeName(`value`: QName?): Interval {
        this.resultTypeName = `value`
        return this
    }

    public override fun withAnnotation(values: List<CqlToElmBase>): Interval {
        // toMutableList copies the argument, so later changes to the caller's list do not reach
        // this instance.
        this.annotation = values.toMutableList()
        return this
    }

    public override fun withResultTypeSpecifier(`value`: TypeSpecifier?): Interval {
        this.resultTypeSpecifier = `value`
        return this
    }

    public open fun withLow(`value`: Expression?): Interval {
        this.low = `value`
        return this
    }

    public open fun withHigh(`value`: Expression?): Interval {
        this.high = `value`
        return this
    }

    public open fun withLowClosed(`value`: Boolean?): Interval {
        this.lowClosed = `value`
        return this
    }

    public open fun withHighClosed(`value`: Boolean?): Interval {
        this.highClosed = `value`
        return this
    }

    /**
     * Expression fields are compared through super first. The own fields are then compared with
     * ==, so two nulls are equal.
     */
    public override fun equals(other: Any?): Boolean {
        if (other is Interval) {
            if (!super.equals(other)) {
                return false
            }
            if (this.low != other.low) {
                return false
            }
            if (this.high != other.high) {
                return false
            }
            if (this.lowClosed != other.lowClosed) {
                return false
            }
            if (this.highClosed != other.highClosed) {
                return false
            }
            return true
        }
        return false
    }

    public override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        // Each step multiplies by 31 and adds the field's hash, with null counting as 0, and Int
        // arithmetic wraps on overflow. With a super hash of 1 and all four own fields null, the
        // result is 31^4 = 923521. The same four fields that equals compares are mixed in here.
        result = 31*result + (this.low?.hashCode() ?: 0)
        result = 31*result + (this.high?.hashCode() ?: 0)
        result = 31*result + (this.lowClosed?.hashCode() ?: 0)
        result = 31*result + (this.highClosed?.hashCode() ?: 0)
        return result
    }

    public companion object {}
}

public fun Interval.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String,
        String>): Interval {
    // Collects the namespace declarations made on this element. xmlns becomes the empty prefix,
    // because substringAfter returns the fallback "" when there is no colon, and xmlns:elm becomes
    // elm.
    val namespaceOverrides = xmlElement.attributes.filterKeys { it == "xmlns" || it
            .startsWith("xmlns:") }.mapKeys { it.key.substringAfter(":", "") }
    // The right-hand map of + wins on equal keys, so a prefix redeclared on this element overrides
    // the parent's binding.
    val namespaces: Map<String, String> = (namespacesFromParent + namespaceOverrides)
    val xsiEntry = namespaces.entries.firstOrNull { it.value ==
            "http://www.w3.org/2001/XMLSchema-instance" }
    val xsiPrefix = xsiEntry?.key
    xsiPrefix?.apply {
        val xsiType = xmlElement.attributes["$this:type"]
        if (xsiType != null) {
        }
    }
    val instance = Interval()
    // The new instance is filled only from what the element carries. Absent attributes leave those
    // fields untouched.
    xmlElement.attributes["localId"]?.apply { instance.localId = this }
    xmlElement.attributes["locator"]?.apply { instance.locator = this }
    // The prefix in the attribute value is resolved against the merged map, so a prefix declared
    // on this same element can already be used.
    xmlElement.attributes["resultTypeName"]?.apply { instance.resultTypeName =
            org.cqframework.cql.shared.serializing.xmlAttributeValueToQName(this, namespaces) }
    // String.toBoolean gives true only for "true" in any letter case. Any other text, such as "1"
    // or "yes", gives false rather than an error.
    xmlElement.attributes["lowClosed"]?.apply { instance.lowClosed = this.toBoolean() }
    xmlElement.attributes["highClosed"]?.apply { instance.highClosed = this.toBoolean() }
    // Non-element children and unrecognised tags are skipped. Annotations accumulate in document
    // order. A repeated resultTypeSpecifier, low or high keeps the last one.
    xmlElement.children.forEach {
        if (it is XmlNode.Element) {
            // Tags are compared as QNames, which match on namespace URI and local part only. Any
            // prefix bound to the ELM namespace is therefore accepted.
            val elementName: javax.xml.namespace.QName =
                    org.cqframework.cql.shared.serializing.xmlAttributeValueToQName(it.tagName,
                    namespaces)
            if (elementName ==
                    javax.xml.namespace.QName("urn:hl7-org:elm:r1", "annotation")) {
                instance.annotation.add(CqlToElmBase.fromXmlElement(it, namespaces))
            }
            else {
                if (elementName ==
                        javax.xml.namespace.QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
                    instance.resultTypeSpecifier =
                            TypeSpecifier.fromXmlElement(it, namespaces)
                }
                else {
                    if (elementName ==
                            javax.xml.namespace.QName("urn:hl7-org:elm:r1", "low")) {
                        // The child gets the merged map, so declarations made on this element stay
                        // in scope while the child is read.
                        instance.low =
                                Expression.fromXmlElement(it, namespaces)
                    }
                    else {
                        if (elementName ==
                                javax.xml.namespace.QName("urn:hl7-org:elm:r1", "high")) {
                            instance.high =
                                    Expression.fromXmlElement(it, namespaces)
                        }
                    }
                }
            }
        }
    }
    return instance
}

/**
 * When withXsiType is set, xsi:type="Interval" is written with prefixes taken from the given
 * namespace maps. Null fields produce no attribute or child.
 */
public fun Interval.toXmlElement(tagName: QName, withXsiType: Boolean,
        namespaces: Map<String, String>, defaultNamespaces: Map<String, String>):
        XmlNode.Element {
    // mutableMapOf keeps insertion order, so xsi:type, when present, comes first, followed by the
    // attributes in the order they are put below.
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        attributes
                .put(org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema-instance",
                "type"), namespaces, defaultNamespaces),
                org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(javax.xml.namespace.QName("urn:hl7-org:elm:r1",
                "Interval"), namespaces, defaultNamespaces))
    }
    this.localId?.apply { attributes.put("localId", this) }
    this.locator?.apply { attributes.put("locator", this) }
    this.resultTypeName?.apply { attributes.put("resultTypeName",
            org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(this, namespaces, defaultNamespaces)) }
    // Booleans are written as "true" or "false", which fromXmlElement reads back through toBoolean
    // to the same value.
    this.lowClosed?.apply { attributes.put("lowClosed", this.toString()) }
    this.highClosed?.apply { attributes.put("highClosed", this.toString()) }
    // Children are emitted in a fixed order (annotations, resultTypeSpecifier, low, high),
    // whatever order they had when read.
    val children = mutableListOf<XmlNode>()
    this._annotation?.forEach { children.add(it.toXmlElement(javax.xml.namespace.QName("urn:hl7-org:elm:r1",
            "annotation"), false, namespaces, defaultNamespaces)) }
    this.resultTypeSpecifier?.apply { children.add(this.toXmlElement(javax.xml.namespace.QName("urn:hl7-org:elm:r1",
            "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    // Each bound is written under the fixed tag low or high in the ELM namespace, with xsi:type
    // turned off at this level.
    this.low?.apply { children.add(this.toXmlElement(javax.xml.namespace.QName("urn:hl7-org:elm:r1",
            "low"), false, namespaces, defaultNamespaces)) }
    this.high?.apply { children.add(this.toXmlElement(javax.xml.namespace.QName("urn:hl7-org:elm:r1",
            "high"), false, namespaces, defaultNamespaces)) }
    // The element's own name is converted with the same two maps as its attributes.
    return XmlNode.Element(org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(tagName,
            namespaces, defaultNamespaces), attributes, children)
}

public fun Interval.Companion.fromJsonObject(jsonObject: JsonObject): Interval {
    jsonObject["type"]?.apply {
        if (this is JsonPrimitive && this.isString) {
        }
    }
    val instance = Interval()
    // JsonNull is itself a JsonPrimitive, so it is excluded explicitly, and an explicit null
    // leaves the field unset. content is taken as is, so a number such as 5 becomes the text "5".
    jsonObject["localId"]?.apply { if (this is JsonPrimitive && this !is
            JsonNull) { instance.localId = this.content } }
    jsonObject["locator"]?.apply { if (this is JsonPrimitive && this !is
            JsonNull) { instance.locator = this.content } }
    // toJsonObject writes QName.toString, whose form is {namespaceURI}localPart, and that string
    // is what jsonStringToQName receives here.
    jsonObject["resultTypeName"]?.apply { if (this is JsonPrimitive && this !is
            JsonNull) { instance.resultTypeName =
            org.cqframework.cql.shared.serializing.jsonStringToQName(this.content) } }
    // JsonPrimitive.boolean throws when the content is not a boolean literal.
    jsonObject["lowClosed"]?.apply { if (this is JsonPrimitive && this !is
            JsonNull) { instance.lowClosed = this.boolean } }
    jsonObject["highClosed"]?.apply { if (this is JsonPrimitive && this !is
            JsonNull) { instance.highClosed = this.boolean } }
    // Array entries that are not objects are skipped, and objects are appended in array order. A
    // value that is not an array leaves the annotations unchanged.
    jsonObject["annotation"]?.apply { if (this is JsonArray) {
        this.forEach { if (it is JsonObject) {
            instance.annotation.add(CqlToElmBase.fromJsonObject(it))
        } }
    } }
    // A value that is not an object, including JSON null, is ignored and leaves the field null.
    jsonObject["resultTypeSpecifier"]?.apply { if (this is JsonObject) {
        instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(this)
    } }
    // low and high are read independently, so either bound may be missing from the result.
    jsonObject["low"]?.apply { if (this is JsonObject) {
        instance.low = Expression.fromJsonObject(this)
    } }
    jsonObject["high"]?.apply { if (this is JsonObject) {
        instance.high = Expression.fromJsonObject(this)
    } }
    return instance
}

/**
 * withType adds "type":"Interval". Nested objects are always written without it.
 */
public fun Interval.toJsonObject(withType: Boolean): JsonObject {
    val elements = mutableMapOf<String, JsonElement>()
    if (withType) {
        elements.put("type", JsonPrimitive("Interval"))
    }
    this.localId?.apply { elements.put("localId", JsonPrimitive(this)) }
    this.locator?.apply { elements.put("locator", JsonPrimitive(this)) }
    // QName.toString gives {namespaceURI}localPart, or just the local part when the namespace is
    // empty. This is the string fromJsonObject later parses with jsonStringToQName.
    this.resultTypeName?.apply { elements.put("resultTypeName", JsonPrimitive((this).toString())) }
    // The flags are written as JSON booleans, not strings, so fromJsonObject can read them back
    // with .boolean.
    this.lowClosed?.apply { elements.put("lowClosed", JsonPrimitive(this)) }
    this.highClosed?.apply { elements.put("highClosed", JsonPrimitive(this)) }
    val annotationElement: List<JsonObject> = this._annotation?.map { it.toJsonObject(false)
            } ?: listOf()
    // "annotation" is always written, as an empty array when there is none. Null scalar fields
    // and children are omitted.
    elements.put("annotation", JsonArray(annotationElement))
    this.resultTypeSpecifier?.apply { elements.put("resultTypeSpecifier", this.toJsonObject(false)) }
    this.low?.apply { elements.put("low", this.toJsonObject(false)) }
    this.high?.apply { elements.put("high", this.toJsonObject(false)) }
    return JsonObject(elements)
}
