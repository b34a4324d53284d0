/*
 * Defines ConceptDef, a named concept with optional display text, an access level and a list of
 * code references, and converts it to and from XML element trees and JSON objects. Each reader
 * creates a fresh instance and fills it from attributes and child elements, or from JSON keys.
 * Prefixed names are resolved against the namespace map passed down from the parent. Each writer
 * emits only non-null fields, and nested annotations, the type specifier and the code references
 * are serialized by their own converters without a type marker. The list and access level have
 * backing fields: the getters fall back to an empty list or PUBLIC, while the writers read the
 * backing fields so unset values stay unwritten.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import org.cqframework.cql.shared.JsOnlyExport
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

@JsOnlyExport
open class ConceptDef : Element() {
    var name: String? = null
    var display: String? = null
    /**
     * Holds only an explicitly set level. The serializers read this field, so a level that was
     * never set is left out of XML and JSON even though the getter reports PUBLIC.
     */
    internal var _accessLevel: AccessModifier? = null
    /**
     * Reading an unset level yields PUBLIC, and assigning null clears the explicit value so the
     * default returns; the getter therefore never returns null despite the nullable type.
     */
    var accessLevel: AccessModifier?
        get() = _accessLevel ?: AccessModifier.PUBLIC
        set(value) {
            _accessLevel = value
        }
    /**
     * Null until the list is first read through code or assigned. The XML writer checks this
     * field, so a ConceptDef with a null list writes no code elements.
     */
    internal var _code: MutableList<CodeRef>? = null
    /**
     * The getter creates an empty list on first read and never returns null.
     */
    var code: MutableList<CodeRef>
        get() {
            if (_code == null) {
                _code = mutableListOf()
            }
            return _code!!
        }
        set(value) {
            _code = value
        }

    /**
     * Each with method assigns through the property setter and returns this same instance, so
     * calls can be chained while building a definition.
     */
    open fun withName(value: String?): ConceptDef {
        this.name = value
        return this
    }

    open fun withDisplay(value: String?): ConceptDef {
        this.display = value
        return this
    }

    /**
     * Passing null here restores the PUBLIC default rather than storing an absent level.
     */
    open fun withAccessLevel(value: AccessModifier?): ConceptDef {
        this.accessLevel = value
        return this
    }

    override fun withLocalId(value: String?): ConceptDef {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): ConceptDef {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): ConceptDef {
        this.resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): ConceptDef {
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): ConceptDef {
        this.resultTypeSpecifier = value
        return this
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach this instance; an
     * empty argument leaves code empty but non-null.
     */
    open fun withCode(values: List<CodeRef>): ConceptDef {
        this.code = values.toMutableList()
        return this
    }

    /**
     * accessLevel is compared through its getter, so an unset level and an explicit PUBLIC are
     * equal. code is compared through its getter too, so an unset list equals an empty one.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is ConceptDef) return false
        if (!super.equals(other)) return false
        if (name != other.name) return false
        if (display != other.display) return false
        if (accessLevel != other.accessLevel) return false
        if (code != other.code) return false
        return true
    }

    /**
     * Built from the getters, so a null access level hashes like PUBLIC and a null code list
     * hashes like an empty one, which keeps hashes consistent with equals.
     */
    override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (display?.hashCode() ?: 0)
        result = 31 * result + (accessLevel?.hashCode() ?: 0)
        result = 31 * result + code.hashCode()
        return result
    }

    companion object
}

/**
 * Builds a ConceptDef from one parsed XML element. namespacesFromParent maps the prefixes in scope
 * at the parent to URIs, and the merged map is handed to every nested reader so their prefixes
 * resolve the same way.
 */
public fun ConceptDef.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>,
): ConceptDef {
    // Namespace declarations on this element override those inherited from the parent.
    val namespacesFromThisElement: Map<String, String> =
        xmlElement.attributes
            .filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
            .mapKeys { it.key.substringAfter(":", "") }
    // Example: a parent map {elm -> urn:hl7-org:elm:r1} plus xmlns:elm="other" on this element
    // gives elm -> other here and below; a plain xmlns attribute is stored under the empty prefix.
    val namespaces: Map<String, String> = namespacesFromParent + namespacesFromThisElement
    // The prefix is found by looking up the XML Schema instance URI rather than by assuming xsi,
    // so any prefix bound to that URI is used for the type attribute lookup.
    val xsiTypePrefix: String? =
        namespaces.entries
            .firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }
            ?.key
    val xsiType: String? = xsiTypePrefix?.let { xmlElement.attributes["$it:type"] }
    val newInstance: ConceptDef = ConceptDef()
    // Attributes are matched by their literal names, unknown ones are ignored, and absent ones
    // leave the defaults in place.
    xmlElement.attributes.let {
        it["localId"]?.let { v -> newInstance.localId = v }
        it["locator"]?.let { v -> newInstance.locator = v }
        // A prefixed value such as elm:Integer is resolved against the merged namespace map, not
        // the parent's map alone.
        it["resultTypeName"]?.let { v -> newInstance.resultTypeName = xmlAttributeValueToQName(v, namespaces) }
        it["name"]?.let { v -> newInstance.name = v }
        it["display"]?.let { v -> newInstance.display = v }
        // Only a present accessLevel attribute sets the explicit level; without it the instance
        // still reports PUBLIC but writes nothing back out.
        it["accessLevel"]?.let { v -> newInstance.accessLevel = AccessModifier.fromValue(v) }
    }
    // Text and other non-element children are skipped. Child tags are resolved to qualified names,
    // so any prefix bound to the ELM namespace matches.
    for (child in xmlElement.children) {
        if (child is XmlNode.Element) {
            val childTagName: QName = xmlAttributeValueToQName(child.tagName, namespaces)
            when (childTagName) {
                QName("urn:hl7-org:elm:r1", "annotation") -> {
                    // Annotations and codes accumulate in document order, while a repeated
                    // resultTypeSpecifier keeps only the last one.
                    newInstance.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
                    continue
                }
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> {
                    newInstance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
                    continue
                }
                QName("urn:hl7-org:elm:r1", "code") -> {
                    newInstance.code.add(CodeRef.fromXmlElement(child, namespaces))
                    continue
                }
                else -> continue
            }
        }
    }
    return newInstance
}

/**
 * Produces an XML element named by tagName. Both namespaces and defaultNamespaces are passed to
 * qNameToXmlAttributeValue for the tag, the attributes and every nested child, and nested children
 * always get withXsiType false.
 */
public fun ConceptDef.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>,
): XmlNode.Element {
    val attributes: MutableMap<String, String> = mutableMapOf()
    // The xsi:type attribute names ConceptDef, and qNameToXmlAttributeValue picks the prefix for
    // both name and value.
    if (withXsiType) {
        attributes[
            qNameToXmlAttributeValue(
                QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
                namespaces,
                defaultNamespaces,
            ),
        ] =
            qNameToXmlAttributeValue(
                QName("urn:hl7-org:elm:r1", "ConceptDef"),
                namespaces,
                defaultNamespaces,
            )
    }
    localId?.let { attributes["localId"] = it }
    locator?.let { attributes["locator"] = it }
    // The QName is written as a prefixed string using the same maps, the form fromXmlElement
    // resolves back with xmlAttributeValueToQName.
    resultTypeName?.let { v -> attributes["resultTypeName"] = qNameToXmlAttributeValue(v, namespaces, defaultNamespaces) }
    name?.let { attributes["name"] = it }
    display?.let { attributes["display"] = it }
    // Reads the backing field, so an unset access level produces no attribute while an explicitly
    // set PUBLIC is written.
    _accessLevel?.let { attributes["accessLevel"] = it.value() }
    val children: MutableList<XmlNode> = mutableListOf()
    _annotation?.let {
        children +=
            it.map { child ->
                child.toXmlElement(
                    QName("urn:hl7-org:elm:r1", "annotation"),
                    false,
                    namespaces,
                    defaultNamespaces,
                )
            }
    }
    resultTypeSpecifier?.let {
        children +=
            it.toXmlElement(
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"),
                false,
                namespaces,
                defaultNamespaces,
            )
    }
    // Children always come out in this order: annotations, resultTypeSpecifier, codes.
    _code?.let {
        // Using _code instead of the code getter avoids creating an empty list and emits no code
        // elements when the list is null.
        children +=
            it.map { child ->
                child.toXmlElement(
                    QName("urn:hl7-org:elm:r1", "code"),
                    false,
                    namespaces,
                    defaultNamespaces,
                )
            }
    }
    return XmlNode.Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes,
        children,
    )
}

/**
 * Each scalar key is taken only when it holds a non-null JSON primitive. A missing key, a null, or
 * an object in its place leaves the field unset, and a number or boolean is stored as its literal
 * text, so 5 becomes "5".
 */
public fun ConceptDef.Companion.fromJsonObject(jsonObject: JsonObject): ConceptDef {
    val type: String? = (jsonObject["type"] as? JsonPrimitive)?.takeIf { it.isString }?.content
    val newInstance: ConceptDef = ConceptDef()
    (jsonObject["localId"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let { newInstance.localId = it.content }
    (jsonObject["locator"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let { newInstance.locator = it.content }
    (jsonObject["resultTypeName"] as? JsonPrimitive)?.takeIf { it !is JsonNull }
        ?.let { newInstance.resultTypeName = jsonStringToQName(it.content) }
    (jsonObject["name"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let { newInstance.name = it.content }
    (jsonObject["display"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let { newInstance.display = it.content }
    (jsonObject["accessLevel"] as? JsonPrimitive)?.takeIf { it !is JsonNull }
        ?.let { newInstance.accessLevel = AccessModifier.fromValue(it.content) }
    (jsonObject["annotation"] as? JsonArray)?.forEach { member ->
        if (member is JsonObject) {
            // Array members that are not objects are dropped without error.
            newInstance.annotation.add(CqlToElmBase.fromJsonObject(member))
        }
    }
    (jsonObject["resultTypeSpecifier"] as? JsonObject)?.let { newInstance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it) }
    (jsonObject["code"] as? JsonArray)?.forEach { member ->
        if (member is JsonObject) {
            // Codes are appended in array order to the list the code getter creates on first use.
            newInstance.code.add(CodeRef.fromJsonObject(member))
        }
    }
    return newInstance
}

/**
 * When withType is true, adds a "type" key with the value ConceptDef; nested objects are always
 * written without one.
 */
public fun ConceptDef.toJsonObject(withType: Boolean): JsonObject =
    JsonObject(
        buildMap<String, JsonElement> {
            if (withType) this["type"] = JsonPrimitive("ConceptDef")
            localId?.let { this["localId"] = JsonPrimitive(it) }
            locator?.let { this["locator"] = JsonPrimitive(it) }
            // Uses QName.toString(), which gives {namespaceURI}localPart, or just the local part
            // when the namespace is empty; fromJsonObject parses it with jsonStringToQName.
            resultTypeName?.let { this["resultTypeName"] = JsonPrimitive(it.toString()) }
            name?.let { this["name"] = JsonPrimitive(it) }
            display?.let { this["display"] = JsonPrimitive(it) }
            // As in the XML writer, only an explicitly set access level is written.
            _accessLevel?.let { this["accessLevel"] = JsonPrimitive(it.value()) }
            // Unlike the XML form, "annotation" and "code" are always written, as empty arrays when
            // none were ever set.
            this["annotation"] = JsonArray(_annotation?.map { it.toJsonObject(false) } ?: emptyList())
            resultTypeSpecifier?.let { this["resultTypeSpecifier"] = it.toJsonObject(false) }
            this["code"] = JsonArray(_code?.map { it.toJsonObject(false) } ?: emptyList())
        },
    )
