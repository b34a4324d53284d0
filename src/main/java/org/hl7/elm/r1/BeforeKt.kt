/*
 * Converts Before nodes between objects and two serialized forms, XML element trees and JSON
 * objects. The XML reader adds the element's own xmlns declarations to those inherited from its
 * parent. It uses that map to resolve the resultTypeName attribute and child tag names, then hands
 * each child element to the reader for CqlToElmBase, TypeSpecifier or Expression. The JSON reader
 * does not throw on malformed fields: it coerces them to null or an empty list and skips list
 * entries that are not objects. Both writers emit set scalar fields plus nested elements or arrays
 * for the lists, and each nested child is written without a type marker.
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

fun Before.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>
): Before {
    // A key of plain "xmlns" yields the empty prefix, because substringAfter returns its
    // missing-delimiter value "" when there is no colon. For example, {xmlns: "urn:x", xmlns:t:
    // "urn:t"} becomes {"" to "urn:x", "t" to "urn:t"}.
    val namespaceOverrides = xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }.map { it.key.substringAfter(":", "") to it.value }.toMap()
    // Map addition lets right-hand entries win, so a prefix redeclared on this element overrides
    // the parent's binding for the same prefix.
    val namespaces = namespacesFromParent + namespaceOverrides
    // Looks up whichever prefix is bound to the XML Schema instance namespace so the type
    // attribute can be found as "<prefix>:type". If no prefix is bound, the whole check is
    // skipped.
    namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key?.let {
        xmlElement.attributes["$it:type"]?.let {
            // the declared xsi:type is read but not validated
        }
    }
    
    // Fields with no matching attribute or child keep the defaults of the no-argument constructor.
    val instance = Before(
        
    )
    xmlElement.attributes["localId"]?.let {
        instance.localId = it
    }
    xmlElement.attributes["locator"]?.let {
        instance.locator = it
    }
    xmlElement.attributes["resultTypeName"]?.let {
        // The attribute holds a prefixed name, so it is resolved against the merged namespaces
        // rather than stored as text.
        instance.resultTypeName = xmlAttributeValueToQName(it, namespaces)
    }
    xmlElement.attributes["precision"]?.let {
        instance.precision = DateTimePrecision.fromValue(it)
    }
    // Text and other non-element nodes are skipped. Children are matched on their resolved
    // qualified name, so any prefix bound to the ELM namespace matches, while an unprefixed tag
    // matches only when a default namespace is declared.
    for (childNode in xmlElement.children) {
        if (childNode !is XmlNode.Element) {
            continue
        }
        val childTagName = xmlAttributeValueToQName(childNode.tagName, namespaces)
        when (childTagName) {
            QName("urn:hl7-org:elm:r1", "annotation") -> {
                // Repeated annotation, signature and operand children accumulate in document
                // order.
                instance.annotation.add(
                    CqlToElmBase.fromXmlElement(childNode, namespaces)
                )
            }
            QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> {
                // Only one result type specifier is kept, so a later element of this name replaces
                // an earlier one.
                instance.resultTypeSpecifier =
                    TypeSpecifier.fromXmlElement(childNode, namespaces)
            }
            QName("urn:hl7-org:elm:r1", "signature") -> {
                instance.signature.add(
                    TypeSpecifier.fromXmlElement(childNode, namespaces)
                )
            }
            QName("urn:hl7-org:elm:r1", "operand") -> {
                instance.operand.add(
                    Expression.fromXmlElement(childNode, namespaces)
                )
            }
            else -> { /* ignore unknown element type */ }
        }
    }

    
    return instance
}
/**
 * Writes this node as an element whose name is supplied by the caller, so the same object can
 * appear as a top-level node or as an operand of another node.
 */
fun Before.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    val children = mutableListOf<XmlNode>()
    
    // The type attribute names Before itself so a reader expecting a supertype can pick the
    // concrete class; both the attribute name and the value are prefixed through the namespace
    // maps.
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(
            QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces
        )] = qNameToXmlAttributeValue(
            QName("urn:hl7-org:elm:r1", "Before"), namespaces, defaultNamespaces
        )
    }
    this.localId?.let { attributes["localId"] = it }
    this.locator?.let { attributes["locator"] = it }
    this.resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
    this.precision?.let { attributes["precision"] = it.value() }
    // Iterates the nullable backing list, so an unset list writes no children.
    this._annotation?.forEach {
        children.add(
            it.toXmlElement(
                QName("urn:hl7-org:elm:r1", "annotation"),
                false,
                namespaces,
                defaultNamespaces
            )
        )
    }
    this.resultTypeSpecifier?.let {
        children.add(
            it.toXmlElement(
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"),
                false,
                namespaces,
                defaultNamespaces
            )
        )
    }
    this._signature?.forEach {
        children.add(
            it.toXmlElement(
                QName("urn:hl7-org:elm:r1", "signature"),
                false,
                namespaces,
                defaultNamespaces
            )
        )
    }
    // Children are always appended as annotations, then the result type specifier, then
    // signatures, then operands, whatever order they had when read.
    this._operand?.forEach {
        children.add(
            it.toXmlElement(
                QName("urn:hl7-org:elm:r1", "operand"),
                false,
                namespaces,
                defaultNamespaces
            )
        )
    }

    return XmlNode.Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes,
        children
    )
}
fun Before.Companion.fromJsonObject(jsonObject: JsonObject): Before {
    // The type discriminator is not checked; the object is read as Before whatever it declares.
    if (!jsonObject["type"].let {
            it is JsonPrimitive && it.isString
        }) {
        // quietly coerce types for now...
    }
    
    val instance = Before(
        
    )
    jsonObject["localId"]?.let {
        // Any JSON primitive yields its content text, so {"localId": 5} becomes "5". An explicit
        // null, an object or an array yields null.
        instance.localId = when (it) {
                is JsonPrimitive -> {
                    if (it is JsonNull) {
                        
                        null
                    } else {
                        it.content
                    }
                }
                else -> {
                    // conversion error, coerce to null
                    null
                }
        }
    }
    jsonObject["locator"]?.let {
        instance.locator = when (it) {
                is JsonPrimitive -> {
                    if (it is JsonNull) {
                        
                        null
                    } else {
                        it.content
                    }
                }
                else -> {
                    // conversion error, coerce to null
                    null
                }
        }
    }
    jsonObject["resultTypeName"]?.let {
        instance.resultTypeName = when (it) {
                is JsonPrimitive -> {
                    if (it is JsonNull) {
                        
                        null
                    } else {
                        // Parses the string form that toJsonObject writes with QName.toString.
                        jsonStringToQName(it.content)
                    }
                }
                else -> {
                    // conversion error, coerce to null
                    null
                }
        }
    }
    jsonObject["precision"]?.let {
        instance.precision = when (it) {
                is JsonPrimitive -> {
                    if (it is JsonNull) {
                        
                        null
                    } else {
                        DateTimePrecision.fromValue(it.content)
                    }
                }
                else -> {
                    // conversion error, coerce to null
                    null
                }
        }
    }
    // A present key replaces the whole list. Entries that are not objects are dropped, so [{…}, 3,
    // {…}] gives two annotations.
    jsonObject["annotation"]?.let {
        val convertedList = when (it) {
                is JsonArray -> {
                    val convertedList2 = mutableListOf<CqlToElmBase>()
                    it.forEach {
                        if (it is JsonObject) {
                            val convertedValue = CqlToElmBase.fromJsonObject(it)
                            convertedList2.add(convertedValue)
                        } else {
                            // convert errors (for elements of lists) are ignored
                        }
                    }
                    convertedList2
                }
                else -> {
                    // conversion error, coerce to empty list
                    listOf<CqlToElmBase>()
                }
        }
        // Copied to a mutable list because the property holds a MutableList and the fallback
        // listOf result is read-only.
        instance.annotation = convertedList.toMutableList()
    }
    jsonObject["resultTypeSpecifier"]?.let {
        // Accepted only as an object; a string or array here becomes null instead of failing.
        instance.resultTypeSpecifier = when (it) {
                is JsonObject -> TypeSpecifier.fromJsonObject(it)
                else -> {
                    // conversion error, coerce to null
                    null
                }
        }
    }
    jsonObject["signature"]?.let {
        val convertedList = when (it) {
                is JsonArray -> {
                    val convertedList2 = mutableListOf<TypeSpecifier>()
                    it.forEach {
                        if (it is JsonObject) {
                            val convertedValue = TypeSpecifier.fromJsonObject(it)
                            convertedList2.add(convertedValue)
                        } else {
                            // convert errors (for elements of lists) are ignored
                        }
                    }
                    convertedList2
                }
                else -> {
                    // conversion error, coerce to empty list
                    listOf<TypeSpecifier>()
                }
        }
        instance.signature = convertedList.toMutableList()
    }
    jsonObject["operand"]?.let {
        val convertedList = when (it) {
                is JsonArray -> {
                    val convertedList2 = mutableListOf<Expression>()
                    it.forEach {
                        if (it is JsonObject) {
                            val convertedValue = Expression.fromJsonObject(it)
                            convertedList2.add(convertedValue)
                        } else {
                            // convert errors (for elements of lists) are ignored
                        }
                    }
                    convertedList2
                }
                else -> {
                    // conversion error, coerce to empty list
                    listOf<Expression>()
                }
        }
        instance.operand = convertedList.toMutableList()
    }

    
    return instance
}

/**
 * When withType is set, the "type" discriminator is written so a reader expecting a supertype can
 * identify the object as Before.
 */
fun Before.toJsonObject(withType: Boolean): JsonObject {
    val map = mutableMapOf<String, JsonElement>()
    if (withType) {
        map["type"] = JsonPrimitive("Before")
    }
    this.localId?.let { map["localId"] = JsonPrimitive(it) }
    this.locator?.let { map["locator"] = JsonPrimitive(it) }
    // QName.toString gives "{namespaceURI}localPart", or just the local part when the namespace is
    // empty.
    this.resultTypeName?.let { map["resultTypeName"] = JsonPrimitive(it.toString()) }
    this.precision?.let { map["precision"] = JsonPrimitive(it.value()) }
    // The list fields are always written, as empty arrays when unset, while null scalar fields are
    // omitted. Reading the output back therefore yields empty lists where the lists were unset.
    map["annotation"] = JsonArray(this._annotation?.map { it.toJsonObject(false) } ?: emptyList())
    this.resultTypeSpecifier?.let { map["resultTypeSpecifier"] = it.toJsonObject(false) }
    map["signature"] = JsonArray(this._signature?.map { it.toJsonObject(false) } ?: emptyList())
    map["operand"] = JsonArray(this._operand?.map { it.toJsonObject(false) } ?: emptyList())
    
    return JsonObject(map)
}
