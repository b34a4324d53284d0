/*
 * Reads and writes source-span records as XML elements and JSON objects, and defines the mutable
 * record with chainable setters and field-based equality. Each reader first checks a type marker
 * (xsi:type in XML, "type" in JSON) and passes CqlToElmError input to that type's own reader. Each
 * writer likewise passes CqlToElmError instances to that type's writer. Otherwise the seven
 * optional fields map one-to-one onto attributes or properties, and a null field is neither
 * written nor set. XML reading needs the namespace map from enclosing elements so that prefixes
 * can be resolved.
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
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName

fun Locator.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Locator {
    // Adds this element's own xmlns declarations to the inherited map: a bare xmlns becomes the
    // empty-prefix key and xmlns:x becomes key x. Because the right side of the plus wins, a
    // prefix redeclared here overrides the parent's binding.
    var namespaces = namespacesFromParent + xmlElement.attributes.filter { (key, _) ->
        key == "xmlns" || key.startsWith("xmlns:")
    }.map { (key, value) ->
        Pair(key.substringAfter(":", ""), value)
    }.toMap()

    // Finds whichever prefix is bound to the XML Schema instance namespace, so xsi:type is
    // detected even under a prefix other than xsi. If several prefixes share that URI, only the
    // first in map order is checked.
    val xsiPrefix = namespaces.entries
        .firstOrNull { (_, namespaceUri) -> namespaceUri == XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI }?.component1()

    if (xsiPrefix != null) {
        // Only the CqlToElmError type changes the result; any other xsi:type value, or none at
        // all, falls through to a plain Locator.
        xmlElement.attributes[xsiPrefix + ":type"]?.let {
            val typeName = xmlAttributeValueToQName(it, namespaces)
            if (typeName == QName("urn:hl7-org:cql-annotations:r1", "CqlToElmError")) {
                return CqlToElmError.fromXmlElement(xmlElement, namespaces)
            }
        }
    }

    val result = Locator()
    xmlElement.attributes["librarySystem"]?.let { result.librarySystem = it }
    xmlElement.attributes["libraryId"]?.let { result.libraryId = it }
    xmlElement.attributes["libraryVersion"]?.let { result.libraryVersion = it }
    // Numeric attributes are parsed with toInt, so a non-integer value such as "3.5" throws
    // NumberFormatException instead of being skipped.
    xmlElement.attributes["startLine"]?.let { result.startLine = it.toInt() }
    xmlElement.attributes["startChar"]?.let { result.startChar = it.toInt() }
    xmlElement.attributes["endLine"]?.let { result.endLine = it.toInt() }
    xmlElement.attributes["endChar"]?.let { result.endChar = it.toInt() }
    // Locator has no child elements to read
    xmlElement.children.forEach {
        when (it) {
            is XmlNode.Element -> {}
            else -> {}
        }
    }
    return result
}

fun Locator.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    // A CqlToElmError is always written with its xsi:type, whatever withXsiType says, so a reader
    // can tell it apart from a plain Locator.
    if (this is CqlToElmError) {
        return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }

    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        // Both the attribute name and its value are QNames rendered through the given prefix maps,
        // so the prefixes written depend on the caller's namespace setup.
        attributes[qNameToXmlAttributeValue(QName(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "type"), namespaces, defaultNamespaces)] =
            qNameToXmlAttributeValue(QName("urn:hl7-org:cql-annotations:r1", "Locator"), namespaces, defaultNamespaces)
    }

    // Null fields are left out entirely, so a missing attribute reads back as null on the way in.
    librarySystem?.let { attributes["librarySystem"] = it }
    libraryId?.let { attributes["libraryId"] = it }
    libraryVersion?.let { attributes["libraryVersion"] = it }
    startLine?.let { attributes["startLine"] = it.toString() }
    startChar?.let { attributes["startChar"] = it.toString() }
    endLine?.let { attributes["endLine"] = it.toString() }
    endChar?.let { attributes["endChar"] = it.toString() }

    return XmlNode.Element(
        tagName = qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes = attributes,
        children = mutableListOf()
    )
}

fun Locator.Companion.fromJsonObject(jsonObject: JsonObject): Locator {
    // A type property that is not a string, or that names anything other than CqlToElmError, is
    // ignored and a plain Locator is built.
    jsonObject["type"]?.let { typeProperty ->
        if (typeProperty is JsonPrimitive && typeProperty.isString) {
            val typeName = typeProperty.content
            if (typeName == "CqlToElmError") {
                return CqlToElmError.fromJsonObject(jsonObject)
            }
        }
    }

    val result = Locator()
    jsonObject["librarySystem"]?.let {
        // JsonNull is itself a JsonPrimitive, so it has to be excluded explicitly; objects and
        // arrays fail the first test and are silently skipped.
        if (it is JsonPrimitive && it !is JsonNull) {
            result.librarySystem = it.content
        }
    }
    jsonObject["libraryId"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            result.libraryId = it.content
        }
    }
    jsonObject["libraryVersion"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            result.libraryVersion = it.content
        }
    }
    jsonObject["startLine"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            // The int accessor needs content that parses as an Int, so a value such as "abc" or
            // 3.5 throws rather than leaving the field null.
            result.startLine = it.int
        }
    }
    jsonObject["startChar"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            result.startChar = it.int
        }
    }
    jsonObject["endLine"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            result.endLine = it.int
        }
    }
    jsonObject["endChar"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            result.endChar = it.int
        }
    }
    return result
}

fun Locator.toJsonObject(withType: Boolean): JsonObject {
    if (this is CqlToElmError) {
        // Subtype instances always carry their type tag, which matches the reader's dispatch on
        // "type".
        return this.toJsonObject(true)
    }

    return JsonObject(mutableMapOf<String, JsonElement>().apply {
        if (withType) {
            put("type", JsonPrimitive("Locator"))
        }
        librarySystem?.let { put("librarySystem", JsonPrimitive(it)) }
        libraryId?.let { put("libraryId", JsonPrimitive(it)) }
        libraryVersion?.let { put("libraryVersion", JsonPrimitive(it)) }
        startLine?.let { put("startLine", JsonPrimitive(it)) }
        startChar?.let { put("startChar", JsonPrimitive(it)) }
        endLine?.let { put("endLine", JsonPrimitive(it)) }
        endChar?.let { put("endChar", JsonPrimitive(it)) }
    })
}

/**
 * Where an element stands in the source library: the library's identity and a span of lines and
 * characters.
 */
@JsOnlyExport
open class Locator : CqlToElmBase() {
    var librarySystem: String? = null
    var libraryId: String? = null
    var libraryVersion: String? = null
    var startLine: Int? = null
    var startChar: Int? = null
    var endLine: Int? = null
    var endChar: Int? = null

    open fun withLibrarySystem(value: String?): Locator {
        librarySystem = value
        return this
    }

    open fun withLibraryId(value: String?): Locator {
        libraryId = value
        return this
    }

    open fun withLibraryVersion(value: String?): Locator {
        libraryVersion = value
        return this
    }

    open fun withStartLine(value: Int?): Locator {
        startLine = value
        return this
    }

    open fun withStartChar(value: Int?): Locator {
        startChar = value
        return this
    }

    open fun withEndLine(value: Int?): Locator {
        endLine = value
        return this
    }

    open fun withEndChar(value: Int?): Locator {
        endChar = value
        return this
    }

    /**
     * Compares only the seven location fields and treats two nulls as equal. Beyond being a
     * Locator, the class of other is not checked.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Locator) {
            if (librarySystem != other.librarySystem) {
                return false
            }
            if (libraryId != other.libraryId) {
                return false
            }
            if (libraryVersion != other.libraryVersion) {
                return false
            }
            if (startLine != other.startLine) {
                return false
            }
            if (startChar != other.startChar) {
                return false
            }
            if (endLine != other.endLine) {
                return false
            }
            if (endChar != other.endChar) {
                return false
            }
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        // Folds the fields in the same order as equals with multiplier 31, counting null as 0. For
        // example, a Locator whose only set field is endChar = 5 hashes to 5, because every
        // earlier step stays 0.
        var result = 0
        result = 31 * result + (librarySystem?.hashCode() ?: 0)
        result = 31 * result + (libraryId?.hashCode() ?: 0)
        result = 31 * result + (libraryVersion?.hashCode() ?: 0)
        result = 31 * result + (startLine ?: 0)
        result = 31 * result + (startChar ?: 0)
        result = 31 * result + (endLine ?: 0)
        result = 31 * result + (endChar ?: 0)
        return result
    }

    companion object;
}
