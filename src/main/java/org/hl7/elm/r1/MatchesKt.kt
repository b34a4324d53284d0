/*
 * Converts a Matches node between its XML form (XmlNode.Element) and its JSON form (JsonObject),
 * in both directions. XML reading merges the element's own namespace declarations into those
 * passed down from its parent. It then reads the three scalar attributes and hands each child
 * element, by its resolved qualified name, to the parser for annotation, resultTypeSpecifier,
 * signature or operand, passing the merged map down so nested elements resolve prefixes the same
 * way. XML writing emits an optional xsi:type attribute, the scalar attributes, and children in
 * the fixed order annotation, resultTypeSpecifier, signature, operand. The JSON pair mirrors this
 * with keys of the same names and an optional "type" marker.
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

// !!! ---- WARNING: THIS IS A GENERATED FILE ---- !!!

fun Matches.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>,
): Matches {
    // Declaration attributes become prefix keys: "xmlns:p" maps to "p", and a bare "xmlns" maps to
    // "" because substringAfter returns the default when ":" is absent. Since plus lets the
    // right-hand map win, a prefix redeclared here overrides the parent's binding, e.g. parent
    // {"":"urn:a"} plus xmlns="urn:b" gives {"":"urn:b"}.
    val namespaces =
        namespacesFromParent.plus(
            xmlElement.attributes
                .filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
                .mapKeys { it.key.substringAfter(":", "") }
        )

    // Looks up whichever prefix is bound to the XML Schema instance namespace and reads the
    // "<prefix>:type" attribute; the result is null if no prefix is bound or the attribute is
    // absent, and if several prefixes are bound only the first map entry is tried.
    val xsiTypeAttribute =
        namespaces.entries
            .firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }
            ?.let { "${it.key}:type" }
            ?.let(xmlElement.attributes::get)

    return Matches()
        .apply {
            // An absent attribute leaves the property at its default, so only attributes present
            // in the XML are assigned.
            xmlElement.attributes["localId"]?.also { this.localId = it }
            xmlElement.attributes["locator"]?.also { this.locator = it }
            // The attribute holds prefixed text resolved against the merged map, e.g. "t:Boolean"
            // with t bound to "urn:x" becomes QName("urn:x", "Boolean").
            xmlElement.attributes["resultTypeName"]
                ?.also { this.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
        }
        .apply {
            // Only element children are read; other node kinds are skipped. Repeated children are
            // appended in document order, so list order follows the XML.
            xmlElement.children.forEach { node ->
                if (node is XmlNode.Element) {
                    // Tag names go through the same resolution as attribute values, so a prefixed
                    // tag and one in the default namespace both match the ELM QNames. Names
                    // matching no branch are dropped without error, and a second
                    // resultTypeSpecifier child overwrites the first.
                    when (xmlAttributeValueToQName(node.tagName, namespaces)) {
                        QName("urn:hl7-org:elm:r1", "annotation") -> annotation.add(CqlToElmBase.fromXmlElement(node, namespaces))
                        // resultTypeSpecifier min=0 max=1
                        QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") ->
                            resultTypeSpecifier =
                                TypeSpecifier.fromXmlElement(node, namespaces)
                        // signature min=0 max=unbounded
                        QName("urn:hl7-org:elm:r1", "signature") -> signature.add(TypeSpecifier.fromXmlElement(node, namespaces))
                        // operand min=0 max=unbounded
                        QName("urn:hl7-org:elm:r1", "operand") -> operand.add(Expression.fromXmlElement(node, namespaces))
                    }
                }
            }
        }
}

/**
 * Builds the element under a caller-chosen tagName; withXsiType decides whether xsi:type is
 * written, and nested children are always written with it off.
 */
fun Matches.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>,
): XmlNode.Element {
    // Children are read from the backing fields _annotation, _signature and _operand, so a null
    // list emits no children rather than failing.
    return XmlNode.Element(
        tagName = qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes =
            buildMap {
                // When requested, the xsi:type attribute names this node as ELM Matches, with both
                // the attribute name and its value rendered through the same prefix maps as the
                // tag.
                if (withXsiType) {
                    put(
                        qNameToXmlAttributeValue(QName(
                            "http://www.w3.org/2001/XMLSchema-instance",
                            "type",
                        ), namespaces, defaultNamespaces),
                        qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Matches"),
                            namespaces, defaultNamespaces),
                    )
                }
                // A null property writes no attribute, so reading the output back with
                // fromXmlElement leaves that property null again.
                this@toXmlElement.localId?.also { put("localId", it) }
                this@toXmlElement.locator?.also { put("locator", it) }
                // The QName is turned back into prefixed text using namespaces and
                // defaultNamespaces, the reverse of the resolution done on read.
                this@toXmlElement.resultTypeName?.also {
                    put(
                        "resultTypeName",
                        qNameToXmlAttributeValue(it,
                            namespaces,
                            defaultNamespaces,
                        ),
                    )
                }
            },
        children =
            buildList {
                // annotation[] min=0 max=unbounded
                this@toXmlElement._annotation?.forEach { value ->
                    add(
                        value.toXmlElement(
                            QName(
                                "urn:hl7-org:elm:r1",
                                "annotation",
                            ),
                            false,
                            namespaces,
                            defaultNamespaces,
                        ),
                    )
                }
                // resultTypeSpecifier min=0 max=1
                this@toXmlElement.resultTypeSpecifier?.also { value ->
                    add(
                        value.toXmlElement(
                            QName(
                                "urn:hl7-org:elm:r1",
                                "resultTypeSpecifier",
                            ),
                            false,
                            namespaces,
                            defaultNamespaces,
                        ),
                    )
                }
                // signature[] min=0 max=unbounded
                this@toXmlElement._signature?.forEach { value ->
                    add(
                        value.toXmlElement(
                            QName(
                                "urn:hl7-org:elm:r1",
                                "signature",
                            ),
                            false,
                            namespaces,
                            defaultNamespaces,
                        ),
                    )
                }
                // operand[] min=0 max=unbounded
                this@toXmlElement._operand?.forEach { value ->
                    add(
                        value.toXmlElement(
                            QName(
                                "urn:hl7-org:elm:r1",
                                "operand",
                            ),
                            false,
                            namespaces,
                            defaultNamespaces,
                        ),
                    )
                }
            },
    )
}

/**
 * Array entries that are not JSON objects, and list or object keys holding the wrong JSON kind,
 * are skipped rather than rejected.
 */
fun Matches.Companion.fromJsonObject(jsonObject: JsonObject): Matches {
    jsonObject["type"]?.also { if (it is JsonPrimitive && it.isString) {} }
    return Matches()
        .apply {
            // JSON null and non-primitive values are ignored; for a number primitive, content
            // yields its text, e.g. 5 gives "5".
            jsonObject["localId"]?.also { if (it is JsonPrimitive && it !is JsonNull) this.localId = it.content }
            jsonObject["locator"]?.also { if (it is JsonPrimitive && it !is JsonNull) this.locator = it.content }
            // Unlike the XML path, no namespace map is involved; the string alone is handed to
            // jsonStringToQName.
            jsonObject["resultTypeName"]
                ?.also { if (it is JsonPrimitive && it !is JsonNull) this.resultTypeName = jsonStringToQName(it.content) }
        }
        .apply {
            // annotation[] min=0 max=unbounded
            jsonObject["annotation"]?.also { if (it is JsonArray) it.forEach { el -> if (el is JsonObject) this.annotation.add(CqlToElmBase.fromJsonObject(el)) } }
            // resultTypeSpecifier min=0 max=1
            jsonObject["resultTypeSpecifier"]?.also { if (it is JsonObject) this.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it) }
            // signature[] min=0 max=unbounded
            jsonObject["signature"]?.also { if (it is JsonArray) it.forEach { el -> if (el is JsonObject) this.signature.add(TypeSpecifier.fromJsonObject(el)) } }
            // operand[] min=0 max=unbounded
            jsonObject["operand"]?.also { if (it is JsonArray) it.forEach { el -> if (el is JsonObject) this.operand.add(Expression.fromJsonObject(el)) } }
        }
}

/**
 * withType adds the "type" marker; nested values are always written without it.
 */
fun Matches.toJsonObject(withType: Boolean): JsonObject {
    // The three list keys are always present because JsonArray is never null, so an empty or null
    // list becomes []. Only resultTypeSpecifier can be null, and the filter and mapNotNull then
    // drop its key.
    return JsonObject(
        buildMap {
            if (withType) {
                put("type", JsonPrimitive("Matches"))
            }
            this@toJsonObject.localId?.also { put("localId", JsonPrimitive(it)) }
            this@toJsonObject.locator?.also { put("locator", JsonPrimitive(it)) }
            // QName.toString gives "{uri}local", or just the local part when the namespace is
            // empty.
            this@toJsonObject.resultTypeName?.also { put("resultTypeName", JsonPrimitive(it.toString())) }
        }
            .plus(
                listOf(
                    // annotation[] min=0 max=unbounded
                    "annotation" to
                        JsonArray(
                            this@toJsonObject._annotation
                                ?.map { it.toJsonObject(false) }
                                .orEmpty()
                        ),
                    // resultTypeSpecifier min=0 max=1
                    "resultTypeSpecifier" to
                        (
                            this@toJsonObject.resultTypeSpecifier
                                ?.let { it.toJsonObject(false) }
                        ),
                    // signature[] min=0 max=unbounded
                    "signature" to
                        JsonArray(
                            this@toJsonObject._signature
                                ?.map { it.toJsonObject(false) }
                                .orEmpty()
                        ),
                    // operand[] min=0 max=unbounded
                    "operand" to
                        JsonArray(
                            this@toJsonObject._operand
                                ?.map { it.toJsonObject(false) }
                                .orEmpty()
                        ),
                ).filter { it.second != null }.mapNotNull { entry -> entry.second?.let { entry.first to it } },
            ),
    )
}
