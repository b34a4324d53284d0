/*
 * Holds a filter element with four string fields and an Expression value, and converts it to and
 * from ELM XML nodes and JSON objects. The class supplies chainable with* setters and
 * field-by-field equals and hashCode layered on top of Element's. Four top-level extension
 * functions on the class and its companion do the conversion. The readers build a new instance,
 * fill only the fields present in the input, and hand nested annotation, resultTypeSpecifier and
 * value content to the CqlToElmBase, TypeSpecifier and Expression readers. The writers do the
 * reverse, emitting only the fields that are set, except that JSON always carries an annotation
 * array.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName
import org.cqframework.cql.shared.serializing.jsonStringToQName
import org.hl7.cql_annotations.r1.CqlToElmBase
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.toXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import kotlin.collections.List

/**
 * Filter element carrying a property, its low and high properties and a search, plus an
 * Expression value.
 */
@JsOnlyExport
open class DateFilterElement : Element () {
    /**
     * The four string fields are written as plain XML attributes and JSON strings, with no
     * conversion, and they stay null until set or read.
     */
    var property: String? = null
    var lowProperty: String? = null
    var highProperty: String? = null
    var search: String? = null
    /**
     * Unlike the string fields, value is carried as a nested child element in XML and a nested
     * object in JSON. Equality compares it with Expression.equals.
     */
    var value: Expression? = null

    /**
     * Each with* setter assigns one field and returns the same instance, so calls chain. No copy
     * is made.
     */
    open fun withProperty(value: String?): DateFilterElement {
        this.property = value
        return this
    }

    open fun withLowProperty(value: String?): DateFilterElement {
        this.lowProperty = value
        return this
    }

    open fun withHighProperty(value: String?): DateFilterElement {
        this.highProperty = value
        return this
    }

    open fun withSearch(value: String?): DateFilterElement {
        this.search = value
        return this
    }

    /**
     * Overrides narrow the return type so chained calls stay typed as DateFilterElement.
     */
    override fun withLocalId(value: String?): DateFilterElement {
        this.localId = value
        return this
    }
    override fun withLocator(value: String?): DateFilterElement {
        this.locator = value
        return this
    }
    override fun withResultTypeName(value: QName?): DateFilterElement {
        this.resultTypeName = value
        return this
    }

    open fun withValue(value: Expression?): DateFilterElement {
        this.value = value
        return this
    }

    /**
     * toMutableList always builds a new list, so later changes to the caller's list do not reach
     * this element's annotations.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): DateFilterElement {
        this.annotation = values.toMutableList()
        return this
    }
    override fun withResultTypeSpecifier(value: TypeSpecifier?): DateFilterElement {
        this.resultTypeSpecifier = value
        return this
    }

    /**
     * Also compares inherited fields via super.equals.
     */
    override fun equals(other: Any?): Boolean {
        // The is check also rejects null. A subclass of DateFilterElement passes it, and the
        // inherited fields are then compared by super.equals.
        if (!(other is DateFilterElement)) {
            return false
        }
        if (!super.equals(other)) {
            return false
        }
        if (this.property != other.property) {
            return false
        }
        if (this.lowProperty != other.lowProperty) {
            return false
        }
        if (this.highProperty != other.highProperty) {
            return false
        }
        if (this.search != other.search) {
            return false
        }
        // The comparison is as deep as Expression.equals makes it, because != calls equals on the
        // nullable value.
        if (this.value != other.value) {
            return false
        }

        return true
    }

    /**
     * Uses the same fields as equals, so equal objects hash alike. Null contributes 0.
     */
    override fun hashCode(): Int {
        var result = 0
        // Each field then folds in as 31 * result + hash, using Int arithmetic that wraps on
        // overflow. For example, with super.hashCode() = 7 and all five fields null, the result is
        // 7 * 31^5 = 200404057.
        result = super.hashCode()
        result = 31 * result + (this.property?.hashCode() ?: 0)
        result = 31 * result + (this.lowProperty?.hashCode() ?: 0)
        result = 31 * result + (this.highProperty?.hashCode() ?: 0)
        result = 31 * result + (this.search?.hashCode() ?: 0)
        result = 31 * result + (this.value?.hashCode() ?: 0)

        return result
    }

    /**
     * The empty companion exists so that the extension functions below can be called as
     * DateFilterElement.fromXmlElement and DateFilterElement.fromJsonObject.
     */
    companion object
}

/**
 * Reads one element. Its xmlns attributes are merged over the parent's map, so a declaration on
 * this element wins over an inherited one with the same prefix. Given xmlns:a="urn:x", the key is
 * "a". A bare xmlns gets the key "", the fallback that substringAfter returns when there is no
 * colon.
 */
fun DateFilterElement.Companion.fromXmlElement(
    xmlElement: org.cqframework.cql.shared.serializing.XmlNode.Element,
    namespacesFromParent: Map<String, String>
): DateFilterElement {
    // Namespace declarations on this element override those inherited from the parent
    val namespaces =
        (namespacesFromParent + xmlElement.attributes
            .filterKeys { it == "xmlns" || it.startsWith("xmlns:") }
            .entries
            .associate { it.key.substringAfter(":", "") to it.value })
    namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key?.let { xsiNamespacePrefix ->
        xmlElement.attributes["$xsiNamespacePrefix:type"]?.let { xsiType ->
        }
    }

    // Only attributes that are present are copied, so a missing attribute leaves its field null on
    // the new instance.
    return DateFilterElement().also { instance ->
        xmlElement.attributes["localId"]?.let { instance.localId = it }
        xmlElement.attributes["locator"]?.let { instance.locator = it }
        // resultTypeName is resolved against the merged namespaces, so the prefix it uses must be
        // declared on this element or on an ancestor.
        xmlElement.attributes["resultTypeName"]?.let { instance.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
        xmlElement.attributes["property"]?.let { instance.property = it }
        xmlElement.attributes["lowProperty"]?.let { instance.lowProperty = it }
        xmlElement.attributes["highProperty"]?.let { instance.highProperty = it }
        xmlElement.attributes["search"]?.let { instance.search = it }
        // Text and other non-element children are skipped. Child tags are matched as resolved
        // QNames, and unrecognised tags are dropped. Repeated annotation children are appended in
        // document order, while a repeated resultTypeSpecifier or value child overwrites the
        // earlier one, so the last one wins.
        xmlElement.children.forEach { xmlChild ->
            if (xmlChild is org.cqframework.cql.shared.serializing.XmlNode.Element) {
                val qName = xmlAttributeValueToQName(xmlChild.tagName, namespaces)
                if (qName == QName("urn:hl7-org:elm:r1", "annotation")) {
                    instance.annotation.add(CqlToElmBase.fromXmlElement(xmlChild, namespaces))
                    // return@forEach ends only this child's lambda, which works like continue in a
                    // loop.
                    return@forEach
                }
                if (qName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
                    instance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(xmlChild, namespaces)
                    return@forEach
                }
                if (qName == QName("urn:hl7-org:elm:r1", "value")) {
                    instance.value = Expression.fromXmlElement(xmlChild, namespaces)
                    return@forEach
                }
            }
        }
    }
}

/**
 * The caller chooses the tag name, so the same writer serves a value child, a list entry or a
 * top-level element. Nested objects are always written with withXsiType false.
 */
fun DateFilterElement.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): org.cqframework.cql.shared.serializing.XmlNode.Element {
    // The element's own tag and every QName-valued attribute are encoded with the same namespaces
    // and defaultNamespaces maps.
    return org.cqframework.cql.shared.serializing.XmlNode.Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        buildMap {
            // Only when withXsiType is set is the concrete type name DateFilterElement written as
            // xsi:type.
            if (withXsiType) put(
                qNameToXmlAttributeValue(
                    QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
                    namespaces,
                    defaultNamespaces
                ),
                qNameToXmlAttributeValue(
                    QName("urn:hl7-org:elm:r1", "DateFilterElement"),
                    namespaces,
                    defaultNamespaces
                )
            )
            // buildMap keeps insertion order, so the attributes come out as xsi:type, localId,
            // locator, resultTypeName, property, lowProperty, highProperty, search. Null fields
            // are left out.
            this@toXmlElement.localId?.let { put("localId", it) }
            this@toXmlElement.locator?.let { put("locator", it) }
            this@toXmlElement.resultTypeName?.let { put("resultTypeName", qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)) }
            this@toXmlElement.property?.let { put("property", it) }
            this@toXmlElement.lowProperty?.let { put("lowProperty", it) }
            this@toXmlElement.highProperty?.let { put("highProperty", it) }
            this@toXmlElement.search?.let { put("search", it) }
        },
        buildList {
            // Children are written as annotations first, then resultTypeSpecifier, then value. No
            // annotation child is written when _annotation is null.
            this@toXmlElement._annotation?.forEach { value ->
                this@buildList.add(value.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
            }
            this@toXmlElement.resultTypeSpecifier?.let {
                this@buildList.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
            }
            this@toXmlElement.value?.let {
                this@buildList.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "value"), false, namespaces, defaultNamespaces))
            }
        }
    )
}

fun DateFilterElement.Companion.fromJsonObject(jsonObject: kotlinx.serialization.json.JsonObject): DateFilterElement {
    jsonObject["type"]?.let { typeElement ->
        if (typeElement is kotlinx.serialization.json.JsonPrimitive && typeElement.isString) {
        }
    }
    // Each scalar key is accepted only as a non-null JSON primitive. A number such as 5 is read as
    // the string "5".
    return DateFilterElement().also { instance ->
        jsonObject["localId"]?.let { if (it is kotlinx.serialization.json.JsonPrimitive && !(it is kotlinx.serialization.json.JsonNull)) instance.localId = it.content }
        jsonObject["locator"]?.let { if (it is kotlinx.serialization.json.JsonPrimitive && !(it is kotlinx.serialization.json.JsonNull)) instance.locator = it.content }
        // resultTypeName is read back from the text that toJsonObject writes with
        // QName.toString().
        jsonObject["resultTypeName"]?.let { if (it is kotlinx.serialization.json.JsonPrimitive && !(it is kotlinx.serialization.json.JsonNull)) instance.resultTypeName = jsonStringToQName(it.content) }
        jsonObject["property"]?.let { if (it is kotlinx.serialization.json.JsonPrimitive && !(it is kotlinx.serialization.json.JsonNull)) instance.property = it.content }
        jsonObject["lowProperty"]?.let { if (it is kotlinx.serialization.json.JsonPrimitive && !(it is kotlinx.serialization.json.JsonNull)) instance.lowProperty = it.content }
        jsonObject["highProperty"]?.let { if (it is kotlinx.serialization.json.JsonPrimitive && !(it is kotlinx.serialization.json.JsonNull)) instance.highProperty = it.content }
        jsonObject["search"]?.let { if (it is kotlinx.serialization.json.JsonPrimitive && !(it is kotlinx.serialization.json.JsonNull)) instance.search = it.content }
        // An annotation value that is not an array is ignored, and so are array items that are not
        // objects. For example, [{...}, 3] gives one annotation.
        jsonObject["annotation"]?.let { annotationValue ->
            if (annotationValue is kotlinx.serialization.json.JsonArray) {
                annotationValue.forEach {
                    if (it is kotlinx.serialization.json.JsonObject) instance.annotation.add(CqlToElmBase.fromJsonObject(it))
                }
            }
        }
        // resultTypeSpecifier and value are read only from JSON objects. Any other JSON type
        // leaves the field null.
        jsonObject["resultTypeSpecifier"]?.let { resultTypeSpecifierValue ->
            if (resultTypeSpecifierValue is kotlinx.serialization.json.JsonObject) {
                instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(resultTypeSpecifierValue)
            }
        }
        jsonObject["value"]?.let { valueValue ->
            if (valueValue is kotlinx.serialization.json.JsonObject) {
                instance.value = Expression.fromJsonObject(valueValue)
            }
        }
    }
}

/**
 * Keys are written in a fixed order. The "type" key appears only when withType is set, and nested
 * objects are always written without it.
 */
fun DateFilterElement.toJsonObject(withType: Boolean): kotlinx.serialization.json.JsonObject {
    return kotlinx.serialization.json.JsonObject(
        buildMap<String, kotlinx.serialization.json.JsonElement> {
            if (withType) put("type", kotlinx.serialization.json.JsonPrimitive("DateFilterElement"))
            this@toJsonObject.localId?.let { put("localId", kotlinx.serialization.json.JsonPrimitive(it)) }
            this@toJsonObject.locator?.let { put("locator", kotlinx.serialization.json.JsonPrimitive(it)) }
            // QName.toString() gives the {namespaceURI}localPart form, not the prefixed form used
            // in XML.
            this@toJsonObject.resultTypeName?.let { put("resultTypeName", kotlinx.serialization.json.JsonPrimitive(it.toString())) }
            this@toJsonObject.property?.let { put("property", kotlinx.serialization.json.JsonPrimitive(it)) }
            this@toJsonObject.lowProperty?.let { put("lowProperty", kotlinx.serialization.json.JsonPrimitive(it)) }
            this@toJsonObject.highProperty?.let { put("highProperty", kotlinx.serialization.json.JsonPrimitive(it)) }
            this@toJsonObject.search?.let { put("search", kotlinx.serialization.json.JsonPrimitive(it)) }
            // The annotation key is always present, as [] when _annotation is null. XML, by
            // contrast, writes no annotation child in that case.
            put(
                "annotation",
                kotlinx.serialization.json.JsonArray(
                    this@toJsonObject._annotation?.map { it.toJsonObject(false) }
                        ?: emptyList()
                )
            )
            // An unset resultTypeSpecifier or value leaves its key out entirely rather than
            // writing null.
            this@toJsonObject.resultTypeSpecifier?.let { put("resultTypeSpecifier", it.toJsonObject(false)) }
            this@toJsonObject.value?.let { put("value", it.toJsonObject(false)) }
        }
    )
}
