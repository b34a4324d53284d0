/*
 * SameOrBefore is an ELM binary expression node that adds an optional DateTimePrecision, with
 * converters between it and XML elements or JSON objects. The fluent with* setters change the
 * receiver and return it, so calls can be chained on one instance. All four extension functions
 * handle the same fields. localId, locator, resultTypeName and precision become attributes or
 * string keys, while annotation, resultTypeSpecifier, signature and operand become child elements
 * or nested objects. Each child is passed to its own type's converter. The XML reader needs the
 * prefix-to-URI map from enclosing elements so that prefixed names resolve.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.cqframework.cql.shared.serializing.XmlNode
import org.cqframework.cql.shared.serializing.jsonStringToQName
import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName
import org.hl7.cql_annotations.r1.CqlToElmBase
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement
import org.cqframework.cql.shared.JsOnlyExport
import kotlin.collections.List

@JsOnlyExport
open class SameOrBefore : BinaryExpression() {
    companion object {
    }

    /**
     * Null means the precision attribute and key are left out on output; equality treats two null
     * precisions as equal.
     */
    var precision: DateTimePrecision? = null

    /**
     * The receiver is changed in place, not copied, so every reference to this node sees the new
     * precision.
     */
    open fun withPrecision(value: DateTimePrecision?): SameOrBefore {
        this.precision = value
        return this
    }

    override fun withLocalId(value: String?): SameOrBefore {
        localId = value
        return this
    }

    override fun withLocator(value: String?): SameOrBefore {
        locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): SameOrBefore {
        resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): SameOrBefore {
        // toMutableList makes a new list, so later adds to annotation do not change the caller's
        // list.
        annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): SameOrBefore {
        resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): SameOrBefore {
        signature = values.toMutableList()
        return this
    }

    override fun withOperand(values: List<Expression>): SameOrBefore {
        operand = values.toMutableList()
        return this
    }

    override fun equals(other: Any?): Boolean {
        if (other !is SameOrBefore) {
            return false
        }
        // Inherited fields are compared first; precision only decides once they all match.
        if (!super.equals(other)) {
            return false
        }
        if (precision != other.precision) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result: Int = 0
        result = super.hashCode()
        // Mixes precision into the inherited hash, so equal objects hash equally. For example, a
        // super hash of 7 with null precision gives 31*7+0=217.
        result = 31 * result + (precision?.hashCode() ?: 0)
        return result
    }
}

fun SameOrBefore.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): SameOrBefore {
    // Declarations on this element are added after the parent map, so a prefix declared again here
    // overrides the parent's binding. "xmlns:t" maps prefix "t", and a bare "xmlns" has no colon,
    // so substringAfter returns the empty default key.
    val namespaces = (namespacesFromParent + xmlElement.attributes
            // Keep only xmlns declarations
            .filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
            // Map namespace prefixes to namespaceURIs
            .map { it.key.substringAfter(":", "") to it.value }
            .toMap())
    // Finds which prefix, if any, is bound to the XML Schema instance URI; with no such binding
    // xsiType stays null.
    val xsiNamespace = namespaces.entries.find { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
    val xsiType = xsiNamespace?.let { xmlElement.attributes["$it:type"] }
    val returnVal: SameOrBefore = SameOrBefore()
    xmlElement.attributes["localId"]?.let { returnVal.localId = it }
    xmlElement.attributes["locator"]?.let { returnVal.locator = it }
    // The attribute text is resolved against the merged namespaces, so its prefix must be declared
    // here or in an ancestor.
    xmlElement.attributes["resultTypeName"]?.let { returnVal.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
    xmlElement.attributes["precision"]?.let { returnVal.precision = DateTimePrecision.fromValue(it) }

    // Text and other non-element nodes are skipped, as are elements with any other name. Repeated
    // annotation, signature or operand elements are appended in document order, while a repeated
    // resultTypeSpecifier keeps only the last.
    xmlElement.children.forEach {
        if (it is XmlNode.Element) {
            val name: QName = xmlAttributeValueToQName(it.tagName, namespaces)
            if (name == QName("urn:hl7-org:elm:r1", "annotation")) {
                returnVal.annotation.add(CqlToElmBase.fromXmlElement(it, namespaces))
            }
            else if (name == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
                returnVal.resultTypeSpecifier = TypeSpecifier.fromXmlElement(it, namespaces)
            }
            else if (name == QName("urn:hl7-org:elm:r1", "signature")) {
                returnVal.signature.add(TypeSpecifier.fromXmlElement(it, namespaces))
            }
            else if (name == QName("urn:hl7-org:elm:r1", "operand")) {
                returnVal.operand.add(Expression.fromXmlElement(it, namespaces))
            }
        }
    }
    return returnVal
}

fun SameOrBefore.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()

    // When requested, an xsi:type attribute naming SameOrBefore in the ELM namespace is added;
    // qNameToXmlAttributeValue picks the prefix from the two namespace maps.
    if (withXsiType) attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "SameOrBefore"), namespaces, defaultNamespaces)

    this.localId?.let { attributes.put("localId", it) }
    this.locator?.let { attributes.put("locator", it) }
    this.resultTypeName?.let { attributes.put("resultTypeName", qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)) }
    this.precision?.let { attributes.put("precision", it.value()) }

    val children = mutableListOf<XmlNode>()


    // Children are written in a fixed order: annotation, resultTypeSpecifier, signature, operand.
    // Each child is written without xsi:type. The nullable backing lists are read, so an unset
    // list adds no children.
    this._annotation?.let { children.addAll(it.map { it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces) }) }
    this.resultTypeSpecifier?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    this._signature?.let { children.addAll(it.map { it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces) }) }
    this._operand?.let { children.addAll(it.map { it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces) }) }

    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
            attributes,
            children)
}

fun SameOrBefore.Companion.fromJsonObject(jsonObject: JsonObject): SameOrBefore {
    val jsonType = jsonObject["type"]
    if (jsonType != null && jsonType is JsonPrimitive && jsonType.isString) {
    }
    val returnVal = SameOrBefore()
    // JsonNull is itself a JsonPrimitive, hence the second check; null, object and array values
    // leave the field unset, while numbers or booleans are kept as their text content.
    jsonObject["localId"]?.let { if (it is JsonPrimitive && it !is JsonNull) returnVal.localId = it.content }
    jsonObject["locator"]?.let { if (it is JsonPrimitive && it !is JsonNull) returnVal.locator = it.content }
    // toJsonObject writes this key with QName.toString(), which gives the {namespaceURI}localPart
    // form.
    jsonObject["resultTypeName"]?.let { if (it is JsonPrimitive && it !is JsonNull) returnVal.resultTypeName = jsonStringToQName(it.content) }
    jsonObject["precision"]?.let { if (it is JsonPrimitive && it !is JsonNull) returnVal.precision = DateTimePrecision.fromValue(it.content) }

    // A value that is not an array is ignored, and array entries that are not objects are dropped
    // without error.
    jsonObject["annotation"]?.let {
        if (it is JsonArray) {
            it.forEach {
                if (it is JsonObject) returnVal.annotation.add(CqlToElmBase.fromJsonObject(it))
            }
        }
    }
    jsonObject["resultTypeSpecifier"]?.let { if (it is JsonObject) returnVal.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it) }
    jsonObject["signature"]?.let {
        if (it is JsonArray) {
            it.forEach {
                if (it is JsonObject) returnVal.signature.add(TypeSpecifier.fromJsonObject(it))
            }
        }
    }
    jsonObject["operand"]?.let {
        if (it is JsonArray) {
            it.forEach {
                if (it is JsonObject) returnVal.operand.add(Expression.fromJsonObject(it))
            }
        }
    }
    return returnVal
}

fun SameOrBefore.toJsonObject(withType: Boolean): JsonObject {
    val map = mutableMapOf<String, JsonElement>()
    // Only the top-level object gets the "type" discriminator; nested children are written with
    // withType false.
    if (withType) map["type"] = JsonPrimitive("SameOrBefore")

    this.localId?.let { map.put("localId", JsonPrimitive(it)) }
    this.locator?.let { map.put("locator", JsonPrimitive(it)) }
    this.resultTypeName?.let { map.put("resultTypeName", JsonPrimitive(it.toString())) }
    this.precision?.let { map.put("precision", JsonPrimitive(it.value())) }


    // Unlike the scalar keys and resultTypeSpecifier, which are left out when null, the three list
    // keys are always written, as empty arrays when unset.
    val `annotationValue` = _annotation?.map { it.toJsonObject(false) } ?: listOf()
    map["annotation"] = JsonArray(`annotationValue`)

    this.resultTypeSpecifier?.let { map["resultTypeSpecifier"] = it.toJsonObject(false) }

    val `signatureValue` = _signature?.map { it.toJsonObject(false) } ?: listOf()
    map["signature"] = JsonArray(`signatureValue`)

    val `operandValue` = _operand?.map { it.toJsonObject(false) } ?: listOf()
    map["operand"] = JsonArray(`operandValue`)
    return JsonObject(map)
}
