/*
 * Holds one annotation entry of an element and converts it between the model, XmlNode trees and
 * JSON objects. The tag list sits in a nullable backing field that its getter fills on first read.
 * Writers read the backing field, so an untouched list emits nothing, while equality reads through
 * the getter and treats an absent list and an empty list alike. Reading XML resolves each child's
 * tag to a QName and hands it to the Tag, Narrative or Locator reader. Writing emits the tags,
 * then the narrative, then the locator.
 */
package org.hl7.cql_annotations.r1

import javax.xml.XMLConstants
import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import org.cqframework.cql.shared.JsOnlyExport
import org.cqframework.cql.shared.serializing.XmlNode
import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName

/**
 * An annotation of an element: its tags, its narrative (the source text) and its locator.
 */
@JsOnlyExport
open class Annotation : CqlToElmBase() {
    /**
     * Stays null until the t getter or setter runs, so the writers can skip an untouched tag list
     * without creating one.
     */
    internal var _t: MutableList<Tag>? = null

    /**
     * Reading t changes state: on a null backing field it stores a new empty list, and later reads
     * and adds share that list.
     */
    var t: MutableList<Tag>
        get() {
            if (_t == null) {
                _t = mutableListOf()
            }
            return _t!!
        }
        set(value) {
            _t = value
        }

    var s: Narrative? = null
    var locator: Locator? = null

    /**
     * Copies values into a new mutable list, so later changes to the caller's list do not reach
     * this annotation.
     */
    open fun withT(values: List<Tag>): Annotation {
        this.t = values.toMutableList()
        return this
    }

    open fun withS(value: Narrative?): Annotation {
        this.s = value
        return this
    }

    open fun withLocator(value: Locator?): Annotation {
        this.locator = value
        return this
    }

    /**
     * Compares t through its getter, so an annotation whose list was never created equals one with
     * an empty list, and the comparison leaves both sides holding a list.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Annotation) {
            if (t != other.t) {
                return false
            }
            if (s != other.s) {
                return false
            }
            if (locator != other.locator) {
                return false
            }
            return true
        }
        return false
    }

    /**
     * Also reads through the getter, which keeps the hash consistent with equals: with no tags,
     * narrative or locator the result is 31 * (31 * (31 * 0 + 1) + 0) + 0 = 961, since an empty
     * list hashes to 1.
     */
    override fun hashCode(): Int {
        var result = 0
        result = 31 * result + t.hashCode()
        result = 31 * result + (s?.hashCode() ?: 0)
        result = 31 * result + (locator?.hashCode() ?: 0)
        return result
    }

    companion object
}

fun Annotation.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Annotation {
    // Bindings declared on this element replace the parent's for the same prefix: xmlns="u" binds
    // "" (substringAfter falls back to "" when there is no colon) and xmlns:a="v" binds "a".
    val namespaces = namespacesFromParent + xmlElement.attributes
        .filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
        .map { it.key.substringAfter(":", "") to it.value }
        .toMap()

    val instance = Annotation()
    // Children of other names or namespaces are skipped.
    xmlElement.children.forEach {
        if (it is XmlNode.Element) {
            // Matching the resolved QName makes the prefix irrelevant, so "a:t" and "x:t" both
            // match when a and x are bound to the same URI. Repeated t children append in document
            // order, and a repeated s or locator keeps the last one.
            when (xmlAttributeValueToQName(it.tagName, namespaces)) {
                QName("urn:hl7-org:cql-annotations:r1", "t") -> instance.t.add(Tag.fromXmlElement(it, namespaces))
                QName("urn:hl7-org:cql-annotations:r1", "s") -> instance.s = Narrative.fromXmlElement(it, namespaces)
                QName("urn:hl7-org:cql-annotations:r1", "locator") -> instance.locator = Locator.fromXmlElement(it, namespaces)
            }
        }
    }
    return instance
}

fun Annotation.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    // The attribute name and its value each need a prefix bound to their namespace in one of the
    // two maps, or qNameToXmlAttributeValue throws.
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "type"), namespaces, defaultNamespaces)] =
            qNameToXmlAttributeValue(QName("urn:hl7-org:cql-annotations:r1", "Annotation"), namespaces, defaultNamespaces)
    }
    val children = mutableListOf<XmlNode>()
    _t?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:cql-annotations:r1", "t"), false, namespaces, defaultNamespaces)) }
    s?.let { children.add(it.toXmlElement(QName("urn:hl7-org:cql-annotations:r1", "s"), false, namespaces, defaultNamespaces)) }
    locator?.let { children.add(it.toXmlElement(QName("urn:hl7-org:cql-annotations:r1", "locator"), false, namespaces, defaultNamespaces)) }
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

fun Annotation.Companion.fromJsonObject(jsonObject: JsonObject): Annotation {
    val instance = Annotation()
    // A t that is not an array is skipped, as are entries that are not objects. An empty array
    // leaves the list uncreated, which still equals an empty one.
    jsonObject["t"]?.let { if (it is JsonArray) { it.forEach { tag -> if (tag is JsonObject) instance.t.add(Tag.fromJsonObject(tag)) } } }
    jsonObject["s"]?.let { if (it is JsonObject) instance.s = Narrative.fromJsonObject(it) }
    jsonObject["locator"]?.let { if (it is JsonObject) instance.locator = Locator.fromJsonObject(it) }
    return instance
}

fun Annotation.toJsonObject(withType: Boolean): JsonObject {
    return JsonObject(mutableMapOf<String, JsonElement>().apply {
        if (withType) {
            put("type", JsonPrimitive("Annotation"))
        }
        // "t" is always written, as an empty array when there is no tag.
        put("t", JsonArray(_t?.map { it.toJsonObject(false) } ?: emptyList()))
        s?.let { put("s", it.toJsonObject(false)) }
        locator?.let { put("locator", it.toJsonObject(false)) }
    })
}
