/*
 * Converts a Retrieve node to and from an XML element tree and a JSON object. When reading XML,
 * the element's own namespace declarations are layered over the inherited ones. Scalar attributes
 * are then copied into fields, with QName-typed values resolved through those namespaces, and each
 * child element is handed, by its resolved name, to the nested type's own reader. The writers
 * produce the same field set: a field that is null is left out, and nested values are always
 * written with their type flag set to false. The JSON writer adds a "type" entry of "Retrieve"
 * only when asked.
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

////////////////////////////////////////////////////////////////////////
fun Retrieve.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Retrieve {
    // Get the namespaces from this element, then get the effective namespaces by overriding
    // the namespacesFromParent values
    val namespaces2 = xmlElement.attributes
        .filterKeys { key -> key == "xmlns" || key.startsWith("xmlns:") }
        .mapKeys { (key, _) -> key.substringAfter( ":", ""); }
    // Keys become prefixes: "xmlns:fhir" becomes "fhir", and a bare "xmlns" becomes "" because
    // substringAfter returns the given default when there is no colon. Map.plus lets the
    // right-hand map win, so a prefix redeclared here overrides the parent's binding. For example,
    // a parent {"": A} merged with a local xmlns="B" gives {"": B}. Child readers receive this
    // merged map, so declarations keep accumulating down the tree.
    val namespaces = namespacesFromParent.plus(namespaces2)

    // If the xml-instance namespace is registered with this element, the xsi:type attribute is
    // looked up but its value is not used
    namespaces.entries
        .firstOrNull { (_, url) -> url == "http://www.w3.org/2001/XMLSchema-instance" }
        ?.let { (prefix1, _) ->
            xmlElement.attributes[prefix1 + ":type"]?.let {
            }
        }

    // Any field whose attribute or child is absent keeps the value the Retrieve constructor gives
    // it.
    val element = Retrieve()
    xmlElement.attributes["localId"]?.let { element.localId = it }
    xmlElement.attributes["locator"]?.let { element.locator = it }
    // Resolved against the merged map, so a prefix declared on this very element works. For
    // example, "fhir:Patient" with xmlns:fhir on the element resolves to that namespace and the
    // local part "Patient".
    xmlElement.attributes["resultTypeName"]?.let { element.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
    xmlElement.attributes["dataType"]?.let { element.dataType = xmlAttributeValueToQName(it, namespaces) }
    xmlElement.attributes["templateId"]?.let { element.templateId = it }
    xmlElement.attributes["idProperty"]?.let { element.idProperty = it }
    xmlElement.attributes["idSearch"]?.let { element.idSearch = it }
    xmlElement.attributes["contextProperty"]?.let { element.contextProperty = it }
    xmlElement.attributes["contextSearch"]?.let { element.contextSearch = it }
    xmlElement.attributes["codeProperty"]?.let { element.codeProperty = it }
    xmlElement.attributes["codeSearch"]?.let { element.codeSearch = it }
    xmlElement.attributes["codeComparator"]?.let { element.codeComparator = it }
    xmlElement.attributes["valueSetProperty"]?.let { element.valueSetProperty = it }
    xmlElement.attributes["dateProperty"]?.let { element.dateProperty = it }
    xmlElement.attributes["dateLowProperty"]?.let { element.dateLowProperty = it }
    xmlElement.attributes["dateHighProperty"]?.let { element.dateHighProperty = it }
    xmlElement.attributes["dateSearch"]?.let { element.dateSearch = it }
    xmlElement.attributes["includedIn"]?.let { element.includedIn = it }
    // Only element children are considered, so text and other node kinds are skipped.
    xmlElement.children.forEach { child ->
        if (child is XmlNode.Element) {
            // The tag name is resolved the same way as a QName attribute, so matching depends on
            // the namespace URI and not on the prefix. A child whose name matches no branch falls
            // through the when and is dropped without error.
            when (xmlAttributeValueToQName(child.tagName, namespaces)) {
                // List-valued children append in document order, so three annotation elements
                // yield three entries. Single-valued children such as id simply assign, so if one
                // appears twice the later one wins.
                QName("urn:hl7-org:elm:r1", "annotation") -> element.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> element.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
                QName("urn:hl7-org:elm:r1", "id") -> element.id = Expression.fromXmlElement(child, namespaces)
                QName("urn:hl7-org:elm:r1", "codes") -> element.codes = Expression.fromXmlElement(child, namespaces)
                QName("urn:hl7-org:elm:r1", "dateRange") -> element.dateRange = Expression.fromXmlElement(child, namespaces)
                QName("urn:hl7-org:elm:r1", "context") -> element.context = Expression.fromXmlElement(child, namespaces)
                QName("urn:hl7-org:elm:r1", "include") -> element.include.add(IncludeElement.fromXmlElement(child, namespaces))
                QName("urn:hl7-org:elm:r1", "codeFilter") -> element.codeFilter.add(CodeFilterElement.fromXmlElement(child, namespaces))
                QName("urn:hl7-org:elm:r1", "dateFilter") -> element.dateFilter.add(DateFilterElement.fromXmlElement(child, namespaces))
                QName("urn:hl7-org:elm:r1", "otherFilter") -> element.otherFilter.add(OtherFilterElement.fromXmlElement(child, namespaces))
            }
        }
    }
    return element
}

/**
 * tagName names the produced element, which lets a parent place a Retrieve under any child name.
 * withXsiType adds the polymorphic marker, and both namespace maps are passed on unchanged to
 * every nested writer.
 */
fun Retrieve.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val xmlAttributes:MutableMap<String, String> = mutableMapOf()
    // Both the attribute name and its value go through qNameToXmlAttributeValue, so the prefixes
    // that appear in the output depend on the namespace maps supplied.
    if (withXsiType) {
        xmlAttributes.put(
            qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces),
            qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Retrieve"), namespaces, defaultNamespaces)
        )
    }
    // A null field produces no attribute, so reading the output back leaves that field at its
    // constructor value.
    localId?.let { xmlAttributes.put("localId", it) }
    locator?.let { xmlAttributes.put("locator", it) }
    // QName fields are turned into prefixed text through the namespace maps, which mirrors how the
    // reader resolves them.
    resultTypeName?.let { xmlAttributes.put("resultTypeName", qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)) }
    dataType?.let { xmlAttributes.put("dataType", qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)) }
    templateId?.let { xmlAttributes.put("templateId", it) }
    idProperty?.let { xmlAttributes.put("idProperty", it) }
    idSearch?.let { xmlAttributes.put("idSearch", it) }
    contextProperty?.let { xmlAttributes.put("contextProperty", it) }
    contextSearch?.let { xmlAttributes.put("contextSearch", it) }
    codeProperty?.let { xmlAttributes.put("codeProperty", it) }
    codeSearch?.let { xmlAttributes.put("codeSearch", it) }
    codeComparator?.let { xmlAttributes.put("codeComparator", it) }
    valueSetProperty?.let { xmlAttributes.put("valueSetProperty", it) }
    dateProperty?.let { xmlAttributes.put("dateProperty", it) }
    dateLowProperty?.let { xmlAttributes.put("dateLowProperty", it) }
    dateHighProperty?.let { xmlAttributes.put("dateHighProperty", it) }
    dateSearch?.let { xmlAttributes.put("dateSearch", it) }
    includedIn?.let { xmlAttributes.put("includedIn", it) }
    // Children are emitted in a fixed order: annotations, resultTypeSpecifier, id, codes,
    // dateRange, context, and then the include, codeFilter, dateFilter and otherFilter lists. This
    // order does not depend on how the node was built.
    val xmlChildren:MutableList<XmlNode> = mutableListOf()
    // The backing field is read directly with a safe call, so a null list adds no children, and
    // neither does an empty one.
    _annotation?.forEach { elem -> xmlChildren.add(elem.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
    resultTypeSpecifier?.let { xmlChildren.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    // Each nested writer gets false for its xsi:type flag and the child tag name chosen here.
    id?.let { xmlChildren.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "id"), false, namespaces, defaultNamespaces)) }
    codes?.let { xmlChildren.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "codes"), false, namespaces, defaultNamespaces)) }
    dateRange?.let { xmlChildren.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "dateRange"), false, namespaces, defaultNamespaces)) }
    context?.let { xmlChildren.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "context"), false, namespaces, defaultNamespaces)) }
    _include?.forEach { elem -> xmlChildren.add(elem.toXmlElement(QName("urn:hl7-org:elm:r1", "include"), false, namespaces, defaultNamespaces)) }
    _codeFilter?.forEach { elem -> xmlChildren.add(elem.toXmlElement(QName("urn:hl7-org:elm:r1", "codeFilter"), false, namespaces, defaultNamespaces)) }
    _dateFilter?.forEach { elem -> xmlChildren.add(elem.toXmlElement(QName("urn:hl7-org:elm:r1", "dateFilter"), false, namespaces, defaultNamespaces)) }
    _otherFilter?.forEach { elem -> xmlChildren.add(elem.toXmlElement(QName("urn:hl7-org:elm:r1", "otherFilter"), false, namespaces, defaultNamespaces)) }

    // The element's own tag name is converted last, using the same maps as its attributes.
    return XmlNode.Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        xmlAttributes,
        xmlChildren)
}

////////////////////////////////////////////////////////////////////////
fun Retrieve.Companion.fromJsonObject(jsonObject: JsonObject): Retrieve {
    jsonObject["type"]?.let {
            jsonElement ->
        if (jsonElement is JsonPrimitive && jsonElement.isString) {
        }
    }

    // Scalars, nested objects and arrays are each read independently; a key that is missing or has
    // the wrong shape leaves the field at its constructor value.
    val element = Retrieve()
    // JsonNull is itself a JsonPrimitive, and its content is the text "null". The extra check
    // keeps a JSON null from being stored as that four-letter string. A non-string primitive is
    // stored as its text, so 5 becomes "5".
    jsonObject["localId"]?.let { if (it is JsonPrimitive && it !is JsonNull) element.localId = it.content }
    jsonObject["locator"]?.let { if (it is JsonPrimitive && it !is JsonNull) element.locator = it.content }
    // The string is parsed with jsonStringToQName; the writer produces it with QName.toString,
    // which gives the "{namespace}local" form.
    jsonObject["resultTypeName"]?.let { if (it is JsonPrimitive && it !is JsonNull) element.resultTypeName = jsonStringToQName(it.content) }
    jsonObject["dataType"]?.let { if (it is JsonPrimitive && it !is JsonNull) element.dataType = jsonStringToQName(it.content) }
    jsonObject["templateId"]?.let { if (it is JsonPrimitive && it !is JsonNull) element.templateId = it.content }
    jsonObject["idProperty"]?.let { if (it is JsonPrimitive && it !is JsonNull) element.idProperty = it.content }
    jsonObject["idSearch"]?.let { if (it is JsonPrimitive && it !is JsonNull) element.idSearch = it.content }
    jsonObject["contextProperty"]?.let { if (it is JsonPrimitive && it !is JsonNull) element.contextProperty = it.content }
    jsonObject["contextSearch"]?.let { if (it is JsonPrimitive && it !is JsonNull) element.contextSearch = it.content }
    jsonObject["codeProperty"]?.let { if (it is JsonPrimitive && it !is JsonNull) element.codeProperty = it.content }
    jsonObject["codeSearch"]?.let { if (it is JsonPrimitive && it !is JsonNull) element.codeSearch = it.content }
    jsonObject["codeComparator"]?.let { if (it is JsonPrimitive && it !is JsonNull) element.codeComparator = it.content }
    jsonObject["valueSetProperty"]?.let { if (it is JsonPrimitive && it !is JsonNull) element.valueSetProperty = it.content }
    jsonObject["dateProperty"]?.let { if (it is JsonPrimitive && it !is JsonNull) element.dateProperty = it.content }
    jsonObject["dateLowProperty"]?.let { if (it is JsonPrimitive && it !is JsonNull) element.dateLowProperty = it.content }
    jsonObject["dateHighProperty"]?.let { if (it is JsonPrimitive && it !is JsonNull) element.dateHighProperty = it.content }
    jsonObject["dateSearch"]?.let { if (it is JsonPrimitive && it !is JsonNull) element.dateSearch = it.content }
    jsonObject["includedIn"]?.let { if (it is JsonPrimitive && it !is JsonNull) element.includedIn = it.content }
    // A value that is not an array is ignored, and so is any item in it that is not an object; the
    // remaining items are appended in array order.
    jsonObject["annotation"]?.let { if (it is JsonArray) it.forEach { e -> if (e is JsonObject) element.annotation.add(CqlToElmBase.fromJsonObject(e)) } }
    // A value that is not an object, including JSON null, leaves the field unset.
    jsonObject["resultTypeSpecifier"]?.let { if (it is JsonObject) element.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it) }
    jsonObject["id"]?.let { if (it is JsonObject) element.id = Expression.fromJsonObject(it) }
    jsonObject["codes"]?.let { if (it is JsonObject) element.codes = Expression.fromJsonObject(it) }
    jsonObject["dateRange"]?.let { if (it is JsonObject) element.dateRange = Expression.fromJsonObject(it) }
    jsonObject["context"]?.let { if (it is JsonObject) element.context = Expression.fromJsonObject(it) }
    // The include and filter arrays are read the same way as annotation: non-object items are
    // skipped and the others are appended in order.
    jsonObject["include"]?.let { if (it is JsonArray) it.forEach { e -> if (e is JsonObject) element.include.add(IncludeElement.fromJsonObject(e)) } }
    jsonObject["codeFilter"]?.let { if (it is JsonArray) it.forEach { e -> if (e is JsonObject) element.codeFilter.add(CodeFilterElement.fromJsonObject(e)) } }
    jsonObject["dateFilter"]?.let { if (it is JsonArray) it.forEach { e -> if (e is JsonObject) element.dateFilter.add(DateFilterElement.fromJsonObject(e)) } }
    jsonObject["otherFilter"]?.let { if (it is JsonArray) it.forEach { e -> if (e is JsonObject) element.otherFilter.add(OtherFilterElement.fromJsonObject(e)) } }
    return element
}

/**
 * withType adds "type": "Retrieve"; nested values are always written with false, so only the
 * outermost call can add the marker.
 */
fun Retrieve.toJsonObject(withType: Boolean): JsonObject {
    // Three maps are joined with plus: the optional type entry, the scalar fields, and the nested
    // values. Null scalars and null single objects are dropped by mapNotNull. The five list fields
    // are always present, even when empty, because a null or empty list still becomes a JsonArray.
    // So a Retrieve with no filters yields "codeFilter": [], whereas the XML writer emits nothing
    // for it.
    return JsonObject(mapOf<String, JsonElement>().plus(
        (if (withType) mapOf<String, JsonElement>(
            "type" to JsonPrimitive("Retrieve")
        ) else mapOf<String, JsonElement>()
            ).plus(
                listOf(
                    "localId" to localId?.let { JsonPrimitive(it) },
                    "locator" to locator?.let { JsonPrimitive(it) },
                    "resultTypeName" to resultTypeName?.let { JsonPrimitive(it.toString()) },
                    "dataType" to dataType?.let { JsonPrimitive(it.toString()) },
                    "templateId" to templateId?.let { JsonPrimitive(it) },
                    "idProperty" to idProperty?.let { JsonPrimitive(it) },
                    "idSearch" to idSearch?.let { JsonPrimitive(it) },
                    "contextProperty" to contextProperty?.let { JsonPrimitive(it) },
                    "contextSearch" to contextSearch?.let { JsonPrimitive(it) },
                    "codeProperty" to codeProperty?.let { JsonPrimitive(it) },
                    "codeSearch" to codeSearch?.let { JsonPrimitive(it) },
                    "codeComparator" to codeComparator?.let { JsonPrimitive(it) },
                    "valueSetProperty" to valueSetProperty?.let { JsonPrimitive(it) },
                    "dateProperty" to dateProperty?.let { JsonPrimitive(it) },
                    "dateLowProperty" to dateLowProperty?.let { JsonPrimitive(it) },
                    "dateHighProperty" to dateHighProperty?.let { JsonPrimitive(it) },
                    "dateSearch" to dateSearch?.let { JsonPrimitive(it) },
                    "includedIn" to includedIn?.let { JsonPrimitive(it) }
                )
                    .mapNotNull { (key, value) -> value?.let { key to it } }
                    .toMap()
            ).plus(
                listOf<Pair<String, JsonElement?>>(
                    "annotation" to JsonArray(_annotation?.map { it.toJsonObject(false) } ?: listOf()),
                    "resultTypeSpecifier" to resultTypeSpecifier?.toJsonObject(false),
                    "id" to id?.toJsonObject(false),
                    "codes" to codes?.toJsonObject(false),
                    "dateRange" to dateRange?.toJsonObject(false),
                    "context" to context?.toJsonObject(false),
                    "include" to JsonArray(_include?.map { it.toJsonObject(false) } ?: listOf()),
                    "codeFilter" to JsonArray(_codeFilter?.map { it.toJsonObject(false) } ?: listOf()),
                    "dateFilter" to JsonArray(_dateFilter?.map { it.toJsonObject(false) } ?: listOf()),
                    "otherFilter" to JsonArray(_otherFilter?.map { it.toJsonObject(false) } ?: listOf())
                )
                    .mapNotNull { (key, value) -> value?.let { key to it } }
            )
    ))
}
