/*
 * Models a ProperIncludes expression node: a binary expression that adds an optional date-time
 * precision to the operands and metadata it inherits from BinaryExpression, and converts it to and
 * from XML and JSON. The fluent with* setters assign a field and return the same instance, so
 * calls can be chained. The readers build a fresh instance and fill only the fields found in the
 * input. The writers emit the non-null scalar fields first and then the child lists, and equals
 * and hashCode both add precision to the parent's comparison.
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
open class ProperIncludes : BinaryExpression() {
    /**
     * Empty, but it gives the fromXmlElement and fromJsonObject extension functions below a
     * receiver.
     */
    companion object {
    }

    /**
     * Null means no precision was given; the writers then leave out the precision attribute or key
     * entirely.
     */
    var precision: DateTimePrecision? = null

    /**
     * Like the overrides below, this mutates the receiver rather than copying it, so any holder of
     * this reference sees the change.
     */
    open fun withPrecision(value: DateTimePrecision?): ProperIncludes {
        this.precision = value
        return this
    }

    override fun withLocalId(value: String?): ProperIncludes {
        localId = value
        return this
    }

    override fun withLocator(value: String?): ProperIncludes {
        locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): ProperIncludes {
        resultTypeName = value
        return this
    }

    /**
     * Copies the given list into a new mutable list, so later changes to the caller's list do not
     * reach this node.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): ProperIncludes {
        annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): ProperIncludes {
        resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): ProperIncludes {
        signature = values.toMutableList()
        return this
    }

    /**
     * Replaces the whole operand list; nothing here checks that exactly two operands are given.
     */
    override fun withOperand(values: List<Expression>): ProperIncludes {
        operand = values.toMutableList()
        return this
    }

    /**
     * Checks the parent's fields first, so two nodes are equal only if their inherited fields and
     * their precision all match.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is ProperIncludes) {
            return false
        }
        if (!super.equals(other)) {
            return false
        }
        if (precision != other.precision) {
            return false
        }
        return true
    }

    /**
     * Folds precision into the parent's hash with the usual multiplier of 31, and a null precision
     * counts as 0, which matches equals treating two nulls as equal.
     */
    override fun hashCode(): Int {
        var result: Int = 0
        result = super.hashCode()
        result = 31 * result + (precision?.hashCode() ?: 0)
        return result
    }
}

/**
 * Takes the namespace prefixes in scope from the parent and returns a new node built from this
 * element's attributes and child elements.
 */
fun ProperIncludes.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): ProperIncludes {
    // Turns namespace declarations into prefix keys: "xmlns:a" becomes "a", and a bare "xmlns"
    // becomes "" because it has no colon.
    val namespaceOverrides = xmlElement.attributes.filterKeys { it == "xmlns" || it.startsWith("xmlns:") }
        .mapKeys { it.key.substringAfter(":", "") }
    // Declarations on this element win over the parent's for the same prefix, and the merged map
    // is passed down to every child.
    val namespaces = namespacesFromParent.plus(namespaceOverrides)
    val xsiNamespace = namespaces.entries.find {
        it.value == "http://www.w3.org/2001/XMLSchema-instance"
    }
    val xsiType = xsiNamespace?.key?.let { xmlElement.attributes[it + ":" + "type"] }
    val instance = ProperIncludes()
    xmlElement.attributes["localId"]?.let { instance.localId = it }
    xmlElement.attributes["locator"]?.let { instance.locator = it }
    xmlElement.attributes["resultTypeName"]?.let { instance.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
    // An absent precision attribute leaves the field null; a present one is turned into an enum
    // constant by DateTimePrecision.fromValue.
    xmlElement.attributes["precision"]?.let { instance.precision = DateTimePrecision.fromValue(it) }
    
// Text and other non-element nodes are skipped, and child elements are matched by their fully
// resolved QName, so any prefix bound to the ELM namespace works.
for (element in xmlElement.children) {
    if (element !is XmlNode.Element) continue
    // Tags outside the four known names fall through the when and are silently ignored; list
    // children are appended in document order.
    when (val name = xmlAttributeValueToQName(element.tagName, namespaces)) {
        QName("urn:hl7-org:elm:r1", "annotation") -> instance.annotation.add(CqlToElmBase.fromXmlElement(element, namespaces))
        QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> instance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(element, namespaces)
        QName("urn:hl7-org:elm:r1", "signature") -> instance.signature.add(TypeSpecifier.fromXmlElement(element, namespaces))
        QName("urn:hl7-org:elm:r1", "operand") -> instance.operand.add(Expression.fromXmlElement(element, namespaces))
    }
}
    
    return instance
}

/**
 * Builds the element with the tag name given by the caller, so the same node can be written under
 * different parent roles.
 */
fun ProperIncludes.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    // The xsi:type attribute is written only when asked for, so that a reader expecting a base
    // type can tell this is a ProperIncludes.
    if (withXsiType) attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "ProperIncludes"), namespaces, defaultNamespaces)
    localId?.let { attributes["localId"] = it }
    locator?.let { attributes["locator"] = it }
    resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
    precision?.let { attributes["precision"] = it.value() }
    val children = mutableListOf<XmlNode>()
    // Reads the nullable backing lists, so a list that was never set adds no children rather than
    // creating an empty one.
    _annotation?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
    resultTypeSpecifier?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    _signature?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces)) }
    _operand?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces)) }
    // Children come out in a fixed order (annotation, resultTypeSpecifier, signature, operand),
    // whatever order they were read in.
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

/**
 * Every key is optional; a missing key, a JSON null or a value of the wrong JSON kind leaves the
 * matching field unset.
 */
fun ProperIncludes.Companion.fromJsonObject(jsonObject: JsonObject): ProperIncludes {
    val jsonType = jsonObject["type"]
    if (jsonType !is JsonPrimitive || !jsonType.isString) {
    }
    val instance = ProperIncludes()
    // A numeric or boolean primitive is also accepted, and its text content is stored as the
    // string.
    jsonObject["localId"]?.let { jsonValue ->
        if (jsonValue is JsonPrimitive && jsonValue !is JsonNull) {
            instance.localId = jsonValue.content
        }
    }
    jsonObject["locator"]?.let { jsonValue ->
        if (jsonValue is JsonPrimitive && jsonValue !is JsonNull) {
            instance.locator = jsonValue.content
        }
    }
    jsonObject["resultTypeName"]?.let { jsonValue ->
        if (jsonValue is JsonPrimitive && jsonValue !is JsonNull) {
            instance.resultTypeName = jsonStringToQName(jsonValue.content)
        }
    }
    jsonObject["precision"]?.let { jsonValue ->
        if (jsonValue is JsonPrimitive && jsonValue !is JsonNull) {
            instance.precision = DateTimePrecision.fromValue(jsonValue.content)
        }
    }
    // Array items that are not JSON objects are skipped instead of failing the whole parse.
    jsonObject["annotation"]?.let { jsonValue ->
        if (jsonValue is JsonArray) {
            jsonValue.forEach {
                if (it is JsonObject) {
                    instance.annotation.add(CqlToElmBase.fromJsonObject(it))
                }
            }
        }
    }
    jsonObject["resultTypeSpecifier"]?.let { jsonValue ->
        if (jsonValue is JsonObject) {
            instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(jsonValue)
        }
    }
    jsonObject["signature"]?.let { jsonValue ->
        if (jsonValue is JsonArray) {
            jsonValue.forEach {
                if (it is JsonObject) {
                    instance.signature.add(TypeSpecifier.fromJsonObject(it))
                }
            }
        }
    }
    jsonObject["operand"]?.let { jsonValue ->
        if (jsonValue is JsonArray) {
            jsonValue.forEach {
                if (it is JsonObject) {
                    instance.operand.add(Expression.fromJsonObject(it))
                }
            }
        }
    }
    return instance
}

/**
 * The "type" key is added only when withType is true, just as the XML writer adds xsi:type only on
 * request.
 */
fun ProperIncludes.toJsonObject(withType: Boolean): JsonObject {
    val entries = mutableMapOf<String, JsonElement>()
    if (withType) entries["type"] = JsonPrimitive("ProperIncludes")
    localId?.let { entries["localId"] = JsonPrimitive(it) }
    locator?.let { entries["locator"] = JsonPrimitive(it) }
    // Uses QName.toString(), which for a namespaced name gives "{namespaceURI}localPart".
    resultTypeName?.let { entries["resultTypeName"] = JsonPrimitive(it.toString()) }
    precision?.let { entries["precision"] = JsonPrimitive(it.value()) }
    // Unlike the scalar fields, the list keys are always written, as empty arrays when the backing
    // list is null.
    val list1 = this._annotation?.map { it.toJsonObject(false) } ?: emptyList()
    entries["annotation"] = JsonArray(list1)
    resultTypeSpecifier?.let { entries["resultTypeSpecifier"] = it.toJsonObject(false) }
    val list4 = this._signature?.map { it.toJsonObject(false) } ?: emptyList()
    entries["signature"] = JsonArray(list4)
    val list7 = this._operand?.map { it.toJsonObject(false) } ?: emptyList()
    entries["operand"] = JsonArray(list7)
    return JsonObject(entries)
}
