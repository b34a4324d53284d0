/*
 * Defines the abstract base for a query's related sources, which adds a suchThat condition to the
 * inherited aliased-source fields, plus converters to and from ELM XML and JSON. Both readers
 * choose the concrete class: they read the xsi:type attribute or the JSON "type" field, hand off
 * to With or Without, and raise an error for anything else. Both writers first check whether the
 * instance is a With or a Without and delegate to its own converter. Only an instance that is
 * neither reaches the generic field-by-field writing, which emits the inherited fields before
 * suchThat.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName
import org.cqframework.cql.shared.serializing.XmlNode
import org.hl7.cql_annotations.r1.CqlToElmBase
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement
import kotlin.collections.List

/**
 * A related source of a query (With, Without): an aliased source and the condition that relates it.
 */
@org.cqframework.cql.shared.JsOnlyExport
abstract class RelationshipClause : AliasedQuerySource() {
    /**
     * Condition that relates this clause's source to the outer query; null means none is set, and
     * it is then left out of both XML and JSON output.
     */
    var suchThat: Expression? = null

    /**
     * Each fluent setter narrows the inherited return type to RelationshipClause, so chained calls
     * keep this type.
     */
    override fun withLocalId(value: String?): RelationshipClause { this.localId = value; return this }
    override fun withLocator(value: String?): RelationshipClause { this.locator = value; return this }
    override fun withResultTypeName(value: QName?): RelationshipClause { this.resultTypeName = value; return this }
    override fun withAlias(value: String?): RelationshipClause { this.alias = value; return this }
    /**
     * The given list is copied into a new mutable list, so later changes to the caller's list do
     * not reach this clause.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): RelationshipClause { this.annotation = values.toMutableList(); return this }
    override fun withResultTypeSpecifier(value: TypeSpecifier?): RelationshipClause { this.resultTypeSpecifier = value; return this }
    override fun withExpression(value: Expression?): RelationshipClause { this.expression = value; return this }
    open fun withSuchThat(value: Expression?): RelationshipClause { this.suchThat = value; return this }

    /**
     * Two clauses are equal only if both are RelationshipClause, every inherited field matches
     * through super.equals, and suchThat matches.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is RelationshipClause) return false
        if (!super.equals(other)) return false
        if (suchThat != other.suchThat) return false
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // A null suchThat contributes 0, so equal clauses hash alike.
        result = 31 * result + (suchThat?.hashCode() ?: 0)
        return result
    }

    /**
     * Left empty so that fromXmlElement and fromJsonObject can be called on the class name.
     */
    companion object
}

fun RelationshipClause.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>,
): RelationshipClause {
    // Keys this element's namespace declarations by prefix. "xmlns:xsi" becomes "xsi", while a
    // bare "xmlns" has no colon, so substringAfter returns its fallback "", the default-namespace
    // key.
    val namespaceOverrides: Map<String, String> = xmlElement
        .attributes
        .filter {
            it.key == "xmlns" || it.key.startsWith("xmlns:")
        }
        .mapKeys {
            it.key.substringAfter(":", "")
        }

    // Namespaces either inherited from the parent element, or overridden on this element.
    // These are normalized so that an empty prefix (i.e. the default namespace) is represented
    // using the empty string.
    val namespaces: Map<String, String> = namespacesFromParent + namespaceOverrides

    // Looks up whatever prefix is bound to the XML Schema instance namespace, so xsi:type is found
    // under any prefix. If several prefixes are bound to it, the first entry in the map is used.
    val xsiPrefix: String? = namespaces.entries.firstOrNull { (_, namespace) ->
        namespace == "http://www.w3.org/2001/XMLSchema-instance"
    }?.key

    // If no such prefix is in scope, typeAttribute and actualQName stay null and the function ends
    // in the error below.
    val typeAttribute: String? = xsiPrefix?.let {
        xmlElement.attributes["${xsiPrefix}:type"]
    }

    val actualQName: QName? = typeAttribute?.let {
        xmlAttributeValueToQName(typeAttribute, namespaces)
    }

    // Passes the merged map, not namespacesFromParent, so the subclass reader also sees this
    // element's own declarations.
    if (actualQName == QName("urn:hl7-org:elm:r1", "With")) {
        return With.fromXmlElement(xmlElement, namespaces)
    }
    
    if (actualQName == QName("urn:hl7-org:elm:r1", "Without")) {
        return Without.fromXmlElement(xmlElement, namespaces)
    }

    // Reached when xsi:type is missing or names neither With nor Without.
    error("Cannot deserialize abstract class org.hl7.elm.r1.RelationshipClause")
}

fun RelationshipClause.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>,
): XmlNode.Element {
    // With and Without are always written with xsi:type, whatever withXsiType the caller passed,
    // so the reader above can recover the concrete class.
    if (this is With) {
        return this.toXmlElement(
            tagName = tagName,
            withXsiType = true,
            namespaces = namespaces,
            defaultNamespaces = defaultNamespaces,
        )
    }

    if (this is Without) {
        return this.toXmlElement(
            tagName = tagName,
            withXsiType = true,
            namespaces = namespaces,
            defaultNamespaces = defaultNamespaces,
        )
    }

    // Only an instance that is neither With nor Without gets here; it is labelled
    // RelationshipClause when withXsiType is set.
    val attributes = mutableMapOf<String, String>()

    if (withXsiType) {
        attributes[
            qNameToXmlAttributeValue(
                qName = QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
                namespaces = namespaces,
                defaultNamespaces = defaultNamespaces,
            )
        ] = qNameToXmlAttributeValue(
            qName = QName("urn:hl7-org:elm:r1", "RelationshipClause"),
            namespaces = namespaces,
            defaultNamespaces = defaultNamespaces,
        )
    }

    localId?.let {
        attributes["localId"] = it
    }

    locator?.let {
        attributes["locator"] = it
    }

    resultTypeName?.let {
        attributes["resultTypeName"] =
            qNameToXmlAttributeValue(qName = it, namespaces = namespaces, defaultNamespaces = defaultNamespaces)
    }

    alias?.let {
        attributes["alias"] = it
    }

    // Children are added in a fixed order: annotations, then resultTypeSpecifier, expression and
    // suchThat. Each is written without xsi:type, and null members are skipped.
    val children = mutableListOf<XmlNode>()

    _annotation?.forEach { e ->
        children += e.toXmlElement(
            tagName = QName("urn:hl7-org:elm:r1", "annotation"),
            withXsiType = false,
            namespaces = namespaces,
            defaultNamespaces = defaultNamespaces,
        )
    }

    resultTypeSpecifier?.let {
        children += it.toXmlElement(
            tagName = QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"),
            withXsiType = false,
            namespaces = namespaces,
            defaultNamespaces = defaultNamespaces,
        )
    }

    expression?.let {
        children += it.toXmlElement(
            tagName = QName("urn:hl7-org:elm:r1", "expression"),
            withXsiType = false,
            namespaces = namespaces,
            defaultNamespaces = defaultNamespaces,
        )
    }

    suchThat?.let {
        children += it.toXmlElement(
            tagName = QName("urn:hl7-org:elm:r1", "suchThat"),
            withXsiType = false,
            namespaces = namespaces,
            defaultNamespaces = defaultNamespaces,
        )
    }

    // The tag name goes through the same prefix mapping as the attribute names.
    return XmlNode.Element(
        tagName = qNameToXmlAttributeValue(
            qName = tagName,
            namespaces = namespaces,
            defaultNamespaces = defaultNamespaces,
        ),
        attributes = attributes,
        children = children,
    )
}

fun RelationshipClause.Companion.fromJsonObject(
    jsonObject: JsonObject,
): RelationshipClause {
    // Only a string primitive counts. A missing "type", or one that is a number or an object,
    // yields null and ends in the error below.
    val elmJsonTypeFieldResolutionValue = jsonObject["type"]?.let {
    if (it is JsonPrimitive && it.isString)
      it.content else null
  }

    if (elmJsonTypeFieldResolutionValue == "With") {
        return With.fromJsonObject(jsonObject)
    }
    
    if (elmJsonTypeFieldResolutionValue == "Without") {
        return Without.fromJsonObject(jsonObject)
    }

    error("Cannot deserialize abstract class org.hl7.elm.r1.RelationshipClause")
}

fun RelationshipClause.toJsonObject(
    withType: Boolean,
): JsonObject {
    // As with XML, With and Without always get a "type" field regardless of withType.
    if (this is With) {
        return this.toJsonObject(
            withType = true,
        )
    }

    if (this is Without) {
        return this.toJsonObject(
            withType = true,
        )
    }

    return buildMap<String, JsonElement> {
        if (withType) {
            put("type", JsonPrimitive("RelationshipClause"))
        }

        localId?.let {
            put("localId", JsonPrimitive(it))
        }

        locator?.let {
            put("locator", JsonPrimitive(it))
        }

        resultTypeName?.let {
            // Java's QName.toString gives "{namespace}localPart", for example
            // "{urn:hl7-org:elm:r1}Integer", or just the local part when there is no namespace.
            put("resultTypeName", JsonPrimitive(it.toString()))
        }

        alias?.let {
            put("alias", JsonPrimitive(it))
        }

        // Unlike the other optional members, "annotation" is always written, as an empty array
        // when _annotation is null.
        put(
            "annotation",
            JsonArray(
                _annotation?.map {
                    // Nested objects are requested with withType false.
                    it.toJsonObject(false)
                } ?: emptyList(),
            ),
        )

        resultTypeSpecifier?.let {
            put("resultTypeSpecifier", it.toJsonObject(false))
        }

        expression?.let {
            put("expression", it.toJsonObject(false))
        }

        suchThat?.let {
            put("suchThat", it.toJsonObject(false))
        }
    }.let {
        JsonObject(it)
    }
}
