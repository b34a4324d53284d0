/*
 * Converts a ParameterRef to and from an XML element tree and a JSON object, using extension
 * functions on the class and on its companion. Reading creates an empty instance and copies each
 * known attribute or key into it. The nested annotation and resultTypeSpecifier values are handed
 * to the CqlToElmBase and TypeSpecifier converters. On the XML side those converters receive the
 * same namespace map. Writing works the other way: scalar fields become attributes or JSON
 * primitives, and nested values become child elements or objects written without their own type
 * marker. Unknown attributes, child elements and keys are ignored.
 */
package org.hl7.elm.r1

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

fun ParameterRef.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>
): ParameterRef {
    // Collects this element's namespace declarations as prefix-to-URI pairs. A bare "xmlns" has no
    // colon, so substringAfter returns its default "" as the prefix. For example, xmlns:ex="urn:x"
    // becomes "ex" to "urn:x".
    val namespaceOverrides: Map<String, String> = xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }.map { it.key.substringAfter(":", "") to it.value }.toMap()
    // Map plus lets the right-hand side win, so a prefix redeclared on this element shadows the
    // parent's binding. Children receive this merged map.
    val namespaces = namespacesFromParent + namespaceOverrides

    // the xsi:type attribute is looked up but not used
    val xsiTypeAttributeName = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key?.let { "$it:type" }
    xmlElement.attributes[xsiTypeAttributeName]?.let {

    }
    val instance = ParameterRef()
    xmlElement.attributes["localId"]?.let { instance.localId = it }
    xmlElement.attributes["locator"]?.let { instance.locator = it }
    // The value is a prefixed name resolved against the merged namespaces, so the merge must come
    // first.
    xmlElement.attributes["resultTypeName"]?.let { instance.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
    xmlElement.attributes["name"]?.let { instance.name = it }
    xmlElement.attributes["libraryName"]?.let { instance.libraryName = it }

    xmlElement.children.forEach { xmlNode ->
        (xmlNode as? XmlNode.Element)?.let {
            // Tag names are resolved to QNames, so matching goes by namespace URI rather than by
            // the prefix written in the document. Text and other non-element nodes fail the safe
            // cast and are skipped, as are elements with any other name.
            when(xmlAttributeValueToQName(it.tagName, namespaces)) {
                // Each annotation element is appended, so repeated elements accumulate in document
                // order.
                QName("urn:hl7-org:elm:r1", "annotation") -> instance.annotation.add(
                    CqlToElmBase.fromXmlElement(it, namespaces)
                )
                // If several resultTypeSpecifier elements appear, each assignment replaces the
                // last, so the final one wins.
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") ->
                    instance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(it, namespaces)
            }
        }
    }

    return instance
}

fun ParameterRef.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()
    if (withXsiType) {
        // Both the attribute name and its value are QNames rendered as prefixed strings through
        // the supplied namespace maps.
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "ParameterRef"), namespaces, defaultNamespaces)
    }
    localId?.let { attributes["localId"] = it }
    locator?.let { attributes["locator"] = it }
    resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
    name?.let { attributes["name"] = it }
    libraryName?.let { attributes["libraryName"] = it }

    val children = mutableListOf<XmlNode>()
    // Nested values are written with withXsiType false, so only the outer element can carry an
    // xsi:type.
    _annotation?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
    resultTypeSpecifier?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }

    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

fun ParameterRef.Companion.fromJsonObject(jsonObject: JsonObject): ParameterRef {


    val instance = ParameterRef()
    (jsonObject["type"] as? JsonPrimitive)?.let {
        if (it.isString) {

        }
    }
    (jsonObject["localId"] as? JsonPrimitive)?.let {
        // A JSON null still passes the JsonPrimitive cast, so this check is what skips it. A
        // non-string primitive keeps its literal text; for example, 5 becomes "5".
        if (it !is JsonNull) {
            instance.localId = it.content
        }
    }
    (jsonObject["locator"] as? JsonPrimitive)?.let {
        if (it !is JsonNull) {
            instance.locator = it.content
        }
    }
    (jsonObject["resultTypeName"] as? JsonPrimitive)?.let {
        if (it !is JsonNull) {
            instance.resultTypeName = jsonStringToQName(it.content)
        }
    }
    (jsonObject["name"] as? JsonPrimitive)?.let {
        if (it !is JsonNull) {
            instance.name = it.content
        }
    }
    (jsonObject["libraryName"] as? JsonPrimitive)?.let {
        if (it !is JsonNull) {
            instance.libraryName = it.content
        }
    }

    (jsonObject["annotation"] as? JsonArray)?.let {
        // Only object entries are converted; any other array element is dropped.
        it.forEach {
            (it as? JsonObject)?.let {
                instance.annotation.add( CqlToElmBase.fromJsonObject(it) )
            }
        }
    }
    (jsonObject["resultTypeSpecifier"] as? JsonObject)?.let {
        instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
    }

    return instance
}

fun ParameterRef.toJsonObject(withType: Boolean): JsonObject {
    // Absent fields are left out of the map rather than written as null. "annotation" is always
    // present, as an empty array when there are no annotations.
    return JsonObject(mapOf(
        *if (withType) {
            arrayOf("type" to JsonPrimitive("ParameterRef"))
        } else {
            arrayOf()
        },
        *(localId?.let {
            arrayOf("localId" to JsonPrimitive(it))
        } ?: arrayOf()),
        *(locator?.let {
            arrayOf("locator" to JsonPrimitive(it))
        } ?: arrayOf()),
        *(resultTypeName?.let {
            // QName.toString gives "{namespaceURI}localPart", or just the local part when the
            // namespace is empty.
            arrayOf("resultTypeName" to JsonPrimitive(it.toString()))
        } ?: arrayOf()),
        *(name?.let {
            arrayOf("name" to JsonPrimitive(it))
        } ?: arrayOf()),
        *(libraryName?.let {
            arrayOf("libraryName" to JsonPrimitive(it))
        } ?: arrayOf()),
        "annotation" to JsonArray(_annotation?.map { it.toJsonObject(false) } ?: listOf()),
        *(resultTypeSpecifier?.let {
            arrayOf("resultTypeSpecifier" to it.toJsonObject(false))
        } ?: arrayOf()),

))
}
