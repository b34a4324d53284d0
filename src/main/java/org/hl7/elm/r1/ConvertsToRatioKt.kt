/*
 * Converts a ConvertsToRatio node to and from ELM XML (XmlNode trees) and ELM JSON (kotlinx
 * JsonObject), one reader and one writer per format. Readers build a fresh ConvertsToRatio and
 * fill only the attributes and children present in the input. Nested annotations, type specifiers
 * and the operand go to the matching readers and writers of their own types. In XML, the namespace
 * map built from the parent's and the element's own xmlns declarations is passed down to every
 * child call, so QName resolution follows XML scoping.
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

// Reads a ConvertsToRatio from an ELM XML element.
fun ConvertsToRatio.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>
): ConvertsToRatio {
    // Namespace declarations on this element override those inherited from the parent
    val namespaceOverrides =
        xmlElement.attributes
            .filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
            .map { it.key.substringAfter(":", "") to it.value }
            .toMap()

    // On a duplicate prefix the right-hand map wins, so a local xmlns:a shadows the parent's
    // binding for a.
    val namespaces = namespacesFromParent + namespaceOverrides

    val xsiNamespace = "http://www.w3.org/2001/XMLSchema-instance"
    // Finds whichever prefix is bound to the XSI namespace and reads that prefix's type attribute;
    // for example, with xsi bound to the XSI URI it reads "xsi:type", and with no such binding it
    // yields null.
    val typeAttribute =
        namespaces.entries.firstOrNull { it.value == xsiNamespace }?.let {
            val xsiPrefix = it.key
            xmlElement.attributes["${xsiPrefix}:type"]
        }
    return ConvertsToRatio().apply {
        // Attributes absent from the element are not assigned, so the new object's defaults stay
        // in place.
        val localId = xmlElement.attributes["localId"]
        if (localId != null) {
            this.localId = localId
        }

        val locator = xmlElement.attributes["locator"]
        if (locator != null) {
            this.locator = locator
        }

        val resultTypeName = xmlElement.attributes["resultTypeName"]
        val resultTypeNameQName =
            if (resultTypeName != null) xmlAttributeValueToQName(resultTypeName, namespaces) else null
        if (resultTypeNameQName != null) {
            this.resultTypeName = resultTypeNameQName
        }

        // Text and other non-element children are skipped, and so are element children whose tag
        // matches none of the cases below.
        xmlElement.children.forEach {
            when (it) {
                is XmlNode.Element -> {
                    // Tags are compared as namespace URI plus local name, so any prefix bound to
                    // urn:hl7-org:elm:r1 matches.
                    val childTagName = xmlAttributeValueToQName(it.tagName, namespaces)

                    when (childTagName) {
                        // annotation and signature are repeatable and appended in document order,
                        // while resultTypeSpecifier and operand are single-valued, so a later
                        // duplicate replaces an earlier one.
                        QName(
                            "urn:hl7-org:elm:r1",
                            "annotation"
                        ) ->
                            annotation.add(
                                CqlToElmBase.fromXmlElement(
                                    it,
                                    namespaces,
                                )
                            )

                        QName(
                            "urn:hl7-org:elm:r1",
                            "resultTypeSpecifier"
                        ) ->
                            resultTypeSpecifier =
                                TypeSpecifier.fromXmlElement(
                                    it,
                                    namespaces,
                                )

                        QName(
                            "urn:hl7-org:elm:r1",
                            "signature"
                        ) ->
                            signature.add(
                                TypeSpecifier.fromXmlElement(
                                    it,
                                    namespaces,
                                )
                            )

                        QName(
                            "urn:hl7-org:elm:r1",
                            "operand"
                        ) ->
                            operand =
                                Expression.fromXmlElement(
                                    it,
                                    namespaces,
                                )

                        else -> {}
                    }
                }

                else -> {}
            }
        }
    }
}

// Writes this ConvertsToRatio as an ELM XML element.
fun ConvertsToRatio.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>,
): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        // Both the attribute name and its value are QNames rendered through the namespace maps, so
        // the output prefix depends on namespaces and defaultNamespaces.
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] =
            qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "ConvertsToRatio"), namespaces, defaultNamespaces)
    }
    localId?.let { attributes["localId"] = it }
    locator?.let { attributes["locator"] = it }
    resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
    // Children are emitted in a fixed order (annotation, resultTypeSpecifier, signature, operand),
    // whatever order they were read in.
    val children = mutableListOf<XmlNode>()
    // Reads the backing field _annotation, so a null list adds no children.
    _annotation?.forEach {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
    }
    resultTypeSpecifier?.let {
        children.add(
            it.toXmlElement(
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"),
                false,
                namespaces,
                defaultNamespaces
            )
        )
    }
    _signature?.forEach {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces))
    }
    operand?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces))
    }
    // The root tag name also goes through prefix resolution; attributes holds only the xsi:type,
    // localId, locator and resultTypeName entries set above.
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

// Reads a ConvertsToRatio from an ELM JSON object.
fun ConvertsToRatio.Companion.fromJsonObject(jsonObject: JsonObject): ConvertsToRatio {
    val typeValue = jsonObject["type"]
    if (typeValue != null && typeValue is JsonPrimitive && typeValue.isString) {}
    return ConvertsToRatio().apply {
        val localIdValue = jsonObject["localId"]
        // JsonNull is itself a JsonPrimitive, so it is excluded explicitly; any other primitive is
        // taken as text, so the number 12 becomes "12".
        if (localIdValue != null && localIdValue is JsonPrimitive && localIdValue !is JsonNull) {
            localId = localIdValue.content
        }

        val locatorValue = jsonObject["locator"]
        if (locatorValue != null && locatorValue is JsonPrimitive && locatorValue !is JsonNull) {
            locator = locatorValue.content
        }

        val resultTypeNameValue = jsonObject["resultTypeName"]
        if (resultTypeNameValue != null && resultTypeNameValue is JsonPrimitive && resultTypeNameValue !is
            JsonNull
        ) {
            // resultTypeName is parsed straight from the string, with no namespace map, unlike the
            // XML path.
            resultTypeName =
                jsonStringToQName(resultTypeNameValue.content)
        }

        val annotationValue = jsonObject["annotation"]
        // Array items that are not JSON objects are dropped silently; a non-array value leaves the
        // list untouched.
        if (annotationValue != null && annotationValue is JsonArray) {
            annotationValue.forEach {
                if (it is JsonObject) {
                    annotation.add(CqlToElmBase.fromJsonObject(it))
                }
            }
        }

        val resultTypeSpecifierValue = jsonObject["resultTypeSpecifier"]
        // A non-object value such as null or a string is ignored and resultTypeSpecifier keeps its
        // default.
        if (resultTypeSpecifierValue != null && resultTypeSpecifierValue is JsonObject) {
            resultTypeSpecifier = TypeSpecifier.fromJsonObject(resultTypeSpecifierValue)
        }

        val signatureValue = jsonObject["signature"]
        if (signatureValue != null && signatureValue is JsonArray) {
            signatureValue.forEach {
                if (it is JsonObject) {
                    signature.add(TypeSpecifier.fromJsonObject(it))
                }
            }
        }

        val operandValue = jsonObject["operand"]
        if (operandValue != null && operandValue is JsonObject) {
            operand = Expression.fromJsonObject(operandValue)
        }
    }
}

// Writes this ConvertsToRatio as an ELM JSON object.
fun ConvertsToRatio.toJsonObject(withType: Boolean): JsonObject {
    val elementMap = mutableMapOf<String, JsonElement>()
    if (withType) {
        // The type tag is written only when the caller asks, and every nested call below passes
        // false.
        elementMap["type"] = JsonPrimitive("ConvertsToRatio")
    }
    localId?.let { elementMap["localId"] = JsonPrimitive(it) }
    locator?.let { elementMap["locator"] = JsonPrimitive(it) }
    resultTypeName?.let { elementMap["resultTypeName"] = JsonPrimitive(it.toString()) }
    // annotation and signature are always written, as [] when the backing list is null, while null
    // scalars and objects are omitted entirely.
    elementMap["annotation"] = JsonArray(_annotation?.map { it.toJsonObject(false) } ?: listOf())
    resultTypeSpecifier?.let { elementMap["resultTypeSpecifier"] = it.toJsonObject(false) }
    elementMap["signature"] = JsonArray(_signature?.map { it.toJsonObject(false) } ?: listOf())
    operand?.let { elementMap["operand"] = it.toJsonObject(false) }
    return JsonObject(elementMap.toMap())
}
