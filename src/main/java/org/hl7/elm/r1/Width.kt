/*
 * Converts Width expression nodes to and from ELM XML and JSON trees, and lets callers build them
 * with chained setters. The class holds no fields of its own, so every reader and writer walks the
 * same inherited members: localId, locator, resultTypeName, annotation, resultTypeSpecifier,
 * signature and operand. The readers create an empty Width and fill in each member found in the
 * input, skipping anything they do not recognise. The writers emit only members that are set,
 * except that JSON always carries annotation and signature arrays. Nested members are handed to
 * their own types' converters, which recurse down the expression tree.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName
import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue
import org.cqframework.cql.shared.serializing.jsonStringToQName
import org.cqframework.cql.shared.serializing.XmlNode
import org.hl7.cql_annotations.r1.CqlToElmBase
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement
import kotlin.collections.List
import org.cqframework.cql.shared.JsOnlyExport

/**
 * Width adds no state of its own. The overrides only narrow the return type so that chained with*
 * calls keep the Width type.
 */
@JsOnlyExport
open class Width : UnaryExpression() {

    override fun withLocalId(value: String?): Width {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): Width {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Width {
        this.resultTypeName = value
        return this
    }

    /**
     * toMutableList always builds a new list, so later changes to the caller's list do not reach
     * this node. The call replaces the current list rather than appending, so any annotations
     * already set are dropped.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): Width {
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Width {
        this.resultTypeSpecifier = value
        return this
    }

    /**
     * Follows the same copy-and-replace rule as withAnnotation: the given list replaces the
     * current signature entirely.
     */
    override fun withSignature(values: List<TypeSpecifier>): Width {
        this.signature = values.toMutableList()
        return this
    }

    override fun withOperand(value: Expression?): Width {
        this.operand = value
        return this
    }

    override fun equals(other: Any?): Boolean {
        // The type check comes first, so a Width never equals an object of another class, even one
        // whose inherited fields all match; all field comparison is left to super.equals.
        if (other !is Width) return false
        if (!super.equals(other)) return false
        return true
    }

    /**
     * Returns the inherited hash unchanged, which stays consistent with equals because Width
     * compares no fields of its own.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        return result
    }

    /**
     * The companion is empty so that the extension readers below can be called as
     * Width.fromXmlElement and Width.fromJsonObject.
     */
    companion object {}
}

fun Width.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Width {
    val attributes = xmlElement.attributes
    val namespaceAttributes = attributes.filterKeys { it == "xmlns" || it.startsWith("xmlns:") }
    // Maps each declaration to its prefix: "xmlns:a" gives "a", and a bare "xmlns" has no colon,
    // so substringAfter returns the fallback "", the key used for the default namespace.
    val namespacesFromAttributes = namespaceAttributes.entries.associate { (key, value) ->
        key.substringAfter(":", "") to value
    }
    // Map addition lets this element's own declarations override the parent's for the same prefix;
    // for example, parent {"a" -> X} plus own {"a" -> Y} yields {"a" -> Y}. The merged map is also
    // passed down to every child reader.
    val namespaces = namespacesFromParent + namespacesFromAttributes

    val implicitTypeName = (namespaces.entries.firstOrNull {
        it.value == "http://www.w3.org/2001/XMLSchema-instance"
    }?.key?.let {
        xmlElement.attributes["${it}:type"]
    })

    implicitTypeName?.let {

    }

    val returnVal = Width()

    // Attributes
    xmlElement.attributes["localId"]?.let {
        returnVal.localId = it
    }

    xmlElement.attributes["locator"]?.let {
        returnVal.locator = it
    }

    xmlElement.attributes["resultTypeName"]?.let {
        // The attribute value is a prefixed name, so it is resolved to a QName through the merged
        // prefix map rather than stored as raw text.
        returnVal.resultTypeName = xmlAttributeValueToQName(it, namespaces)
    }

    // Children
    xmlElement.children.forEach { child ->
        when (child) {
            is XmlNode.Element -> {
                // Matching is on the resolved QName, so a child is read only if it is in the ELM
                // namespace under one of the four role names. Elements with any other name, and
                // non-element nodes such as text, are skipped.
                val childTypeName = xmlAttributeValueToQName(child.tagName, namespaces)
                when (childTypeName) {
                    QName("urn:hl7-org:elm:r1", "annotation") -> {
                        // Repeated annotation and signature children are appended in document
                        // order. A repeated resultTypeSpecifier or operand overwrites the earlier
                        // one, so the last occurrence wins.
                        returnVal.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
                    }
                    QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> {
                        returnVal.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
                    }
                    QName("urn:hl7-org:elm:r1", "signature") -> {
                        returnVal.signature.add(TypeSpecifier.fromXmlElement(child, namespaces))
                    }
                    QName("urn:hl7-org:elm:r1", "operand") -> {
                        returnVal.operand = Expression.fromXmlElement(child, namespaces)
                    }
                }
            }
            else -> {

            }
        }
    }

    return returnVal
}

fun Width.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    // xsi:type is written only when withXsiType is set. Both the attribute name and its value
    // naming Width are turned into prefixed strings through the same namespace maps.
    if (withXsiType) {
        attributes.put(
            qNameToXmlAttributeValue(
                QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
                namespaces,
                defaultNamespaces
            ), qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Width"), namespaces, defaultNamespaces)
        )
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

    // Children are emitted in a fixed order: annotations, then resultTypeSpecifier, then
    // signatures, then operand. Each is placed under its ELM role tag, and withXsiType is passed
    // down as false.
    val children = mutableListOf<XmlNode>()
    // A null backing list emits nothing, and an empty one adds no children either.
    this._annotation?.let {
        children.addAll(it.map { it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces) })
    }

    this.resultTypeSpecifier?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
    }

    this._signature?.let {
        children.addAll(it.map { it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces) })
    }

    this.operand?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces))
    }

    // The caller chooses the element name, for example an operand role when this node is nested in
    // a parent; that name is turned into a prefixed string with the same maps.
    return XmlNode.Element(
        tagName = qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes = attributes,
        children = children
    )
}

/**
 * Each member is read only when it is present with the expected JSON shape. Anything else,
 * including an explicit JSON null, leaves the member at its default.
 */
fun Width.Companion.fromJsonObject(jsonObject: JsonObject): Width {
    val jsonElementTypeDiscriminator = jsonObject["type"]
    jsonElementTypeDiscriminator?.let {
        when(it) {
            is JsonPrimitive if it.isString -> {
                // The type discriminator is read but not used
            }
            else -> {
                // Do nothing
            }
        }
    }
    val returnValue = Width()

    jsonObject["localId"]?.let {
        when(it) {
            is JsonPrimitive if it !is JsonNull -> {
                returnValue.localId = it.content
            }

            else -> {

            }
        }
    }

    jsonObject["locator"]?.let {
        when(it) {
            is JsonPrimitive if it !is JsonNull -> {
                returnValue.locator = it.content
            }

            else -> {

            }
        }
    }

    jsonObject["resultTypeName"]?.let {
        when(it) {
            is JsonPrimitive if it !is JsonNull -> {
                // The string is parsed by jsonStringToQName; toJsonObject writes this member with
                // QName.toString, which gives the "{namespace}localPart" form for a namespaced
                // name.
                returnValue.resultTypeName = jsonStringToQName(it.content)
            }

            else -> {

            }
        }
    }

    jsonObject["annotation"]?.let { jsonValue ->
        when(jsonValue) {
            is JsonArray -> {
                // Array entries that are not objects are dropped silently, so the resulting list
                // can be shorter than the array.
                jsonValue.forEach { jsonArrayValue ->
                    when(jsonArrayValue) {
                        is JsonObject -> {
                            returnValue.annotation.add(CqlToElmBase.fromJsonObject(jsonArrayValue))
                        }
                        else -> {
                            // Do nothing
                        }
                    }
                }
            }
            else -> {
                // Do nothing
            }
        }
    }

    jsonObject["resultTypeSpecifier"]?.let {
        when(it) {
            is JsonObject -> {
                returnValue.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
            }

            else -> {

            }
        }
    }

    jsonObject["signature"]?.let { jsonValue ->
        when(jsonValue) {
            is JsonArray -> {
                jsonValue.forEach { jsonArrayValue ->
                    when(jsonArrayValue) {
                        is JsonObject -> {
                            returnValue.signature.add(TypeSpecifier.fromJsonObject(jsonArrayValue))
                        }
                        else -> {
                            // Do nothing
                        }
                    }
                }
            }
            else -> {
                // Do nothing
            }
        }
    }

    jsonObject["operand"]?.let {
        when(it) {
            is JsonObject -> {
                returnValue.operand = Expression.fromJsonObject(it)
            }

            else -> {

            }
        }
    }


    return returnValue
}

/**
 * When withType is set, a "type" key naming Width is added; nested members are always written with
 * withType false.
 */
fun Width.toJsonObject(withType: Boolean): JsonObject {
    val elementMap = mutableMapOf<String, JsonElement>()
    if (withType) {
        val jsonTypeValue = JsonPrimitive("Width")
        elementMap["type"] = jsonTypeValue
    }

    this.localId?.let {
        elementMap["localId"] = JsonPrimitive(it)
    }

    this.locator?.let {
        elementMap["locator"] = JsonPrimitive(it)
    }

    this.resultTypeName?.let {
        elementMap["resultTypeName"] = JsonPrimitive(it.toString())
    }

    // Unlike the scalar members, annotation and signature are always written, as an empty array
    // when the backing list is null, so the output always has both keys.
    val annotationArray = this._annotation?.map {
        it.toJsonObject(false)
    } ?: emptyList()
    elementMap["annotation"] = JsonArray(annotationArray)

    this.resultTypeSpecifier?.let {
        elementMap["resultTypeSpecifier"] = it.toJsonObject(false)
    }

    val signatureArray = this._signature?.map {
        it.toJsonObject(false)
    } ?: emptyList()
    elementMap["signature"] = JsonArray(signatureArray)

    this.operand?.let {
        elementMap["operand"] = it.toJsonObject(false)
    }

    return JsonObject(elementMap)
}
