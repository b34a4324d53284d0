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
 * Tuple type specifier.
 */
@JsOnlyExport
public open class TupleTypeSpecifier : TypeSpecifier() {
    /**
     * Stays null until the list is first read or assigned; the getter then allocates an empty
     * list.
     */
    internal var _element: MutableList<TupleElementDefinition>? = null

    /**
     * Element
     *
     * The definitions of the elements of the tuple type.
     */
    public var element: MutableList<TupleElementDefinition>
        get() {
            // Allocating on first read lets the readers call element.add() without a null check.
            if (_element == null) {
                _element = mutableListOf()
            }
            // _element is non-null here because it was either already set or just assigned.
            return _element!!
        }
        set(`value`) {
            // The setter stores the given list itself, not a copy, so later changes by the caller
            // show up here. withElement copies instead.
            _element = `value`
        }

    /**
     * Each with-setter assigns one field and returns the same instance so calls can be chained.
     * The overrides narrow the return type to TupleTypeSpecifier.
     */
    public override fun withLocalId(`value`: String?): TupleTypeSpecifier {
        this.localId = `value`
        return this
    }

    public override fun withLocator(`value`: String?): TupleTypeSpecifier {
        this.locator = `value`
        return this
    }

    public override fun withResultTypeName(`value`: QName?): TupleTypeSpecifier {
        this.resultTypeName = `value`
        return this
    }

    /**
     * toMutableList always makes a new list, so later changes to the caller's list do not reach
     * this instance.
     */
    public override fun withAnnotation(values: List<CqlToElmBase>): TupleTypeSpecifier {
        this.annotation = values.toMutableList()
        return this
    }

    public override fun withResultTypeSpecifier(`value`: TypeSpecifier?): TupleTypeSpecifier {
        this.resultTypeSpecifier = `value`
        return this
    }

    /**
     * Replaces any existing list with a copy of values. An empty values gives an empty list, not
     * an unset one.
     */
    public open fun withElement(values: List<TupleElementDefinition>): TupleTypeSpecifier {
        this.element = values.toMutableList()
        return this
    }

    /**
     * Element fields are compared through super first. element is read through its getter, so an
     * unset list and an empty list compare equal.
     */
    public override fun equals(other: Any?): Boolean {
        if (other is TupleTypeSpecifier) {
            if (!super.equals(other)) {
                return false
            }
            // Reading element through its getter allocates the backing list on both instances as a
            // side effect.
            if (this.element != other.element) {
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
        // An unset or empty element hashes as 1. For example, super.hashCode() = 2 gives 31 * 2 +
        // 1 = 63.
        result = 31*result + this.element.hashCode()
        return result
    }

    public companion object {}
}

/**
 * Attributes "xmlns:p" become prefix "p", and a bare "xmlns" becomes the empty prefix, because
 * substringAfter returns "" when there is no colon. On the + merge, this element's declarations
 * override the same prefix from the parent.
 */
public fun TupleTypeSpecifier.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String,
        String>): TupleTypeSpecifier {
    val namespaceOverrides = xmlElement.attributes.filterKeys { it == "xmlns" || it
            .startsWith("xmlns:") }.mapKeys { it.key.substringAfter(":", "") }
    val namespaces: Map<String, String> = (namespacesFromParent + namespaceOverrides)
    // If several prefixes are bound to the XSI URI, the first wins, and parent bindings come first
    // in the merged map.
    val xsiEntry = namespaces.entries.firstOrNull { it.value ==
            "http://www.w3.org/2001/XMLSchema-instance" }
    val xsiPrefix = xsiEntry?.key
    xsiPrefix?.apply {
        val xsiType = xmlElement.attributes["$this:type"]
        if (xsiType != null) {
        }
    }
    val instance = TupleTypeSpecifier()
    xmlElement.attributes["localId"]?.apply { instance.localId = this }
    xmlElement.attributes["locator"]?.apply { instance.locator = this }
    // QName-valued attributes are resolved against the namespaces in scope at this element, not
    // only the parent's.
    xmlElement.attributes["resultTypeName"]?.apply { instance.resultTypeName =
            org.cqframework.cql.shared.serializing.xmlAttributeValueToQName(this, namespaces) }
    // Non-element children and unrecognised tags are skipped. Annotations and elements accumulate
    // in document order. A repeated resultTypeSpecifier keeps the last one.
    xmlElement.children.forEach {
        if (it is XmlNode.Element) {
            // Tag names are prefixed like QName attribute values, so they are resolved the same
            // way before matching.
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
                            javax.xml.namespace.QName("urn:hl7-org:elm:r1", "element")) {
                        // Each element child is appended in document order, and duplicate
                        // definitions are kept.
                        instance.element.add(TupleElementDefinition.fromXmlElement(it, namespaces))
                    }
                }
            }
        }
    }
    return instance
}

/**
 * When withXsiType is set, xsi:type="TupleTypeSpecifier" is written with prefixes taken from the
 * given namespace maps. Null fields produce no attribute or child.
 */
public fun TupleTypeSpecifier.toXmlElement(tagName: QName, withXsiType: Boolean,
        namespaces: Map<String, String>, defaultNamespaces: Map<String, String>):
        XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    // withXsiType is honoured here. TypeSpecifier.toXmlElement always calls this with true.
    if (withXsiType) {
        attributes
                .put(org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema-instance",
                "type"), namespaces, defaultNamespaces),
                org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(javax.xml.namespace.QName("urn:hl7-org:elm:r1",
                "TupleTypeSpecifier"), namespaces, defaultNamespaces))
    }
    this.localId?.apply { attributes.put("localId", this) }
    this.locator?.apply { attributes.put("locator", this) }
    this.resultTypeName?.apply { attributes.put("resultTypeName",
            org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(this, namespaces, defaultNamespaces)) }
    val children = mutableListOf<XmlNode>()
    // Reads the nullable backing fields, so a null list writes no children. Nested elements are
    // written without xsi:type here; a TypeSpecifier adds its own.
    this._annotation?.forEach { children.add(it.toXmlElement(javax.xml.namespace.QName("urn:hl7-org:elm:r1",
            "annotation"), false, namespaces, defaultNamespaces)) }
    // TypeSpecifier.toXmlElement writes xsi:type regardless of the false passed here.
    this.resultTypeSpecifier?.apply { children.add(this.toXmlElement(javax.xml.namespace.QName("urn:hl7-org:elm:r1",
            "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    this._element?.forEach { children.add(it.toXmlElement(javax.xml.namespace.QName("urn:hl7-org:elm:r1",
            "element"), false, namespaces, defaultNamespaces)) }
    return XmlNode.Element(org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue(tagName,
            namespaces, defaultNamespaces), attributes, children)
}

/**
 * JsonNull is itself a JsonPrimitive, so each scalar also checks !is JsonNull. Without that check,
 * an explicit null would be stored as its text content.
 */
public fun TupleTypeSpecifier.Companion.fromJsonObject(jsonObject: JsonObject): TupleTypeSpecifier {
    jsonObject["type"]?.apply {
        if (this is JsonPrimitive && this.isString) {
        }
    }
    val instance = TupleTypeSpecifier()
    // For example "localId": 7 stores "7", while "localId": null leaves it null.
    jsonObject["localId"]?.apply { if (this is JsonPrimitive && this !is
            JsonNull) { instance.localId = this.content } }
    jsonObject["locator"]?.apply { if (this is JsonPrimitive && this !is
            JsonNull) { instance.locator = this.content } }
    // The JSON QName text is the QName.toString form that toJsonObject writes, for example
    // "{urn:hl7-org:elm:r1}Integer".
    jsonObject["resultTypeName"]?.apply { if (this is JsonPrimitive && this !is
            JsonNull) { instance.resultTypeName =
            org.cqframework.cql.shared.serializing.jsonStringToQName(this.content) } }
    // A non-array "annotation" or "element" is ignored, and entries that are not objects are
    // skipped.
    jsonObject["annotation"]?.apply { if (this is JsonArray) {
        this.forEach { if (it is JsonObject) {
            instance.annotation.add(CqlToElmBase.fromJsonObject(it))
        } }
    } }
    // A missing or unknown "type" inside this object makes TypeSpecifier.fromJsonObject throw.
    jsonObject["resultTypeSpecifier"]?.apply { if (this is JsonObject) {
        instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(this)
    } }
    jsonObject["element"]?.apply { if (this is JsonArray) {
        this.forEach { if (it is JsonObject) {
            instance.element.add(TupleElementDefinition.fromJsonObject(it))
        } }
    } }
    return instance
}

/**
 * withType adds "type":"TupleTypeSpecifier". Nested objects are written without it here; a
 * TypeSpecifier adds its own.
 */
public fun TupleTypeSpecifier.toJsonObject(withType: Boolean): JsonObject {
    // mutableMapOf keeps insertion order: type, localId, locator, resultTypeName, annotation,
    // resultTypeSpecifier, element.
    val elements = mutableMapOf<String, JsonElement>()
    if (withType) {
        elements.put("type", JsonPrimitive("TupleTypeSpecifier"))
    }
    this.localId?.apply { elements.put("localId", JsonPrimitive(this)) }
    this.locator?.apply { elements.put("locator", JsonPrimitive(this)) }
    // QName.toString gives "{namespaceURI}localPart", or just localPart when the namespace is
    // empty.
    this.resultTypeName?.apply { elements.put("resultTypeName", JsonPrimitive((this).toString())) }
    val annotationElement: List<JsonObject> = this._annotation?.map { it.toJsonObject(false)
            } ?: listOf()
    // "annotation" and "element" are always written, as empty arrays when there is none. A null
    // resultTypeSpecifier is omitted.
    elements.put("annotation", JsonArray(annotationElement))
    this.resultTypeSpecifier?.apply { elements.put("resultTypeSpecifier", this.toJsonObject(false)) }
    val elementElement: List<JsonObject> = this._element?.map { it.toJsonObject(false)
            } ?: listOf()
    // An empty list and an unset one both produce []. Reading [] back leaves _element null.
    elements.put("element", JsonArray(elementElement))
    return JsonObject(elements)
}
