/*
 * Converts GreaterOrEqual nodes in both directions between an XmlNode element tree and kotlinx
 * JSON objects. The XML reader merges the namespace declarations on the element with those
 * inherited from its parent. It resolves prefixed names through that merged map and hands nested
 * annotation, resultTypeSpecifier, signature and operand elements to the readers of their own
 * types. The XML writer does the reverse, taking the prefix maps it needs to print qualified names
 * from the caller. The JSON pair maps the same fields by key and writes type names as single
 * strings rather than prefixed names.
 */
package org.hl7.elm.r1

import javax.xml.XMLConstants
import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonArray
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

fun GreaterOrEqual.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>
): GreaterOrEqual {
    // Collects this element's xmlns declarations; substringAfter returns "" when there is no
    // colon, so xmlns:a="u" yields a→u and a bare xmlns="v" yields ""→v, the default namespace.
    val namespaceOverrides = xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
        .map { Pair(it.key.substringAfter(":", ""), it.value) }.toMap()
    // Map addition lets a local declaration replace the parent's binding for the same prefix, and
    // this merged map is what every nested reader receives.
    val namespaces = namespacesFromParent + namespaceOverrides
    // Looks up whichever prefix is bound to the XML Schema instance namespace and reads
    // prefix:type; the result is null when no such prefix is bound or the attribute is absent.
    val objectType = namespaces
        .entries
        .firstOrNull { it.value == XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI }
        ?.key
        ?.let { xmlElement.attributes["$it:type"] }
    return GreaterOrEqual().also { instance ->
        xmlElement.attributes["localId"]?.let { value ->
            instance.localId = value
        }
        xmlElement.attributes["locator"]?.let { value ->
            instance.locator = value
        }
        xmlElement.attributes["resultTypeName"]?.let { value ->
            instance.resultTypeName = xmlAttributeValueToQName(value, namespaces)
        }
        // Children are matched by namespace URI and local name after prefix resolution, so any
        // prefix bound to the ELM namespace is accepted; non-element nodes and unrecognised
        // elements are skipped, and repeated annotation, signature or operand elements are
        // appended in document order.
        for (xmlNode in xmlElement.children) {
            if (xmlNode is XmlNode.Element) {
                val name = xmlAttributeValueToQName(xmlNode.tagName, namespaces)
                if (name == QName("urn:hl7-org:elm:r1", "annotation")) {
                    instance.annotation.add(
                        CqlToElmBase.fromXmlElement(xmlNode, namespaces)
                    )
                } else if (name == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
                    // A second resultTypeSpecifier element replaces the first, so the last one
                    // read wins.
                    instance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(xmlNode, namespaces)
                } else if (name == QName("urn:hl7-org:elm:r1", "signature")) {
                    instance.signature.add(
                        TypeSpecifier.fromXmlElement(xmlNode, namespaces)
                    )
                } else if (name == QName("urn:hl7-org:elm:r1", "operand")) {
                    instance.operand.add(
                        Expression.fromXmlElement(xmlNode, namespaces)
                    )
                }
            }
        }
    }
}

/**
 * Emits the tag through the caller's prefix maps, then the attributes (xsi:type first when
 * withXsiType is true, then any non-null localId, locator and resultTypeName), then children in
 * the fixed order annotation, resultTypeSpecifier, signature, operand; each child is written with
 * withXsiType false, and null lists contribute nothing to the flattened child list.
 */
fun GreaterOrEqual.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element =
    XmlNode.Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        mapOf(
            *listOfNotNull(
                if (withXsiType) {
                    // Both the attribute name and its value go through qNameToXmlAttributeValue,
                    // so the xsi prefix and the ELM prefix printed depend on the namespaces and
                    // defaultNamespaces passed in.
                    qNameToXmlAttributeValue(
                        QName(
                            XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI,
                            "type"
                        ),
                        namespaces,
                        defaultNamespaces
                    ) to qNameToXmlAttributeValue(
                        QName("urn:hl7-org:elm:r1", "GreaterOrEqual"),
                        namespaces,
                        defaultNamespaces
                    )
                } else {
                    null
                }
            ).toTypedArray(),
            *listOfNotNull(
                this.localId?.let { value ->
                    "localId" to value
                },
                this.locator?.let { value ->
                    "locator" to value
                },
                this.resultTypeName?.let { value ->
                    "resultTypeName" to qNameToXmlAttributeValue(value, namespaces, defaultNamespaces)
                }
            ).toTypedArray()
        ),
        listOfNotNull(
            this._annotation?.map { value ->
                value.toXmlElement(
                    QName("urn:hl7-org:elm:r1", "annotation"),
                    false,
                    namespaces,
                    defaultNamespaces
                )
            },
            this.resultTypeSpecifier?.let { value ->
                listOf(
                    value.toXmlElement(
                        QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"),
                        false,
                        namespaces,
                        defaultNamespaces
                    )
                )
            },
            this._signature?.map { value ->
                value.toXmlElement(
                    QName("urn:hl7-org:elm:r1", "signature"),
                    false,
                    namespaces,
                    defaultNamespaces
                )
            },
            this._operand?.map { value -> value.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces) }
        ).flatten()
    )

/**
 * A field is set only when its JSON value has the expected shape: scalars need a non-null
 * primitive, lists need an array, and array items that are not objects are dropped, so
 * {"operand":[{…}, 5]} yields one operand; absent keys leave the constructor defaults untouched.
 */
fun GreaterOrEqual.Companion.fromJsonObject(jsonObject: JsonObject): GreaterOrEqual =
    GreaterOrEqual().also { instance ->
        jsonObject["type"]?.let { typeJson ->
            // the type discriminator is read but not checked
            if (typeJson is JsonPrimitive && typeJson.isString) {
            }
        }
        jsonObject["localId"]?.let { localIdJson ->
            if (localIdJson is JsonPrimitive && localIdJson !is JsonNull) {
                // content returns the primitive's text, so a numeric value such as 7 is stored as
                // the string "7".
                instance.localId = localIdJson.content
            }
        }
        jsonObject["locator"]?.let { locatorJson ->
            if (locatorJson is JsonPrimitive && locatorJson !is JsonNull) {
                instance.locator = locatorJson.content
            }
        }
        jsonObject["resultTypeName"]?.let { resultTypeNameJson ->
            if (resultTypeNameJson is JsonPrimitive && resultTypeNameJson !is JsonNull) {
                // Unlike the XML reader, the name is parsed from the string alone by
                // jsonStringToQName, with no namespace map involved.
                instance.resultTypeName = jsonStringToQName(resultTypeNameJson.content)
            }
        }
        jsonObject["annotation"]?.let { annotationJson ->
            if (annotationJson is JsonArray) {
                // Items are appended to whatever the annotation list already holds, in array
                // order.
                annotationJson.forEach { item ->
                    if (item is JsonObject) {
                        instance.annotation.add(
                            CqlToElmBase.fromJsonObject(item)
                        )
                    }
                }
            }
        }
        jsonObject["resultTypeSpecifier"]?.let { resultTypeSpecifierJson ->
            if (resultTypeSpecifierJson is JsonObject) {
                instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(resultTypeSpecifierJson)
            }
        }
        jsonObject["signature"]?.let { signatureJson ->
            if (signatureJson is JsonArray) {
                signatureJson.forEach { item ->
                    if (item is JsonObject) {
                        instance.signature.add(
                            TypeSpecifier.fromJsonObject(item)
                        )
                    }
                }
            }
        }
        jsonObject["operand"]?.let { operandJson ->
            if (operandJson is JsonArray) {
                operandJson.forEach { item ->
                    if (item is JsonObject) {
                        instance.operand.add(
                            Expression.fromJsonObject(item)
                        )
                    }
                }
            }
        }
    }

/**
 * Scalar keys and resultTypeSpecifier appear only when non-null, but annotation, signature and
 * operand are always written, as empty arrays when their backing lists are null or empty; nested
 * objects get withType false, and resultTypeName uses QName.toString, giving
 * {namespaceURI}localPart when a namespace is set.
 */
fun GreaterOrEqual.toJsonObject(withType: Boolean): JsonObject =
    JsonObject(
        mapOf(
            *listOfNotNull(
                if (withType) {
                    "type" to JsonPrimitive("GreaterOrEqual")
                } else {
                    null
                },
                this.localId?.let { localIdValue ->
                    "localId" to JsonPrimitive(localIdValue)
                },
                this.locator?.let { locatorValue ->
                    "locator" to JsonPrimitive(locatorValue)
                },
                this.resultTypeName?.let { resultTypeNameValue ->
                    "resultTypeName" to JsonPrimitive(resultTypeNameValue.toString()) }
            ).toTypedArray(),
            "annotation" to JsonArray(this._annotation?.map { it.toJsonObject(false) } ?: listOf()),
            *listOfNotNull(
                this.resultTypeSpecifier?.let { "resultTypeSpecifier" to it.toJsonObject(false) }
            ).toTypedArray(),
            "signature" to JsonArray(this._signature?.map { it.toJsonObject(false) } ?: listOf()),
            "operand" to JsonArray(this._operand?.map { it.toJsonObject(false) } ?: listOf())
        )
    )
