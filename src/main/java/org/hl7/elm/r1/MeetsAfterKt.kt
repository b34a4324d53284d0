/*
 * Converts a MeetsAfter node to and from an XML element tree and a JSON object. The readers build
 * a fresh instance and copy the scalar attributes: localId, locator, resultTypeName and precision.
 * They then hand each nested annotation, resultTypeSpecifier, signature and operand to the reader
 * for that value's own type. The writers follow the same field order and pass false for the type
 * flag to every nested child. On the XML side, a map of namespace prefixes goes through every call
 * so that prefixed names resolve against declarations made on ancestors.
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

public fun MeetsAfter.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): MeetsAfter {
    // Compute the namespace overrides for this element:
    val namespaceOverrides: Map<String, String> = xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }.map { it.key.substringAfter(":", "") to it.value }.toMap()
    // Map plus lets the right side win on duplicate keys, so a prefix redeclared here shadows the
    // parent's binding for this element and every child beneath it.
    val namespaces = namespacesFromParent + namespaceOverrides

    // Check for a type alias if the element type namespace matches the XSI namespace
    val xsiTypeAliasEntry = namespaces.entries.find { it.value == "http://www.w3.org/2001/XMLSchema-instance" }
    val typeAliasForXsi = xsiTypeAliasEntry?.key
    val type = typeAliasForXsi?.let { xmlElement.attributes["$it:type"] }
    val instance = MeetsAfter().apply {
        xmlElement.attributes["localId"]?.let {
            localId = it
        }
        xmlElement.attributes["locator"]?.let {
            locator = it
        }
        xmlElement.attributes["resultTypeName"]?.let {
            // The prefix in the value must be declared on this element or an ancestor, since it is
            // resolved through the merged map.
            resultTypeName = xmlAttributeValueToQName(it, namespaces)
        }
        xmlElement.attributes["precision"]?.let {
            precision = DateTimePrecision.fromValue(it)
        }
        xmlElement.children.forEach {
            if (it is XmlNode.Element) {
                // Tags are compared as resolved QNames, so <e:operand> matches whenever e is bound
                // to the elm namespace. Text nodes and unknown tags are skipped.
                val name = xmlAttributeValueToQName(it.tagName, namespaces)
                if (name == QName("urn:hl7-org:elm:r1", "annotation")) {
                    annotation.add(CqlToElmBase.fromXmlElement(it, namespaces))
                } else if (name == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
                    // A repeated resultTypeSpecifier overwrites the earlier one, while the list
                    // fields below append in document order.
                    resultTypeSpecifier = TypeSpecifier.fromXmlElement(it, namespaces)
                } else if (name == QName("urn:hl7-org:elm:r1", "signature")) {
                    signature.add(TypeSpecifier.fromXmlElement(it, namespaces))
                } else if (name == QName("urn:hl7-org:elm:r1", "operand")) {
                    operand.add(Expression.fromXmlElement(it, namespaces))
                }
            }
        }
    }
    return instance
}

public fun MeetsAfter.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes: MutableMap<String, String> = mutableMapOf()
    if (withXsiType) {
        // The attribute name and its value are both turned into prefixed text against the same
        // namespace maps.
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "MeetsAfter"), namespaces, defaultNamespaces)
    }
    localId?.let {
        attributes["localId"] = it
    }
    locator?.let {
        attributes["locator"] = it
    }
    resultTypeName?.let {
        attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)
    }
    precision?.let {
        attributes["precision"] = it.value()
    }
    val children: MutableList<XmlNode> = mutableListOf()
    // The backing list is read directly, so a null list adds no children. Nested children never
    // get an xsi:type attribute.
    _annotation?.forEach {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
    }
    resultTypeSpecifier?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
    }
    _signature?.forEach {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces))
    }
    _operand?.forEach {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces))
    }
    return XmlNode.Element(
        tagName = qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes = attributes,
        children = children
    )
}

public fun MeetsAfter.Companion.fromJsonObject(jsonObject: JsonObject): MeetsAfter {
    // A non-string or missing type yields null.
    val type = jsonObject["type"]?.let { (it as? JsonPrimitive)?.takeIf { it.isString } }
    val instance = MeetsAfter().apply {
        jsonObject["localId"]?.let {
            // A non-primitive value or JSON null leaves the field null, and a number such as 5 is
            // kept as the text "5".
            localId = (it as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content
        }
        jsonObject["locator"]?.let {
            locator = (it as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content
        }
        jsonObject["resultTypeName"]?.let {
            // The string is parsed by jsonStringToQName, which is the counterpart of the
            // QName.toString form written by toJsonObject.
            resultTypeName = (it as? JsonPrimitive)?.takeUnless { it is JsonNull }?.let { jsonStringToQName(it.content) }
        }
        jsonObject["precision"]?.let {
            precision = (it as? JsonPrimitive)?.takeUnless { it is JsonNull }?.let { DateTimePrecision.fromValue(it.content) }
        }
        // A value that is not an array is ignored, and any element that is not an object is
        // skipped on its own without stopping the loop.
        jsonObject["annotation"]?.let {
            (it as? JsonArray)?.forEach {
                (it as? JsonObject)?.let {
                    annotation.add(CqlToElmBase.fromJsonObject(it))
                }
            }
        }
        jsonObject["resultTypeSpecifier"]?.let {
            (it as? JsonObject)?.let {
                resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
            }
        }
        jsonObject["signature"]?.let {
            (it as? JsonArray)?.forEach {
                (it as? JsonObject)?.let {
                    signature.add(TypeSpecifier.fromJsonObject(it))
                }
            }
        }
        jsonObject["operand"]?.let {
            (it as? JsonArray)?.forEach {
                (it as? JsonObject)?.let {
                    operand.add(Expression.fromJsonObject(it))
                }
            }
        }
    }
    return instance
}

public fun MeetsAfter.toJsonObject(withType: Boolean): JsonObject {
    val entries: MutableMap<String, JsonElement> = mutableMapOf()
    if (withType) {
        entries["type"] = JsonPrimitive("MeetsAfter")
    }
    localId?.let {
        entries["localId"] = JsonPrimitive(it)
    }
    locator?.let {
        entries["locator"] = JsonPrimitive(it)
    }
    resultTypeName?.let {
        // QName.toString gives "{urn:x}Foo" for namespace urn:x and local part Foo, or just "Foo"
        // when the namespace is empty.
        entries["resultTypeName"] = JsonPrimitive(it.toString())
    }
    precision?.let {
        entries["precision"] = JsonPrimitive(it.value())
    }
    // List fields are always written, as [] when the backing list is null, while null scalars are
    // left out; so a fresh instance still produces empty annotation, signature and operand arrays.
    entries["annotation"] = JsonArray(_annotation?.map { it.toJsonObject(false) } ?: listOf())
    resultTypeSpecifier?.let {
        entries["resultTypeSpecifier"] = it.toJsonObject(false)
    }
    entries["signature"] = JsonArray(_signature?.map { it.toJsonObject(false) } ?: listOf())
    entries["operand"] = JsonArray(_operand?.map { it.toJsonObject(false) } ?: listOf())
    return JsonObject(entries)
}
