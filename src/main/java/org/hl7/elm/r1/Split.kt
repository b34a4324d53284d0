/*
 * Defines Split and its XML and JSON readers and writers. equals and hashCode combine the
 * inherited state with the two operands. The readers create an empty Split, fill the fields found
 * in the input, and delegate nested nodes to Expression, TypeSpecifier and CqlToElmBase. The
 * writers emit the same fields in a fixed order and leave out nulls, except for the annotation and
 * signature arrays in JSON.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName
import kotlin.collections.List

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

/**
 * Operator expression with two operands, stringToSplit and separator. Each with* setter returns
 * this class's type so that chained calls keep the subclass.
 */
@JsOnlyExport
open class Split: OperatorExpression() {

    /**
     * Both operands are nullable, and a null one is left out of both XML and JSON output.
     */
    var stringToSplit: Expression? = null
    var separator: Expression? = null

    override fun withLocalId(value: String?): Split {
        this.localId = value
        return this
    }
    
    override fun withLocator(value: String?): Split {
        this.locator = value
        return this
    }
    
    override fun withResultTypeName(value: QName?): Split {
        this.resultTypeName = value
        return this
    }
    
    override fun withAnnotation(values: List<CqlToElmBase>): Split {
        // toMutableList copies values, so the caller's list is not shared; withSignature below
        // does the same.
        this.annotation = values.toMutableList()
        return this
    }
    
    override fun withResultTypeSpecifier(value: TypeSpecifier?): Split {
        this.resultTypeSpecifier = value
        return this
    }
    
    override fun withSignature(values: List<TypeSpecifier>): Split {
        this.signature = values.toMutableList()
        return this
    }

    /**
     * Like the class, this method is open, so a subclass can override it with its own return type.
     */
    open fun withStringToSplit(value: Expression?): Split {
        this.stringToSplit = value
        return this
    }
    
    open fun withSeparator(value: Expression?): Split {
        this.separator = value
        return this
    }
    
    override fun equals(other: Any?): Boolean {

        // Equality needs a Split or subclass on the other side, equal inherited state through
        // super.equals, and equal stringToSplit and separator.
        if (other is Split) {
            
            if (!super.equals(other)) {
                return false
            }

            // properties from 'Split'
            if (this.stringToSplit != other.stringToSplit) return false
            if (this.separator != other.separator) return false

            return true
        }

        return false
    }
    
    override fun hashCode(): Int {

        // properties from 'Split'
        var result = super.hashCode()
        // Example: with super.hashCode() of 2, stringToSplit hashing to 3 and separator null, the
        // result is 31*(31*2 + 3) + 0 = 2015.
        result = 31 * result + (this.stringToSplit?.hashCode() ?: 0)
        result = 31 * result + (this.separator?.hashCode() ?: 0)
        return result
    }

    companion object
}

@Suppress("DuplicatedCode")
fun Split.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Split {
    // Declarations on this element are added over the parent's. missingDelimiterValue makes a bare
    // xmlns key the empty prefix.
    val namespaces = namespacesFromParent + xmlElement.attributes.filterKeys { it == "xmlns" || it.startsWith("xmlns:") }.mapKeys { it.key.substringAfter(":", missingDelimiterValue = "") }

    val namespacePrefix = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
    @Suppress("UNUSED_VARIABLE") val typeName = namespacePrefix?.let { xmlElement.attributes["$it:type"] }

    // also returns the Split once the block has filled it.
    return Split().also { element ->
        xmlElement.attributes["localId"]?.let { element.localId = it }
        xmlElement.attributes["locator"]?.let { element.locator = it }
        xmlElement.attributes["resultTypeName"]?.let { element.resultTypeName = xmlAttributeValueToQName(it, namespaces) }

        // filterIsInstance drops text nodes, and unknown element names match no branch and are
        // ignored. annotation and signature append in order, while a repeated single child keeps
        // the last one.
        for (child in xmlElement.children.filterIsInstance<XmlNode.Element>()) {
            when (xmlAttributeValueToQName(child.tagName, namespaces)) {
                QName("urn:hl7-org:elm:r1", "annotation") -> element.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> element.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
                QName("urn:hl7-org:elm:r1", "signature") -> element.signature.add(TypeSpecifier.fromXmlElement(child, namespaces))
                QName("urn:hl7-org:elm:r1", "stringToSplit") -> element.stringToSplit = Expression.fromXmlElement(child, namespaces)
                QName("urn:hl7-org:elm:r1", "separator") -> element.separator = Expression.fromXmlElement(child, namespaces)
            }
        }
    }
}

/**
 * Writes this Split under tagName, adding an xsi:type that names Split when withXsiType is true.
 */
@Suppress("DuplicatedCode")
fun Split.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    // mutableMapOf keeps insertion order, so xsi:type comes before localId, locator and
    // resultTypeName.
    val attributes = mutableMapOf<String, String>()
    val children = mutableListOf<XmlNode>()
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Split"), namespaces, defaultNamespaces)
    }
    localId?.let { attributes["localId"] = it }
    locator?.let { attributes["locator"] = it }
    resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
    // Children are added as annotation, resultTypeSpecifier, signature, stringToSplit, separator,
    // each requested with withXsiType false. Reading _annotation and _signature means null lists
    // add nothing.
    this._annotation?.let { children.addAll(it.map { e -> e.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces) }) }
    resultTypeSpecifier?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    this._signature?.let { children.addAll(it.map { e -> e.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces) }) }
    stringToSplit?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "stringToSplit"), false, namespaces, defaultNamespaces)) }
    separator?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "separator"), false, namespaces, defaultNamespaces)) }

    return XmlNode.Element(
        tagName = qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes = attributes,
        children = children
    )
}

@Suppress("DuplicatedCode")
fun Split.Companion.fromJsonObject(jsonObject: JsonObject): Split {
    val type = jsonObject["type"]
    if (type is JsonPrimitive && type.isString) {
    }

    return Split().also { element ->
        jsonObject["localId"]?.let { if (it is JsonPrimitive && it !is JsonNull) { element.localId = it.content } }
        jsonObject["locator"]?.let { if (it is JsonPrimitive && it !is JsonNull) { element.locator = it.content } }
        jsonObject["resultTypeName"]?.let { if (it is JsonPrimitive && it !is JsonNull) { element.resultTypeName = jsonStringToQName(it.content) } }
        // filterIsInstance silently drops array entries that are not objects before each remaining
        // entry is read.
        jsonObject["annotation"]?.let { if (it is JsonArray) { element.annotation.addAll(it.filterIsInstance<JsonObject>().map { e -> CqlToElmBase.fromJsonObject(e) }) } }
        jsonObject["resultTypeSpecifier"]?.let { if (it is JsonObject) { element.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it) } }
        jsonObject["signature"]?.let { if (it is JsonArray) { element.signature.addAll(it.filterIsInstance<JsonObject>().map { e -> TypeSpecifier.fromJsonObject(e) }) } }
        // The operand keys are read only when they hold objects, and any other value leaves the
        // operand null.
        jsonObject["stringToSplit"]?.let { if (it is JsonObject) { element.stringToSplit = Expression.fromJsonObject(it) } }
        jsonObject["separator"]?.let { if (it is JsonObject) { element.separator = Expression.fromJsonObject(it) } }
    }
}

@Suppress("DuplicatedCode")
fun Split.toJsonObject(withType: Boolean): JsonObject {
    // buildMap keeps the order of the puts, so type comes first when requested and separator comes
    // last.
    return JsonObject(buildMap<String, JsonElement> {
        if (withType) {
            put("type", JsonPrimitive("Split"))
        }
        localId?.let { put("localId", JsonPrimitive(it)) }
        locator?.let { put("locator", JsonPrimitive(it)) }
        resultTypeName?.let { put("resultTypeName", JsonPrimitive(it.toString())) }
        // A null _annotation or _signature still yields an empty array, so these keys are always
        // present.
        put("annotation", JsonArray((_annotation ?: listOf()).map { it.toJsonObject(withType = false) }))
        resultTypeSpecifier?.let { put("resultTypeSpecifier", it.toJsonObject(withType = false)) }
        put("signature", JsonArray((_signature ?: listOf()).map { it.toJsonObject(withType = false) }))
        stringToSplit?.let { put("stringToSplit", it.toJsonObject(withType = false)) }
        separator?.let { put("separator", it.toJsonObject(withType = false)) }
    })
}
