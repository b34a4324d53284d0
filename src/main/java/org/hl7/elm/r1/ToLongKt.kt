/*
 * Converts a ToLong node to and from an XML element tree and a JSON object, in two reader/writer
 * pairs that handle the same fields. The XML reader merges namespace declarations, then fills
 * attributes and sends each known child element to the converter of its nested type, passing the
 * merged namespaces down. Both writers emit annotation, resultTypeSpecifier, signature and operand
 * in that order, and serialize nested values without a type marker. The JSON pair mirrors the XML
 * one, with a "type" discriminator written only on request.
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

fun ToLong.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): ToLong {
    var namespaces: Map<String, String> = namespacesFromParent
    // Keeps both the bare "xmlns" declaration and prefixed "xmlns:p" declarations declared on this
    // element.
    val localNamespaces: Map<String, String> = xmlElement.attributes.filter { attribute -> attribute.key == "xmlns" || attribute.key.startsWith("xmlns:") }
    if (localNamespaces.isNotEmpty()) {
        // Strips the "xmlns:" part so the map is keyed by prefix, with the bare declaration under
        // the empty prefix; because the right operand of + wins, a prefix redeclared here
        // overrides the parent's binding.
        namespaces = namespacesFromParent + localNamespaces.toList().associate {(key: String, value: String) -> Pair(key.substringAfter(":", ""), value) }
    }

    // The xsi:type attribute is looked up but not used
    namespaces.asSequence().firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.let {
        xmlElement.attributes[it.key + ":type"]?.let { }
    }

    val instance: ToLong = ToLong()

    xmlElement.attributes["localId"]?.let { localId -> instance.localId = localId }
    xmlElement.attributes["locator"]?.let { locator -> instance.locator = locator }
    // Resolved with the merged map, so a prefix declared on this same element is honoured.
    xmlElement.attributes["resultTypeName"]?.let { resultTypeName -> instance.resultTypeName = xmlAttributeValueToQName(resultTypeName, namespaces) }

    // Text and other non-element children are skipped.
    xmlElement.children.forEach { childNode ->
        when(childNode) {
            is XmlNode.Element -> {
                // Child tags are qualified against the merged namespaces, so a tag matches
                // whatever prefix the document bound to the ELM namespace.
                val tagName = xmlAttributeValueToQName(childNode.tagName, namespaces)
                // Unknown tags are ignored; repeated annotation or signature elements are appended
                // in order, while a repeated resultTypeSpecifier or operand keeps only the last
                // one.
                when {
                    tagName == QName("urn:hl7-org:elm:r1", "annotation") -> instance.annotation.add(CqlToElmBase.fromXmlElement(childNode, namespaces))
                    tagName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> instance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(childNode, namespaces)
                    tagName == QName("urn:hl7-org:elm:r1", "signature") -> instance.signature.add(TypeSpecifier.fromXmlElement(childNode, namespaces))
                    tagName == QName("urn:hl7-org:elm:r1", "operand") -> instance.operand = Expression.fromXmlElement(childNode, namespaces)
                }
            }

            else -> {}
        }
    }

    return instance
}

fun ToLong.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes: MutableMap<String, String> = mutableMapOf()
    if(withXsiType) {
        // Both the attribute name and its value are prefixed via the namespace maps, so the
        // schema-instance and ELM namespaces need bindings there.
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "ToLong"), namespaces, defaultNamespaces)
    }

    this.localId?.let { localId -> attributes["localId"] = localId }
    this.locator?.let { locator -> attributes["locator"] = locator }
    this.resultTypeName?.let { resultTypeName -> attributes["resultTypeName"] = qNameToXmlAttributeValue(resultTypeName, namespaces, defaultNamespaces) }

    val children: MutableList<XmlNode> = mutableListOf()

    // Reads the nullable backing field, so an unset list adds no children.
    this._annotation?.forEach { annotation ->
        children.add(annotation.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
    }

    this.resultTypeSpecifier?.let { resultTypeSpecifier ->
        children.add(resultTypeSpecifier.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
    }

    this._signature?.forEach { signature ->
        children.add(signature.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces))
    }

    this.operand?.let { operand ->
        children.add(operand.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces))
    }

    // The element's own tag is qualified last, using the same maps as its attributes and children.
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}
fun ToLong.Companion.fromJsonObject(jsonObject: JsonObject): ToLong {
    // The discriminator is inspected but has no effect; the result is always a ToLong.
    jsonObject["type"]?.let { typeElement ->
        if(typeElement is JsonPrimitive && typeElement.isString) {
        }
    }

    val instance : ToLong = ToLong()

    jsonObject["localId"]?.let { localIdElement ->
        if(localIdElement is JsonPrimitive && localIdElement !is JsonNull) {
            // Any non-null primitive is accepted, so a number or boolean is stored as its text.
            instance.localId = localIdElement.content
        }
    }

    jsonObject["locator"]?.let { locatorElement ->
        if(locatorElement is JsonPrimitive && locatorElement !is JsonNull) {
            instance.locator = locatorElement.content
        }
    }

    jsonObject["resultTypeName"]?.let { resultTypeNameElement ->
        if(resultTypeNameElement is JsonPrimitive && resultTypeNameElement !is JsonNull) {
            // Inverse of the toString form written by toJsonObject.
            instance.resultTypeName = jsonStringToQName(resultTypeNameElement.content)
        }
    }

    // A non-array value is ignored, and non-object entries inside the array are skipped.
    jsonObject["annotation"]?.let { annotationsElement ->
        if(annotationsElement is JsonArray) {
            annotationsElement.forEach {
                if(it is JsonObject) {
                    instance.annotation.add(CqlToElmBase.fromJsonObject(it))
                }
            }
        }
    }

    jsonObject["resultTypeSpecifier"]?.let { resultTypeSpecifierElement ->
        if(resultTypeSpecifierElement is JsonObject) {
            instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(resultTypeSpecifierElement)
        }
    }

    // Same tolerance as annotation: only object entries become signatures.
    jsonObject["signature"]?.let { signaturesElement ->
        if(signaturesElement is JsonArray) {
            signaturesElement.forEach {
                if(it is JsonObject) {
                    instance.signature.add(TypeSpecifier.fromJsonObject(it))
                }
            }
        }
    }

    jsonObject["operand"]?.let { operandElement ->
        if(operandElement is JsonObject) {
            instance.operand = Expression.fromJsonObject(operandElement)
        }
    }

    return instance
}

fun ToLong.toJsonObject(withType: Boolean): JsonObject {
    // buildMap keeps insertion order, so keys come out as type, localId, locator, resultTypeName,
    // annotation, resultTypeSpecifier, signature, operand.
    return JsonObject(buildMap<String, JsonElement> {
        if(withType) {
            put("type", JsonPrimitive("ToLong"))
        }

        this@toJsonObject.localId?.let { localId ->
            put("localId", JsonPrimitive(localId))
        }

        this@toJsonObject.locator?.let { locator ->
            put("locator", JsonPrimitive(locator))
        }

        // QName.toString gives "{namespaceURI}localPart", or just the local part when there is no
        // namespace.
        this@toJsonObject.resultTypeName?.let { resultTypeName ->
            put("resultTypeName", JsonPrimitive(resultTypeName.toString()))
        }

        // Unlike the scalar fields, this key is always present, as an empty array when the list is
        // unset.
        put("annotation", JsonArray(this@toJsonObject._annotation?.map { annotation -> annotation.toJsonObject(false)} ?: emptyList()))

        this@toJsonObject.resultTypeSpecifier?.let { resultTypeSpecifier ->
            put("resultTypeSpecifier", resultTypeSpecifier.toJsonObject(false))
        }

        // Same rule as annotation: an unset signature list is still written as [].
        put("signature", JsonArray(this@toJsonObject._signature?.map { signature -> signature.toJsonObject(false)} ?: emptyList()))

        this@toJsonObject.operand?.let { operand ->
            put("operand", operand.toJsonObject(false))
        }
    })
}
