/*
 * Converts a Ratio node, which holds an optional numerator and denominator Quantity plus the
 * common localId, locator, resultTypeName, annotation and resultTypeSpecifier fields, to and from
 * XML and JSON trees. Reading merges the parent's namespace map with this element's xmlns
 * declarations and resolves child tags against it, so the prefix used in the document does not
 * matter. Writing emits attributes, then children in the order annotation, resultTypeSpecifier,
 * numerator, denominator, and JSON uses the same key order. Each reader ignores unknown names and
 * values of the wrong kind.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName
import org.cqframework.cql.shared.serializing.XmlNode
import org.hl7.cql_annotations.r1.fromJsonObject
import org.hl7.cql_annotations.r1.fromXmlElement
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement

fun Ratio.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Ratio {
    // Collects the xmlns declarations on this element, keyed by prefix. A bare "xmlns" has no
    // colon, so it gets the empty key, which stands for the default namespace.
    val namespaceOverrides = xmlElement.attributes
        .filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
        .entries.associate { it.key.substringAfter(":", "") to it.value }
    // The plus lets this element's declarations replace inherited bindings with the same prefix;
    // the merged map is handed to every nested reader.
    val namespaces: Map<String, String> = namespacesFromParent + namespaceOverrides
    val xsiPrefix = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
    @Suppress("UNUSED_VARIABLE")
    val xsiType =
        xsiPrefix?.let { xmlElement.attributes[it + ":type"] }
    val result = Ratio()
    // Absent attributes leave the matching field untouched; resultTypeName text such as
    // "t:Integer" is resolved using the prefix bindings in namespaces.
    xmlElement.attributes["localId"]?.let { result.localId = it }
    xmlElement.attributes["locator"]?.let { result.locator = it }
    xmlElement.attributes["resultTypeName"]?.let {
        result.resultTypeName = xmlAttributeValueToQName(it, namespaces)
    }
    // Text nodes and elements with other names are skipped. A repeated single-valued child keeps
    // only the last one.
    for (child in xmlElement.children) {
        if (child is XmlNode.Element) {
            when (xmlAttributeValueToQName(child.tagName, namespaces)) {
                QName("urn:hl7-org:elm:r1", "annotation") -> result.annotation.add(
                    org.hl7.cql_annotations.r1.CqlToElmBase.Companion.fromXmlElement(
                        child,
                        namespaces
                    )
                )
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> result.resultTypeSpecifier =
                    org.hl7.elm.r1.TypeSpecifier.Companion.fromXmlElement(
                        child,
                        namespaces
                    )
                // The two quantities are parsed independently, so one may be present while the
                // other stays null.
                QName("urn:hl7-org:elm:r1", "numerator") -> result.numerator =
                    org.hl7.elm.r1.Quantity.Companion.fromXmlElement(
                        child,
                        namespaces
                    )
                QName("urn:hl7-org:elm:r1", "denominator") -> result.denominator =
                    org.hl7.elm.r1.Quantity.Companion.fromXmlElement(
                        child,
                        namespaces
                    )
            }
        }
    }
    return result
}
fun Ratio.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    // Inside apply the bare this is the map under construction, so the Ratio's own fields are
    // reached through this@toXmlElement; mutableMapOf keeps insertion order, which puts xsi:type
    // first when requested.
    val attributes = mutableMapOf<String, String>().apply {
        if (withXsiType) {
            put(qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces), qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Ratio"), namespaces, defaultNamespaces))
        }
        this@toXmlElement.localId?.let { put("localId", it) }
        this@toXmlElement.locator?.let { put("locator", it) }
        this@toXmlElement.resultTypeName?.let { put("resultTypeName", qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)) }
    }
    val children = mutableListOf<XmlNode>().apply {
        // A null or empty annotation backing list adds no elements; any annotations still precede
        // resultTypeSpecifier, numerator and denominator.
        this@toXmlElement._annotation?.let { for (childValue in it) { add(childValue.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) } }
        this@toXmlElement.resultTypeSpecifier?.let { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
        // Quantity has no subtypes, so the nested quantities are written without xsi:type.
        this@toXmlElement.numerator?.let { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "numerator"), false, namespaces, defaultNamespaces)) }
        this@toXmlElement.denominator?.let { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "denominator"), false, namespaces, defaultNamespaces)) }
    }
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}
/**
 * Every key is optional; a missing key, a JSON null or a value of another JSON kind leaves the
 * field as Ratio() created it.
 */
fun Ratio.Companion.fromJsonObject(jsonObject: JsonObject): Ratio {
    val typeName = jsonObject["type"]
    if (typeName != null) {
        if (typeName is JsonPrimitive && typeName.isString) {
            // The type name is accepted without being compared.
        }
    }
    return Ratio().apply {
        jsonObject["localId"]?.let {
            // JsonNull is a subtype of JsonPrimitive, so the first test alone would accept it and
            // content would yield the text "null"; the second test excludes it.
            if (it is JsonPrimitive && it !is JsonNull) {
                this.localId = it.content
            }
        }
        jsonObject["locator"]?.let {
            if (it is JsonPrimitive && it !is JsonNull) {
                this.locator = it.content
            }
        }
        jsonObject["resultTypeName"]?.let {
            if (it is JsonPrimitive && it !is JsonNull) {
                this.resultTypeName =
                    org.cqframework.cql.shared.serializing.jsonStringToQName(it.content)
            }
        }
        jsonObject["annotation"]?.let {
            if (it is JsonArray) {
                for (element in it) {
                    // Non-object array entries are skipped, so an array holding one object and the
                    // number 5 yields one annotation.
                    if (element is JsonObject) {
                        annotation.add(
                            org.hl7.cql_annotations.r1.CqlToElmBase.Companion.fromJsonObject(
                                element
                            )
                        )
                    }
                }
            }
        }
        jsonObject["resultTypeSpecifier"]?.let {
            if (it is JsonObject) {
                this.resultTypeSpecifier = org.hl7.elm.r1.TypeSpecifier.Companion.fromJsonObject(it)
            }
        }
        jsonObject["numerator"]?.let {
            if (it is JsonObject) {
                this.numerator = org.hl7.elm.r1.Quantity.Companion.fromJsonObject(it)
            }
        }
        jsonObject["denominator"]?.let {
            if (it is JsonObject) {
                this.denominator = org.hl7.elm.r1.Quantity.Companion.fromJsonObject(it)
            }
        }
    }
}
fun Ratio.toJsonObject(withType: Boolean): JsonObject {
    // The labeled receiver is needed again because this inside apply is the map being filled.
    return JsonObject(mutableMapOf<String, JsonElement>().apply {
        if (withType) {
            put("type", JsonPrimitive("Ratio"))
        }
        this@toJsonObject.localId?.let { put("localId", JsonPrimitive(it)) }
        this@toJsonObject.locator?.let { put("locator", JsonPrimitive(it)) }
        this@toJsonObject.resultTypeName?.let { put("resultTypeName", JsonPrimitive(it.toString())) }
        // annotation is always written, as [] when the backing list is null, while numerator and
        // denominator are omitted when null.
        put("annotation", JsonArray(this@toJsonObject._annotation?.map { it.toJsonObject(false) } ?: listOf()))
        this@toJsonObject.resultTypeSpecifier?.let { put("resultTypeSpecifier", it.toJsonObject(false)) }
        this@toJsonObject.numerator?.let { put("numerator", it.toJsonObject(false)) }
        this@toJsonObject.denominator?.let { put("denominator", it.toJsonObject(false)) }
    })
}
