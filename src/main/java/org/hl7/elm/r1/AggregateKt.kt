/*
 * Reads and writes an Aggregate expression in both XML and JSON form. Each reader builds an empty
 * Aggregate, then copies in the scalar attributes and the child expressions it finds, and hands
 * each child to that child type's own reader. Each writer emits the scalar attributes and children
 * in a fixed order and asks every child to write itself without a type tag. The XML reader tracks
 * namespace prefixes so that QName values and child tags resolve by namespace URI. The XML writer
 * turns QNames back into prefixed text using the namespace maps it is given.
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

fun Aggregate.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Aggregate {
    // Namespace declarations on this element (xmlns / xmlns:prefix) override those inherited from the parent
    val ownNamespaces = xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:")}.map { it.key.substringAfter(":", "") to it.value }.toMap()
    // Entries on the right of the plus win, so a prefix declared on this element shadows the
    // parent's binding. For example, parent {"" to "urn:a"} plus own {"" to "urn:b"} gives the
    // default namespace "urn:b". A bare xmlns key maps to "" and xmlns:xsi maps to "xsi".
    val namespaces = namespacesFromParent + ownNamespaces
    // If several prefixes are bound to the XML Schema instance URI, the first entry of the merged
    // map is used; with none, the result is null.
    val xsiShorthandName = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
    val xsiType = xsiShorthandName?.let { xmlElement.attributes["$it:type"] }
    val newInstance = Aggregate()
    xmlElement.attributes["localId"]?.let { attr -> newInstance.localId = attr }
    xmlElement.attributes["locator"]?.let { attr -> newInstance.locator = attr }
    xmlElement.attributes["resultTypeName"]?.let { attr -> newInstance.resultTypeName = xmlAttributeValueToQName(attr, namespaces) }
    xmlElement.attributes["path"]?.let { attr -> newInstance.path = attr }
    // Text and other non-element children are skipped.
    xmlElement.children.forEach { childElement ->
        if (childElement is XmlNode.Element) {
            // The tag is resolved to a full QName before matching, so a child matches by namespace
            // URI whatever prefix it uses. Tags that match no branch are silently ignored.
            when (xmlAttributeValueToQName(childElement.tagName, namespaces)) {
                QName("urn:hl7-org:elm:r1", "annotation") -> newInstance.annotation.add(CqlToElmBase.fromXmlElement(childElement, namespaces))
                // Single-valued children are overwritten, so if resultTypeSpecifier, source,
                // iteration or initialValue appears twice, the last one wins. Annotation and
                // signature append instead.
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> newInstance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(childElement, namespaces)
                QName("urn:hl7-org:elm:r1", "signature") -> newInstance.signature.add(TypeSpecifier.fromXmlElement(childElement, namespaces))
                QName("urn:hl7-org:elm:r1", "source") -> newInstance.source = Expression.fromXmlElement(childElement, namespaces)
                QName("urn:hl7-org:elm:r1", "iteration") -> newInstance.iteration = Expression.fromXmlElement(childElement, namespaces)
                QName("urn:hl7-org:elm:r1", "initialValue") -> newInstance.initialValue = Expression.fromXmlElement(childElement, namespaces)
            }
        }
    }
    return newInstance
}

fun Aggregate.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val xmlAttributes = mutableMapOf<String, String>()
    // The xsi:type attribute is added only when the caller asks for it. Nested children below are
    // always written with false.
    if (withXsiType) {
        xmlAttributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Aggregate"), namespaces, defaultNamespaces)
    }
    this.localId?.let { xmlAttributes["localId"] = it }
    this.locator?.let { xmlAttributes["locator"] = it }
    this.resultTypeName?.let { xmlAttributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
    this.path?.let { xmlAttributes["path"] = it }
    val xmlContent = ArrayList<XmlNode>()
    // A null backing list emits no elements. Children are written in a fixed order: annotation,
    // resultTypeSpecifier, signature, source, iteration, then initialValue.
    this._annotation?.forEach { xmlContent.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
    this.resultTypeSpecifier?.let { xmlContent.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    this._signature?.forEach { xmlContent.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces)) }
    this.source?.let { xmlContent.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "source"), false, namespaces, defaultNamespaces)) }
    this.iteration?.let { xmlContent.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "iteration"), false, namespaces, defaultNamespaces)) }
    this.initialValue?.let { xmlContent.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "initialValue"), false, namespaces, defaultNamespaces)) }
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), xmlAttributes, xmlContent)
}

fun Aggregate.Companion.fromJsonObject(jsonObject: JsonObject): Aggregate {
    val jsonType = jsonObject["type"]?.let { type -> (type as? JsonPrimitive)?.takeIf { it.isString } }
    val newInstance = Aggregate()
    // A value that is not a primitive, or is JSON null, is skipped. Its content is taken as text,
    // so a numeric 5 becomes the string "5".
    jsonObject["localId"]?.let { attr -> (attr as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let { newInstance.localId = it.content } }
    jsonObject["locator"]?.let { attr -> (attr as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let { newInstance.locator = it.content } }
    jsonObject["resultTypeName"]?.let { attr -> (attr as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let { newInstance.resultTypeName = jsonStringToQName(it.content) } }
    jsonObject["path"]?.let { attr -> (attr as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let { newInstance.path = it.content } }
    // Array items that are not objects are dropped without error, and a non-array value is
    // ignored.
    jsonObject["annotation"]?.let { it as? JsonArray }?.forEach { (it as? JsonObject)?.let { childElement -> newInstance.annotation.add(CqlToElmBase.fromJsonObject(childElement)) } }
    // A non-object value here leaves resultTypeSpecifier unset.
    jsonObject["resultTypeSpecifier"]?.let { attr ->  (attr as? JsonObject)?.let { newInstance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it) } }
    jsonObject["signature"]?.let { it as? JsonArray }?.forEach { (it as? JsonObject)?.let { childElement -> newInstance.signature.add(TypeSpecifier.fromJsonObject(childElement)) } }
    jsonObject["source"]?.let { attr ->  (attr as? JsonObject)?.let { newInstance.source = Expression.fromJsonObject(it) } }
    jsonObject["iteration"]?.let { attr ->  (attr as? JsonObject)?.let { newInstance.iteration = Expression.fromJsonObject(it) } }
    jsonObject["initialValue"]?.let { attr ->  (attr as? JsonObject)?.let { newInstance.initialValue = Expression.fromJsonObject(it) } }
    return newInstance
}

fun Aggregate.toJsonObject(withType: Boolean): JsonObject {
    val jsonContent = mutableMapOf<String, JsonElement>()
    if (withType) {
        jsonContent.put("type", JsonPrimitive("Aggregate"))
    }
    this.localId?.let { jsonContent.put("localId", JsonPrimitive(it)) }
    this.locator?.let { jsonContent.put("locator", JsonPrimitive(it)) }
    // QName.toString writes the form {namespaceURI}localPart, or just the local part when there is
    // no namespace.
    this.resultTypeName?.let { jsonContent.put("resultTypeName", JsonPrimitive(it.toString())) }
    this.path?.let { jsonContent.put("path", JsonPrimitive(it)) }
    // Unlike the scalar fields, annotation and signature are always written, as an empty array
    // when the backing list is null.
    jsonContent.put("annotation", JsonArray(this._annotation?.map { it.toJsonObject(false) } ?: emptyList()))
    this.resultTypeSpecifier?.let { jsonContent.put("resultTypeSpecifier", it.toJsonObject(false)) }
    jsonContent.put("signature", JsonArray(this._signature?.map { it.toJsonObject(false) } ?: emptyList()))
    this.source?.let { jsonContent.put("source", it.toJsonObject(false)) }
    this.iteration?.let { jsonContent.put("iteration", it.toJsonObject(false)) }
    this.initialValue?.let { jsonContent.put("initialValue", it.toJsonObject(false)) }
    return JsonObject(jsonContent)
}
