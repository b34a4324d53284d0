/*
 * Converts a Query to and from XML element trees and JSON objects in both directions. Both readers
 * build a new Query, copy its scalar attributes, then pass each recognised child to the matching
 * type's reader. Children that may repeat are appended to lists, and single children are assigned.
 * In XML, the namespace declarations merged at each element are handed down to nested readers, so
 * a prefix declared on an ancestor still resolves. Both writers emit children in one fixed order,
 * whatever order they were read in.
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
 * Merges this element's xmlns attributes over the parent's map, keyed by prefix: xmlns:t="…" gives
 * key "t", and a bare xmlns gives key "" because substringAfter returns the empty default when
 * there is no colon. Attributes and children this reader does not recognise are ignored without
 * error.
 */
fun Query.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Query {
    // namespaces: Later entries in the map override earlier ones
    val namespaces = namespacesFromParent + xmlElement.attributes.filterKeys { it == "xmlns" || it.startsWith("xmlns:") }
            .mapKeys { it.key.substringAfter(":", "") }
    // Look up an xsi:type attribute (with any prefix bound to http://www.w3.org/2001/XMLSchema-instance);
    // its value is not used further.
    val xsiPrefix = namespaces.entries.firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
    // firstOrNull takes the first prefix, in map iteration order, that is bound to the
    // schema-instance namespace. If no prefix is bound to it, no type attribute is looked up.
    if (xsiPrefix != null)
    {
        val xsiType = xmlElement.attributes[xsiPrefix + ":type"]
        if (xsiType != null)
        {
        }
    }
    // Fields missing from the element keep whatever the Query constructor sets.
    val instance = Query()
    // AttributeDefinition
    xmlElement.attributes["localId"]?.let { instance.localId = it }
    // localId and locator are copied as raw strings, without any checks.
    xmlElement.attributes["locator"]?.let { instance.locator = it }
    // A prefixed value such as "t:Integer" is resolved against the merged map, so "t" may be
    // declared here or on any ancestor.
    xmlElement.attributes["resultTypeName"]?.let { instance.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
    // ChildrenDefinition
    for (child in xmlElement.children)
    {
        // Text and other non-element child nodes are skipped.
        if (child is XmlNode.Element)
        {
            // Matching is done on the resolved QName, not on the raw prefix, so differently
            // prefixed tags bound to the same namespace reach the same branch.
            val name = xmlAttributeValueToQName(child.tagName, namespaces)
            // With no else branch, an unmatched name is dropped silently.
            when (name)
            {
                // Each annotation element adds one entry, kept in document order.
                QName("urn:hl7-org:elm:r1", "annotation") ->
                    instance.annotation.add( CqlToElmBase.fromXmlElement(child, namespaces) )
                // If this element appears more than once, the last occurrence replaces earlier
                // ones. The same holds for where, return, aggregate and sort.
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") ->
                    instance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
                // Sources, lets and relationships accumulate in document order.
                QName("urn:hl7-org:elm:r1", "source") ->
                    instance.source.add( AliasedQuerySource.fromXmlElement(child, namespaces) )
                QName("urn:hl7-org:elm:r1", "let") ->
                    instance.let.add( LetClause.fromXmlElement(child, namespaces) )
                QName("urn:hl7-org:elm:r1", "relationship") ->
                    instance.relationship.add( RelationshipClause.fromXmlElement(child, namespaces) )
                QName("urn:hl7-org:elm:r1", "where") ->
                    instance.where = Expression.fromXmlElement(child, namespaces)
                QName("urn:hl7-org:elm:r1", "return") ->
                    instance.return_ = ReturnClause.fromXmlElement(child, namespaces)
                QName("urn:hl7-org:elm:r1", "aggregate") ->
                    instance.aggregate = AggregateClause.fromXmlElement(child, namespaces)
                QName("urn:hl7-org:elm:r1", "sort") ->
                    instance.sort = SortClause.fromXmlElement(child, namespaces)
            }
        }
    }
    return instance
}

/**
 * Children are always written with withXsiType false; only the caller decides whether this element
 * carries a type attribute.
 */
fun Query.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    // AttributeDefinition
    val attributes = mutableMapOf<String, String>()
    // Both the type attribute's name and its Query value are rendered as prefixed strings through
    // namespaces and defaultNamespaces.
    if (withXsiType) attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Query"), namespaces, defaultNamespaces)
    localId?.let { attributes["localId"] = it }
    locator?.let { attributes["locator"] = it }
    resultTypeName?.let { attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
    // ChildrenDefinition
    val children = mutableListOf<XmlNode>()
    // Reads the backing list _annotation directly, so a null list contributes no children. The
    // emitted order is fixed: annotation, resultTypeSpecifier, source, let, relationship, where,
    // return, aggregate, sort.
    _annotation?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
    resultTypeSpecifier?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    _source?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "source"), false, namespaces, defaultNamespaces)) }
    _let?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "let"), false, namespaces, defaultNamespaces)) }
    _relationship?.forEach { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "relationship"), false, namespaces, defaultNamespaces)) }
    where?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "where"), false, namespaces, defaultNamespaces)) }
    return_?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "return"), false, namespaces, defaultNamespaces)) }
    aggregate?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "aggregate"), false, namespaces, defaultNamespaces)) }
    sort?.let { children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "sort"), false, namespaces, defaultNamespaces)) }
    // The element's own tag is rendered with the same namespace maps as its attributes.
    val elementTagName = qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces)
    return XmlNode.Element(elementTagName, attributes, children)
}

/**
 * Every key is optional, and a value of the wrong JSON kind is skipped instead of failing.
 */
fun Query.Companion.fromJsonObject(jsonObject: JsonObject): Query {
    val typeElement = jsonObject["type"]
    if (typeElement != null && typeElement is JsonPrimitive && typeElement.isString)
    {
    }
    val instance = Query()
    // AttributeDefinition
    jsonObject["localId"]?.let {
        // JsonNull is itself a JsonPrimitive, so the second test rejects an explicit null. Numbers
        // and booleans are kept as their text, so "localId": 5 becomes "5".
        if (it is JsonPrimitive && it !is JsonNull) {
            instance.localId = it.content
        }
    }
    jsonObject["locator"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            instance.locator = it.content
        }
    }
    jsonObject["resultTypeName"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            // jsonStringToQName receives only the string; unlike the XML path, no namespace map is
            // used.
            instance.resultTypeName = jsonStringToQName(it.content)
        }
    }
    // ChildrenDefinition
    jsonObject["annotation"]?.let {
        // A non-array value is ignored, and within the array, elements that are not objects are
        // skipped one by one.
        if (it is JsonArray) {
            it.forEach {
                if (it is JsonObject) {
                    instance.annotation.add(CqlToElmBase.fromJsonObject(it))
                }
            }
        }
    }
    jsonObject["resultTypeSpecifier"]?.let {
        if (it is JsonObject) {
            instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
        }
    }
    jsonObject["source"]?.let {
        if (it is JsonArray) {
            it.forEach {
                if (it is JsonObject) {
                    instance.source.add(AliasedQuerySource.fromJsonObject(it))
                }
            }
        }
    }
    jsonObject["let"]?.let {
        if (it is JsonArray) {
            it.forEach {
                if (it is JsonObject) {
                    instance.let.add(LetClause.fromJsonObject(it))
                }
            }
        }
    }

    // Relationship entries are appended in array order, just as source and let are.
    jsonObject["relationship"]?.let {
        if (it is JsonArray) {
            it.forEach {
                if (it is JsonObject) {
                    instance.relationship.add(RelationshipClause.fromJsonObject(it))
                }
            }
        }
    }
    // where, return, aggregate and sort each expect a single object; arrays or primitives leave
    // the field unset.
    jsonObject["where"]?.let {
        if (it is JsonObject) {
            instance.where = Expression.fromJsonObject(it)
        }
    }
    jsonObject["return"]?.let {
        if (it is JsonObject) {
            instance.return_ = ReturnClause.fromJsonObject(it)
        }
    }
    jsonObject["aggregate"]?.let {
        if (it is JsonObject) {
            instance.aggregate = AggregateClause.fromJsonObject(it)
        }
    }
    jsonObject["sort"]?.let {
        if (it is JsonObject) {
            instance.sort = SortClause.fromJsonObject(it)
        }
    }
    return instance
}

/**
 * withType adds a "type" key for callers that need the concrete kind; nested children are always
 * written with false.
 */
fun Query.toJsonObject(withType: Boolean): JsonObject {
    val elementValues = mutableMapOf<String, JsonElement>()
    // AttributeDefinition
    if (withType) elementValues["type"] = JsonPrimitive("Query")
    localId?.let { elementValues["localId"] = JsonPrimitive(it) }
    locator?.let { elementValues["locator"] = JsonPrimitive(it) }
    // QName.toString yields "{namespaceURI}localPart", or just the local part when the namespace
    // is empty.
    resultTypeName?.let { elementValues["resultTypeName"] = JsonPrimitive(it.toString())}
    // ChildrenDefinition
    val annotationValue = _annotation?.map { it.toJsonObject(false) } ?: emptyList()
    elementValues["annotation"] = JsonArray(annotationValue)
    // Single-valued children are omitted entirely when null, unlike the lists.
    resultTypeSpecifier?.let { elementValues["resultTypeSpecifier"] = it.toJsonObject(false) }
    val sourceValue = _source?.map { it.toJsonObject(false) } ?: emptyList()
    elementValues["source"] = JsonArray(sourceValue)
    val letValue = _let?.map { it.toJsonObject(false) } ?: emptyList()
    elementValues["let"] = JsonArray(letValue)
    val relationshipValue = _relationship?.map { it.toJsonObject(false) } ?: emptyList()
    elementValues["relationship"] = JsonArray(relationshipValue)
    where?.let { elementValues["where"] = it.toJsonObject(false) }
    return_?.let { elementValues["return"] = it.toJsonObject(false) }
    aggregate?.let { elementValues["aggregate"] = it.toJsonObject(false) }
    sort?.let { elementValues["sort"] = it.toJsonObject(false) }
    // The object is built from elementValues in insertion order: type, attributes, then children.
    return JsonObject(elementValues)
}
