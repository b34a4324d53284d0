package org.hl7.cql_annotations.r1

import javax.xml.XMLConstants
import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int

import org.cqframework.cql.shared.JsOnlyExport
import org.cqframework.cql.shared.serializing.XmlNode
import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue

/**
 * An error or warning of the translation, at the place its locator fields give.
 */
@JsOnlyExport
open class CqlToElmError : Locator() {
    var message: String? = null
    var errorType: ErrorType? = null
    var errorSeverity: ErrorSeverity? = null
    var targetIncludeLibrarySystem: String? = null
    var targetIncludeLibraryId: String? = null
    var targetIncludeLibraryVersionId: String? = null

    open fun withMessage(value: String?): CqlToElmError {
        message = value
        return this
    }

    open fun withErrorType(value: ErrorType?): CqlToElmError {
        errorType = value
        return this
    }

    open fun withErrorSeverity(value: ErrorSeverity?): CqlToElmError {
        errorSeverity = value
        return this
    }

    open fun withTargetIncludeLibrarySystem(value: String?): CqlToElmError {
        targetIncludeLibrarySystem = value
        return this
    }

    open fun withTargetIncludeLibraryId(value: String?): CqlToElmError {
        targetIncludeLibraryId = value
        return this
    }

    open fun withTargetIncludeLibraryVersionId(value: String?): CqlToElmError {
        targetIncludeLibraryVersionId = value
        return this
    }

    override fun withLibrarySystem(value: String?): CqlToElmError {
        librarySystem = value
        return this
    }

    override fun withLibraryId(value: String?): CqlToElmError {
        libraryId = value
        return this
    }

    override fun withLibraryVersion(value: String?): CqlToElmError {
        libraryVersion = value
        return this
    }

    override fun withStartLine(value: Int?): CqlToElmError {
        startLine = value
        return this
    }

    override fun withStartChar(value: Int?): CqlToElmError {
        startChar = value
        return this
    }

    override fun withEndLine(value: Int?): CqlToElmError {
        endLine = value
        return this
    }

    override fun withEndChar(value: Int?): CqlToElmError {
        endChar = value
        return this
    }

    override fun equals(other: Any?): Boolean {
        if (other is CqlToElmError) {
            if (!super.equals(other)) {
                return false
            }
            if (message != other.message) {
                return false
            }
            if (errorType != other.errorType) {
                return false
            }
            if (errorSeverity != other.errorSeverity) {
                return false
            }
            if (targetIncludeLibrarySystem != other.targetIncludeLibrarySystem) {
                return false
            }
            if (targetIncludeLibraryId != other.targetIncludeLibraryId) {
                return false
            }
            if (targetIncludeLibraryVersionId != other.targetIncludeLibraryVersionId) {
                return false
            }
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (message?.hashCode() ?: 0)
        result = 31 * result + (errorType?.hashCode() ?: 0)
        result = 31 * result + (errorSeverity?.hashCode() ?: 0)
        result = 31 * result + (targetIncludeLibrarySystem?.hashCode() ?: 0)
        result = 31 * result + (targetIncludeLibraryId?.hashCode() ?: 0)
        result = 31 * result + (targetIncludeLibraryVersionId?.hashCode() ?: 0)
        return result
    }

    companion object
}

fun CqlToElmError.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): CqlToElmError {
    val result = CqlToElmError()
    xmlElement.attributes["librarySystem"]?.let { result.librarySystem = it }
    xmlElement.attributes["libraryId"]?.let { result.libraryId = it }
    xmlElement.attributes["libraryVersion"]?.let { result.libraryVersion = it }
    xmlElement.attributes["startLine"]?.let { result.startLine = it.toInt() }
    xmlElement.attributes["startChar"]?.let { result.startChar = it.toInt() }
    xmlElement.attributes["endLine"]?.let { result.endLine = it.toInt() }
    xmlElement.attributes["endChar"]?.let { result.endChar = it.toInt() }
    xmlElement.attributes["message"]?.let { result.message = it }
    xmlElement.attributes["errorType"]?.let { result.errorType = ErrorType.fromValue(it) }
    xmlElement.attributes["errorSeverity"]?.let { result.errorSeverity = ErrorSeverity.fromValue(it) }
    xmlElement.attributes["targetIncludeLibrarySystem"]?.let { result.targetIncludeLibrarySystem = it }
    xmlElement.attributes["targetIncludeLibraryId"]?.let { result.targetIncludeLibraryId = it }
    xmlElement.attributes["targetIncludeLibraryVersionId"]?.let { result.targetIncludeLibraryVersionId = it }
    return result
}

fun CqlToElmError.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "type"), namespaces, defaultNamespaces)] =
            qNameToXmlAttributeValue(QName("urn:hl7-org:cql-annotations:r1", "CqlToElmError"), namespaces, defaultNamespaces)
    }
    librarySystem?.let { attributes["librarySystem"] = it }
    libraryId?.let { attributes["libraryId"] = it }
    libraryVersion?.let { attributes["libraryVersion"] = it }
    startLine?.let { attributes["startLine"] = it.toString() }
    startChar?.let { attributes["startChar"] = it.toString() }
    endLine?.let { attributes["endLine"] = it.toString() }
    endChar?.let { attributes["endChar"] = it.toString() }
    message?.let { attributes["message"] = it }
    errorType?.let { attributes["errorType"] = it.value() }
    errorSeverity?.let { attributes["errorSeverity"] = it.value() }
    targetIncludeLibrarySystem?.let { attributes["targetIncludeLibrarySystem"] = it }
    targetIncludeLibraryId?.let { attributes["targetIncludeLibraryId"] = it }
    targetIncludeLibraryVersionId?.let { attributes["targetIncludeLibraryVersionId"] = it }
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, mutableListOf())
}

fun CqlToElmError.Companion.fromJsonObject(jsonObject: JsonObject): CqlToElmError {
    val result = CqlToElmError()
    // A JSON null leaves the field unset.
    fun text(key: String): String? = jsonObject[key]?.let { if (it is JsonPrimitive && it !is JsonNull) it.content else null }
    fun number(key: String): Int? = jsonObject[key]?.let { if (it is JsonPrimitive && it !is JsonNull) it.int else null }
    result.librarySystem = text("librarySystem")
    result.libraryId = text("libraryId")
    result.libraryVersion = text("libraryVersion")
    result.startLine = number("startLine")
    result.startChar = number("startChar")
    result.endLine = number("endLine")
    result.endChar = number("endChar")
    result.message = text("message")
    result.errorType = text("errorType")?.let { ErrorType.fromValue(it) }
    result.errorSeverity = text("errorSeverity")?.let { ErrorSeverity.fromValue(it) }
    result.targetIncludeLibrarySystem = text("targetIncludeLibrarySystem")
    result.targetIncludeLibraryId = text("targetIncludeLibraryId")
    result.targetIncludeLibraryVersionId = text("targetIncludeLibraryVersionId")
    return result
}

fun CqlToElmError.toJsonObject(withType: Boolean): JsonObject {
    return JsonObject(mutableMapOf<String, JsonElement>().apply {
        if (withType) {
            put("type", JsonPrimitive("CqlToElmError"))
        }
        librarySystem?.let { put("librarySystem", JsonPrimitive(it)) }
        libraryId?.let { put("libraryId", JsonPrimitive(it)) }
        libraryVersion?.let { put("libraryVersion", JsonPrimitive(it)) }
        startLine?.let { put("startLine", JsonPrimitive(it)) }
        startChar?.let { put("startChar", JsonPrimitive(it)) }
        endLine?.let { put("endLine", JsonPrimitive(it)) }
        endChar?.let { put("endChar", JsonPrimitive(it)) }
        message?.let { put("message", JsonPrimitive(it)) }
        errorType?.let { put("errorType", JsonPrimitive(it.value())) }
        errorSeverity?.let { put("errorSeverity", JsonPrimitive(it.value())) }
        targetIncludeLibrarySystem?.let { put("targetIncludeLibrarySystem", JsonPrimitive(it)) }
        targetIncludeLibraryId?.let { put("targetIncludeLibraryId", JsonPrimitive(it)) }
        targetIncludeLibraryVersionId?.let { put("targetIncludeLibraryVersionId", JsonPrimitive(it)) }
    })
}
