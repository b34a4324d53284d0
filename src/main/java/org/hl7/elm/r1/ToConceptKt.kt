/*
 * Converts ToConcept nodes to and from ELM XML element trees and JSON objects. The XML reader
 * builds a namespace map as it descends and resolves attribute values and child tag names to
 * QNames in urn:hl7-org:elm:r1. The JSON reader looks keys up directly. Both readers and both
 * writers hand nested values to the matching functions of CqlToElmBase, TypeSpecifier and
 * Expression. Nested values are always written without a type marker, because the element or key
 * name already fixes their class.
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

/**
 * Attributes and child tags outside the handled set are ignored, and no error is raised for them.
 */
fun ToConcept.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>
): ToConcept {
    // On a key clash the right-hand map wins, so declarations on this element override the
    // parent's. A bare "xmlns" is stored under the empty prefix, because substringAfter finds no
    // colon and returns the given default. "xmlns:a" is stored under "a".
    val namespaces = namespacesFromParent +
        xmlElement.attributes
            .filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
            .map { Pair(it.key.substringAfter(":", ""), it.value) }
            .toMap()

    // The xsi:type attribute is looked up but not used, since the class is known here
    val xsiType = namespaces.entries
        .firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
        ?.let { xmlElement.attributes["$it:type"] }

    return ToConcept().apply {
        with(xmlElement.attributes["localId"]) { if (this != null) localId = this }
        with(xmlElement.attributes["locator"]) { if (this != null) locator = this }
        // The value is a prefixed name resolved against the merged map, so a prefix declared on
        // this same element can already be used here.
        with(xmlElement.attributes["resultTypeName"]) { if (this != null) resultTypeName = xmlAttributeValueToQName(this, namespaces) }

        // Base properties and subclass-specific elements
        xmlElement.children
            .filterIsInstance<XmlNode.Element>()
            .forEach { child ->
                when (xmlAttributeValueToQName(child.tagName, namespaces)) {
                    // Text nodes were dropped by the filter above. Annotations and signatures are
                    // appended in document order.
                    QName("urn:hl7-org:elm:r1", "annotation") ->
                        annotation.add(child.run { CqlToElmBase.fromXmlElement(this, namespaces) });
                    QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> {
                        // If there is a second resultTypeSpecifier child, it overwrites the first.
                        resultTypeSpecifier = child.run { TypeSpecifier.fromXmlElement(this, namespaces) };
                    }

                    // Subclass-specific child elements
                    QName("urn:hl7-org:elm:r1", "signature") ->
                        TypeSpecifier.fromXmlElement(child, namespaces).apply { signature.add(this) }
                    // Only the last operand child is kept. The else branch skips any other tag
                    // without complaint.
                    QName("urn:hl7-org:elm:r1", "operand") ->
                        child.run { operand = Expression.fromXmlElement(this, namespaces) }
                    else -> { }
                }
            }
    }
}

/**
 * The tag and all QName attributes are turned into prefixed strings through namespaces and
 * defaultNamespaces. When withXsiType is set, an xsi:type attribute naming ToConcept is added as
 * well.
 */
fun ToConcept.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element {
    return XmlNode.Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        mutableMapOf<String, String>()
            .apply {
                // XSI Type Attribute
                if (withXsiType) { put(qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
                    namespaces, defaultNamespaces),
                    qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "ToConcept"),
                        namespaces, defaultNamespaces)) }

                // Base Attibutes (providing values)
                if (this@toXmlElement.localId != null) put("localId", this@toXmlElement.localId!!)
                if (this@toXmlElement.locator != null) put("locator", this@toXmlElement.locator!!)
                // The resultTypeName is written in the same prefixed form that fromXmlElement
                // resolves back through its namespace map.
                if (this@toXmlElement.resultTypeName != null) put("resultTypeName", this@toXmlElement.resultTypeName!!.let { qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) })
            },
        mutableListOf<XmlNode>()
            .apply{
                // Base elements
        if (this@toXmlElement._annotation != null) addAll(this@toXmlElement._annotation!!.map { it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces) })
        // Children are written in a fixed order: annotations, resultTypeSpecifier, signatures,
        // then operand. Each child is written without xsi:type.
        if (this@toXmlElement.resultTypeSpecifier != null) add(this@toXmlElement.resultTypeSpecifier!!.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))

                // Subclass-specific elements
                if (this@toXmlElement._signature != null) addAll(this@toXmlElement._signature!!.map { it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces) })
                if (this@toXmlElement.operand != null) add(this@toXmlElement.operand!!.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces))
            }
    )
}

/**
 * Any "type" key is not read. A key whose JSON shape is wrong is skipped, not rejected.
 */
fun ToConcept.Companion.fromJsonObject(jsonObject: JsonObject): ToConcept {
    return ToConcept().apply {
        // JsonNull is itself a JsonPrimitive, so it has to be excluded explicitly. Otherwise a
        // JSON null would set the field to the text "null".
        with(jsonObject["localId"]) { if (this != null && this is JsonPrimitive && this !is JsonNull) localId = this.content }
        with(jsonObject["locator"]) { if (this != null && this is JsonPrimitive && this !is JsonNull) locator = this.content }
        with(jsonObject["resultTypeName"]) { if (this != null && this is JsonPrimitive && this !is JsonNull) resultTypeName = jsonStringToQName(this.content) }

        // NOTE: In cases where we know the class definitively, type is ignored

        // Base properties and subclasses
        with(jsonObject["annotation"]) {
            if (this != null && this is JsonArray) {
                this.forEach {
                    // Array entries that are not objects are skipped, so an array such as [1, {…}]
                    // yields one annotation.
                    if (it is JsonObject) {
                        annotation.add(CqlToElmBase.fromJsonObject(it))
                    }
                }
            }
        }
        with(jsonObject["resultTypeSpecifier"]) { if (this != null && this is JsonObject) resultTypeSpecifier = TypeSpecifier.fromJsonObject(this) }
        with(jsonObject["signature"]) {
            if (this != null && this is JsonArray) {
                this.forEach {
                    if (it is JsonObject) {
                        signature.add(TypeSpecifier.fromJsonObject(it))
                    }
                }
            }
        }
        // A non-object operand, such as a string, leaves operand unset.
        with(jsonObject["operand"]) { if (this != null && this is JsonObject) operand = Expression.fromJsonObject(this) }
    }
}

/**
 * When withType is set, the key "type" is added with the value "ToConcept". Nested values are
 * always written with false.
 */
fun ToConcept.toJsonObject(withType: Boolean): JsonObject {
    return JsonObject(
        mutableMapOf<String, JsonElement>()
            .apply {
                if (withType) put("type", JsonPrimitive("ToConcept"))

                if (this@toJsonObject.localId != null) put("localId", JsonPrimitive(this@toJsonObject.localId!!))
                if (this@toJsonObject.locator != null) put("locator", JsonPrimitive(this@toJsonObject.locator!!))
                // QName.toString produces the {namespaceURI}localPart form. For example, a QName
                // in urn:hl7-org:elm:r1 with local part X becomes {urn:hl7-org:elm:r1}X.
                if (this@toJsonObject.resultTypeName != null) put("resultTypeName", JsonPrimitive(this@toJsonObject.resultTypeName!!.toString()))

        // Unlike the scalar fields, annotation and signature are always written. When the backing
        // list is null, they are written as an empty array.
        put("annotation", JsonArray(this@toJsonObject._annotation?.map { it.toJsonObject(false) } ?: listOf<JsonObject>()))
        if (this@toJsonObject.resultTypeSpecifier != null) put("resultTypeSpecifier", this@toJsonObject.resultTypeSpecifier!!.toJsonObject(false))
        put("signature", JsonArray(this@toJsonObject._signature?.map { it.toJsonObject(false) } ?: listOf<JsonObject>()))
        if (this@toJsonObject.operand != null) put("operand", this@toJsonObject.operand!!.toJsonObject(false))
            })
}
