package org.hl7.cql_annotations.r1

import javax.xml.XMLConstants
import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import org.cqframework.cql.shared.JsOnlyExport
import org.cqframework.cql.shared.serializing.XmlNode
import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue

/**
 * What produced the library: the translator's version, its options and the signature level.
 */
@JsOnlyExport
open class CqlToElmInfo : CqlToElmBase() {
    var translatorVersion: String? = null
    var translatorOptions: String? = null
    var signatureLevel: String? = null

    open fun withTranslatorVersion(value: String?): CqlToElmInfo {
        translatorVersion = value
        return this
    }

    open fun withTranslatorOptions(value: String?): CqlToElmInfo {
        translatorOptions = value
        return this
    }

    open fun withSignatureLevel(value: String?): CqlToElmInfo {
        signatureLevel = value
        return this
    }

    override fun equals(other: Any?): Boolean {
        if (other is CqlToElmInfo) {
            if (translatorVersion != other.translatorVersion) {
                return false
            }
            if (translatorOptions != other.translatorOptions) {
                return false
            }
            if (signatureLevel != other.signatureLevel) {
                return false
            }
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        var result = 0
        result = 31 * result + (translatorVersion?.hashCode() ?: 0)
        result = 31 * result + (translatorOptions?.hashCode() ?: 0)
        result = 31 * result + (signatureLevel?.hashCode() ?: 0)
        return result
    }

    companion object
}

fun CqlToElmInfo.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): CqlToElmInfo {
    val result = CqlToElmInfo()
    xmlElement.attributes["translatorVersion"]?.let { result.translatorVersion = it }
    xmlElement.attributes["translatorOptions"]?.let { result.translatorOptions = it }
    xmlElement.attributes["signatureLevel"]?.let { result.signatureLevel = it }
    return result
}

fun CqlToElmInfo.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "type"), namespaces, defaultNamespaces)] =
            qNameToXmlAttributeValue(QName("urn:hl7-org:cql-annotations:r1", "CqlToElmInfo"), namespaces, defaultNamespaces)
    }
    translatorVersion?.let { attributes["translatorVersion"] = it }
    translatorOptions?.let { attributes["translatorOptions"] = it }
    signatureLevel?.let { attributes["signatureLevel"] = it }
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, mutableListOf())
}

fun CqlToElmInfo.Companion.fromJsonObject(jsonObject: JsonObject): CqlToElmInfo {
    val result = CqlToElmInfo()
    jsonObject["translatorVersion"]?.let { if (it is JsonPrimitive && it !is JsonNull) result.translatorVersion = it.content }
    jsonObject["translatorOptions"]?.let { if (it is JsonPrimitive && it !is JsonNull) result.translatorOptions = it.content }
    jsonObject["signatureLevel"]?.let { if (it is JsonPrimitive && it !is JsonNull) result.signatureLevel = it.content }
    return result
}

fun CqlToElmInfo.toJsonObject(withType: Boolean): JsonObject {
    return JsonObject(mutableMapOf<String, JsonElement>().apply {
        if (withType) {
            put("type", JsonPrimitive("CqlToElmInfo"))
        }
        translatorVersion?.let { put("translatorVersion", JsonPrimitive(it)) }
        translatorOptions?.let { put("translatorOptions", JsonPrimitive(it)) }
        signatureLevel?.let { put("signatureLevel", JsonPrimitive(it)) }
    })
}
