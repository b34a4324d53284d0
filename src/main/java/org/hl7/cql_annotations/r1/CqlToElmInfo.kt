/*
 * Holds an annotation entry that carries no data beyond its type and converts it to and from
 * XmlNode elements and JSON objects. The readers ignore their input and return a new instance. The
 * writers emit only the tag name and, when asked, the type.
 */
package org.hl7.cql_annotations.r1

import javax.xml.XMLConstants
import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import org.cqframework.cql.shared.JsOnlyExport
import org.cqframework.cql.shared.serializing.XmlNode
import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue

/**
 * An information entry of the translation: it holds its type only.
 */
@JsOnlyExport
open class CqlToElmInfo : CqlToElmBase() {
    /**
     * With no fields, any two CqlToElmInfo instances are equal, and the constant hash of 0 keeps
     * the hash contract.
     */
    override fun equals(other: Any?): Boolean {
        return other is CqlToElmInfo
    }

    override fun hashCode(): Int {
        return 0
    }

    companion object
}

fun CqlToElmInfo.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): CqlToElmInfo {
    return CqlToElmInfo()
}

/**
 * The element never has children, and its only possible attribute is the optional xsi:type.
 */
fun CqlToElmInfo.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "type"), namespaces, defaultNamespaces)] =
            qNameToXmlAttributeValue(QName("urn:hl7-org:cql-annotations:r1", "CqlToElmInfo"), namespaces, defaultNamespaces)
    }
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, mutableListOf())
}

fun CqlToElmInfo.Companion.fromJsonObject(jsonObject: JsonObject): CqlToElmInfo {
    return CqlToElmInfo()
}

fun CqlToElmInfo.toJsonObject(withType: Boolean): JsonObject {
    return JsonObject(mutableMapOf<String, JsonElement>().apply {
        if (withType) {
            put("type", JsonPrimitive("CqlToElmInfo"))
        }
    })
}
