/*
 * Models an ELM Code expression, which is a code string, optional display text and a code-system
 * reference on top of the inherited Expression fields, and converts it to and from XML and JSON
 * trees. Fluent setters mutate the instance and return it, so calls chain. The four top-level
 * extension functions are the only serialization paths. Readers build a fresh Code and copy in
 * each recognised attribute, child element or property, skipping anything else. Writers emit only
 * non-null fields, except that JSON always carries an annotation array.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonArray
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
 * Expression that holds a code, its display text and a reference to its code system.
 */
@JsOnlyExport
open class Code : Expression() {
    /**
     * Stored as given with no format check; null means absent, so both writers omit it.
     */
    var code: String? = null
    var display: String? = null
    /**
     * Serialized as a nested child element or object, not as an attribute like code and display.
     */
    var system: CodeSystemRef? = null

    /**
     * Each with* setter mutates this instance and returns it typed as Code, so a chain keeps
     * access to withCode, withDisplay and withSystem.
     */
    override fun withLocalId(value: String?): Code {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): Code {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Code {
        this.resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): Code {
        // Copies the values into a new mutable list, so later changes to the caller's list do not
        // reach this expression.
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Code {
        this.resultTypeSpecifier = value
        return this
    }

    open fun withCode(value: String?): Code {
        this.code = value
        return this
    }

    open fun withDisplay(value: String?): Code {
        this.display = value
        return this
    }

    open fun withSystem(value: CodeSystemRef?): Code {
        this.system = value
        return this
    }

    override fun equals(other: Any?): Boolean {
        if (other !is Code) return false
        // Inherited Expression fields are compared first; any instance of Code, including a
        // subclass, passes the type check.
        if (!super.equals(other)) return false
        if (this.code != other.code) return false
        if (this.display != other.display) return false
        if (this.system != other.system) return false
        return true
    }

    /**
     * Uses the same fields as equals; a null field counts as 0.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (this.code?.hashCode() ?: 0)
        result = 31 * result + (this.display?.hashCode() ?: 0)
        result = 31 * result + (this.system?.hashCode() ?: 0)
        return result
    }

    companion object
}

/**
 * namespacesFromParent maps prefixes to the namespace URIs in scope at the parent and is left
 * unchanged.
 */
fun Code.Companion.fromXmlElement (xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Code {
    // Layers this element's xmlns declarations over the parent's: "xmlns:ns" becomes key "ns",
    // plain "xmlns" becomes the empty key for the default namespace, and a redeclared prefix
    // overrides the parent's binding.
    val namespaces = namespacesFromParent.plus(xmlElement.attributes.filterKeys { it == "xmlns" || it.startsWith("xmlns:") }.mapKeys { it.key.substringAfter(":", "") })
    // Finds the prefix bound to the XML Schema instance namespace; if several prefixes are bound
    // to it, the first in map iteration order wins.
    val nsForXsi = namespaces.entries.firstOrNull { (_, v) -> v == "http://www.w3.org/2001/XMLSchema-instance" }?.key
    if (nsForXsi != null) {
        // The xsi:type attribute is looked up but not validated
        xmlElement.attributes["$nsForXsi:type"]
    }
    return Code().also { instance ->
        xmlElement.attributes["localId"]?.also { instance.localId = it }
        xmlElement.attributes["locator"]?.also { instance.locator = it }
        // The prefixed value is resolved against the merged map, so a prefix declared on this
        // element itself is honoured.
        xmlElement.attributes["resultTypeName"]?.also { instance.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
        xmlElement.attributes["code"]?.also { instance.code = it }
        xmlElement.attributes["display"]?.also { instance.display = it }
        // Text and other non-element children are skipped; element children are matched by
        // resolved qualified name, so only the namespace URI matters, not the prefix the document
        // used.
        xmlElement.children.forEach { childNode ->
            when (childNode) {
                is XmlNode.Element -> {
                    when (xmlAttributeValueToQName(childNode.tagName, namespaces)) {
                        // Annotation children are appended in document order, while a repeated
                        // resultTypeSpecifier or system child overwrites the earlier one.
                        QName("urn:hl7-org:elm:r1", "annotation") ->
                            instance.annotation.add(CqlToElmBase.fromXmlElement(childNode, namespaces))
                        QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") ->
                            instance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(childNode, namespaces)
                        QName("urn:hl7-org:elm:r1", "system") ->
                            instance.system = CodeSystemRef.fromXmlElement(childNode, namespaces)
                        else -> {
                        }
                    }
                }
                else -> {}
            }
        }
    }
}
/**
 * namespaces and defaultNamespaces are handed unchanged to every qualified-name conversion,
 * including those of nested children.
 */
fun Code.toXmlElement (
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element {
    val attributes = buildMap {
        // When withXsiType is true, an xsi:type attribute marks the element's type as ELM Code;
        // nested children are always written with false.
        if (withXsiType) {
            this["${qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)}"] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Code"), namespaces, defaultNamespaces)
        }
        localId?.also{ this["localId"] = it }
        locator?.also{ this["locator"] = it }
        resultTypeName?.also{ this["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
        code?.also { this["code"] = it }
        display?.also { this["display"] = it }
    }
    return XmlNode.Element(
        tagName = qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes = attributes,
        children = buildList{
            // Children follow the order annotations, resultTypeSpecifier, system; a null
            // _annotation adds no children.
            _annotation?.forEach { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
            resultTypeSpecifier?.also{ add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
            system?.also{ add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "system"), false, namespaces, defaultNamespaces)) }
        }
    )
}
/**
 * Unknown properties are ignored, and a property of the wrong JSON kind is skipped rather than
 * rejected.
 */
fun Code.Companion.fromJsonObject (jsonObject: JsonObject): Code {
    // The "type" property is looked up but not validated
    (jsonObject["type"])?.also { jsonElement ->
        if (jsonElement is JsonPrimitive && jsonElement.isString) {
        }
    }
    return Code().also { instance ->
        (jsonObject["localId"])?.also { jsonElement ->
            when (jsonElement) {
                is JsonPrimitive -> {
                    // JsonNull is itself a JsonPrimitive, so this check stops a JSON null from
                    // setting the field to the text "null"; a number or boolean is kept as its
                    // text, e.g. 42 becomes "42".
                    if (jsonElement !is JsonNull) { instance.localId = jsonElement.content }
                }
                else -> {}
            }

        }

        (jsonObject["locator"])?.also { jsonElement ->
            when (jsonElement) {
                is JsonPrimitive -> {
                    if (jsonElement !is JsonNull) { instance.locator = jsonElement.content }
                }
                else -> {}
            }

        }

        (jsonObject["resultTypeName"])?.also { jsonElement ->
            when (jsonElement) {
                is JsonPrimitive -> {
                    // The string content is turned into a QName by jsonStringToQName; an explicit
                    // JSON null leaves resultTypeName unset.
                    if (jsonElement !is JsonNull) { instance.resultTypeName = jsonStringToQName(jsonElement.content) }
                }
                else -> {}
            }

        }

        (jsonObject["code"])?.also { jsonElement ->
            when (jsonElement) {
                is JsonPrimitive -> {
                    if (jsonElement !is JsonNull) { instance.code = jsonElement.content }
                }
                else -> {}
            }

        }

        (jsonObject["display"])?.also { jsonElement ->
            when (jsonElement) {
                is JsonPrimitive -> {
                    if (jsonElement !is JsonNull) { instance.display = jsonElement.content }
                }
                else -> {}
            }

        }

        (jsonObject["annotation"])?.also { jsonElement ->
            when (jsonElement) {
                is JsonArray -> {
                    // Object elements are appended in array order; strings, numbers, nulls and
                    // nested arrays are dropped.
                    jsonElement.forEach { jsonElement ->
                        when (jsonElement) {
                            is JsonObject -> instance.annotation.add(CqlToElmBase.fromJsonObject(jsonElement))
                            else -> {}
                        }
                    }
                }
                else -> {}
            }

        }

        (jsonObject["resultTypeSpecifier"])?.also { jsonElement ->
            when (jsonElement) {
                is JsonObject -> {
                    instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(jsonElement)
                }
                else -> {}
            }

        }

        (jsonObject["system"])?.also { jsonElement ->
            when (jsonElement) {
                is JsonObject -> {
                    instance.system = CodeSystemRef.fromJsonObject(jsonElement)
                }
                else -> {}
            }

        }

    }
}
/**
 * withType adds a "type" discriminator; nested objects are always written without one.
 */
fun Code.toJsonObject(
    withType: Boolean
): JsonObject {
    return JsonObject(
        content = buildMap {
            if (withType) {
                this["type"] = JsonPrimitive("Code")
            }
            localId?.also{ this["localId"] = JsonPrimitive(it) }
            locator?.also{ this["locator"] = JsonPrimitive(it) }
            // QName.toString gives "{namespaceURI}localPart", or only the local part when the
            // namespace is empty.
            resultTypeName?.also{ this["resultTypeName"] = JsonPrimitive(it.toString()) }
            code?.also{ this["code"] = JsonPrimitive(it) }
            display?.also{ this["display"] = JsonPrimitive(it) }
            // Unlike the other properties, annotation is always written, as an empty array when
            // there are none, so an empty Code with withType false still yields {"annotation":
            // []}.
            this["annotation"] = JsonArray(_annotation?.map{it.toJsonObject(false)} ?: listOf())
            resultTypeSpecifier?.also{ this["resultTypeSpecifier"] = it.toJsonObject(false) }
            system?.also{ this["system"] = it.toJsonObject(false) }
        }
    )
}
