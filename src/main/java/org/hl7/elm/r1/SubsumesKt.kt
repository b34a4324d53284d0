/*
 * Converts Subsumes nodes between XML element trees and JSON objects, in both directions. The XML
 * reader merges the parent's namespace map with this element's xmlns attributes, copies the three
 * scalar attributes, and routes each child element by qualified name to the reader for its type.
 * The XML writer works the other way, writing the attributes and then the children in the order
 * annotation, resultTypeSpecifier, signature, operand. The JSON pair uses the same field names and
 * hands nested values to the CqlToElmBase, TypeSpecifier and Expression converters. Each reader
 * starts from a new Subsumes, so any field absent from the input keeps its default.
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

/**
 * Reads a Subsumes from an XML element, using the prefix map inherited from enclosing elements to
 * resolve qualified names.
 */
public fun Subsumes.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>,
): Subsumes {
    // Add any namespaces declared in this element to the namespaces map
    val namespacesDeclaredHere =
        xmlElement.attributes.entries
            .filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }.associate { it.key to it.value }
    // Declaration keys are reduced to their prefix: "xmlns:elm" becomes "elm" and a bare "xmlns"
    // becomes "" because it has no colon. The local map is on the right of the plus, so a prefix
    // redeclared here overrides the parent's binding.
    val namespaces =
        namespacesFromParent +
            namespacesDeclaredHere.mapKeys { it.key.substringAfter(":", "") }

    // Find out which prefix is mapped to the xsi namespace
    val instance = "http://www.w3.org/2001/XMLSchema-instance"
    val xsiPrefix = namespaces.entries.find { it.value == instance }?.key
    if (xsiPrefix != null) {
        // An xsi:type declaration is looked up but not used
        val xsiType = xsiPrefix + ":" + "type"
        xmlElement.attributes[xsiType]
    }

    val instance1 = Subsumes()
    val lid = xmlElement.attributes["localId"]
    if (lid != null) {
        instance1.localId = lid
    }
    val lctr = xmlElement.attributes["locator"]
    if (lctr != null) {
        instance1.locator = lctr
    }
    val trn = xmlElement.attributes["resultTypeName"]
    if (trn != null) {
        // The attribute value is resolved as a prefixed name through the merged map, so it must be
        // read after that map is built.
        instance1.resultTypeName = xmlAttributeValueToQName(trn, namespaces)
    }
    // Non-element children such as text are ignored, as are elements with unrecognised names.
    // Repeated annotation, signature and operand elements are appended in document order, so the
    // operand order is kept.
    for (child in xmlElement.children) {
        if (child is XmlNode.Element) {
            // The tag is resolved to a namespace plus local name before it is compared, so a match
            // depends on the bound namespace and not on the prefix written in the document.
            val tagName = xmlAttributeValueToQName(child.tagName, namespaces)
            if (tagName == QName("urn:hl7-org:elm:r1", "annotation")) {
                instance1.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
            } else if (tagName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
                // A single-valued slot, so if resultTypeSpecifier appears more than once, the last
                // one wins.
                instance1.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
            } else if (tagName == QName("urn:hl7-org:elm:r1", "signature")) {
                instance1.signature.add(TypeSpecifier.fromXmlElement(child, namespaces))
            } else if (tagName == QName("urn:hl7-org:elm:r1", "operand")) {
                instance1.operand.add(Expression.fromXmlElement(child, namespaces))
            }
        }
    }
    return instance1
}

/**
 * Writes this node as an XML element named tagName. When withXsiType is set, it adds an xsi:type
 * attribute naming Subsumes so a reader can tell the concrete type.
 */
public fun Subsumes.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>,
): XmlNode.Element {
    val attributes: MutableMap<String, String> = mutableMapOf()
    if (withXsiType) {
        val xsiType = QName("http://www.w3.org/2001/XMLSchema-instance", "type")
        // Both the attribute name and its value go through the same prefix lookup, so xsi and the
        // ELM namespace are written with whatever prefixes namespaces or defaultNamespaces supply.
        attributes[qNameToXmlAttributeValue(xsiType, namespaces, defaultNamespaces)] =
            qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Subsumes"), namespaces, defaultNamespaces)
    }

    if (this.localId != null) {
        attributes["localId"] = this.localId!!
    }

    if (this.locator != null) {
        attributes["locator"] = this.locator!!
    }

    if (this.resultTypeName != null) {
        attributes["resultTypeName"] = qNameToXmlAttributeValue(this.resultTypeName!!, namespaces, defaultNamespaces)
    }

    val children: MutableList<XmlNode> = mutableListOf()
    // Reads the backing field, not the public list, so a null list writes no annotation children.
    if (this._annotation != null) {
        children.addAll(
            this._annotation!!.map {
                // Children are written with withXsiType false, so they carry no xsi:type of their
                // own.
                it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)
            },
        )
    }
    if (this.resultTypeSpecifier != null) {
        children.add(
            this.resultTypeSpecifier!!.toXmlElement(
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"),
                false,
                namespaces,
                defaultNamespaces,
            ),
        )
    }
    if (this._signature != null) {
        children.addAll(
            this._signature!!.map {
                it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces)
            },
        )
    }
    if (this._operand != null) {
        children.addAll(
            this._operand!!.map {
                it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces)
            },
        )
    }

    return XmlNode.Element(
        tagName = qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes = attributes,
        children = children,
    )
}

/**
 * Builds a Subsumes from a JSON object. Keys that are missing or of the wrong JSON kind leave the
 * matching field unset.
 */
public fun Subsumes.Companion.fromJsonObject(jsonObject: JsonObject): Subsumes {
    // A declared type is checked but not used
    val tp = jsonObject["type"]
    if (tp != null) {
        if (tp is JsonPrimitive && tp.isString) {
        }
    }

    val instance1 = Subsumes()
    val lid = jsonObject["localId"]
    if (lid != null) {
        // JsonNull is itself a JsonPrimitive, so this exclusion stops a JSON null from being
        // stored as the text "null". Numbers and booleans are accepted as their text content.
        if (lid is JsonPrimitive && lid !is JsonNull) {
            instance1.localId = lid.content
        }
    }
    val lctr = jsonObject["locator"]
    if (lctr != null) {
        if (lctr is JsonPrimitive && lctr !is JsonNull) {
            instance1.locator = lctr.content
        }
    }
    val trn = jsonObject["resultTypeName"]
    if (trn != null) {
        if (trn is JsonPrimitive && trn !is JsonNull) {
            instance1.resultTypeName = jsonStringToQName(trn.content)
        }
    }
    val annotation = jsonObject["annotation"]
    if (annotation != null) {
        // A value that is not an array is ignored, and so is any array entry that is not an
        // object. The same pattern applies to signature and operand below.
        if (annotation is JsonArray) {
            annotation.forEach {
                if (it is JsonObject) {
                    instance1.annotation.add(CqlToElmBase.fromJsonObject(it))
                }
            }
        }
    }
    val resultTypeSpecifier = jsonObject["resultTypeSpecifier"]
    if (resultTypeSpecifier != null) {
        if (resultTypeSpecifier is JsonObject) {
            instance1.resultTypeSpecifier = TypeSpecifier.fromJsonObject(resultTypeSpecifier)
        }
    }
    val signature = jsonObject["signature"]
    if (signature != null) {
        if (signature is JsonArray) {
            signature.forEach {
                if (it is JsonObject) {
                    instance1.signature.add(TypeSpecifier.fromJsonObject(it))
                }
            }
        }
    }
    val operand = jsonObject["operand"]
    if (operand != null) {
        if (operand is JsonArray) {
            operand.forEach {
                if (it is JsonObject) {
                    instance1.operand.add(Expression.fromJsonObject(it))
                }
            }
        }
    }
    return instance1
}

/**
 * Serialises this node to JSON. When withType is set, it adds "type": "Subsumes", and nested
 * values are always written without a type.
 */
public fun Subsumes.toJsonObject(withType: Boolean): JsonObject {
    val map: MutableMap<String, JsonElement> = mutableMapOf()

    if (withType) {
        map["type"] = JsonPrimitive("Subsumes")
    }

    if (this.localId != null) {
        map["localId"] = JsonPrimitive(this.localId!!)
    }

    if (this.locator != null) {
        map["locator"] = JsonPrimitive(this.locator!!)
    }

    if (this.resultTypeName != null) {
        // QName.toString gives "{namespaceURI}localPart", or just the local part when there is no
        // namespace.
        map["resultTypeName"] = JsonPrimitive(this.resultTypeName!!.toString())
    }

    // Unlike the scalar fields, which are left out when null, the three list fields are always
    // present and become an empty array when their backing field is null.
    map["annotation"] = JsonArray(this._annotation?.map { it.toJsonObject(false) } ?: listOf())

    if (this.resultTypeSpecifier != null) {
        map["resultTypeSpecifier"] = this.resultTypeSpecifier!!.toJsonObject(false)
    }

    map["signature"] = JsonArray(this._signature?.map { it.toJsonObject(false) } ?: listOf())

    map["operand"] = JsonArray(this._operand?.map { it.toJsonObject(false) } ?: listOf())

    return JsonObject(map)
}
