/*
 * Converts AnyInCodeSystem nodes between the in-memory model and the XmlNode and kotlinx JSON
 * trees, in both directions. Each reader starts from an empty node and copies the scalar fields
 * localId, locator and resultTypeName. It then hands each nested element or object to the reader
 * of its type (TypeSpecifier, Expression, CodeSystemRef, CqlToElmBase), so a whole expression tree
 * is rebuilt by recursion. The writers walk the same fields in a fixed order and call the nested
 * writers with the type marker turned off, so child order in the output follows the writers and
 * not the input.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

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
 * Builds an AnyInCodeSystem from an XML element. Namespace declarations on this element are merged
 * over the parent's, and the merged map is passed to every child.
 */
public fun AnyInCodeSystem.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>,
): AnyInCodeSystem {
    // Namespace declarations on this element override those inherited from the parent.
    val namespaceAttributes: Map<String, String> = xmlElement.attributes.filter {
        it.key == "xmlns" || it.key.startsWith("xmlns:")
    }
    // The attribute name becomes the prefix key: xmlns:elm gives elm, while a bare xmlns has no
    // colon and takes the fallback key passed to substringAfter.
    val namespaceElements: Map<String, String> =
        namespaceAttributes.entries.associate { it.key.substringAfter(":", "") to it.value }
    // With map plus, entries on the right win: a parent map {elm → A} plus a local {elm → B} gives
    // {elm → B}, and prefixes declared only by the parent still reach the children unchanged.
    val namespaces: Map<String, String> = namespacesFromParent + namespaceElements

    val xsiNamespaceName: String? =
        namespaces.entries.find { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
    val nodeTypeAttribute: String? =
        if (xsiNamespaceName != null) xmlElement.attributes["$xsiNamespaceName:type"] else null

    val result: AnyInCodeSystem = AnyInCodeSystem()
    xmlElement.attributes["localId"]?.let { result.localId = it }
    xmlElement.attributes["locator"]?.let { result.locator = it }
    // The prefixed value is resolved against the merged map, so its meaning depends on the
    // declarations in scope at this element.
    xmlElement.attributes["resultTypeName"]?.let { result.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
    for (childXmlNode: XmlNode in xmlElement.children) {
        if (childXmlNode is XmlNode.Element) {
            // Tag names are resolved to full QNames before comparison, so matching goes by
            // namespace URI and not by prefix text: x:codes with x bound to the ELM URI matches,
            // while codes under another URI falls to the skip branch.
            val childName: QName = xmlAttributeValueToQName(childXmlNode.tagName, namespaces)
            if (childName == QName("urn:hl7-org:elm:r1", "annotation")) {
                // Repeated annotation and signature elements are appended in document order.
                // Single-valued children such as codes keep only the last occurrence.
                result.annotation.add(org.hl7.cql_annotations.r1.CqlToElmBase.fromXmlElement(childXmlNode, namespaces))
            } else if (childName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
                result.resultTypeSpecifier = TypeSpecifier.fromXmlElement(childXmlNode, namespaces)
            } else if (childName == QName("urn:hl7-org:elm:r1", "signature")) {
                result.signature.add(TypeSpecifier.fromXmlElement(childXmlNode, namespaces))
            } else if (childName == QName("urn:hl7-org:elm:r1", "codes")) {
                result.codes = Expression.fromXmlElement(childXmlNode, namespaces)
            } else if (childName == QName("urn:hl7-org:elm:r1", "codesystem")) {
                result.codesystem = CodeSystemRef.fromXmlElement(childXmlNode, namespaces)
            } else if (childName == QName("urn:hl7-org:elm:r1", "codesystemExpression")) {
                result.codesystemExpression = Expression.fromXmlElement(childXmlNode, namespaces)
            } else {
                // Elements with unknown names are ignored without error, and so are text and other
                // non-element nodes in the branch below.
                continue
            }
        } else {
            continue
        }
    }
    return result
}

/**
 * The element takes the caller's tagName, so a parent can place this node under any role name it
 * chooses; attributes are written only for non-null fields.
 */
public fun AnyInCodeSystem.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>,
): XmlNode.Element {
    val attributes: MutableMap<String, String> = mutableMapOf<String, String>()
    // xsi:type is added only on request, and every nested child below is written with false, so
    // only this element can carry it.
    if (withXsiType) {
        attributes[
            qNameToXmlAttributeValue(
                QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
                namespaces,
                defaultNamespaces,
            )
        ] =
            qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "AnyInCodeSystem"), namespaces, defaultNamespaces)
    }
    localId?.let { attributes["localId"] = it }
    locator?.let { attributes["locator"] = it }
    resultTypeName?.let {
        attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)
    }
    val children: MutableList<XmlNode> = mutableListOf<XmlNode>()
    // A null backing list writes no annotation children; otherwise each entry becomes its own
    // annotation element, in list order.
    _annotation?.let { valueList ->
        for (value: CqlToElmBase in valueList) {
            children.add(
                    value.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces),
            )
        }
    }
    // Children are always emitted in the order annotation, resultTypeSpecifier, signature, codes,
    // codesystem, codesystemExpression, and null single values are left out.
    resultTypeSpecifier?.let {
        children.add(
                it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces),
        )
    }
    _signature?.let { valueList ->
        for (value: TypeSpecifier in valueList) {
            children.add(
                    value.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces),
            )
        }
    }
    codes?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "codes"), false, namespaces, defaultNamespaces))
    }
    codesystem?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "codesystem"), false, namespaces, defaultNamespaces))
    }
    codesystemExpression?.let {
        children.add(
                it.toXmlElement(QName("urn:hl7-org:elm:r1", "codesystemExpression"), false, namespaces, defaultNamespaces),
        )
    }
    return XmlNode.Element(
            qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
            attributes,
            children
    )
}

/**
 * Missing keys, JSON null and values of the wrong shape leave the field at its default instead of
 * failing; for example "codes": "x" is a primitive, not an object, so codes stays null.
 */
public fun AnyInCodeSystem.Companion.fromJsonObject(jsonObject: JsonObject): AnyInCodeSystem {
    val nodeType: Any? = jsonObject["type"]
    val actualNodeType: String = if (nodeType is JsonPrimitive && nodeType.isString) nodeType.content else "AnyInCodeSystem"
    val result: AnyInCodeSystem = AnyInCodeSystem()
    // JsonNull is itself a JsonPrimitive, so it has to be excluded explicitly; other primitives
    // are taken by their content text, so the number 7 becomes the string "7".
    jsonObject["localId"]?.let { if (it is JsonPrimitive && it !is JsonNull) result.localId = it.content }
    jsonObject["locator"]?.let { if (it is JsonPrimitive && it !is JsonNull) result.locator = it.content }
    jsonObject["resultTypeName"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) result.resultTypeName = jsonStringToQName(it.content)
    }
    // Array entries that are not objects are skipped one at a time, so [{...}, 3] yields one
    // annotation.
    jsonObject["annotation"]?.let { jsonElementChild: JsonElement ->
        if (jsonElementChild is JsonArray) {
            for (childJsonElement: JsonElement in jsonElementChild) {
                if (childJsonElement is JsonObject) {
                    result.annotation.add(org.hl7.cql_annotations.r1.CqlToElmBase.fromJsonObject(childJsonElement))
                }
            }
        }
    }
    jsonObject["resultTypeSpecifier"]?.let {
        if (it is JsonObject) result.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
    }
    jsonObject["signature"]?.let { jsonElementChild: JsonElement ->
        if (jsonElementChild is JsonArray) {
            for (childJsonElement: JsonElement in jsonElementChild) {
                if (childJsonElement is JsonObject) {
                    result.signature.add(TypeSpecifier.fromJsonObject(childJsonElement))
                }
            }
        }
    }
    jsonObject["codes"]?.let { if (it is JsonObject) result.codes = Expression.fromJsonObject(it) }
    jsonObject["codesystem"]?.let { if (it is JsonObject) result.codesystem = CodeSystemRef.fromJsonObject(it) }
    jsonObject["codesystemExpression"]?.let {
        if (it is JsonObject) result.codesystemExpression = Expression.fromJsonObject(it)
    }
    return result
}

/**
 * Null scalar and single-child fields are left out, but the annotation and signature keys are
 * always written, holding [] when the backing list is null.
 */
public fun AnyInCodeSystem.toJsonObject(withType: Boolean): JsonObject = buildJsonObject {
    if (withType) put("type", JsonPrimitive("AnyInCodeSystem"))
    localId?.let { put("localId", JsonPrimitive(it)) }
    locator?.let { put("locator", JsonPrimitive(it)) }
    // QName.toString gives the {namespaceURI}localPart form, for example
    // {urn:hl7-org:elm-types:r1}Boolean, or only the local part when the namespace is empty.
    resultTypeName?.let { put("resultTypeName", JsonPrimitive(it.toString())) }
    put(
            "annotation",
            JsonArray(
                    _annotation?.map { it.toJsonObject(withType = false) }
                            ?: listOf<JsonObject>(),
            ),
    )
    // Nested values carry no type key, because withType is false for every child.
    resultTypeSpecifier?.let { put("resultTypeSpecifier", it.toJsonObject(withType = false)) }
    put(
            "signature",
            JsonArray(
                    _signature?.map { it.toJsonObject(withType = false) }
                            ?: listOf<JsonObject>(),
            ),
    )
    codes?.let { put("codes", it.toJsonObject(withType = false)) }
    codesystem?.let { put("codesystem", it.toJsonObject(withType = false)) }
    codesystemExpression?.let { put("codesystemExpression", it.toJsonObject(withType = false)) }
}
