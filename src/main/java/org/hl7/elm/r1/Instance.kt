/*
 * Models an ELM Instance expression, which is an optional class type QName plus an ordered list of
 * InstanceElement children, and converts it to and from XML nodes and JSON objects. The XML reader
 * merges namespace declarations, reads the scalar attributes, then sorts child elements by their
 * resolved tag name. The XML writer emits the same attributes and then the children in a fixed
 * order: annotations, resultTypeSpecifier, elements. The JSON pair mirrors this field for field.
 * The serializers read the nullable backing lists directly, so writing an instance never allocates
 * lists that were never set.
 */
package org.hl7.elm.r1

import java.util.ArrayList
import java.util.LinkedHashMap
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

@JsOnlyExport
open class Instance : Expression() {

    /**
     * Written as an attribute through the namespace map in XML, and as QName.toString() in JSON.
     */
    var classType: QName? = null

    /**
     * Null means the list was never set or read through element. Serializers check this field so
     * they do not force an allocation.
     */
    internal var _element: MutableList<InstanceElement>? = null

    /**
     * The getter creates an empty list on first read and never returns null.
     */
    var element: MutableList<InstanceElement>
        get() {
            if (_element == null) {
                _element = mutableListOf()
            }
            return _element!!
        }
        set(value) {
            _element = value
        }

    /**
     * Each with* setter mutates this instance and returns it so calls chain; the overrides keep
     * the chain typed as Instance.
     */
    open fun withClassType(value: QName?): Instance {
        classType = value
        return this
    }

    override fun withLocalId(value: String?): Instance {
        localId = value
        return this
    }

    override fun withLocator(value: String?): Instance {
        locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Instance {
        resultTypeName = value
        return this
    }

    open fun withElement(values: List<InstanceElement>): Instance {
        // toMutableList copies the caller's list, so later changes to that list do not reach this
        // instance.
        element = values.toMutableList()
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): Instance {
        annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Instance {
        resultTypeSpecifier = value
        return this
    }

    /**
     * element is compared through its getter, so an unset list equals an empty one.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Instance) {
            return false
        }
        // The inherited fields (localId, locator, annotations, result type) must match before the
        // Instance-specific fields are checked.
        if (!super.equals(other)) {
            return false
        }
        if (classType != other.classType) {
            return false
        }
        // Reading the getter on both sides allocates an empty list on any side that was unset.
        if (element != other.element) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // A null classType contributes 0. Hashing element through its getter keeps an unset list
        // and an empty list hashing the same, matching equals.
        result = 31 * result + (classType?.hashCode() ?: 0)
        result = 31 * result + element.hashCode()
        return result
    }

    companion object
}

/**
 * Builds a fresh Instance from one XML element. Attributes that are absent leave their property
 * null.
 */
fun Instance.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>
): Instance {
    // xmlns declarations on this element override the prefixes inherited from the parent
    val namespaces = namespacesFromParent + xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }.map { it.key.substringAfter(":", "") to it.value }
    val nsmap = namespaces.entries.firstOrNull {it.value == "http://www.w3.org/2001/XMLSchema-instance"}
    val type = nsmap?.let { xmlElement.attributes[it.key + ":type"] }

    return Instance().also {
        xmlElement.attributes["localId"]?.let { attrValue -> it.localId = attrValue }
        xmlElement.attributes["locator"]?.let { attrValue -> it.locator = attrValue }
        // Resolved with the merged map, so a prefix declared on this element itself can be used in
        // its own attribute values.
        xmlElement.attributes["resultTypeName"]?.let { attrValue -> it.resultTypeName = xmlAttributeValueToQName(attrValue, namespaces) }
        xmlElement.attributes["classType"]?.let { attrValue -> it.classType = xmlAttributeValueToQName(attrValue, namespaces) }
        // Only element children named annotation, resultTypeSpecifier or element are read; text
        // and other tags are ignored. Repeated annotation or element children append in document
        // order, while a repeated resultTypeSpecifier keeps the last one.
        xmlElement.children.forEach { xmlNode ->
            if (xmlNode is XmlNode.Element) {
                val qName = xmlAttributeValueToQName(xmlNode.tagName, namespaces)
                // QName equality compares namespace URI and local part, not the prefix, so the ELM
                // namespace may be bound to any prefix.
                if (qName == QName("urn:hl7-org:elm:r1", "annotation")) {
                    it.annotation.add(CqlToElmBase.fromXmlElement(xmlNode, namespaces))
                }
                else if (qName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
                    it.resultTypeSpecifier = TypeSpecifier.fromXmlElement(xmlNode, namespaces)
                }
                else if (qName == QName("urn:hl7-org:elm:r1", "element")) {
                    it.element.add(InstanceElement.fromXmlElement(xmlNode, namespaces))
                }
            }
        }
    }
}

/**
 * When withXsiType is true, an xsi:type attribute naming Instance is added. Nested children are
 * always written with false.
 */
fun Instance.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    return XmlNode.Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        LinkedHashMap<String, String>().also {
            if (withXsiType) {
                it[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] =
                    qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Instance"), namespaces, defaultNamespaces)
            }
            localId?.let { attrValue ->  it["localId"] = attrValue }
            locator?.let { attrValue ->  it["locator"] = attrValue }
            resultTypeName?.let { attrValue ->  it["resultTypeName"] = qNameToXmlAttributeValue(attrValue, namespaces, defaultNamespaces) }
            classType?.let { attrValue ->  it["classType"] = qNameToXmlAttributeValue(attrValue, namespaces, defaultNamespaces) }
        },
        ArrayList<XmlNode>().also {
            // A null backing list yields no annotation children, the same as an empty one.
            for (annotation in this._annotation.orEmpty()) {
                it.add(annotation.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
            }
            resultTypeSpecifier?.let { child ->  it.add(child.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
            for (element in this._element.orEmpty()) {
                it.add(element.toXmlElement(QName("urn:hl7-org:elm:r1", "element"), false, namespaces, defaultNamespaces))
            }
        }
    )
}

/**
 * Keys that are missing, JSON null or of the wrong JSON kind are skipped and leave the default.
 * Array entries that are not objects are dropped.
 */
fun Instance.Companion.fromJsonObject(jsonObject: JsonObject): Instance {
    val type = jsonObject["type"]?.let { if (it is JsonPrimitive && it.isString) it else null }
    return Instance().also {
        // JsonNull is itself a JsonPrimitive whose content is the text null, so it is excluded
        // explicitly to avoid storing that string.
        jsonObject["localId"]?.let { value -> if (value is JsonPrimitive && value !is JsonNull) it.localId = value.content }
        jsonObject["locator"]?.let { value -> if (value is JsonPrimitive && value !is JsonNull) it.locator = value.content }
        jsonObject["resultTypeName"]?.let { value -> if (value is JsonPrimitive && value !is JsonNull) it.resultTypeName = jsonStringToQName(value.content) }
        jsonObject["classType"]?.let { value -> if (value is JsonPrimitive && value !is JsonNull) it.classType = jsonStringToQName(value.content) }
        jsonObject["annotation"]?.let { element -> if (element is JsonArray) element.forEach { value -> if (value is JsonObject) it.annotation.add(CqlToElmBase.fromJsonObject(value)) }}
        jsonObject["resultTypeSpecifier"]?.let { value -> if (value is JsonObject) it.resultTypeSpecifier = TypeSpecifier.fromJsonObject(value) }
        jsonObject["element"]?.let { element -> if (element is JsonArray) element.forEach { value -> if (value is JsonObject) it.element.add(InstanceElement.fromJsonObject(value)) }}
    }
}

/**
 * Null scalars are omitted, but the annotation and element arrays are written even when empty or
 * unset. Reading such an empty array back gives an empty list, which equals the unset state.
 */
fun Instance.toJsonObject(withType: Boolean): JsonObject {
    return JsonObject(
         LinkedHashMap<String, JsonElement>().also {
            if (withType) {
                it["type"] = JsonPrimitive("Instance")
            }
            localId?.let { value -> it.put("localId", JsonPrimitive(value)) }
            locator?.let { value -> it.put("locator", JsonPrimitive(value)) }
            // QName.toString() puts the namespace URI in braces before the local part, for example
            // {ns}local, and an empty namespace gives just the local part.
            resultTypeName?.let { value -> it.put("resultTypeName", JsonPrimitive(value.toString())) }
            classType?.let { value -> it.put("classType", JsonPrimitive(value.toString())) }
            it["annotation"] = JsonArray(this._annotation?.let { value -> value.map { it.toJsonObject(false) }} ?: emptyList<JsonElement>())
            resultTypeSpecifier?.let { value -> it.put("resultTypeSpecifier", value.toJsonObject(false)) }
            // Nested elements are written without a type key, matching fromJsonObject, which reads
            // them as InstanceElement without checking one.
            it["element"] = JsonArray(this._element?.let { value -> value.map { it.toJsonObject(false) }} ?: emptyList<JsonElement>())
        }
    )
}
