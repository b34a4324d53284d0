/*
 * Represents the ELM Date operator, whose year, month and day operands are expressions, and
 * converts it to and from XML elements and JSON objects. The with-methods assign a field and
 * return the same instance, so a Date can be built in one chain. The XML reader merges namespace
 * bindings, resolves each child tag to a qualified name and hands it to the reader for that
 * child's type. The XML writer emits attributes, then children in a fixed order. The JSON pair
 * follows the same field order, with each nested value converted by its own type's reader or
 * writer.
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
 * Operator expression built from year, month and day operands; each may be null.
 */
@JsOnlyExport
open class Date : OperatorExpression() {
    /**
     * Each operand is optional; when null, both writers leave out its child element or key, so a
     * missing operand does not round-trip as an empty one.
     */
    var year: Expression? = null
    var month: Expression? = null
    var day: Expression? = null

    /**
     * Each override narrows the return type to Date, so chained calls keep access to withYear,
     * withMonth and withDay.
     */
    override fun withLocalId(value: String?): Date {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): Date {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Date {
        this.resultTypeName = value
        return this
    }

    /**
     * toMutableList builds a new list, so later changes to the caller's list do not reach this
     * node, and fromXmlElement can still append to annotation.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): Date {
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Date {
        this.resultTypeSpecifier = value
        return this
    }

    /**
     * Copied the same way as annotation, so later add calls during parsing work on a list this
     * node owns.
     */
    override fun withSignature(values: List<TypeSpecifier>): Date {
        this.signature = values.toMutableList()
        return this
    }

    open fun withYear(value: Expression?): Date {
        this.year = value
        return this
    }

    open fun withMonth(value: Expression?): Date {
        this.month = value
        return this
    }

    open fun withDay(value: Expression?): Date {
        this.day = value
        return this
    }

    /**
     * Base fields are checked first through super.equals, then each operand by its own equals; the
     * is-check also accepts instances of Date subclasses.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Date) return false
        if (!super.equals(other)) return false
        if (this.year != other.year) return false
        if (this.month != other.month) return false
        if (this.day != other.day) return false
        return true
    }

    /**
     * Uses the same fields as equals; a null field counts as 0.
     */
    override fun hashCode(): Int {
        // With a base hash h and all three operands null, the result is 31*(31*(31*h+0)+0)+0 =
        // 29791*h.
        var result = super.hashCode()
        result = 31 * result + (this.year?.hashCode() ?: 0)
        result = 31 * result + (this.month?.hashCode() ?: 0)
        result = 31 * result + (this.day?.hashCode() ?: 0)
        return result
    }

    companion object
}

/**
 * namespacesFromParent maps prefixes to URIs, with the key "" for the default namespace, and is
 * passed on with this element's additions to every child reader.
 */
fun Date.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>
): Date {
    // Namespace declarations on this element override those inherited from the parent
    val namespaceOverrides = xmlElement.attributes.entries
        .filter {
            it.key == "xmlns" || it.key.startsWith("xmlns:")
        }
        .associate { it.key.substringAfter(":", "") to it.value }
    // Map addition lets the right side win, so "xmlns:elm" declared here (key "elm") replaces the
    // parent's binding, and a bare "xmlns" (key "" from substringAfter's default) replaces the
    // default namespace.
    val namespaces = namespacesFromParent + namespaceOverrides

    // Looks for whichever prefix is bound to the XML Schema instance URI and reads the attribute
    // named prefix plus ":type"; with no such binding, xsiType stays null.
    val xsiNamespaceDeclarationName = namespaces.entries.firstOrNull {
        it.value == "http://www.w3.org/2001/XMLSchema-instance"
    }?.key
    val xsiType = xsiNamespaceDeclarationName?.let {
        xmlElement.attributes["$it:type"]
    }

    return Date().apply {
        // Absent attributes leave the fields at their defaults rather than setting them to null.
        val localId_ = xmlElement.attributes["localId"]
        if (localId_ != null) {
            localId = localId_
        }
        val locator_ = xmlElement.attributes["locator"]
        if (locator_ != null) {
            locator = locator_
        }
        val resultTypeName_ = xmlElement.attributes["resultTypeName"]
        if (resultTypeName_ != null) {
            // A prefixed value such as "elm:Foo" is resolved against the merged map, so bindings
            // declared on this element apply.
            resultTypeName = xmlAttributeValueToQName(resultTypeName_, namespaces)
        }

        // Only element children are considered; text and other node kinds are ignored, and
        // elements whose name matches none of the six branches are dropped.
        xmlElement.children.forEach {
            when (it) {
                is XmlNode.Element -> {
                    // Matching is by namespace URI and local name, so "elm:year" and an unprefixed
                    // "year" match alike when both resolve to urn:hl7-org:elm:r1. Repeated
                    // annotation or signature elements append, while a repeated year, month or day
                    // overwrites and the last one wins.
                    when (xmlAttributeValueToQName(it.tagName, namespaces)) {
                        QName("urn:hl7-org:elm:r1", "annotation") ->
                            annotation.add(CqlToElmBase.fromXmlElement(it, namespaces))

                        QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") ->
                            resultTypeSpecifier = TypeSpecifier.fromXmlElement(it, namespaces)

                        QName("urn:hl7-org:elm:r1", "signature") ->
                            signature.add(TypeSpecifier.fromXmlElement(it, namespaces))

                        QName("urn:hl7-org:elm:r1", "year") ->
                            year = Expression.fromXmlElement(it, namespaces)

                        QName("urn:hl7-org:elm:r1", "month") ->
                            month = Expression.fromXmlElement(it, namespaces)

                        QName("urn:hl7-org:elm:r1", "day") ->
                            day = Expression.fromXmlElement(it, namespaces)
                    }
                }
                else -> {}
            }
        }
    }
}

/**
 * When withXsiType is true, an xsi:type attribute naming Date is added; prefixes for it and for
 * the tag are chosen from namespaces and defaultNamespaces.
 */
fun Date.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element {
    val attributes = buildMap<String, String> {
        if (withXsiType) {
            put(
                qNameToXmlAttributeValue(
                    QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
                    namespaces, defaultNamespaces
                ),
                qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Date"), namespaces, defaultNamespaces)
            )
        }
        localId?.let { put("localId", it) }
        locator?.let { put("locator", it) }
        resultTypeName?.let { put("resultTypeName", qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)) }
    }
    val children = buildList {
        // A null or empty annotation list yields no annotation children.
        _annotation?.let {
            it.forEach { child ->
                add(
                    child.toXmlElement(
                        QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces
                    )
                )
            }
        }
        resultTypeSpecifier?.let { add(it.toXmlElement(
            QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces
        )) }
        _signature?.let {
            it.forEach { child ->
                add(
                    child.toXmlElement(
                        QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces
                    )
                )
            }
        }
        // These lines fix the document order of the operands after annotation, resultTypeSpecifier
        // and signature, and each child is written with withXsiType set to false.
        year?.let { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "year"), false, namespaces, defaultNamespaces)) }
        month?.let { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "month"), false, namespaces, defaultNamespaces)) }
        day?.let { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "day"), false, namespaces, defaultNamespaces)) }
    }
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

/**
 * Keys that are missing or hold the wrong JSON kind are skipped, leaving the field at its default.
 */
fun Date.Companion.fromJsonObject(jsonObject: JsonObject): Date {
    jsonObject["type"]?.let {
        if (it is JsonPrimitive && it.isString) {
        }
    }
    return Date().apply {
        jsonObject["localId"]?.let {
            // JsonNull is itself a JsonPrimitive, so it is excluded explicitly; a number is still
            // accepted as its text, for example 5 becomes "5".
            if (it is JsonPrimitive && it !is JsonNull) localId = it.content
        }
        jsonObject["locator"]?.let {
            if (it is JsonPrimitive && it !is JsonNull) locator = it.content
        }
        jsonObject["resultTypeName"]?.let {
            // The writer stores QName.toString, which has the form "{namespaceURI}localPart".
            if (it is JsonPrimitive && it !is JsonNull) resultTypeName = jsonStringToQName(it.content)
        }
        jsonObject["annotation"]?.let {
            // Array entries that are not objects are skipped silently; valid ones are appended in
            // array order.
            if (it is JsonArray) it.forEach { element ->
                if (element is JsonObject)
                    annotation.add(CqlToElmBase.fromJsonObject(element))
            }
        }
        jsonObject["resultTypeSpecifier"]?.let {
            if (it is JsonObject) resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
        }
        jsonObject["signature"]?.let {
            if (it is JsonArray) it.forEach { element ->
                if (element is JsonObject)
                    signature.add(TypeSpecifier.fromJsonObject(element))
            }
        }
        jsonObject["year"]?.let {
            if (it is JsonObject) year = Expression.fromJsonObject(it)
        }
        jsonObject["month"]?.let {
            if (it is JsonObject) month = Expression.fromJsonObject(it)
        }
        jsonObject["day"]?.let {
            if (it is JsonObject) day = Expression.fromJsonObject(it)
        }
    }
}

/**
 * withType adds "type": "Date"; nested values are always written with withType false.
 */
fun Date.toJsonObject(withType: Boolean): JsonObject {
    return JsonObject(buildMap<String, JsonElement> {
        if (withType) {
            put("type", JsonPrimitive("Date"))
        }
        localId?.let { put("localId", JsonPrimitive(it)) }
        locator?.let { put("locator", JsonPrimitive(it)) }
        resultTypeName?.let { put("resultTypeName", JsonPrimitive(it.toString())) }
        // The annotation and signature arrays are written even when the lists are null or empty,
        // as [], while null single-valued fields are left out.
        put("annotation", JsonArray(_annotation?.map { it.toJsonObject(false) } ?: emptyList()))
        resultTypeSpecifier?.let { put("resultTypeSpecifier", it.toJsonObject(false)) }
        put("signature", JsonArray(_signature?.map { it.toJsonObject(false) } ?: emptyList()))
        year?.let { put("year", it.toJsonObject(false)) }
        month?.let { put("month", it.toJsonObject(false)) }
        day?.let { put("day", it.toJsonObject(false)) }
    })
}
