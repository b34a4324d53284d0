/*
 * Routes annotation entries to their concrete class when reading and writing XML and JSON. The
 * readers pick the subtype from xsi:type in XML or from the "type" string in JSON. They throw
 * IllegalStateException when that type is missing or is none of the four known names. The writers
 * pick the subtype by its runtime class and always ask it to record its type, so entries nested
 * under other elements can be read back.
 */
package org.hl7.cql_annotations.r1

import javax.xml.XMLConstants
import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import org.cqframework.cql.shared.JsOnlyExport
import org.cqframework.cql.shared.serializing.XmlNode
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName

/**
 * Base of the entries of an element's annotation list: Annotation, Locator, CqlToElmError and
 * CqlToElmInfo.
 */
@JsOnlyExport
abstract class CqlToElmBase {
    companion object
}

/**
 * Builds the subtype named by the element's xsi:type; a missing or unknown type is refused.
 */
fun CqlToElmBase.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): CqlToElmBase {
    // Declarations on this element are merged in first, so an xsi prefix that is declared only
    // here is still found.
    val namespaces = namespacesFromParent + xmlElement.attributes
        .filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
        .map { it.key.substringAfter(":", "") to it.value }
        .toMap()
    // Finds the first prefix bound to the XML Schema instance URI and reads "<prefix>:type"; with
    // xsi bound to "xsi" it reads "xsi:type". A missing binding or attribute throws.
    val xsiType = namespaces.entries
        .firstOrNull { it.value == XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI }?.key
        ?.let { xmlElement.attributes["$it:type"] }
        ?: throw IllegalStateException("Cannot deserialize abstract class ${CqlToElmBase::class.qualifiedName}")
    // The type text is resolved to a QName, so "a:Locator" matches when a is bound to the
    // annotations namespace.
    return when (xmlAttributeValueToQName(xsiType, namespaces)) {
        QName("urn:hl7-org:cql-annotations:r1", "Annotation") -> Annotation.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:cql-annotations:r1", "Locator") -> Locator.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:cql-annotations:r1", "CqlToElmError") -> CqlToElmError.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:cql-annotations:r1", "CqlToElmInfo") -> CqlToElmInfo.fromXmlElement(xmlElement, namespaces)
        else -> throw IllegalStateException("Cannot deserialize abstract class ${CqlToElmBase::class.qualifiedName}")
    }
}

/**
 * Hands the entry on by its class; subtypes always write their xsi:type so that they read back.
 */
fun CqlToElmBase.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element {
    return when (this) {
        is Annotation -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Locator -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is CqlToElmInfo -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        else -> throw IllegalStateException("Cannot serialize abstract class ${CqlToElmBase::class.qualifiedName}")
    }
}

fun CqlToElmBase.Companion.fromJsonObject(jsonObject: JsonObject): CqlToElmBase {
    // Only a JSON string counts. A number, a null or a missing "type" gives null and so leads to
    // the exception below.
    val type = jsonObject["type"]?.let { if (it is JsonPrimitive && it.isString) it.content else null }
    return when (type) {
        "Annotation" -> Annotation.fromJsonObject(jsonObject)
        "Locator" -> Locator.fromJsonObject(jsonObject)
        "CqlToElmError" -> CqlToElmError.fromJsonObject(jsonObject)
        "CqlToElmInfo" -> CqlToElmInfo.fromJsonObject(jsonObject)
        else -> throw IllegalStateException("Cannot deserialize abstract class ${CqlToElmBase::class.qualifiedName}")
    }
}

/**
 * withType is ignored because every branch passes true. A caller such as Abs.toJsonObject, which
 * passes false for its annotation entries, still gets the "type" property that fromJsonObject
 * dispatches on.
 */
fun CqlToElmBase.toJsonObject(withType: Boolean): JsonObject {
    return when (this) {
        is Annotation -> toJsonObject(true)
        is Locator -> toJsonObject(true)
        is CqlToElmInfo -> toJsonObject(true)
        else -> throw IllegalStateException("Cannot serialize abstract class ${CqlToElmBase::class.qualifiedName}")
    }
}
