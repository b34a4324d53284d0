/*
 * Models an abstract aggregate node and converts it to and from XML and JSON trees, where each
 * reader and writer passes known subclasses on to that subclass's own converter. The with-setters
 * assign a field and return the same instance, so calls can be chained. The signature list is
 * created lazily, but the writers read its backing field directly, so an unset list adds no XML
 * elements and becomes an empty JSON array. Reading fails with an error when the input names no
 * known subclass.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import org.cqframework.cql.shared.serializing.XmlNode
import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement
import kotlin.collections.List
import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase

/**
 * An aggregate over the list that source gives; path names the property of each element to
 * aggregate.
 */
@JsOnlyExport
abstract class AggregateExpression : Expression() {
    /**
     * Written as the "path" XML attribute or JSON property, and only when it is non-null.
     */
    var path: String? = null

    /**
     * Null means the list was never set or read; the XML and JSON writers read this field directly
     * so that writing never allocates a list.
     */
    internal var _signature: MutableList<TypeSpecifier>? = null
    /**
     * The getter creates an empty list on first read and never returns null.
     */
    var signature: MutableList<TypeSpecifier>
        get() { if (_signature == null) { _signature = mutableListOf() }; return _signature!! }
        set(value) { _signature = value }

    /**
     * The expression that yields the list; it is written as the "source" child element or property
     * only when it is non-null.
     */
    var source: Expression? = null

    /**
     * Each override narrows the return type to AggregateExpression so that chained calls keep
     * access to withPath, withSignature and withSource.
     */
    override fun withLocalId(value: String?): AggregateExpression {
        localId = value
        return this
    }
    override fun withLocator(value: String?): AggregateExpression {
        locator = value
        return this
    }
    override fun withResultTypeName(value: QName?): AggregateExpression {
        resultTypeName = value
        return this
    }
    open fun withPath(value: String?): AggregateExpression {
        path = value
        return this
    }
    /**
     * toMutableList copies the argument, so later changes to the caller's list do not reach this
     * node.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): AggregateExpression {
        annotation = values.toMutableList()
        return this
    }
    override fun withResultTypeSpecifier(value: TypeSpecifier?): AggregateExpression {
        resultTypeSpecifier = value
        return this
    }
    /**
     * Stored as a copy, like annotation; passing an empty list leaves a non-null empty backing
     * list.
     */
    open fun withSignature(values: List<TypeSpecifier>): AggregateExpression {
        signature = values.toMutableList()
        return this
    }
    open fun withSource(value: Expression?): AggregateExpression {
        source = value
        return this
    }
    /**
     * Compares the superclass fields first, then the three fields declared here.
     */
    override fun equals(other: Any?): Boolean {
        return when (other) {
            is AggregateExpression -> {
                if (!super.equals(other)) return false
                if (path != other.path) return false
                // Goes through the getter, so an unset list and an empty list compare equal; the
                // comparison also creates the empty list on both objects as a side effect.
                if (signature != other.signature) return false
                if (source != other.source) return false
                true
            }
            else -> false
        }
    }

    /**
     * Matches equals: each field is folded in with the multiplier 31, and null path or source adds
     * 0; for example, with super hash h, a null path gives 31*h, then signature's hash is added
     * after multiplying again.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (path?.hashCode() ?: 0)
        result = 31 * result + signature.hashCode()
        result = 31 * result + (source?.hashCode() ?: 0)
        return result
    }

    /**
     * Empty companion, present so that fromXmlElement and fromJsonObject can be declared as
     * extensions on it.
     */
    companion object
}

/**
 * Chooses the concrete subclass from the element's xsi:type attribute, resolved through the
 * namespace prefixes in scope.
 */
fun AggregateExpression.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<kotlin.String, kotlin.String>): AggregateExpression {
    // "xmlns" maps to the empty prefix and "xmlns:ns" maps to "ns"; entries declared on this
    // element replace parent entries with the same prefix because the right-hand map wins in +.
    val namespaces = namespacesFromParent + xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }.map { (key, value) ->
        key.substringAfter(":","") to value
    }.toMap()
    val xsiNamespace = "http://www.w3.org/2001/XMLSchema-instance"
    // If the XML Schema instance namespace is bound to several prefixes, the first entry found is
    // used; if it is bound to none, no type lookup happens.
    val xsiPrefix = namespaces.entries.find { it.value == xsiNamespace }?.key
    // The attribute is looked up by its literal "prefix:type" key.
    val xsiType = xsiPrefix?.let { xmlElement.attributes["$it:type"] }
    if (xsiType != null) {
        // Matching uses the resolved namespace URI, so any prefix bound to the ELM namespace
        // works.
        val xsiTypeQName = xmlAttributeValueToQName(xsiType, namespaces)
        when (xsiTypeQName) {
            // The merged namespace map is passed on, so the subclass reader sees this element's
            // declarations too.
            QName("urn:hl7-org:elm:r1", "Product") -> return Product.fromXmlElement(xmlElement, namespaces)
            QName("urn:hl7-org:elm:r1", "Median") -> return Median.fromXmlElement(xmlElement, namespaces)
            QName("urn:hl7-org:elm:r1", "Sum") -> return Sum.fromXmlElement(xmlElement, namespaces)
            QName("urn:hl7-org:elm:r1", "Min") -> return Min.fromXmlElement(xmlElement, namespaces)
            QName("urn:hl7-org:elm:r1", "AllTrue") -> return AllTrue.fromXmlElement(xmlElement, namespaces)
            QName("urn:hl7-org:elm:r1", "Aggregate") -> return Aggregate.fromXmlElement(xmlElement, namespaces)
            QName("urn:hl7-org:elm:r1", "PopulationVariance") -> return PopulationVariance.fromXmlElement(xmlElement, namespaces)
            QName("urn:hl7-org:elm:r1", "Avg") -> return Avg.fromXmlElement(xmlElement, namespaces)
            QName("urn:hl7-org:elm:r1", "Count") -> return Count.fromXmlElement(xmlElement, namespaces)
            QName("urn:hl7-org:elm:r1", "StdDev") -> return StdDev.fromXmlElement(xmlElement, namespaces)
            QName("urn:hl7-org:elm:r1", "Max") -> return Max.fromXmlElement(xmlElement, namespaces)
            QName("urn:hl7-org:elm:r1", "AnyTrue") -> return AnyTrue.fromXmlElement(xmlElement, namespaces)
            QName("urn:hl7-org:elm:r1", "GeometricMean") -> return GeometricMean.fromXmlElement(xmlElement, namespaces)
            QName("urn:hl7-org:elm:r1", "Variance") -> return Variance.fromXmlElement(xmlElement, namespaces)
            QName("urn:hl7-org:elm:r1", "Mode") -> return Mode.fromXmlElement(xmlElement, namespaces)
            QName("urn:hl7-org:elm:r1", "PopulationStdDev") -> return PopulationStdDev.fromXmlElement(xmlElement, namespaces)
            else -> { }
        }
    }
    // Reached when xsi:type is absent, unknown, or names AggregateExpression itself; error throws
    // IllegalStateException because the abstract class cannot be built.
    error("Cannot deserialize abstract class org.hl7.elm.r1.AggregateExpression")
}

/**
 * Known subclasses are written by their own converters with withXsiType forced to true, whatever
 * the caller passed; the generic body below runs only for other subclasses.
 */
fun AggregateExpression.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    when (this) {
        is Product -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Median -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Sum -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Min -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is AllTrue -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Aggregate -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is PopulationVariance -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Avg -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Count -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is StdDev -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Max -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is AnyTrue -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is GeometricMean -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Variance -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Mode -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is PopulationStdDev -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    // attributes
    val attributes = mutableMapOf<kotlin.String, kotlin.String>()
    // Marks the element with AggregateExpression as its type, with both QNames turned into
    // prefixed strings through the supplied namespace maps.
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "AggregateExpression"), namespaces, defaultNamespaces)
    }
    // Null attributes are left out rather than written as empty strings.
    this.localId?.let { v -> attributes["localId"] = v }
    this.locator?.let { v -> attributes["locator"] = v }
    // The QName is written in prefixed form through the same namespace maps.
    this.resultTypeName?.let { v -> attributes["resultTypeName"] = qNameToXmlAttributeValue(v, namespaces, defaultNamespaces) }
    this.path?.let { v -> attributes["path"] = v }
    // elements
    val elements = mutableListOf<XmlNode>()
    // Child elements come out in a fixed order: annotation, resultTypeSpecifier, signature, then
    // source; each is written with withXsiType set to false.
    this._annotation?.forEach { v -> elements.add(v.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
    this.resultTypeSpecifier?.let { v -> elements.add(v.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    // Reads the backing field, so an unset signature adds no elements and does not create the
    // list.
    this._signature?.forEach { v -> elements.add(v.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces)) }
    this.source?.let { v -> elements.add(v.toXmlElement(QName("urn:hl7-org:elm:r1", "source"), false, namespaces, defaultNamespaces)) }
    // The tag QName is turned into its prefixed string the same way as the attributes.
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, elements)
}

/**
 * Chooses the subclass from a string "type" property holding a bare local name; a missing type, a
 * non-string type or an unknown name falls through to the error below.
 */
fun AggregateExpression.Companion.fromJsonObject(jsonObject: JsonObject): AggregateExpression {
    when (val type = jsonObject["type"]) {
        is JsonPrimitive -> {
            if (type.isString) {
                when (type.content) {
                "Aggregate" -> return Aggregate.fromJsonObject(jsonObject)
                "Median" -> return Median.fromJsonObject(jsonObject)
                "StdDev" -> return StdDev.fromJsonObject(jsonObject)
                "GeometricMean" -> return GeometricMean.fromJsonObject(jsonObject)
                "Variance" -> return Variance.fromJsonObject(jsonObject)
                "PopulationVariance" -> return PopulationVariance.fromJsonObject(jsonObject)
                "PopulationStdDev" -> return PopulationStdDev.fromJsonObject(jsonObject)
                "Avg" -> return Avg.fromJsonObject(jsonObject)
                "Max" -> return Max.fromJsonObject(jsonObject)
                "Min" -> return Min.fromJsonObject(jsonObject)
                "Sum" -> return Sum.fromJsonObject(jsonObject)
                "Mode" -> return Mode.fromJsonObject(jsonObject)
                "Count" -> return Count.fromJsonObject(jsonObject)
                "AllTrue" -> return AllTrue.fromJsonObject(jsonObject)
                "AnyTrue" -> return AnyTrue.fromJsonObject(jsonObject)
                "Product" -> return Product.fromJsonObject(jsonObject)
                }
            }
        }
        else -> { }
    }
    // Throws IllegalStateException because the abstract class cannot be built; this includes a
    // type value of "AggregateExpression".
    error("Cannot deserialize abstract class org.hl7.elm.r1.AggregateExpression")
}

/**
 * As with XML, known subclasses use their own converters with withType forced to true.
 */
fun AggregateExpression.toJsonObject(withType: Boolean): JsonObject {
    when (this) {
        is Product -> return this.toJsonObject(true)
        is Median -> return this.toJsonObject(true)
        is Sum -> return this.toJsonObject(true)
        is Min -> return this.toJsonObject(true)
        is AllTrue -> return this.toJsonObject(true)
        is Aggregate -> return this.toJsonObject(true)
        is PopulationVariance -> return this.toJsonObject(true)
        is Avg -> return this.toJsonObject(true)
        is Count -> return this.toJsonObject(true)
        is StdDev -> return this.toJsonObject(true)
        is Max -> return this.toJsonObject(true)
        is AnyTrue -> return this.toJsonObject(true)
        is GeometricMean -> return this.toJsonObject(true)
        is Variance -> return this.toJsonObject(true)
        is Mode -> return this.toJsonObject(true)
        is PopulationStdDev -> return this.toJsonObject(true)
    }
    // properties
    val properties = mutableMapOf<kotlin.String, JsonElement>()
    // Unlike xsi:type in XML, the JSON type is a plain name with no namespace.
    if (withType) properties["type"] = JsonPrimitive("AggregateExpression")
    this.localId?.let { v -> properties["localId"] = JsonPrimitive(v) }
    this.locator?.let { v -> properties["locator"] = JsonPrimitive(v) }
    // QName.toString gives the form "{namespace}localPart", for example QName("urn:x", "Y")
    // becomes "{urn:x}Y".
    this.resultTypeName?.let { v -> properties["resultTypeName"] = JsonPrimitive(v.toString()) }
    this.path?.let { v -> properties["path"] = JsonPrimitive(v) }
    // annotation and signature are always present, as empty arrays when unset, while the XML
    // writer leaves them out.
    properties["annotation"] = JsonArray(this._annotation?.map { it.toJsonObject(false) } ?: listOf())
    this.resultTypeSpecifier?.let { v -> properties["resultTypeSpecifier"] = v.toJsonObject(false) }
    properties["signature"] = JsonArray(this._signature?.map { it.toJsonObject(false) } ?: listOf())
    // source is written without its type marker from this call, and only when it is non-null.
    this.source?.let { v -> properties["source"] = v.toJsonObject(false) }
    return JsonObject(properties)
}
