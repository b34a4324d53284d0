/*
 * Converts ConvertsToString nodes in both directions between XmlNode trees and kotlinx JSON
 * objects. The XML reader merges namespace declarations with those inherited from the parent. It
 * then fills scalar fields from attributes and fills nested fields by matching each child
 * element's qualified name in the ELM namespace, recursing into the readers of TypeSpecifier,
 * Expression and CqlToElmBase. Both writers emit the same fields and pass false for the type flag
 * to every nested call, so only the outermost node can carry a type marker. The JSON reader skips
 * entries whose shape does not match instead of failing.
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

public fun ConvertsToString.Companion.fromXmlElement(xmlElement:
    XmlNode.Element, namespacesFromParent: Map<String, String>): ConvertsToString {
    // Collects this element's namespace declarations. A bare xmlns maps to the empty prefix,
    // because substringAfter returns its default when there is no colon, and xmlns:ns maps to the
    // prefix ns.
    val namespaceOverrides = xmlElement.attributes.filter {
        it.key == "xmlns" ||
        it.key.startsWith("xmlns:")
    }
        .map {
            Pair(
                it.key.substringAfter(":", ""), it.value
            ) }
        .toMap()
    // Map addition lets a local declaration replace an inherited one with the same prefix, so a
    // parent binding for prefix a is shadowed by a local xmlns:a.
    val namespaces = namespacesFromParent + namespaceOverrides

    val xsiType = namespaces.entries.firstOrNull {
        it.value ==
        "http://www.w3.org/2001/XMLSchema-instance" }?.let { xsiPrefixEntry ->
        xmlElement.attributes["${xsiPrefixEntry.key}:type"]?.let { xsiTypeString
            ->
        } }
    val retValue = ConvertsToString()
    xmlElement.attributes["localId"]?.let {
        retValue.localId = (it)
    }
    xmlElement.attributes["locator"]?.let {
        retValue.locator = (it)
    }
    xmlElement.attributes["resultTypeName"]?.let {
        retValue.resultTypeName = (
            xmlAttributeValueToQName(it, namespaces))
    }
    // Only element children are read, and text nodes or tags that match none of the four names
    // below are passed over. Repeated annotation or signature elements accumulate in document
    // order, while a repeated resultTypeSpecifier or operand keeps only the last one.
    xmlElement.children.forEach {
        if (it is XmlNode.Element) {
            when (xmlAttributeValueToQName(it.tagName, namespaces)) {
                QName("urn:hl7-org:elm:r1", "annotation")-> {
                    retValue.annotation.add((CqlToElmBase.fromXmlElement(it,
                        namespaces)))
                }
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")-> {
                    retValue.resultTypeSpecifier = (
                        TypeSpecifier.fromXmlElement(it, namespaces))
                }
                QName("urn:hl7-org:elm:r1", "signature")-> {
                    retValue.signature.add((TypeSpecifier.fromXmlElement(it,
                        namespaces)))
                }
                QName("urn:hl7-org:elm:r1", "operand")-> {
                    retValue.operand = (Expression.fromXmlElement(it, namespaces))
                }


                else-> {
                }
            }
        }
    }
    return retValue
}

public fun ConvertsToString.toXmlElement(tagName: QName, withXsiType:
    Boolean, namespaces:
    Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val xmlAttributes = mutableMapOf<String, String>()
    // The xsi:type attribute names the concrete type ConvertsToString, and both the attribute name
    // and its value are rendered as prefixed strings through the supplied namespace maps.
    if (withXsiType) {
        xmlAttributes[qNameToXmlAttributeValue(QName(
            "http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] =
            qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1",
            "ConvertsToString"), namespaces, defaultNamespaces)
    }

    this.localId?.let {
        xmlAttributes["localId"] = (it)
    }

    this.locator?.let {
        xmlAttributes["locator"] = (it)
    }

    this.resultTypeName?.let {
        xmlAttributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces,
            defaultNamespaces)
    }
    // Children are appended in the fixed order annotation, resultTypeSpecifier, signature,
    // operand, and each nested call passes false so it gets no xsi:type of its own.
    val xmlChildElements = ArrayList<XmlNode>()
    this._annotation?.forEach {
        xmlChildElements.add(it.toXmlElement(QName("urn:hl7-org:elm:r1",
            "annotation"), false, namespaces, defaultNamespaces))
    }
    this.resultTypeSpecifier?.let {
        xmlChildElements.add(it.toXmlElement(QName("urn:hl7-org:elm:r1",
            "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
    }
    this._signature?.forEach {
        xmlChildElements.add(it.toXmlElement(QName("urn:hl7-org:elm:r1",
            "signature"), false, namespaces, defaultNamespaces))
    }
    this.operand?.let {
        xmlChildElements.add(it.toXmlElement(QName("urn:hl7-org:elm:r1",
            "operand"), false, namespaces, defaultNamespaces))
    }

    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces,
        defaultNamespaces), xmlAttributes, xmlChildElements)
}

public fun ConvertsToString.Companion.fromJsonObject(jsonObject: JsonObject):
    ConvertsToString {
    jsonObject["type"]?.let {
        when {
            it is JsonPrimitive && it.isString ->
                {
            }
            else ->
                {
            }
        }
    }
    val retValue = ConvertsToString()
    jsonObject["localId"]?.let {
        // JsonNull is itself a JsonPrimitive, so it is excluded explicitly; without this check a
        // JSON null would set the field to the text null.
        if (it is JsonPrimitive && it !is JsonNull) {
            retValue.localId = it.content
        }
    }
    jsonObject["locator"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            retValue.locator = it.content
        }
    }
    jsonObject["resultTypeName"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            // This pairs with toJsonObject below, which writes the name with QName.toString,
            // giving {namespaceURI}localPart, or only the local part when the namespace is empty.
            retValue.resultTypeName = jsonStringToQName(it.content)
        }
    }
    // A value that is not an array is ignored, and array items that are not objects are dropped,
    // both without error.
    jsonObject["annotation"]?.let {
        if (it is JsonArray) {
            it.forEach {
                if (it is JsonObject) {
                    retValue.annotation.add(CqlToElmBase.fromJsonObject(it))
                }
            }
        }
    }
    jsonObject["resultTypeSpecifier"]?.let {
        if (it is JsonObject) {
            retValue.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
        }
    }
    jsonObject["signature"]?.let {
        if (it is JsonArray) {
            it.forEach {
                if (it is JsonObject) {
                    retValue.signature.add(TypeSpecifier.fromJsonObject(it))
                }
            }
        }
    }
    jsonObject["operand"]?.let {
        if (it is JsonObject) {
            retValue.operand = Expression.fromJsonObject(it)
        }
    }
    return retValue
}

public fun ConvertsToString.toJsonObject(withType: Boolean):
    JsonObject {
    val entries = mutableMapOf<String, JsonElement>()
    if (withType) {
        entries["type"] = JsonPrimitive("ConvertsToString")
    }

    this.localId?.let {
        entries["localId"] = JsonPrimitive(it)
    }

    this.locator?.let {
        entries["locator"] = JsonPrimitive(it)
    }

    this.resultTypeName?.let {
        entries["resultTypeName"] = JsonPrimitive(it.toString())
    }

    // annotation and signature are always written, as an empty array when the backing list is
    // null, whereas absent scalar and single-node fields are left out entirely.
    entries["annotation"] = JsonArray(this._annotation?.map {
        it.toJsonObject(false)
    } ?: emptyList())

    this.resultTypeSpecifier?.let {
        entries["resultTypeSpecifier"] = it.toJsonObject(false)
    }

    entries["signature"] = JsonArray(this._signature?.map {
        it.toJsonObject(false)
    } ?: emptyList())

    this.operand?.let {
        entries["operand"] = it.toJsonObject(false)
    }

    return JsonObject(entries)
}
