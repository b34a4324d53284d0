/*
 * Represents the ELM Null expression, which carries an optional valueType QName on top of the
 * inherited Expression fields, and converts it to and from XmlNode elements and kotlinx JSON
 * objects. The XML reader merges the parent's namespace map with the element's own xmlns
 * attributes, then uses that map to resolve QName attributes and the qualified names of child
 * elements. The XML writer does the reverse, adding an xsi:type attribute only when asked. The
 * JSON pair follows the same field list, with a "type" property in place of xsi:type. equals and
 * hashCode extend the inherited versions with valueType.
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
open class Null : Expression() {

    /**
     * Optional; when null, neither writer emits a valueType attribute or property.
     */
    var valueType: QName? = null

    /**
     * Each with* setter mutates this instance and returns it so calls chain; the overrides keep
     * the chain typed as Null.
     */
    open fun withValueType(value: QName?): Null {
        valueType = value
        return this
    }

    override fun withLocalId(value: String?): Null {
        localId = value
        return this
    }

    override fun withLocator(value: String?): Null {
        locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Null {
        resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): Null {
        annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Null {
        resultTypeSpecifier = value
        return this
    }

    /**
     * Equality needs the other object to be a Null, to pass the inherited field comparison, and to
     * have the same valueType.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Null) {
            return false
        }
        if (!super.equals(other)) {
            return false
        }
        if (valueType != other.valueType) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // Folds valueType in with the usual factor of 31, and a null counts as 0, so values that
        // are equal under equals always hash the same.
        result = 31 * result + (valueType?.hashCode() ?: 0)
        return result
    }

    companion object
}

fun Null.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Null {
    val xmlNamespaceAttributes = xmlElement.attributes.filterKeys {
        it == "xmlns" || it.startsWith("xmlns:")
    }
    // Maps each declaration to its prefix: "xmlns:t" becomes "t", and a bare "xmlns" becomes "",
    // which is the default namespace.
    val namespacesOverrideFromAttributes =
        xmlNamespaceAttributes.mapKeys { it.key.substringAfter(":", missingDelimiterValue = "") }
    // On a duplicate prefix the right-hand map wins, so the element's own declarations override
    // those it inherits.
    val namespaces = namespacesFromParent + namespacesOverrideFromAttributes

    run xmlNamespacePrefixForInstance@{
        val xmlNamespacePrefix = namespaces.firstNotNullOfOrNull { (prefix, ns) -> prefix.takeIf { ns == "http://www.w3.org/2001/XMLSchema-instance" }}
            ?: return@xmlNamespacePrefixForInstance
        val xsiType = xmlElement.attributes["${xmlNamespacePrefix}:type"]
            ?: return@xmlNamespacePrefixForInstance
    }

    val result = Null()
    xmlElement.attributes["localId"]?.let { value ->
        result.localId = value
    }
    xmlElement.attributes["locator"]?.let { value ->
        result.locator = value
    }
    // QName attributes are resolved against the merged map, so it must be built before they are
    // read.
    xmlElement.attributes["resultTypeName"]?.let { value ->
        result.resultTypeName = xmlAttributeValueToQName(value, namespaces)
    }
    xmlElement.attributes["valueType"]?.let { value ->
        result.valueType = xmlAttributeValueToQName(value, namespaces)
    }


    // Text and other non-element children are skipped, and so are elements other than the two
    // ELM-namespace tags. Annotations are appended in document order; if resultTypeSpecifier
    // occurs more than once, the last one wins.
    for (child in xmlElement.children) {
        val childAsElement = child as? XmlNode.Element ?: continue
        val childName = xmlAttributeValueToQName(childAsElement.tagName, namespaces)
        if (childName == QName("urn:hl7-org:elm:r1", "annotation")) {
            val value = CqlToElmBase.fromXmlElement(childAsElement, namespaces)
            result.annotation.add(value)
        }
        else if (childName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
            val value = TypeSpecifier.fromXmlElement(childAsElement, namespaces)
            result.resultTypeSpecifier = value
        }
    }

    return result
}

fun Null.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        val xsiTypeName = QName("http://www.w3.org/2001/XMLSchema-instance", "type")
        // Both the attribute name and its value pass through qNameToXmlAttributeValue, so their
        // prefixes come from the same namespace maps.
        attributes[qNameToXmlAttributeValue(xsiTypeName, namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Null"), namespaces, defaultNamespaces)
    }
    localId?.let { value ->
        attributes["localId"] = value
    }
    locator?.let { value ->
        attributes["locator"] = value
    }
    resultTypeName?.let { value ->
        attributes["resultTypeName"] = qNameToXmlAttributeValue(value, namespaces, defaultNamespaces)
    }
    valueType?.let { value ->
        attributes["valueType"] = qNameToXmlAttributeValue(value, namespaces, defaultNamespaces)
    }

    val children = mutableListOf<XmlNode>()
    // Children are written with annotations first and then resultTypeSpecifier, and nested
    // elements get no xsi:type. A null list writes no annotation children.
    _annotation?.forEach { value ->
        children += value.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)
    }
    resultTypeSpecifier?.let { value ->
        children += value.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)
    }

    return XmlNode.Element(
        tagName = qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes = attributes,
        children = children
    )

}

fun Null.Companion.fromJsonObject(jsonObject: JsonObject): Null {
    jsonObject["type"]?.let {
        if (it is JsonPrimitive && it.isString) {
        }
    }

    // Each scalar is read only when it is a JsonPrimitive that is not JsonNull. An explicit null,
    // an object or an array leaves the field unset. content returns the raw text, so a number such
    // as 5 becomes "5".
    val result = Null()
    (jsonObject["localId"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let {
        result.localId = it.content
    }
    (jsonObject["locator"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let {
        result.locator = it.content
    }
    (jsonObject["resultTypeName"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let {
        // Parses the string that toJsonObject writes with QName.toString, which has the form
        // {namespace}localPart.
        result.resultTypeName = jsonStringToQName(it.content)
    }
    (jsonObject["valueType"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let {
        result.valueType = jsonStringToQName(it.content)
    }

    (jsonObject["annotation"] as? JsonArray)?.let {
        // Array items that are not objects are dropped, and the remaining ones are appended in
        // order.
        it.mapNotNull { jsonArrayItem ->
            (jsonArrayItem as? JsonObject)?.let { jsonArrayItemAsObject ->
                CqlToElmBase.fromJsonObject(jsonArrayItemAsObject)
            }
        }
            .forEach { value -> result.annotation.add(value) }
    }

    (jsonObject["resultTypeSpecifier"] as? JsonObject)?.let { jsonObjectProperty ->
        val value = TypeSpecifier.fromJsonObject(jsonObjectProperty)
        result.resultTypeSpecifier = value
    }

    return result
}

fun Null.toJsonObject(withType: Boolean): JsonObject {
    // buildMap keeps insertion order, so properties come out in the order they are put.
    return JsonObject(buildMap<String, JsonElement> {
        if (withType) {
            // Nested objects are built with withType false, so only the outermost call can add
            // "type".
            put("type", JsonPrimitive("Null"))
        }
        localId?.let { value ->
            put("localId", JsonPrimitive(value))
        }
        locator?.let { value ->
            put("locator", JsonPrimitive(value))
        }
        resultTypeName?.let { value ->
            put("resultTypeName", JsonPrimitive(value.toString()))
        }
        valueType?.let { value ->
            put("valueType", JsonPrimitive(value.toString()))
        }
        // Unlike the scalar properties, which are left out when null, annotation is always
        // written, as an empty array when there are none.
        put("annotation", JsonArray(_annotation?.map { value ->
            value.toJsonObject(false)
        } ?: emptyList()))
        resultTypeSpecifier?.let { value ->
            put("resultTypeSpecifier", value.toJsonObject(withType = false))
        }
    })
}
