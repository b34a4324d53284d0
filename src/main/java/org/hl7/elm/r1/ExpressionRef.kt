/*
 * Models an ELM reference to a named expression, optionally in another library, and converts it to
 * and from XML nodes and JSON objects through extension functions on the class and its companion.
 * Both readers check a type marker first and hand the whole input to the FunctionRef reader when
 * it names FunctionRef. Both writers likewise delegate when the instance is a FunctionRef.
 * Equality and hashing add name and libraryName to whatever the Expression base compares.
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

/**
 * Expression that refers to an expression by name, optionally in another library. Its with
 * methods stay open so subclasses can narrow the return type.
 */
@JsOnlyExport
open class ExpressionRef : Expression() {
    /**
     * Name of the referenced expression; like libraryName it is left out of XML and JSON output
     * when null.
     */
    var name: String? = null
    var libraryName: String? = null

    override fun withLocalId(value: String?): ExpressionRef {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): ExpressionRef {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): ExpressionRef {
        this.resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): ExpressionRef {
        // Copies into a new mutable list, so the readers' later annotation.add calls never touch
        // the caller's list.
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): ExpressionRef {
        this.resultTypeSpecifier = value
        return this
    }

    open fun withName(value: String?): ExpressionRef {
        this.name = value
        return this
    }

    open fun withLibraryName(value: String?): ExpressionRef {
        this.libraryName = value
        return this
    }

    override fun equals(other: Any?): Boolean {
        if (other !is ExpressionRef) return false
        // Base-class fields are compared first, so a mismatch in localId, locator or result type
        // fails before name and libraryName are checked.
        if (!super.equals(other)) return false
        if (this.name != other.name) return false
        if (this.libraryName != other.libraryName) return false
        return true
    }

    /**
     * Uses the same fields as equals; a null field counts as 0.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (this.name?.hashCode() ?: 0)
        result = 31 * result + (this.libraryName?.hashCode() ?: 0)
        return result
    }

    companion object
}

fun ExpressionRef.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): ExpressionRef {
    // Merges namespace declarations: "xmlns" maps to key "" (substringAfter returns the default
    // when there is no colon) and "xmlns:a" maps to "a". Because the map on the right of + wins,
    // the element's own declarations override the parent's, e.g. parent {""→A} plus xmlns="B"
    // gives {""→B}.
    val namespaces = namespacesFromParent +
            xmlElement.attributes.filterKeys { it == "xmlns" || it.startsWith("xmlns:") }
                .mapKeys { it.key.substringAfter(":", "") }
    // Finds whichever prefix is bound to the XML Schema instance namespace and reads
    // "<prefix>:type"; with no such binding, or no such attribute, xsiType is null and the element
    // is read as a plain ExpressionRef.
    val xsiType = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.let { xsInstanceEntry ->
        xmlElement.attributes["${xsInstanceEntry.key}:type"]?.let { xmlAttributeValueToQName(it, namespaces) }
    }
    if (xsiType == QName("urn:hl7-org:elm:r1", "FunctionRef")) {
        // Passes the merged namespaces, not the parent's, so the element's own declarations stay
        // in force.
        return FunctionRef.fromXmlElement(xmlElement, namespaces)
    }
    val result = ExpressionRef()
    xmlElement.attributes["localId"]?.let {
        result.localId = it
    }
    xmlElement.attributes["locator"]?.let {
        result.locator = it
    }
    xmlElement.attributes["resultTypeName"]?.let {
        result.resultTypeName = xmlAttributeValueToQName(it, namespaces)
    }
    xmlElement.attributes["name"]?.let {
        result.name = it
    }
    xmlElement.attributes["libraryName"]?.let {
        result.libraryName = it
    }
    // Only element children are read; text and any element other than annotation or
    // resultTypeSpecifier are ignored. Annotations are appended in document order, and a repeated
    // resultTypeSpecifier leaves the last one.
    xmlElement.children.forEach { xmlNode ->
        when(xmlNode) {
            is XmlNode.Element -> {
                val elementName = xmlAttributeValueToQName(xmlNode.tagName, namespaces)
                when(elementName) {
                    QName("urn:hl7-org:elm:r1", "annotation") -> {
                        result.annotation.add(CqlToElmBase.fromXmlElement(xmlNode, namespaces))
                    }

                    QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> {
                        result.resultTypeSpecifier = TypeSpecifier.fromXmlElement(xmlNode, namespaces)
                    }
                }
            }
            else -> {}
        }
    }
    return result
}

fun ExpressionRef.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element {
    if (this is FunctionRef) {
        // A FunctionRef is always written with the xsi:type marker, which is what lets
        // fromXmlElement route it back to the FunctionRef reader.
        return toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        // Both the attribute name and its value are rendered through the namespace maps, so the
        // xsi prefix comes from whatever prefix those maps bind.
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "ExpressionRef"), namespaces, defaultNamespaces)
    }
    this.localId?.let {
        attributes["localId"] = it
    }
    this.locator?.let {
        attributes["locator"] = it
    }
    this.resultTypeName?.let {
        attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)
    }
    this.name?.let {
        attributes["name"] = it
    }
    this.libraryName?.let {
        attributes["libraryName"] = it
    }
    val children = mutableListOf<XmlNode>()
    // Reads the backing field so an unset annotation list yields no children; annotations come
    // before resultTypeSpecifier in the output.
    this._annotation?.forEach {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
    }
    this.resultTypeSpecifier?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
    }
    return XmlNode.Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes,
        children
    )
}

fun ExpressionRef.Companion.fromJsonObject(jsonObject: JsonObject): ExpressionRef {
    // Any other type value, or a non-string one, is ignored and the object is read as a plain
    // ExpressionRef.
    jsonObject["type"]?.let {
        if (it is JsonPrimitive && it.isString && it.content == "FunctionRef") {
            return FunctionRef.fromJsonObject(jsonObject)
        }
    }
    val result = ExpressionRef()
    jsonObject["localId"]?.let {
        // JsonNull is itself a JsonPrimitive whose content is the text "null", so it must be
        // excluded explicitly; numbers and booleans are kept as their text form.
        if (it is JsonPrimitive && it !is JsonNull) {
            result.localId = it.content
        }
    }
    jsonObject["locator"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            result.locator = it.content
        }
    }
    jsonObject["resultTypeName"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            result.resultTypeName = jsonStringToQName(it.content)
        }
    }
    jsonObject["name"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            result.name = it.content
        }
    }
    jsonObject["libraryName"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            result.libraryName = it.content
        }
    }
    // Non-array values and non-object array entries are skipped without error.
    jsonObject["annotation"]?.let {
        if (it is JsonArray) {
            it.forEach {
                if (it is JsonObject) {
                    result.annotation.add(CqlToElmBase.fromJsonObject(it))
                }
            }
        }
    }
    jsonObject["resultTypeSpecifier"]?.let {
        if (it is JsonObject) {
            result.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
        }
    }
    return result
}

fun ExpressionRef.toJsonObject(withType: Boolean): JsonObject {
    if (this is FunctionRef) {
        // Always asks the FunctionRef writer for its type marker, matching the dispatch in
        // fromJsonObject.
        return toJsonObject(true)
    }
    val map = mutableMapOf<String, JsonElement>()
    if (withType) map["type"] = JsonPrimitive("ExpressionRef")
    this.localId?.let {
        map["localId"] = JsonPrimitive(it)
    }
    this.locator?.let {
        map["locator"] = JsonPrimitive(it)
    }
    this.resultTypeName?.let {
        // QName.toString gives "{namespace}localPart", or just the local part when the namespace
        // is empty.
        map["resultTypeName"] = JsonPrimitive(it.toString())
    }
    this.name?.let {
        map["name"] = JsonPrimitive(it)
    }
    this.libraryName?.let {
        map["libraryName"] = JsonPrimitive(it)
    }
    val annotations = this._annotation?.map { it.toJsonObject(false) } ?: emptyList()
    // Unlike the other fields, annotation is always written, as an empty array when there are
    // none.
    map["annotation"] = JsonArray(annotations)
    this.resultTypeSpecifier?.let {
        map["resultTypeSpecifier"] = it.toJsonObject(false)
    }
    return JsonObject(map)
}
