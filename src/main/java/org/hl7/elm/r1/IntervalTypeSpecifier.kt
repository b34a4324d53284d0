/*
 * Models an ELM interval type, whose only own field is the type of its points, and converts it to
 * and from XML element trees and JSON objects. The chained with-setters build an instance, and
 * equals and hashCode add pointType to the comparison and hash inherited from TypeSpecifier. The
 * readers create a new instance and fill only the fields present in the input, handing nested
 * annotations and type specifiers to their own converters. The writers emit only non-null fields,
 * so a missing pointType round-trips as absent.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import org.cqframework.cql.shared.JsOnlyExport
import org.cqframework.cql.shared.serializing.XmlNode
import org.hl7.cql_annotations.r1.CqlToElmBase
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement
import kotlin.collections.List

/**
 * Interval type specifier.
 */
@JsOnlyExport
public open class IntervalTypeSpecifier : TypeSpecifier() {
    /**
     * Point Type
     *
     * The type of the points of the interval.
     */
    public var pointType: TypeSpecifier? = null

    /**
     * Each with-setter assigns one field and returns the same instance so calls can be chained.
     * The overrides narrow the return type to IntervalTypeSpecifier.
     */
    public override fun withLocalId(`value`: String?): IntervalTypeSpecifier {
        this.localId = `value`
        return this
    }

    public override fun withLocator(`value`: String?): IntervalTypeSpecifier {
        this.locator = `value`
        return this
    }

    public override fun withResultTypeName(`value`: QName?): IntervalTypeSpecifier {
        this.resultTypeName = `value`
        return this
    }

    public override fun withAnnotation(values: List<CqlToElmBase>): IntervalTypeSpecifier {
        // toMutableList copies the argument, so the instance does not share the caller's list.
        this.annotation = values.toMutableList()
        return this
    }

    public override fun withResultTypeSpecifier(`value`: TypeSpecifier?): IntervalTypeSpecifier {
        this.resultTypeSpecifier = `value`
        return this
    }

    public open fun withPointType(`value`: TypeSpecifier?): IntervalTypeSpecifier {
        this.pointType = `value`
        return this
    }

    /**
     * Element fields are compared through super first. pointType is then compared with ==, so two
     * nulls are equal.
     */
    public override fun equals(other: Any?): Boolean {
        if (other is IntervalTypeSpecifier) {
            if (!super.equals(other)) {
                return false
            }
            if (this.pointType != other.pointType) {
                return false
            }
            return true
        }
        return false
    }

    public override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        // Starts from the inherited hash, multiplies it by 31 and adds the pointType hash, or 0
        // when pointType is null. With an inherited hash of 7 and a null pointType, the result is
        // 217. Int overflow wraps silently.
        result = 31*result + (this.pointType?.hashCode() ?: 0)
        return result
    }

    public companion object {}
}

public fun IntervalTypeSpecifier.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String,
        String>): IntervalTypeSpecifier {
    // Collects this element's namespace declarations. xmlns maps to the empty prefix, because
    // substringAfter returns "" when there is no colon, and xmlns:t maps to t.
    val namespaceOverrides = xmlElement.attributes.filterKeys { it == "xmlns" || it
            .startsWith("xmlns:") }.mapKeys { it.key.substringAfter(":", "") }
    // The right-hand map of + wins on equal keys, so declarations on this element override the
    // parent's for this element and its children.
    val namespaces: Map<String, String> = (namespacesFromParent + namespaceOverrides)
    val xsiEntry = namespaces.entries.firstOrNull { it.value ==
            "http://www.w3.org/2001/XMLSchema-instance" }
    val xsiPrefix = xsiEntry?.key
    xsiPrefix?.apply {
        val xsiType = xmlElement.attributes["$this:type"]
        if (xsiType != null) {
        }
    }
    val instance = IntervalTypeSpecifier()
    // Only these three attributes and the namespace declarations affect the instance. Absent ones
    // leave the fields untouched.
    xmlElement.attributes["localId"]?.apply { instance.localId = this }
    xmlElement.attributes["locator"]?.apply { instance.locator = this }
    // The attribute's prefix is resolved against the merged map, so a prefix declared on this same
    // element is usable here.
    xmlElement.attributes["resultTypeName"]?.apply { instance.resultTypeName =
            org.cqframework.cql.shared.serializing.xmlAttributeValueToQName(this, namespaces) }
    // Non-element children and unrecognised tags are skipped. Annotations accumulate in document
    // order. A repeated resultTypeSpecifier or pointType keeps the last one.
    xmlElement.children.forEach {
        if (it is XmlNode.Element) {
            // QName equality checks namespace URI and local part only, so any prefix bound to the
            // ELM namespace matches.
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
                            javax.xml.namespace.QName("urn:hl7-org:elm:r1", "pointType")) {
                        // pointType and resultTypeSpecifier share TypeSpecifier.fromXmlElement,
                        // and only the tag name decides which field is set. The merged map is
                        // passed down, so declarations made here stay in scope for the child.
                        instance.pointType =
                                TypeSpecifier.fromXmlElement(it, namespaces)
                    }
                }
            }
        }
    }
    return instance
}

/**
 * When withXsiType is set, xsi:type="IntervalTypeSpecifier" is written with prefixes taken from the
 * given namespace maps. Null fields produce no attribute or child.
 */
public fun IntervalTypeSpecifier.toXmlElement(tagName: QName, withXsiType: Boolean,
        namespaces: Map<String, String>, defaultNamespaces: Map<String, String>):
        XmlNode.Element {
    // mutableMapOf keeps insertion order, so xsi:type, when requested, is the first attribute.
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        attributes
                .put(org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema-instance",
                "type"), namespaces, defaultNamespaces),
                org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(javax.xml.namespace.QName("urn:hl7-org:elm:r1",
                "IntervalTypeSpecifier"), namespaces, defaultNamespaces))
    }
    this.localId?.apply { attributes.put("localId", this) }
    this.locator?.apply { attributes.put("locator", this) }
    this.resultTypeName?.apply { attributes.put("resultTypeName",
            org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(this, namespaces, defaultNamespaces)) }
    val children = mutableListOf<XmlNode>()
    // Reads the nullable backing field, so a null annotation list writes no children. Nested
    // elements are written without xsi:type here; a TypeSpecifier adds its own.
    this._annotation?.forEach { children.add(it.toXmlElement(javax.xml.namespace.QName("urn:hl7-org:elm:r1",
            "annotation"), false, namespaces, defaultNamespaces)) }
    this.resultTypeSpecifier?.apply { children.add(this.toXmlElement(javax.xml.namespace.QName("urn:hl7-org:elm:r1",
            "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    // pointType is written last, under the fixed tag pointType in the ELM namespace, after the
    // annotations and resultTypeSpecifier.
    this.pointType?.apply { children.add(this.toXmlElement(javax.xml.namespace.QName("urn:hl7-org:elm:r1",
            "pointType"), false, namespaces, defaultNamespaces)) }
    // The element's own tag is turned into a prefixed name with the same two maps used for its
    // attributes.
    return XmlNode.Element(org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(tagName,
            namespaces, defaultNamespaces), attributes, children)
}

public fun IntervalTypeSpecifier.Companion.fromJsonObject(jsonObject: JsonObject): IntervalTypeSpecifier {
    jsonObject["type"]?.apply {
        if (this is JsonPrimitive && this.isString) {
        }
    }
    val instance = IntervalTypeSpecifier()
    // JsonNull is a JsonPrimitive, so it is excluded by a separate check, and an explicit null
    // leaves the field unset. content is used unchanged, so a numeric 5 would be stored as "5".
    jsonObject["localId"]?.apply { if (this is JsonPrimitive && this !is
            JsonNull) { instance.localId = this.content } }
    jsonObject["locator"]?.apply { if (this is JsonPrimitive && this !is
            JsonNull) { instance.locator = this.content } }
    // The expected string has the {namespaceURI}localPart form produced by QName.toString in
    // toJsonObject.
    jsonObject["resultTypeName"]?.apply { if (this is JsonPrimitive && this !is
            JsonNull) { instance.resultTypeName =
            org.cqframework.cql.shared.serializing.jsonStringToQName(this.content) } }
    // Non-object entries in the array are skipped. Objects are appended in array order, and a
    // non-array value is ignored.
    jsonObject["annotation"]?.apply { if (this is JsonArray) {
        this.forEach { if (it is JsonObject) {
            instance.annotation.add(CqlToElmBase.fromJsonObject(it))
        } }
    } }
    jsonObject["resultTypeSpecifier"]?.apply { if (this is JsonObject) {
        instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(this)
    } }
    // A pointType that is not an object, including JSON null, is ignored and leaves the field
    // null.
    jsonObject["pointType"]?.apply { if (this is JsonObject) {
        instance.pointType = TypeSpecifier.fromJsonObject(this)
    } }
    return instance
}

/**
 * withType adds "type":"IntervalTypeSpecifier". Nested objects are written without it here; a
 * TypeSpecifier adds its own.
 */
public fun IntervalTypeSpecifier.toJsonObject(withType: Boolean): JsonObject {
    val elements = mutableMapOf<String, JsonElement>()
    if (withType) {
        elements.put("type", JsonPrimitive("IntervalTypeSpecifier"))
    }
    this.localId?.apply { elements.put("localId", JsonPrimitive(this)) }
    this.locator?.apply { elements.put("locator", JsonPrimitive(this)) }
    // QName.toString gives {namespaceURI}localPart, or only the local part when there is no
    // namespace.
    this.resultTypeName?.apply { elements.put("resultTypeName", JsonPrimitive((this).toString())) }
    val annotationElement: List<JsonObject> = this._annotation?.map { it.toJsonObject(false)
            } ?: listOf()
    // "annotation" is always written, as an empty array when there is none. Null specifier fields
    // are omitted.
    elements.put("annotation", JsonArray(annotationElement))
    this.resultTypeSpecifier?.apply { elements.put("resultTypeSpecifier", this.toJsonObject(false)) }
    // Because the map keeps insertion order, pointType is the last key, after annotation and
    // resultTypeSpecifier.
    this.pointType?.apply { elements.put("pointType", this.toJsonObject(false)) }
    return JsonObject(elements)
}
