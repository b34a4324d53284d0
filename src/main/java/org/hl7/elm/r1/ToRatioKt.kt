/*
 * Converts a ToRatio expression between an XML element tree and a JSON object, in both directions.
 * Each reader builds a fresh ToRatio and fills in only the fields it finds. Each writer emits only
 * the fields that are set. XML reading carries a namespace map down to nested readers so they can
 * resolve prefixed tag and attribute names. Both formats visit the child fields in the same order:
 * annotation, resultTypeSpecifier, signature, operand.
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

@Suppress("DuplicatedCode")
fun ToRatio.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>
): ToRatio {
    // Merges the parent's prefix bindings with this element's own declarations, and the element's
    // declarations override the parent's. For example, xmlns:a="u" becomes key "a", while a bare
    // xmlns becomes key "" because substringAfter returns the empty default when there is no
    // colon.
    val namespaces = buildMap {
        putAll(namespacesFromParent)

        val namespaceDeclarations = xmlElement.attributes.filter { attr ->
            attr.key == "xmlns" || attr.key.startsWith("xmlns:")
        }
        this.putAll(namespaceDeclarations.mapKeys { attr ->
            attr.key.substringAfter(":", "")
        })
    }

    // The xsi:type attribute is looked up but not validated
    namespaces.entries
        .find { it.value == "http://www.w3.org/2001/XMLSchema-instance" }
        ?.key
        ?.let { xsiNamespace ->
            xmlElement.attributes["$xsiNamespace:type"]
        }

    val result = ToRatio()

    xmlElement.attributes["localId"]?.let { result.localId = it }

    xmlElement.attributes["locator"]?.let { result.locator = it }

    // The QName is resolved against the merged map, so prefixes declared on this very element are
    // visible here.
    xmlElement.attributes["resultTypeName"]?.let { result.resultTypeName = xmlAttributeValueToQName(it, namespaces) }

    for (child in xmlElement.children) {
        // Text and other non-element nodes between children are skipped.
        if (child !is XmlNode.Element) {
            continue
        }
        val name = xmlAttributeValueToQName(child.tagName, namespaces)
        // Tags that match none of these names are silently ignored. Repeated annotation and
        // signature tags accumulate in order, while a repeated resultTypeSpecifier or operand
        // keeps only the last one.
        when (name) {
            QName("urn:hl7-org:elm:r1", "annotation") -> {
                result.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
            }

            QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> {
                result.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
            }

            QName("urn:hl7-org:elm:r1", "signature") -> {
                result.signature.add(TypeSpecifier.fromXmlElement(child, namespaces))
            }

            QName("urn:hl7-org:elm:r1", "operand") -> {
                result.operand = Expression.fromXmlElement(child, namespaces)
            }
        }
    }
    return result
}

@Suppress("DuplicatedCode")
fun ToRatio.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element {
    val attributes = buildMap<String, String> {
        // When requested, the type attribute is written as xsi:type="ToRatio", with both names
        // qualified through the namespace maps.
        if (withXsiType) {
            this.put(
                qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces),
                qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "ToRatio"), namespaces, defaultNamespaces),
            )
        }
        this@toXmlElement.localId?.let { this.put("localId", it) }
        this@toXmlElement.locator?.let { this.put("locator", it) }
        this@toXmlElement.resultTypeName?.let {
            this.put(
                "resultTypeName",
                qNameToXmlAttributeValue(
                    it,
                    namespaces,
                    defaultNamespaces
                )
            )
        }
    }

    // Children are emitted in the same order the reader accepts them. Null lists or values produce
    // no elements, and nested elements are written without an xsi:type.
    val children = buildList<XmlNode> {
        this@toXmlElement._annotation?.forEach {
            this.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
        }
        this@toXmlElement.resultTypeSpecifier?.let {
            this.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
        }
        this@toXmlElement._signature?.forEach {
            this.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces))
        }
        this@toXmlElement.operand?.let {
            this.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces))
        }
    }

    return XmlNode.Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes,
        children
    )
}

@Suppress("DuplicatedCode")
fun ToRatio.Companion.fromJsonObject(jsonObject: JsonObject): ToRatio {
    // The "type" field is inspected but not validated
    jsonObject["type"]?.let {
        if (it is JsonPrimitive && it.isString) {
        }
    }
    val result = ToRatio()

    jsonObject["localId"]?.let {
        // JsonNull is itself a JsonPrimitive, so it is excluded explicitly. Any other primitive, a
        // number included, is kept as its string content.
        if (it is JsonPrimitive && it !is JsonNull) {
            result.localId = it.content
        }
    }
    jsonObject["locator"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            result.locator = it.content
        }
    }
    jsonObject["resultTypeName"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            // Parsed with jsonStringToQName, which pairs with the writer's QName.toString() form,
            // for example "{urn:x}T".
            result.resultTypeName = jsonStringToQName(it.content)
        }
    }
    jsonObject["annotation"]?.let { fieldValue ->
        if (fieldValue is JsonArray) {
            // Array entries that are not objects are dropped without error. A non-array value
            // leaves the list untouched.
            fieldValue.forEach {
                if (it is JsonObject) {
                    result.annotation.add(CqlToElmBase.fromJsonObject(it))
                }
            }
        }
    }
    jsonObject["resultTypeSpecifier"]?.let {
        if (it is JsonObject) {
            result.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
        }
    }
    jsonObject["signature"]?.let { fieldValue ->
        if (fieldValue is JsonArray) {
            fieldValue.forEach {
                if (it is JsonObject) {
                    result.signature.add(TypeSpecifier.fromJsonObject(it))
                }
            }
        }
    }
    // A non-object operand is ignored, so the operand stays null.
    jsonObject["operand"]?.let {
        if (it is JsonObject) {
            result.operand = Expression.fromJsonObject(it)
        }
    }
    return result
}

@Suppress("DuplicatedCode")
fun ToRatio.toJsonObject(withType: Boolean): JsonObject {
    return JsonObject(buildMap<String, JsonElement> {
        if (withType) {
            // The "type" tag is added only for callers that need the concrete kind named. Nested
            // values are always written without one.
            this.put("type", JsonPrimitive("ToRatio"))
        }
        this@toJsonObject.localId?.let { this.put("localId", JsonPrimitive(it)) }
        this@toJsonObject.locator?.let { this.put("locator", JsonPrimitive(it)) }
        this@toJsonObject.resultTypeName?.let { this.put("resultTypeName", JsonPrimitive(it.toString())) }
        // The annotation and signature arrays are always present, written as [] when the backing
        // list is null. The scalar fields are omitted when null.
        this.put("annotation", JsonArray(this@toJsonObject._annotation?.map { it.toJsonObject(false) } ?: emptyList()))
        this@toJsonObject.resultTypeSpecifier?.let { this.put("resultTypeSpecifier", it.toJsonObject(false)) }
        this.put("signature", JsonArray(this@toJsonObject._signature?.map { it.toJsonObject(false) } ?: emptyList()))
        this@toJsonObject.operand?.let { this.put("operand", it.toJsonObject(false)) }
    })
}
