/*
 * Models a rounding operator node that holds an operand expression, an optional precision
 * expression and the inherited expression metadata, and converts it to and from an XML element
 * tree and a JSON object. The class has chained with-setters that assign a field and return the
 * same instance, plus equality and hashing over the inherited fields, operand and precision.
 * fromXmlElement and fromJsonObject build a fresh instance field by field and recurse into the
 * TypeSpecifier, Expression and annotation converters for nested values. toXmlElement and
 * toJsonObject walk the same fields in the same order, and every nested value is written with its
 * type flag set to false.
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
import org.cqframework.cql.shared.serializing.XmlNode.Element
import org.hl7.cql_annotations.r1.CqlToElmBase
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement
import org.cqframework.cql.shared.JsOnlyExport
import kotlin.collections.List

/**
 * Operator expression with an operand and an optional precision operand.
 */
@JsOnlyExport
open class Round : OperatorExpression() {
    /**
     * The value being rounded. It stays null when the input did not supply it, and both
     * serializers then leave it out.
     */
    var operand: Expression? = null
    /**
     * Optional precision expression. When it is null, neither serializer writes it.
     */
    var precision: Expression? = null

    /**
     * Each with-method assigns its field and returns this same Round, typed as Round, so several
     * setters can be chained while building a node.
     */
    override fun withLocalId(value: String?): Round {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): Round {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Round {
        this.resultTypeName = value
        return this
    }

    /**
     * Stores a new mutable copy of the given list, so later changes to the caller's list do not
     * reach this node.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): Round {
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Round {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): Round {
        this.signature = values.toMutableList()
        return this
    }

    open fun withOperand(value: Expression?): Round {
        this.operand = value
        return this
    }

    open fun withPrecision(value: Expression?): Round {
        this.precision = value
        return this
    }

    /**
     * Equal only to another Round whose inherited fields pass super.equals and whose operand and
     * precision are equal. An instance of a subclass also passes the is-check.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Round) return false
        if (!super.equals(other)) return false
        if (this.operand != other.operand) return false
        if (this.precision != other.precision) return false
        return true
    }

    /**
     * Uses the same fields as equals; a null field counts as 0.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (this.operand?.hashCode() ?: 0)
        result = 31 * result + (this.precision?.hashCode() ?: 0)
        return result
    }

    companion object
}

fun Round.Companion.fromXmlElement(
    xmlElement: Element,
    namespacesFromParent: Map<String, String>,
): Round {
    // Namespaces declared on this element override those inherited from the parent
    val namespaces: Map<String, String> = xmlElement.attributes.filterKeys { it == "xmlns" || it.startsWith("xmlns:")}.let { xmlnsAttributes -> namespacesFromParent + xmlnsAttributes.entries.associate { (key, value) -> key.substringAfter(":", "") to value } }

    namespaces.entries.find { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key?.let {
        xmlElement.attributes["$it:type"]?.let { type ->
        }
    }

    // Attributes are copied as raw strings. The exception is resultTypeName, which is resolved
    // into a QName against the merged namespace map, so a prefix declared on this element itself
    // is honored.
    val instance = Round()
    xmlElement.attributes["localId"]?.let { localId ->
        instance.localId = localId
    }

    xmlElement.attributes["locator"]?.let { locator ->
        instance.locator = locator
    }

    xmlElement.attributes["resultTypeName"]?.let { resultTypeName ->
        instance.resultTypeName = xmlAttributeValueToQName(resultTypeName, namespaces)
    }

    // Children are matched by qualified tag name in the ELM namespace, and non-element nodes and
    // unknown names are ignored. annotation and signature may repeat and are appended in document
    // order. If resultTypeSpecifier, operand or precision repeats, the last one wins.
    for (child in xmlElement.children) {
        if (child is Element) {
            // The tag is resolved through the same merged namespace map, so the match depends on
            // namespace URI and local name rather than on the literal prefix text.
            val childName = xmlAttributeValueToQName(child.tagName, namespaces)
            when (childName) {
                QName("urn:hl7-org:elm:r1", "annotation") -> {
                    // Nested converters receive the merged map, so namespace declarations made on
                    // this element stay in scope for its descendants.
                    instance.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
                }
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> {
                    instance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
                }
                QName("urn:hl7-org:elm:r1", "signature") -> {
                    instance.signature.add(TypeSpecifier.fromXmlElement(child, namespaces))
                }
                QName("urn:hl7-org:elm:r1", "operand") -> {
                    instance.operand = Expression.fromXmlElement(child, namespaces)
                }
                QName("urn:hl7-org:elm:r1", "precision") -> {
                    instance.precision = Expression.fromXmlElement(child, namespaces)
                }
            }
        }
    }
    return instance
}

/**
 * Builds an element with the given tag. withXsiType adds an xsi:type attribute naming Round, so a
 * reader can recover the concrete type when the tag alone does not show it. Qualified names become
 * attribute text through the namespaces and defaultNamespaces maps.
 */
fun Round.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): Element {
    val attributes: MutableMap<String, String> = mutableMapOf()
    if (withXsiType) {
        attributes.put(qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces), qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Round"), namespaces, defaultNamespaces))
    }

    localId?.let { localId ->
        attributes.put("localId", localId)
    }

    locator?.let { locator ->
        attributes.put("locator", locator)
    }

    resultTypeName?.let { resultTypeName ->
        attributes.put("resultTypeName", qNameToXmlAttributeValue(resultTypeName, namespaces, defaultNamespaces))
    }

    // Children are emitted in a fixed order: annotations, resultTypeSpecifier, signatures,
    // operand, precision. Null fields produce no child element.
    val children: MutableList<XmlNode> = mutableListOf()
    // The null-safe forEach writes no annotation children when _annotation is null, and also when
    // it is empty.
    _annotation?.forEach { value: CqlToElmBase ->
        children.add(value.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
    }
    resultTypeSpecifier?.let { resultTypeSpecifier ->
        children.add(resultTypeSpecifier.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
    }
    _signature?.forEach { value: TypeSpecifier ->
        children.add(value.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces))
    }
    operand?.let { operand ->
        children.add(operand.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces))
    }
    precision?.let { precision ->
        children.add(precision.toXmlElement(QName("urn:hl7-org:elm:r1", "precision"), false, namespaces, defaultNamespaces))
    }
    return Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

/**
 * Reads each known key only if its JSON value has the expected shape. A key with the wrong shape,
 * a JSON null or an unknown key is skipped without error, leaving that field at its default.
 */
fun Round.Companion.fromJsonObject(jsonObject: JsonObject): Round {
    jsonObject["type"]?.let { type ->
        when (type) {
            is JsonPrimitive -> if (type.isString) {
            
            }
            else -> {}

        }
    }

    val instance = Round()
    // Scalar fields take the primitive's content, so a JSON number 5 becomes the string "5".
    // JsonNull is itself a JsonPrimitive, which is why it has to be excluded explicitly.
    jsonObject["localId"]?.let { localId ->
        when (localId) {
            is JsonPrimitive -> if (localId !is JsonNull) { instance.localId = localId.content
            
            }
            else -> {}

        }
    }

    jsonObject["locator"]?.let { locator ->
        when (locator) {
            is JsonPrimitive -> if (locator !is JsonNull) { instance.locator = locator.content
            
            }
            else -> {}

        }
    }

    // toJsonObject writes this field with QName.toString, so jsonStringToQName must accept that
    // text form for a JSON round trip to keep the name.
    jsonObject["resultTypeName"]?.let { resultTypeName ->
        when (resultTypeName) {
            is JsonPrimitive -> if (resultTypeName !is JsonNull) { instance.resultTypeName = jsonStringToQName(resultTypeName.content)
            
            }
            else -> {}

        }
    }

    jsonObject["annotation"]?.let { annotation ->
        when (annotation) {
            is JsonArray -> {
                // Only object entries are converted and any other entry is dropped, so an array
                // like [{...}, 3] yields one annotation.
                for (value in annotation) {
                    when (value) {
                        is JsonObject -> instance.annotation.add(CqlToElmBase.fromJsonObject(value))
                        else -> {}

                    }
                }
            }
            else -> {}

        }
    }

    jsonObject["resultTypeSpecifier"]?.let { resultTypeSpecifier ->
        when (resultTypeSpecifier) {
            is JsonObject -> instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(resultTypeSpecifier)
            else -> {}

        }
    }

    jsonObject["signature"]?.let { signature ->
        when (signature) {
            is JsonArray -> {
                for (value in signature) {
                    when (value) {
                        is JsonObject -> instance.signature.add(TypeSpecifier.fromJsonObject(value))
                        else -> {}

                    }
                }
            }
            else -> {}

        }
    }

    jsonObject["operand"]?.let { operand ->
        when (operand) {
            is JsonObject -> instance.operand = Expression.fromJsonObject(operand)
            else -> {}

        }
    }

    jsonObject["precision"]?.let { precision ->
        when (precision) {
            is JsonObject -> instance.precision = Expression.fromJsonObject(precision)
            else -> {}

        }
    }
    return instance
}

/**
 * localId, locator, resultTypeName, resultTypeSpecifier, operand and precision are written only
 * when non-null. annotation and signature are always written, as an empty array [] when their
 * backing list is null.
 */
fun Round.toJsonObject(
    withType: Boolean
): JsonObject {
    val jsonMap: MutableMap<String, JsonElement> = mutableMapOf()
    if (withType) {
        // The type tag is the literal name Round.
        jsonMap.set("type", JsonPrimitive("Round"))
    }

    localId?.let { localId ->
        jsonMap.set("localId", JsonPrimitive(localId))
    }

    locator?.let { locator ->
        jsonMap.set("locator", JsonPrimitive(locator))
    }

    // QName.toString gives the {namespaceURI}localPart form, or just localPart when the namespace
    // URI is empty.
    resultTypeName?.let { resultTypeName ->
        jsonMap.set("resultTypeName", JsonPrimitive(resultTypeName.toString()))
    }

    jsonMap.set("annotation", JsonArray((_annotation?.map { it.toJsonObject(false) } ?: emptyList())))
    resultTypeSpecifier?.let { resultTypeSpecifier ->
        jsonMap.set("resultTypeSpecifier",resultTypeSpecifier.toJsonObject(false))
    }

    jsonMap.set("signature", JsonArray((_signature?.map { it.toJsonObject(false) } ?: emptyList())))
    operand?.let { operand ->
        jsonMap.set("operand",operand.toJsonObject(false))
    }

    precision?.let { precision ->
        jsonMap.set("precision",precision.toJsonObject(false))
    }
    return JsonObject(jsonMap)
}
