/*
 * Defines FunctionRef, an ExpressionRef that also carries a signature list and an operand list,
 * together with its XML and JSON conversion functions. Both lists sit in nullable backing fields
 * that the public getters fill with an empty list on first read; the readers add through the
 * getters, while the writers read the backing fields directly. The fluent with-methods set one
 * field each and return the same instance so a node can be built in one expression. Equality and
 * hashing extend ExpressionRef's with the two lists, and nested annotations, type specifiers and
 * operands are delegated to the matching CqlToElmBase, TypeSpecifier and Expression functions.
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
 * Reference to a function, with the operands of the call.
 */
@JsOnlyExport
public open class FunctionRef : ExpressionRef() {
    /**
     * Stays null until the signature property is read or assigned; the serializers read this field
     * so they can tell an untouched list apart.
     */
    internal var _signature: MutableList<TypeSpecifier>? = null

    /**
     * Signature
     *
     * The declared types of the operands, when given.
     */
    public var signature: MutableList<TypeSpecifier>
        get() {
            // Any read, including the ones in equals and hashCode, replaces a null backing field
            // with a new empty list, so afterwards _signature is never null.
            if (_signature == null) {
                _signature = mutableListOf()
            }
            return _signature!!
        }
        set(`value`) {
            // The given list is stored as it is, so later changes made through the caller's
            // reference show up here; withSignature makes a copy instead.
            _signature = `value`
        }

    internal var _operand: MutableList<Expression>? = null

    /**
     * Operand
     *
     * The arguments of the call.
     */
    public var operand: MutableList<Expression>
        get() {
            // Same lazy allocation as signature: the first read leaves _operand non-null.
            if (_operand == null) {
                _operand = mutableListOf()
            }
            return _operand!!
        }
        set(`value`) {
            _operand = `value`
        }

    /**
     * Each with-setter assigns one field and returns the same instance so calls can be chained.
     * The overrides narrow the return type to FunctionRef.
     */
    public override fun withLocalId(`value`: String?): FunctionRef {
        this.localId = `value`
        return this
    }

    public override fun withLocator(`value`: String?): FunctionRef {
        this.locator = `value`
        return this
    }

    public override fun withResultTypeName(`value`: QName?): FunctionRef {
        this.resultTypeName = `value`
        return this
    }

    public override fun withName(`value`: String?): FunctionRef {
        this.name = `value`
        return this
    }

    public override fun withLibraryName(`value`: String?): FunctionRef {
        this.libraryName = `value`
        return this
    }

    public override fun withAnnotation(values: List<CqlToElmBase>): FunctionRef {
        // toMutableList makes a new list, so the caller's list and this node do not share changes
        // afterwards.
        this.annotation = values.toMutableList()
        return this
    }

    public override fun withResultTypeSpecifier(`value`: TypeSpecifier?): FunctionRef {
        this.resultTypeSpecifier = `value`
        return this
    }

    public open fun withSignature(values: List<TypeSpecifier>): FunctionRef {
        // Copies the given list, unlike assigning the signature property directly.
        this.signature = values.toMutableList()
        return this
    }

    /**
     * Copies the arguments, so the call's operand list is independent of the list passed in.
     */
    public open fun withOperand(values: List<Expression>): FunctionRef {
        this.operand = values.toMutableList()
        return this
    }

    /**
     * ExpressionRef fields are compared through super first. The lists are read through their
     * getters, so an unset list and an empty list compare equal.
     */
    public override fun equals(other: Any?): Boolean {
        // The is-check also accepts subclasses of FunctionRef, and anything else, including null,
        // is unequal.
        if (other is FunctionRef) {
            if (!super.equals(other)) {
                return false
            }
            // List equality compares element by element in order, so the same operands in a
            // different order are unequal.
            if (this.signature != other.signature) {
                return false
            }
            if (this.operand != other.operand) {
                return false
            }
            return true
        }
        return false
    }

    /**
     * Uses the same fields as equals, so equal instances hash equally.
     */
    public override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        // With both lists empty (an empty list hashes to 1) and a super hash h, the result is
        // 31*(31*h+1)+1.
        result = 31*result + this.signature.hashCode()
        result = 31*result + this.operand.hashCode()
        return result
    }

    public companion object {}
}

public fun FunctionRef.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String,
        String>): FunctionRef {
    // For attributes xmlns:a="u1" and xmlns="u2" this yields {"a" to "u1", "" to "u2"}, and these
    // override same-named parent prefixes in the merge below.
    val namespaceOverrides = xmlElement.attributes.filterKeys { it == "xmlns" || it
            .startsWith("xmlns:") }.mapKeys { it.key.substringAfter(":", "") }
    val namespaces: Map<String, String> = (namespacesFromParent + namespaceOverrides)
    val xsiEntry = namespaces.entries.firstOrNull { it.value ==
            "http://www.w3.org/2001/XMLSchema-instance" }
    val xsiPrefix = xsiEntry?.key
    // The xsi:type value is looked up but never used, so the result is always a plain FunctionRef.
    xsiPrefix?.apply {
        val xsiType = xmlElement.attributes["$this:type"]
        if (xsiType != null) {
        }
    }
    val instance = FunctionRef()
    xmlElement.attributes["localId"]?.apply { instance.localId = this }
    xmlElement.attributes["locator"]?.apply { instance.locator = this }
    // Resolved with the merged map, so a prefix declared on this same element applies to the
    // attribute value.
    xmlElement.attributes["resultTypeName"]?.apply { instance.resultTypeName =
            org.cqframework.cql.shared.serializing.xmlAttributeValueToQName(this, namespaces) }
    xmlElement.attributes["name"]?.apply { instance.name = this }
    xmlElement.attributes["libraryName"]?.apply { instance.libraryName = this }
    // Non-element children and unrecognised tags are skipped. Annotations, signatures and operands
    // accumulate in document order. A repeated resultTypeSpecifier keeps the last one.
    xmlElement.children.forEach {
        if (it is XmlNode.Element) {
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
                            javax.xml.namespace.QName("urn:hl7-org:elm:r1", "signature")) {
                        instance.signature.add(TypeSpecifier.fromXmlElement(it, namespaces))
                    }
                    else {
                        if (elementName ==
                                javax.xml.namespace.QName("urn:hl7-org:elm:r1", "operand")) {
                            // Each operand element is parsed through Expression.fromXmlElement,
                            // which decides the concrete expression kind.
                            instance.operand.add(Expression.fromXmlElement(it, namespaces))
                        }
                    }
                }
            }
        }
    }
    return instance
}

/**
 * When withXsiType is set, xsi:type="FunctionRef" is written with prefixes taken from the given
 * namespace maps. Null fields produce no attribute or child.
 */
public fun FunctionRef.toXmlElement(tagName: QName, withXsiType: Boolean,
        namespaces: Map<String, String>, defaultNamespaces: Map<String, String>):
        XmlNode.Element {
    // mutableMapOf keeps insertion order, so attributes come out as xsi:type, localId, locator,
    // resultTypeName, name, libraryName, each only when present.
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        attributes
                .put(org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema-instance",
                "type"), namespaces, defaultNamespaces),
                org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(javax.xml.namespace.QName("urn:hl7-org:elm:r1",
                "FunctionRef"), namespaces, defaultNamespaces))
    }
    this.localId?.apply { attributes.put("localId", this) }
    this.locator?.apply { attributes.put("locator", this) }
    this.resultTypeName?.apply { attributes.put("resultTypeName",
            org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(this, namespaces, defaultNamespaces)) }
    this.name?.apply { attributes.put("name", this) }
    this.libraryName?.apply { attributes.put("libraryName", this) }
    // Children are written in the order annotation, resultTypeSpecifier, signature, operand, so a
    // repeated element of each kind stays grouped.
    val children = mutableListOf<XmlNode>()
    // Reads the nullable backing fields, so a null list writes no children. Nested elements are
    // written without xsi:type here; an Expression or TypeSpecifier adds its own.
    this._annotation?.forEach { children.add(it.toXmlElement(javax.xml.namespace.QName("urn:hl7-org:elm:r1",
            "annotation"), false, namespaces, defaultNamespaces)) }
    this.resultTypeSpecifier?.apply { children.add(this.toXmlElement(javax.xml.namespace.QName("urn:hl7-org:elm:r1",
            "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    this._signature?.forEach { children.add(it.toXmlElement(javax.xml.namespace.QName("urn:hl7-org:elm:r1",
            "signature"), false, namespaces, defaultNamespaces)) }
    this._operand?.forEach { children.add(it.toXmlElement(javax.xml.namespace.QName("urn:hl7-org:elm:r1",
            "operand"), false, namespaces, defaultNamespaces)) }
    // The element name itself is turned into a prefixed string using the same namespace maps as
    // the attributes.
    return XmlNode.Element(org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(tagName,
            namespaces, defaultNamespaces), attributes, children)
}

public fun FunctionRef.Companion.fromJsonObject(jsonObject: JsonObject): FunctionRef {
    // The "type" value is examined but leaves the result unchanged; the instance is always a plain
    // FunctionRef.
    jsonObject["type"]?.apply {
        if (this is JsonPrimitive && this.isString) {
        }
    }
    val instance = FunctionRef()
    // JsonNull is a JsonPrimitive, so the second check keeps a JSON null from setting the field; a
    // number or boolean is stored as its text content.
    jsonObject["localId"]?.apply { if (this is JsonPrimitive && this !is
            JsonNull) { instance.localId = this.content } }
    jsonObject["locator"]?.apply { if (this is JsonPrimitive && this !is
            JsonNull) { instance.locator = this.content } }
    jsonObject["resultTypeName"]?.apply { if (this is JsonPrimitive && this !is
            JsonNull) { instance.resultTypeName =
            org.cqframework.cql.shared.serializing.jsonStringToQName(this.content) } }
    jsonObject["name"]?.apply { if (this is JsonPrimitive && this !is
            JsonNull) { instance.name = this.content } }
    jsonObject["libraryName"]?.apply { if (this is JsonPrimitive && this !is
            JsonNull) { instance.libraryName = this.content } }
    // A non-array "annotation", "signature" or "operand" is ignored, and entries that are not
    // objects are skipped.
    jsonObject["annotation"]?.apply { if (this is JsonArray) {
        this.forEach { if (it is JsonObject) {
            instance.annotation.add(CqlToElmBase.fromJsonObject(it))
        } }
    } }
    // Only an object is accepted, and a later parse of the same key is not possible since JSON
    // object keys are unique.
    jsonObject["resultTypeSpecifier"]?.apply { if (this is JsonObject) {
        instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(this)
    } }
    jsonObject["signature"]?.apply { if (this is JsonArray) {
        this.forEach { if (it is JsonObject) {
            instance.signature.add(TypeSpecifier.fromJsonObject(it))
        } }
    } }
    jsonObject["operand"]?.apply { if (this is JsonArray) {
        this.forEach { if (it is JsonObject) {
            instance.operand.add(Expression.fromJsonObject(it))
        } }
    } }
    // Fields with no matching key keep their defaults, and the lists stay null unless a matching
    // array was present.
    return instance
}

/**
 * withType adds "type":"FunctionRef". Nested objects are written without it here; an Expression
 * or TypeSpecifier adds its own.
 */
public fun FunctionRef.toJsonObject(withType: Boolean): JsonObject {
    // Keys are added in a fixed order and the map keeps it, so output is stable for the same node.
    val elements = mutableMapOf<String, JsonElement>()
    if (withType) {
        elements.put("type", JsonPrimitive("FunctionRef"))
    }
    this.localId?.apply { elements.put("localId", JsonPrimitive(this)) }
    this.locator?.apply { elements.put("locator", JsonPrimitive(this)) }
    // javax.xml.namespace.QName.toString writes the {namespaceURI}localPart form.
    this.resultTypeName?.apply { elements.put("resultTypeName", JsonPrimitive((this).toString())) }
    this.name?.apply { elements.put("name", JsonPrimitive(this)) }
    this.libraryName?.apply { elements.put("libraryName", JsonPrimitive(this)) }
    val annotationElement: List<JsonObject> = this._annotation?.map { it.toJsonObject(false)
            } ?: listOf()
    // "annotation", "signature" and "operand" are always written, as empty arrays when there is
    // none. Null scalar and specifier fields are omitted.
    elements.put("annotation", JsonArray(annotationElement))
    // Omitted when null, unlike the three list properties around it.
    this.resultTypeSpecifier?.apply { elements.put("resultTypeSpecifier", this.toJsonObject(false)) }
    val signatureElement: List<JsonObject> = this._signature?.map { it.toJsonObject(false)
            } ?: listOf()
    elements.put("signature", JsonArray(signatureElement))
    val operandElement: List<JsonObject> = this._operand?.map { it.toJsonObject(false)
            } ?: listOf()
    elements.put("operand", JsonArray(operandElement))
    return JsonObject(elements)
}
