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
 * Builds an End from XML. Absent attributes and children leave the defaults, and children with
 * unknown names are skipped without error.
 */
fun End.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): End {
    // Declarations on this element override the parent's for the same prefix. "xmlns" has no
    // colon, so substringAfter returns the "" default and it becomes the default-namespace key;
    // "xmlns:a" becomes "a".
    val namespaceOverrides = xmlElement.attributes.filterKeys { it == "xmlns" || it.startsWith("xmlns:") }.mapKeys { it.key.substringAfter(":", "") }
    val namespaces = namespacesFromParent + namespaceOverrides
    // The XSI prefix is found by namespace URI, so any prefix bound to it works. If several are
    // bound, the first in map order is used.
    val xsiPrefix = namespaces.entries
        .firstOrNull { (_, namespace) -> namespace == "http://www.w3.org/2001/XMLSchema-instance" }
        ?.key
    val typeName = xsiPrefix?.let { xmlElement.attributes["$xsiPrefix:type"] }
    val result: End = End()
    // 2
    //  ------------------------------------------------------------------------------------------
    //  attribute import final function called via extension function. Implements cardinality rules.
    //  (0..1)
    //  ------------------------------------------------------------------------------------------
    val resultTypeNameAttributeString = xmlElement.attributes["resultTypeName"]
    if (resultTypeNameAttributeString != null) {
        // Prefixed values are resolved with the merged map, so a prefix declared on this same
        // element counts.
        result.resultTypeName = xmlAttributeValueToQName(resultTypeNameAttributeString, namespaces)
    }
    
    // 2.1
    //  ------------------------------------------------------------------------------------------
    //  attribute import final function called via extension function. Implements cardinality rules.
    //  (0..1)
    //  ------------------------------------------------------------------------------------------
    val localIdAttributeString = xmlElement.attributes["localId"]
    if (localIdAttributeString != null) {
        result.localId = localIdAttributeString
    }
    
    // 2.2
    //  ------------------------------------------------------------------------------------------
    //  attribute import final function called via extension function. Implements cardinality rules.
    //  (0..1)
    //  ------------------------------------------------------------------------------------------
    val locatorAttributeString = xmlElement.attributes["locator"]
    if (locatorAttributeString != null) {
        result.locator = locatorAttributeString
    }
    // Text and other non-element nodes carry nothing for End and are skipped.
    for (child in xmlElement.children) {
        if (child !is XmlNode.Element) {
            continue
        }
        // The child's tag is resolved with this element's namespace map, not with declarations
        // made on the child itself.
        val childName = xmlAttributeValueToQName(child.tagName, namespaces) // 3
        // 3.1
        //  ------------------------------------------------------------------------------------------
        //  element import final function called via extension function for list. Implements cardinality rules.
        //  base class: CqlToElmBase
        //  (0..*)
        //  possible root components: annotation
        //  ------------------------------------------------------------------------------------------
        if (childName == QName("urn:hl7-org:elm:r1", "annotation")) {
            // Each annotation child is appended in document order; the getter creates the list on
            // first use.
            result.annotation.add(
                CqlToElmBase.fromXmlElement(child, namespaces)
            )
            continue
        }
        // 3.1.1
        //  ------------------------------------------------------------------------------------------
        //  element import final function called via extension function. Implements cardinality rules.
        //  base class: TypeSpecifier
        //  (0..1)
        //  possible root components: resultTypeSpecifier
        //  ------------------------------------------------------------------------------------------
        if (childName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
            // Single-valued: if this child repeats, the last one read wins.
            result.resultTypeSpecifier =
                TypeSpecifier.fromXmlElement(child, namespaces)
            continue
        }
        // 3.2
        //  ------------------------------------------------------------------------------------------
        //  element import final function called via extension function for list. Implements cardinality rules.
        //  base class: TypeSpecifier
        //  (0..*)
        //  possible root components: signature
        //  ------------------------------------------------------------------------------------------
        if (childName == QName("urn:hl7-org:elm:r1", "signature")) {
            // Signature children accumulate in document order.
            result.signature.add(
                TypeSpecifier.fromXmlElement(child, namespaces)
            )
            continue
        }
        // 3.3
        //  ------------------------------------------------------------------------------------------
        //  element import final function called via extension function. Implements cardinality rules.
        //  base class: Expression
        //  (0..1)
        //  possible root components: operand
        //  ------------------------------------------------------------------------------------------
        if (childName == QName("urn:hl7-org:elm:r1", "operand")) {
            // Single-valued, as above; a repeated operand replaces the earlier one.
            result.operand =
                Expression.fromXmlElement(child, namespaces)
            continue
        }
    }
    return result
}

/**
 * Converts this End to an XmlNode.Element with the specified tag name.
 */
fun End.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element {
    // All attribute ordering and inclusion is modeled here.
    // 1
    //  ------------------------------------------------------------------------------------------
    //  containing element name is provided as a parameter:

    //  ------------------------------------------------------------------------------------------
    val attributes = mutableMapOf<String, String>()
    // xsi:type is written only on request, with prefixes taken from the namespace maps. It goes in
    // before the other attributes, and mutableMapOf keeps insertion order.
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] =
            qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "End"), namespaces, defaultNamespaces)
    }
    // Children are always emitted as annotation, resultTypeSpecifier, signature, operand, while
    // import accepts them in any order.
    val children = mutableListOf<XmlNode>()
    // 2
    //  ------------------------------------------------------------------------------------------
    //  attribute export final functions.
    //  ------------------------------------------------------------------------------------------
    // 2.1
    if (this.localId != null) {
        attributes["localId"] = this.localId!!
    }
    // 2.2
    if (this.locator != null) {
        attributes["locator"] = this.locator!!
    }
    // 2.3
    if (this.resultTypeName != null) {
        attributes["resultTypeName"] = qNameToXmlAttributeValue(this.resultTypeName!!, namespaces, defaultNamespaces)
    }
    // 5
    //  ------------------------------------------------------------------------------------------
    //  element export final functions with cardinality rules.
    //  base class: CqlToElmBase
    //  ------------------------------------------------------------------------------------------
    val annotationCopy = this._annotation?.toMutableList() ?: mutableListOf()
    // Reads the backing field, so export never creates an empty list. The loop runs over a copy,
    // which is a snapshot of the list at this point.
    for (element: CqlToElmBase in annotationCopy) // 5.1
    {
        // false: nested elements carry only the tag name passed here, without xsi:type.
        children.add(
            element.toXmlElement(
                QName("urn:hl7-org:elm:r1", "annotation"),
              false,
                namespaces,
                defaultNamespaces
            )
        )
    }
    // 5.1.1
    if (this.resultTypeSpecifier != null) {
        children.add(
            this.resultTypeSpecifier!!.toXmlElement(
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"),
              false,
                namespaces,
                defaultNamespaces
            )
        )
    }
    // 5.2
    val signatureCopy = this._signature?.toMutableList() ?: mutableListOf()
    for (element: TypeSpecifier in signatureCopy)
    {
        children.add(
            element.toXmlElement(
                QName("urn:hl7-org:elm:r1", "signature"),
              false,
                namespaces,
                defaultNamespaces
            )
        )
    }
    // 5.3
    if (this.operand != null) {
        children.add(
            this.operand!!.toXmlElement(
                QName("urn:hl7-org:elm:r1", "operand"),
              false,
                namespaces,
                defaultNamespaces
            )
        )
    }
    // The element's own tag is written in prefixed form, using the same namespace maps as its
    // attributes.
    return XmlNode.Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes,
        children
    )
}

/**
 * Parses a JsonObject and returns a new instance of End. 
 */
fun End.Companion.fromJsonObject(jsonObject: JsonObject): End {
    val typeName = jsonObject["type"]?.let {
        if (it is JsonPrimitive && it.isString) {
            it.content
        } else {
            null
        }
    }

    // Missing keys and values of the wrong JSON shape are ignored, leaving the field unset.
    val result = End()
    // 2.1
    //  ------------------------------------------------------------------------------------------
    //  property import final function called via extension function. Implements cardinality rules.
    //  (0..1)
    //  ------------------------------------------------------------------------------------------
    jsonObject["localId"]?.let {
        // JsonNull is itself a JsonPrimitive whose content is the text "null". It must be excluded
        // here, or a JSON null would set localId to that text. Numbers and booleans are kept as
        // their text, so 12 becomes "12".
        if (it is JsonPrimitive && it !is JsonNull) {
            result.localId = it.content
        }
    }
    // 2.2
    //  ------------------------------------------------------------------------------------------
    //  property import final function called via extension function. Implements cardinality rules.
    //  (0..1)
    //  ------------------------------------------------------------------------------------------
    jsonObject["locator"]?.let {
        // Same null handling as localId.
        if (it is JsonPrimitive && it !is JsonNull) {
            result.locator = it.content
        }
    }
    // 2.3
    //  ------------------------------------------------------------------------------------------
    //  property import final function called via extension function. Implements cardinality rules.
    //  (0..1)
    //  ------------------------------------------------------------------------------------------
    jsonObject["resultTypeName"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            // Expects the string form that toJsonObject writes, e.g.
            // "{urn:hl7-org:elm:r1}Integer".
            result.resultTypeName = jsonStringToQName(it.content)
        }
    }
    // 5
    //  ------------------------------------------------------------------------------------------
    //  property import final functions with cardinality rules.
    //  ------------------------------------------------------------------------------------------
    // 5.1
    //  ------------------------------------------------------------------------------------------
    //  property import final function called via extension function for list. Implements cardinality rules.
    //  base class: CqlToElmBase
    //  (0..*)
    //  possible root components: annotation
    //  ------------------------------------------------------------------------------------------
    jsonObject["annotation"]?.let {
        // Only an array is read. Items that are not objects are skipped, and the rest are appended
        // in array order.
        if (it is JsonArray) {
            for (item in it) {
                (item as? JsonObject)?.let { jobj ->
                    result.annotation.add(
                        CqlToElmBase.fromJsonObject(jobj)
                    )
                }
            }
        }
    }
    // 5.1.1
    //  ------------------------------------------------------------------------------------------
    //  property import final function called via extension function. Implements cardinality rules.
    //  base class: TypeSpecifier
    //  (0..1)
    //  possible root components: resultTypeSpecifier
    //  ------------------------------------------------------------------------------------------
    jsonObject["resultTypeSpecifier"]?.let {
        (it as? JsonObject)?.let {
            // A value that is not an object, including null, leaves resultTypeSpecifier unset.
            result.resultTypeSpecifier = 
                TypeSpecifier.fromJsonObject(it)
        }
    }
    // 5.2
    //  ------------------------------------------------------------------------------------------
    //  property import final function called via extension function for list. Implements cardinality rules.
    //  base class: TypeSpecifier
    //  (0..*)
    //  possible root components: signature
    //  ------------------------------------------------------------------------------------------
    jsonObject["signature"]?.let {
        if (it is JsonArray) {
            for (item in it) {
                (item as? JsonObject)?.let { jobj ->
                    result.signature.add(
                        TypeSpecifier.fromJsonObject(jobj)
                    )
                }
            }
        }
    }
    // 5.3
    //  ------------------------------------------------------------------------------------------
    //  property import final function called via extension function. Implements cardinality rules.
    //  base class: Expression
    //  (0..1)
    //  possible root components: operand
    //  ------------------------------------------------------------------------------------------
    jsonObject["operand"]?.let {
        (it as? JsonObject)?.let {
            // A value that is not an object, including null, leaves operand unset.
            result.operand = 
                Expression.fromJsonObject(it)
        }
    }
    return result
}

/**
 * Converts this End to a JsonObject.
 */
fun End.toJsonObject(withType: Boolean): JsonObject {
    val properties = mutableMapOf<String, JsonElement>()
    val asSerializable = this
    // 1
    //  ------------------------------------------------------------------------------------------
    //  export final class type. 
    //  ------------------------------------------------------------------------------------------
    if (withType) {
        // The class name goes under "type" only when withType is set; nested objects below are
        // always written without it.
        properties["type"] = JsonPrimitive("End")
    }
    // 2
    //  ------------------------------------------------------------------------------------------
    //  property export final functions.
    //  ------------------------------------------------------------------------------------------
    // 2.1
    if (asSerializable.localId != null) {
        // Null single-valued fields are left out rather than written as JSON null.
        properties["localId"] = JsonPrimitive(asSerializable.localId!!)
    }
    // 2.2
    if (asSerializable.locator != null) {
        properties["locator"] = JsonPrimitive(asSerializable.locator!!)
    }
    // 2.3
    if (asSerializable.resultTypeName != null) {
        // QName.toString gives the {namespace}localPart form, e.g. {urn:hl7-org:elm:r1}Integer for
        // QName("urn:hl7-org:elm:r1", "Integer"). No prefix is kept.
        properties["resultTypeName"] = JsonPrimitive(asSerializable.resultTypeName!!.toString())
    }
    // 5
    //  ------------------------------------------------------------------------------------------
    //  property export final functions with cardinality rules.
    //  ------------------------------------------------------------------------------------------
    // 5.1
    //  ------------------------------------------------------------------------------------------
    //  property export final function for list. Implements cardinality rules.
    //  base class: CqlToElmBase
    //  ------------------------------------------------------------------------------------------
    val annotationCopy = asSerializable._annotation?.toMutableList() ?: mutableListOf()
    // 5.1.1
    properties["annotation"] = JsonArray(annotationCopy.map { it.toJsonObject(false) })
    // 5.1.2
    if (asSerializable.resultTypeSpecifier != null) {
        properties["resultTypeSpecifier"] = asSerializable.resultTypeSpecifier!!.toJsonObject(false)
    }
    // 5.2
    //  ------------------------------------------------------------------------------------------
    //  property export final function for list. Implements cardinality rules.
    //  base class: TypeSpecifier
    //  ------------------------------------------------------------------------------------------
    val signatureCopy = asSerializable._signature?.toMutableList() ?: mutableListOf()
    // 5.2.1
    properties["signature"] = JsonArray(signatureCopy.map { it.toJsonObject(false) })
    // 5.3
    if (asSerializable.operand != null) {
        properties["operand"] = asSerializable.operand!!.toJsonObject(false)
    }
    // annotation and signature are always present, as [] when unset. Reading such output back
    // gives empty lists, which compare equal to unset ones.
    return JsonObject(properties)
}
