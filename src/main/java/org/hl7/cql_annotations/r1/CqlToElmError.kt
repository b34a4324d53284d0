/*
 * Holds a translation error located by library and source span, with fluent setters that return
 * the subtype, and converts it to and from XmlNode elements and JSON objects. All seven fields are
 * optional and flat. XML keeps them as unprefixed attributes with no children, and JSON keeps them
 * as top-level properties. Each writer leaves out null fields, so reading back what was written
 * restores the same set values.
 */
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
    /**
     * Each with* override sets the inherited field and returns this typed as CqlToElmError, so a
     * chain started on an error keeps the subtype type.
     */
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

    /**
     * Returns false for any object that is not a CqlToElmError, including a plain Locator, before
     * it delegates to the superclass comparison.
     */
    override fun equals(other: Any?): Boolean {
        return other is CqlToElmError && super.equals(other)
    }

    /**
     * Adds nothing to the superclass hash, which stays consistent with equals because equal errors
     * must also pass super.equals.
     */
    override fun hashCode(): Int {
        return super.hashCode()
    }

    companion object
}

fun CqlToElmError.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): CqlToElmError {
    // Attributes are looked up by their unprefixed names, and an absent attribute leaves its field
    // untouched.
    val result = CqlToElmError()
    xmlElement.attributes["librarySystem"]?.let { result.librarySystem = it }
    xmlElement.attributes["libraryId"]?.let { result.libraryId = it }
    xmlElement.attributes["libraryVersion"]?.let { result.libraryVersion = it }
    // toInt requires decimal Int text: "12" gives 12, while "12.0" throws NumberFormatException.
    xmlElement.attributes["startLine"]?.let { result.startLine = it.toInt() }
    xmlElement.attributes["startChar"]?.let { result.startChar = it.toInt() }
    xmlElement.attributes["endLine"]?.let { result.endLine = it.toInt() }
    xmlElement.attributes["endChar"]?.let { result.endChar = it.toInt() }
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
    // Numbers are written in decimal by toString; startLine 12 becomes "12", which the reader
    // turns back into 12 with toInt.
    startLine?.let { attributes["startLine"] = it.toString() }
    startChar?.let { attributes["startChar"] = it.toString() }
    endLine?.let { attributes["endLine"] = it.toString() }
    endChar?.let { attributes["endChar"] = it.toString() }
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, mutableListOf())
}

fun CqlToElmError.Companion.fromJsonObject(jsonObject: JsonObject): CqlToElmError {
    val result = CqlToElmError()
    // A JSON null leaves the field unset.
    fun text(key: String): String? = jsonObject[key]?.let { if (it is JsonPrimitive && it !is JsonNull) it.content else null }
    // Reads the primitive's content as an Int through the int accessor, so a JSON 12 gives 12.
    fun number(key: String): Int? = jsonObject[key]?.let { if (it is JsonPrimitive && it !is JsonNull) it.int else null }
    // Every field is assigned, so an absent key or a JSON null sets it to null rather than leaving
    // it as it was.
    result.librarySystem = text("librarySystem")
    result.libraryId = text("libraryId")
    result.libraryVersion = text("libraryVersion")
    result.startLine = number("startLine")
    result.startChar = number("startChar")
    result.endLine = number("endLine")
    result.endChar = number("endChar")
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
        // Ints go out as JSON numbers, not strings, which is what number() reads back.
        startLine?.let { put("startLine", JsonPrimitive(it)) }
        startChar?.let { put("startChar", JsonPrimitive(it)) }
        endLine?.let { put("endLine", JsonPrimitive(it)) }
        endChar?.let { put("endChar", JsonPrimitive(it)) }
    })
}
