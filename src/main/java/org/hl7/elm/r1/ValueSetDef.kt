/*
 * Holds a value set definition's name, id, version, access level and code system references on top
 * of the inherited Element fields, and converts instances to and from XML node trees and kotlinx
 * JSON objects. Access level and code systems sit in nullable backing fields behind getters that
 * supply PUBLIC and an empty list, while the four serializer functions read those backing fields
 * directly, so an unset access level is left out of output rather than written as PUBLIC. The two
 * readers start from a fresh instance, copy each recognised attribute or property, and hand nested
 * annotation, resultTypeSpecifier and codeSystem entries to those types' own readers; anything
 * unrecognised is skipped.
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
public open class ValueSetDef : Element() {
    public var name: String? = null

    public var id: String? = null

    public var version: String? = null

    internal var _accessLevel: AccessModifier? = null

    /**
     * Reads fall back to PUBLIC while the backing field is null, and the setter stores the raw
     * value, so withAccessLevel(null) makes the getter return PUBLIC again. For example, a new
     * instance reads PUBLIC yet toJsonObject writes no accessLevel key, while
     * withAccessLevel(PUBLIC) makes it write one.
     */
    public var accessLevel: AccessModifier?
        get() = _accessLevel ?: AccessModifier.PUBLIC
        set(value) {
            _accessLevel = value
        }

    /**
     * Stays null until the codeSystem getter or setter runs; the serializers read this field
     * directly so that reading does not create a list.
     */
    internal var _codeSystem: MutableList<CodeSystemRef>? = null

    /**
     * The getter creates an empty list on first read and never returns null.
     */
    public var codeSystem: MutableList<CodeSystemRef>
        get() {
            if (_codeSystem == null) {
                _codeSystem = mutableListOf()
            }
            return _codeSystem!!
        }
        set(value) {
            _codeSystem = value
        }

    /**
     * Each with-setter assigns one field and returns the same instance so calls can be chained.
     * The overrides narrow the return type to ValueSetDef.
     */
    public open fun withName(`value`: String?): ValueSetDef {
        this.name = `value`
        return this
    }

    public open fun withId(`value`: String?): ValueSetDef {
        this.id = `value`
        return this
    }

    public open fun withVersion(`value`: String?): ValueSetDef {
        this.version = `value`
        return this
    }

    public open fun withAccessLevel(`value`: AccessModifier?): ValueSetDef {
        this.accessLevel = `value`
        return this
    }

    /**
     * toMutableList always makes a new list, so later changes to the caller's list do not reach
     * this instance. The same holds for withAnnotation.
     */
    public open fun withCodeSystem(values: List<CodeSystemRef>): ValueSetDef {
        this.codeSystem = values.toMutableList()
        return this
    }

    public override fun withLocalId(`value`: String?): ValueSetDef {
        this.localId = `value`
        return this
    }

    public override fun withLocator(`value`: String?): ValueSetDef {
        this.locator = `value`
        return this
    }

    public override fun withResultTypeName(`value`: QName?): ValueSetDef {
        this.resultTypeName = `value`
        return this
    }

    public override fun withAnnotation(values: List<CqlToElmBase>): ValueSetDef {
        this.annotation = values.toMutableList()
        return this
    }

    public override fun withResultTypeSpecifier(`value`: TypeSpecifier?): ValueSetDef {
        this.resultTypeSpecifier = `value`
        return this
    }

    /**
     * accessLevel and codeSystem are compared through their getters, so an unset level equals an
     * explicit PUBLIC and an unset list equals an empty one.
     */
    public override fun equals(other: Any?): Boolean {
        if (other is ValueSetDef) {
            if (!super.equals(other)) {
                return false
            }
            if (this.name != other.name) {
                return false
            }
            if (this.id != other.id) {
                return false
            }
            if (this.version != other.version) {
                return false
            }
            if (this.accessLevel != other.accessLevel) {
                return false
            }
            if (this.codeSystem != other.codeSystem) {
                return false
            }
            return true
        }
        return false
    }

    /**
     * Uses the same getters as equals, so instances that equals treats as equal get equal hashes;
     * the accessLevel getter never returns null, so its zero fallback is never taken.
     */
    public override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        result = 31*result + (this.name?.hashCode() ?: 0)
        result = 31*result + (this.id?.hashCode() ?: 0)
        result = 31*result + (this.version?.hashCode() ?: 0)
        result = 31*result + (this.accessLevel?.hashCode() ?: 0)
        // Reading the getter here creates the empty list on an unset instance, whose hash is 1;
        // this changes no output, since an empty list writes no XML children and the same empty
        // JSON array as null.
        result = 31*result + this.codeSystem.hashCode()
        return result
    }

    /**
     * The empty companion lets the extension readers below be called as ValueSetDef.fromXmlElement
     * and ValueSetDef.fromJsonObject.
     */
    public companion object {}
}

fun ValueSetDef.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): ValueSetDef {
    // The parent's prefix map is extended with this element's own xmlns declarations, which win on
    // clashes; "xmlns" becomes key "" (the default namespace) and "xmlns:elm" becomes key "elm".
    val namespaces = namespacesFromParent + xmlElement.attributes.filterKeys { key -> key == "xmlns" || key.startsWith("xmlns:") }.mapKeys { (key, _) -> key.substringAfter(":", "") }
    // The xsi:type attribute is looked up but not used for this concrete type.
    namespaces.entries.firstOrNull { (_, value) -> value == "http://www.w3.org/2001/XMLSchema-instance" }?.key?.let { key ->
        xmlElement.attributes[key + ":type"]?.let { _ -> }
    }
    val localInstance = ValueSetDef()
    xmlElement.attributes["localId"]?.let { attr -> localInstance.localId = attr }
    xmlElement.attributes["locator"]?.let { attr -> localInstance.locator = attr }
    // The prefix in the attribute value is resolved with the merged map, so it may use a prefix
    // declared on this very element.
    xmlElement.attributes["resultTypeName"]?.let { attr -> localInstance.resultTypeName = xmlAttributeValueToQName(attr, namespaces) }
    xmlElement.attributes["name"]?.let { attr -> localInstance.name = attr }
    xmlElement.attributes["id"]?.let { attr -> localInstance.id = attr }
    xmlElement.attributes["version"]?.let { attr -> localInstance.version = attr }
    xmlElement.attributes["accessLevel"]?.let { attr -> localInstance.accessLevel = AccessModifier.fromValue(attr) }
    // Text and other non-element nodes are skipped, and elements whose resolved name is not one of
    // the three names below are ignored without error.
    xmlElement.children.forEach { child ->
        if (child !is XmlNode.Element) return@forEach
        val childName = xmlAttributeValueToQName(child.tagName, namespaces)
        // Names are compared as full QNames, so a child matches only when its prefix resolves to
        // the ELM namespace, whichever prefix it uses.
        if (childName == QName("urn:hl7-org:elm:r1", "annotation")) {
            val childInstance = CqlToElmBase.fromXmlElement(child, namespaces)
            localInstance.annotation.add(childInstance)
        } else if (childName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
            val childInstance = TypeSpecifier.fromXmlElement(child, namespaces)
            // Only one value is kept, so when several resultTypeSpecifier children appear the last
            // one wins; annotation and codeSystem children are instead appended in document order.
            localInstance.resultTypeSpecifier = childInstance
        } else if (childName == QName("urn:hl7-org:elm:r1", "codeSystem")) {
            val childInstance = CodeSystemRef.fromXmlElement(child, namespaces)
            localInstance.codeSystem.add(childInstance)
        }
    }
    return localInstance
}

fun ValueSetDef.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val xmlAttributes = mutableMapOf<String, String>()
    if (withXsiType) {
        // Both the attribute name and the value are turned into prefixed strings through the same
        // namespace maps, giving xsi:type with the ValueSetDef type name.
        xmlAttributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "ValueSetDef"), namespaces, defaultNamespaces)
    }
    this.localId?.let { propertyValue -> xmlAttributes["localId"] = propertyValue }
    this.locator?.let { propertyValue -> xmlAttributes["locator"] = propertyValue }
    this.resultTypeName?.let { propertyValue -> xmlAttributes["resultTypeName"] = qNameToXmlAttributeValue(propertyValue, namespaces, defaultNamespaces) }
    this.name?.let { propertyValue -> xmlAttributes["name"] = propertyValue }
    this.id?.let { propertyValue -> xmlAttributes["id"] = propertyValue }
    this.version?.let { propertyValue -> xmlAttributes["version"] = propertyValue }
    // Reads the backing field so that only an explicitly set level is written, as the string that
    // AccessModifier.value() returns.
    this._accessLevel?.let { propertyValue -> xmlAttributes["accessLevel"] = propertyValue.value() }
    val xmlElements = mutableListOf<XmlNode>()
    // Child elements are always written in the order annotation, resultTypeSpecifier, codeSystem,
    // whatever order they were read in, and each without an xsi:type of its own.
    this._annotation?.forEach { propertyElement -> xmlElements.add(propertyElement.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
    this.resultTypeSpecifier?.let { propertyValue -> xmlElements.add(propertyValue.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    this._codeSystem?.forEach { propertyElement -> xmlElements.add(propertyElement.toXmlElement(QName("urn:hl7-org:elm:r1", "codeSystem"), false, namespaces, defaultNamespaces)) }
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), xmlAttributes, xmlElements)
}

fun ValueSetDef.Companion.fromJsonObject(jsonObject: JsonObject): ValueSetDef {
    // The type discriminator is checked but not used for this concrete type.
    jsonObject["type"]?.let { typeProperty -> if (typeProperty is JsonPrimitive && typeProperty.isString) {} }
    val localInstance = ValueSetDef()
    // JsonNull is itself a JsonPrimitive whose content is the text "null", so without the second
    // check "localId": null would be stored as the string "null".
    jsonObject["localId"]?.let { property -> if (property is JsonPrimitive && property !is JsonNull) localInstance.localId = property.content }
    jsonObject["locator"]?.let { property -> if (property is JsonPrimitive && property !is JsonNull) localInstance.locator = property.content }
    jsonObject["resultTypeName"]?.let { property -> if (property is JsonPrimitive && property !is JsonNull) localInstance.resultTypeName = jsonStringToQName(property.content) }
    jsonObject["name"]?.let { property -> if (property is JsonPrimitive && property !is JsonNull) localInstance.name = property.content }
    jsonObject["id"]?.let { property -> if (property is JsonPrimitive && property !is JsonNull) localInstance.id = property.content }
    jsonObject["version"]?.let { property -> if (property is JsonPrimitive && property !is JsonNull) localInstance.version = property.content }
    // Any non-null primitive is accepted through its content string, so a number such as
    // "version": 2 is stored as "2"; objects and arrays in scalar slots are ignored.
    jsonObject["accessLevel"]?.let { property -> if (property is JsonPrimitive && property !is JsonNull) localInstance.accessLevel = AccessModifier.fromValue(property.content) }
    // Non-array values are ignored, and inside the array only object items are parsed; other items
    // are dropped without error.
    jsonObject["annotation"]?.let { property ->
        if (property is JsonArray) {
            property.forEach { jsonItem ->
                if (jsonItem is JsonObject) {
                    localInstance.annotation.add(CqlToElmBase.fromJsonObject(jsonItem))
                }
            }
        }
    }
    // Only an object is parsed; a null or primitive value leaves resultTypeSpecifier unset.
    jsonObject["resultTypeSpecifier"]?.let { property -> if (property is JsonObject) localInstance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(property) }
    jsonObject["codeSystem"]?.let { property ->
        if (property is JsonArray) {
            property.forEach { jsonItem ->
                if (jsonItem is JsonObject) {
                    localInstance.codeSystem.add(CodeSystemRef.fromJsonObject(jsonItem))
                }
            }
        }
    }
    return localInstance
}

fun ValueSetDef.toJsonObject(withType: Boolean): JsonObject {
    val jsonProperties = mutableMapOf<String, JsonElement>()
    if (withType) {
        jsonProperties["type"] = JsonPrimitive("ValueSetDef")
    }
    this.localId?.let { propertyValue -> jsonProperties["localId"] = JsonPrimitive(propertyValue) }
    this.locator?.let { propertyValue -> jsonProperties["locator"] = JsonPrimitive(propertyValue) }
    // The name is written through QName.toString, which gives "{namespace}local", or just the
    // local part when the namespace is empty, and is read back with jsonStringToQName.
    this.resultTypeName?.let { propertyValue -> jsonProperties["resultTypeName"] = JsonPrimitive(propertyValue.toString()) }
    this.name?.let { propertyValue -> jsonProperties["name"] = JsonPrimitive(propertyValue) }
    this.id?.let { propertyValue -> jsonProperties["id"] = JsonPrimitive(propertyValue) }
    this.version?.let { propertyValue -> jsonProperties["version"] = JsonPrimitive(propertyValue) }
    this._accessLevel?.let { propertyValue -> jsonProperties["accessLevel"] = JsonPrimitive(propertyValue.value()) }
    // Both arrays are always written, empty when their backing field is null, so JSON output never
    // omits annotation or codeSystem even though XML writes no children for them.
    jsonProperties["annotation"] = JsonArray(this._annotation?.map { jsonValue -> jsonValue.toJsonObject(false) } ?: emptyList())
    this.resultTypeSpecifier?.let { propertyValue -> jsonProperties["resultTypeSpecifier"] = propertyValue.toJsonObject(false) }
    jsonProperties["codeSystem"] = JsonArray(this._codeSystem?.map { jsonValue -> jsonValue.toJsonObject(false) } ?: emptyList())
    return JsonObject(jsonProperties)
}
