/*
 * Converts a PopulationVariance node between the XML element tree and JSON object forms used for
 * ELM, in both directions. Scalar fields (localId, locator, resultTypeName, path) travel as XML
 * attributes or JSON primitives. Nested values (annotation, resultTypeSpecifier, signature,
 * source) are handed to the fromXmlElement/toXmlElement or fromJsonObject/toJsonObject functions
 * of their own types. On the XML side, a prefix-to-namespace map is threaded down so that QNames
 * in tag names and attribute values resolve against the declarations in scope at each element.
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
 * Builds an empty PopulationVariance and fills only the fields present in the element. Absent
 * attributes or children leave the instance's defaults untouched.
 */
fun PopulationVariance.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): PopulationVariance  {
        // Namespace declarations on this element: "xmlns" maps to the empty prefix, "xmlns:p" to "p"
        val namespaceOverrides = xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:")}.map { it.key.substringAfter(":", "") to it.value }.toMap()
        // Map addition lets declarations on this element override inherited ones. For example, if
        // the parent maps "" to A and this element has xmlns="B", then "" resolves to B here and
        // in every child.
        val namespaces = namespacesFromParent + namespaceOverrides
        val xsiTypeNamespacePrefix = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
        val xsiType = xsiTypeNamespacePrefix?.let { xmlElement.attributes[it + ":type"] }
        /*
            Original type: PopulationVariance (code namespace: urn:hl7-org:elm:r1)
        */
        val instance = PopulationVariance()

        xmlElement.attributes["localId"]
            ?.let {
                instance.localId = it
            }

        xmlElement.attributes["locator"]
            ?.let {
                instance.locator = it
            }

        xmlElement.attributes["resultTypeName"]
            ?.let {
                // The attribute holds a prefixed name, so it is resolved through the merged map,
                // which includes any prefix declared on this same element.
                instance.resultTypeName = xmlAttributeValueToQName(it, namespaces)
            }

        xmlElement.attributes["path"]
            ?.let {
                instance.path = it
            }

        // Only element children are considered. Tag names are compared as resolved QNames, so any
        // prefix bound to urn:hl7-org:elm:r1 matches. Tags that match no branch are ignored
        // without error.
        xmlElement.children.filterIsInstance<XmlNode.Element>().forEach { field ->
            when(xmlAttributeValueToQName(field.tagName, namespaces)) {
                QName("urn:hl7-org:elm:r1","annotation") -> {
                    // Repeated annotation or signature children are appended in document order. A
                    // repeated resultTypeSpecifier or source overwrites the earlier one, so the
                    // last one wins.
                    val value = CqlToElmBase.fromXmlElement(field, namespaces)
                    instance.annotation.add(value)
                }
                QName("urn:hl7-org:elm:r1","resultTypeSpecifier") -> {
                    val value = TypeSpecifier.fromXmlElement(field, namespaces)
                    instance.resultTypeSpecifier = value
                }
                QName("urn:hl7-org:elm:r1","signature") -> {
                    val value = TypeSpecifier.fromXmlElement(field, namespaces)
                    instance.signature.add(value)
                }
                QName("urn:hl7-org:elm:r1","source") -> {
                    val value = Expression.fromXmlElement(field, namespaces)
                    instance.source = value
                }
            }
        }
        return instance
    }

/**
 * withXsiType only controls the xsi:type attribute on this element. Every nested child is written
 * with false. Attributes are emitted only for non-null fields.
 */
fun PopulationVariance.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
            // Original Type: PopulationVariance (namespace: urn:hl7-org:elm:r1)
            if (withXsiType) {
                attributes += qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces) to qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "PopulationVariance"), namespaces, defaultNamespaces)
            }
            this.localId?.let { attributes += "localId" to it }
            this.locator?.let { attributes += "locator" to it }
            this.resultTypeName?.let { attributes += "resultTypeName" to qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
            this.path?.let { attributes += "path" to it }

            val childElements = mutableListOf<XmlNode>()
            // Reads the backing fields _annotation and _signature, so a null list yields no child
            // elements. Children are emitted in the fixed order annotation, resultTypeSpecifier,
            // signature, source.
            this._annotation?.forEach { childElements += it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces )}
            this.resultTypeSpecifier?.let{ childElements += it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces )}
            this._signature?.forEach { childElements += it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces )}
            this.source?.let{ childElements += it.toXmlElement(QName("urn:hl7-org:elm:r1", "source"), false, namespaces, defaultNamespaces )}
            // The element's own tag is rendered with the same namespace maps as its attributes and
            // children.
            return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, childElements)
}

fun PopulationVariance.Companion.fromJsonObject(jsonObject: JsonObject): PopulationVariance {
        val type = jsonObject["type"]
        if(type != null) {
            if(type is JsonPrimitive && type.isString) {
            }
        }
        // Each field below is copied only when the JSON value has the expected shape; anything
        // else is skipped without error. A primitive of any kind is accepted for strings:
        // "localId": 5 stores "5", while an explicit null is skipped.
        val instance = PopulationVariance()
        jsonObject["localId"]
            ?.let { it ->
                if(it is JsonPrimitive && it !is JsonNull) {
                    instance.localId = it.content
                }
            }

        jsonObject["locator"]
            ?.let { it ->
                if(it is JsonPrimitive && it !is JsonNull) {
                    instance.locator = it.content
                }
            }

        jsonObject["resultTypeName"]
            ?.let { it ->
                if(it is JsonPrimitive && it !is JsonNull) {
                    // Parsed without a namespace map, because toJsonObject writes QName.toString()
                    // rather than a prefixed name.
                    instance.resultTypeName = jsonStringToQName(it.content)
                }
            }

        jsonObject["path"]
            ?.let { it ->
                if(it is JsonPrimitive && it !is JsonNull) {
                    instance.path = it.content
                }
            }

        jsonObject["annotation"]
            ?. let {
                // A non-array value is ignored, and so is any array element that is not an object,
                // so ["x", {...}] adds only the object.
                if(it is JsonArray) {
                    it.forEach {
                        if(it is JsonObject) {
                            instance.annotation.add(CqlToElmBase.fromJsonObject(it))
                        }
                    }
                }
            }

        jsonObject["resultTypeSpecifier"]
            ?. let {
                // A value that is not an object, including JSON null, leaves resultTypeSpecifier
                // unset.
                if(it is JsonObject) {
                    instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
                }
            }

        jsonObject["signature"]
            ?. let {
                if(it is JsonArray) {
                    it.forEach {
                        if(it is JsonObject) {
                            instance.signature.add(TypeSpecifier.fromJsonObject(it))
                        }
                    }
                }
            }

        jsonObject["source"]
            ?. let {
                if(it is JsonObject) {
                    instance.source = Expression.fromJsonObject(it)
                }
            }
        return instance
    }

/**
 * Null scalars and null nested objects are omitted. annotation and signature are always written,
 * as an empty array when the backing list is null. Nested objects never carry their own type
 * field.
 */
fun PopulationVariance.toJsonObject(withType: Boolean): JsonObject {
    val fields = mutableMapOf<String, JsonElement>()
            // Original Type: PopulationVariance (namespace: urn:hl7-org:elm:r1)
            if (withType) {
                fields += "type" to JsonPrimitive("PopulationVariance")
            }
            this.localId?.let { fields += "localId" to JsonPrimitive(it) }
            this.locator?.let { fields += "locator" to JsonPrimitive(it) }
            // QName.toString() gives "{namespaceURI}localPart", or just the local part when there
            // is no namespace; jsonStringToQName reads it back on input.
            this.resultTypeName?.let { fields += "resultTypeName" to JsonPrimitive(it.toString()) }
            this.path?.let { fields += "path" to JsonPrimitive(it) }
            val annotation = (this._annotation?.map { it.toJsonObject(false) } ?: emptyList())
            fields += "annotation" to JsonArray(annotation)
            this.resultTypeSpecifier?.let { fields += "resultTypeSpecifier" to it.toJsonObject(false) }
            val signature = (this._signature?.map { it.toJsonObject(false) } ?: emptyList())
            fields += "signature" to JsonArray(signature)
            this.source?.let { fields += "source" to it.toJsonObject(false) }
            return JsonObject(fields)
}
