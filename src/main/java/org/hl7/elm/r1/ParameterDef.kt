/*
 * Models an ELM parameter definition with a name, a declared type given either as a QName or as a
 * type specifier, an access level and an optional default expression, and converts it to and from
 * XML nodes and JSON objects. Chained with-setters build instances, and equals and hashCode extend
 * the inherited Element comparison with this class's own fields. The access level is held twice
 * over: the public getter reports PUBLIC when nothing was set, while both writers read the backing
 * field and so emit the level only when it was set explicitly. XML reading resolves prefixes
 * through the namespaces inherited from the parent, merged with this element's own xmlns
 * declarations.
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
import org.cqframework.cql.shared.JsOnlyExport
import kotlin.collections.List

@JsOnlyExport
public open class ParameterDef : Element() {
    public var name: String? = null

    public var parameterType: QName? = null

    /**
     * Holds only an explicitly set level; null means unset, and both serializers rely on that to
     * leave the attribute out.
     */
    internal var _accessLevel: AccessModifier? = null

    /**
     * Reading never yields null, because an unset level reads as PUBLIC. Setting null clears the
     * backing field, so the next read again returns PUBLIC.
     */
    public var accessLevel: AccessModifier?
        get() = _accessLevel ?: AccessModifier.PUBLIC
        set(value) {
            _accessLevel = value
        }

    public var default: Expression? = null

    public var parameterTypeSpecifier: TypeSpecifier? = null

    /**
     * Each with-setter assigns one field and returns the same instance so calls can be chained.
     * The overrides narrow the return type to ParameterDef.
     */
    public open fun withName(`value`: String?): ParameterDef {
        this.name = `value`
        return this
    }

    public open fun withParameterType(`value`: QName?): ParameterDef {
        this.parameterType = `value`
        return this
    }

    /**
     * Goes through the accessLevel setter, so passing null resets to the PUBLIC default instead of
     * exposing a null level.
     */
    public open fun withAccessLevel(`value`: AccessModifier?): ParameterDef {
        this.accessLevel = `value`
        return this
    }

    public open fun withDefault(`value`: Expression?): ParameterDef {
        this.default = `value`
        return this
    }

    public open fun withParameterTypeSpecifier(`value`: TypeSpecifier?): ParameterDef {
        this.parameterTypeSpecifier = `value`
        return this
    }

    public override fun withLocalId(`value`: String?): ParameterDef {
        this.localId = `value`
        return this
    }

    public override fun withLocator(`value`: String?): ParameterDef {
        this.locator = `value`
        return this
    }

    public override fun withResultTypeName(`value`: QName?): ParameterDef {
        this.resultTypeName = `value`
        return this
    }

    /**
     * Copies the given list into a new mutable list, so later changes to the caller's list do not
     * reach this element.
     */
    public override fun withAnnotation(values: List<CqlToElmBase>): ParameterDef {
        this.annotation = values.toMutableList()
        return this
    }

    public override fun withResultTypeSpecifier(`value`: TypeSpecifier?): ParameterDef {
        this.resultTypeSpecifier = `value`
        return this
    }

    /**
     * accessLevel is compared through its getter, so an unset level equals an explicit PUBLIC.
     */
    public override fun equals(other: Any?): Boolean {
        // Anything that is not a ParameterDef, null included, is unequal. Element's equals checks
        // the inherited fields before the fields here are compared.
        if (other is ParameterDef) {
            if (!super.equals(other)) {
                return false
            }
            if (this.name != other.name) {
                return false
            }
            if (this.parameterType != other.parameterType) {
                return false
            }
            if (this.accessLevel != other.accessLevel) {
                return false
            }
            if (this.default != other.default) {
                return false
            }
            if (this.parameterTypeSpecifier != other.parameterTypeSpecifier) {
                return false
            }
            return true
        }
        return false
    }

    /**
     * Starts from Element's hash and folds in each field with the 31 multiplier, using 0 for null.
     * accessLevel is read through its getter, which keeps the hash consistent with equals, where
     * unset and PUBLIC are equal.
     */
    public override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        result = 31*result + (this.name?.hashCode() ?: 0)
        result = 31*result + (this.parameterType?.hashCode() ?: 0)
        result = 31*result + (this.accessLevel?.hashCode() ?: 0)
        result = 31*result + (this.default?.hashCode() ?: 0)
        result = 31*result + (this.parameterTypeSpecifier?.hashCode() ?: 0)
        return result
    }

    public companion object {}
}

fun ParameterDef.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): ParameterDef {
    // A plain xmlns maps to the empty prefix through substringAfter's default value, and xmlns:a
    // maps to a.
    val namespaceOverrides = xmlElement.attributes.filter{it.key == "xmlns" || it.key.startsWith("xmlns:")}
            .map{ it.key.substringAfter(":", "") to it.value}.toMap()
    // Map addition lets a local declaration replace the parent's binding for the same prefix.
    val namespaces = namespacesFromParent + namespaceOverrides
    // Takes the first prefix bound to the XML Schema instance namespace; when no prefix is bound,
    // xsiType is null.
    val xsiNsName = namespaces.filterValues{it == "http://www.w3.org/2001/XMLSchema-instance"}.keys.firstOrNull()
    val xsiType = xsiNsName?.let{ xmlElement.attributes["$it:type"] }
    val result = ParameterDef().apply {
            xmlElement.attributes["localId"]?.let { localId = it }
            xmlElement.attributes["locator"]?.let { locator = it }
            xmlElement.attributes["resultTypeName"]?.let { resultTypeName = xmlAttributeValueToQName(it, namespaces) }
            xmlElement.attributes["name"]?.let { name = it }
            xmlElement.attributes["parameterType"]?.let { parameterType = xmlAttributeValueToQName(it, namespaces) }
            // Uses the public setter, so a present attribute fills the backing field and is
            // written back out on serialization; an absent one leaves the level unset.
            xmlElement.attributes["accessLevel"]?.let { accessLevel = AccessModifier.fromValue(it) }
            // Only element children are read, so text nodes are skipped, and tags that resolve to
            // none of the four ELM names below are ignored. Repeated annotation tags accumulate,
            // while a repeated single-valued tag keeps the last one.
            xmlElement.children.forEach{
                if (it is XmlNode.Element) {
                    when (xmlAttributeValueToQName(it.tagName, namespaces)) {
                        QName("urn:hl7-org:elm:r1", "annotation") -> { annotation.add(CqlToElmBase.fromXmlElement(it, namespaces))
                        }
                        QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") ->
                            resultTypeSpecifier = TypeSpecifier.fromXmlElement(it, namespaces)
                        QName("urn:hl7-org:elm:r1", "default") ->
                            default = Expression.fromXmlElement(it, namespaces)
                        QName("urn:hl7-org:elm:r1", "parameterTypeSpecifier") ->
                            parameterTypeSpecifier = TypeSpecifier.fromXmlElement(it, namespaces)
                    }
                }
            }
    }
    return result
}

fun ParameterDef.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>,
 defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    // When requested, adds an xsi:type attribute naming ParameterDef so the element carries its
    // concrete type; prefixes for both names come from the given namespace maps.
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces = defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "ParameterDef"), namespaces, defaultNamespaces = defaultNamespaces)

    }
    localId?.also{attributes["localId"] = it}
    locator?.also{attributes["locator"] = it}
    resultTypeName?.also{attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces=defaultNamespaces)}
    name?.also{attributes["name"] = it}
    parameterType?.also{attributes["parameterType"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces=defaultNamespaces)}
    // Reads _accessLevel rather than the getter, so an unset level is omitted instead of being
    // written as PUBLIC.
    _accessLevel?.also{attributes["accessLevel"] = it.value()}
    val children = mutableListOf<XmlNode>()
    // Children are emitted in a fixed order: annotations, resultTypeSpecifier, default, then
    // parameterTypeSpecifier, each with false passed for the type flag. A null _annotation
    // produces no annotation children.
    _annotation?.forEach{
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
    }
    resultTypeSpecifier?.also{
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
    }
    default?.also{
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "default"), false, namespaces, defaultNamespaces))
    }
    parameterTypeSpecifier?.also{
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "parameterTypeSpecifier"), false, namespaces, defaultNamespaces))
    }
    // The tag name is turned into a prefixed string with the same namespace maps as the
    // attributes.
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces = defaultNamespaces), attributes, children)
}
            
fun ParameterDef.Companion.fromJsonObject(jsonObject: JsonObject): ParameterDef {
    val result = ParameterDef().apply {
            // Each scalar field is set only when its value is a non-null JSON primitive; a JSON
            // null or a value of the wrong kind leaves the field at its default. The primitive's
            // content is used as text, so a number 5 under name becomes "5".
            jsonObject["localId"]?.    also{ if ((it is JsonPrimitive) && (it !is JsonNull)) { localId = it.content } }
            jsonObject["locator"]?.    also{ if ((it is JsonPrimitive) && (it !is JsonNull)) { locator = it.content } }
            // QName fields are parsed by jsonStringToQName from the string that toJsonObject
            // writes with QName.toString.
            jsonObject["resultTypeName"]?.    also{ if ((it is JsonPrimitive) && (it !is JsonNull)) { resultTypeName = jsonStringToQName(it.content) } }
            jsonObject["name"]?.    also{ if ((it is JsonPrimitive) && (it !is JsonNull)) { name = it.content } }
            jsonObject["parameterType"]?.    also{ if ((it is JsonPrimitive) && (it !is JsonNull)) { parameterType = jsonStringToQName(it.content) } }
            // Setting through the public property marks the level as explicit, so it is written
            // back out by toJsonObject.
            jsonObject["accessLevel"]?.    also{ if ((it is JsonPrimitive) && (it !is JsonNull)) { accessLevel = AccessModifier.fromValue(it.content) } }
            // Non-object entries in the annotation array are skipped, and objects are appended in
            // array order.
            jsonObject["annotation"]?.    also{ if (it is JsonArray) { it.forEach{ if (it is JsonObject) { annotation.add(CqlToElmBase.fromJsonObject(it)) } } } }
            jsonObject["resultTypeSpecifier"]?.    also{ if (it is JsonObject) { resultTypeSpecifier = TypeSpecifier.fromJsonObject(it) } }
            jsonObject["default"]?.    also{ if (it is JsonObject) { default = Expression.fromJsonObject(it) } }
            jsonObject["parameterTypeSpecifier"]?.    also{ if (it is JsonObject) { parameterTypeSpecifier = TypeSpecifier.fromJsonObject(it) } }
        }
        return result
}

fun ParameterDef.toJsonObject(withType: Boolean): JsonObject {
            val entries = mutableMapOf<String, JsonElement>()
// The type entry names this class only when the caller asks for it; every nested object below is
// written with false.
if (withType) {
            entries["type"] = JsonPrimitive("ParameterDef")
        }
localId?.also { entries["localId"] = JsonPrimitive(it) }
locator?.also { entries["locator"] = JsonPrimitive(it) }
// QName.toString gives the {namespaceURI}localPart form, or just localPart when the namespace is
// empty.
resultTypeName?.also { entries["resultTypeName"] = JsonPrimitive(it.toString()) }
name?.also { entries["name"] = JsonPrimitive(it) }
parameterType?.also { entries["parameterType"] = JsonPrimitive(it.toString()) }
// As in the XML writer, only an explicitly set level is written.
_accessLevel?.also { entries["accessLevel"] = JsonPrimitive(it.value()) }
// Unlike the XML writer, annotation is always present, as an empty array when _annotation is null
// or empty.
entries["annotation"] = JsonArray(_annotation?.map{ it.toJsonObject(false) } ?: listOf())
resultTypeSpecifier?.also { entries["resultTypeSpecifier"] = it.toJsonObject(false) }
default?.also { entries["default"] = it.toJsonObject(false) }
parameterTypeSpecifier?.also { entries["parameterTypeSpecifier"] = it.toJsonObject(false) }
return JsonObject(entries)
        }
