/*
 * Converts a Distinct to and from an XML element tree and a JSON object, as extension functions on
 * Distinct and its companion. Each reader builds a new Distinct and sets only the attributes,
 * child elements or keys it recognizes. It hands nested annotations, type specifiers and the
 * operand to those types' own converters. Each writer emits localId, locator and resultTypeName,
 * then annotation, resultTypeSpecifier, signature and operand, in that fixed order. On the XML
 * path, the merged namespace map is passed into every nested call so child names resolve against
 * the enclosing scope.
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

fun Distinct.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Distinct {
    // Local xmlns declarations are merged over the parent's map. A bare "xmlns" key maps to the
    // empty prefix, because substringAfter(":", "") returns "" when there is no colon. Local
    // bindings win on a clash because the right-hand map of + takes precedence. For example, a
    // parent {"a"->"x"} plus xmlns:a="y" gives {"a"->"y"}.
    val namespaces = namespacesFromParent +
            xmlElement.attributes
                .filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
                .mapKeys { (key, _) -> key.substringAfter(":", "") }
    fun fromXmlAttr(attr: String): QName = xmlAttributeValueToQName(attr, namespaces)

    // If several prefixes are bound to the XSI namespace, only the first entry find returns is
    // used for the type lookup.
    namespaces.entries.find { (_, value) ->
        value == "http://www.w3.org/2001/XMLSchema-instance"
    }?.let { (prefix, _) ->
        xmlElement.attributes["$prefix:type"]
    }?.let { xsiType ->
        // Attribute value will be a QName; it is read but not used.
    }

    return Distinct().also { instance ->
            xmlElement.attributes["localId"]?.let { instance.localId = it }
            xmlElement.attributes["locator"]?.let { instance.locator = it }
            // resultTypeName is resolved to a QName through the prefix map, while localId and
            // locator are copied as raw strings.
            xmlElement.attributes["resultTypeName"]?.let { instance.resultTypeName = fromXmlAttr(it) }

        // Text and other non-element children are skipped. An element whose resolved name matches
        // none of the four cases falls through the when and is ignored. Repeated annotation or
        // signature elements accumulate in document order, while a repeated resultTypeSpecifier or
        // operand overwrites the earlier one, so the last wins.
        xmlElement.children.forEach { child ->

            if (child is XmlNode.Element) {
                with(child) {
                    // The tag name is resolved like an attribute value, so "elm:operand" and an
                    // unprefixed "operand" under a default namespace both match by namespace URI
                    // rather than by prefix.
                    fromXmlAttr(tagName).let { qName ->
                        when (qName) {

                            QName("urn:hl7-org:elm:r1",
                                "annotation") ->
instance.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
QName("urn:hl7-org:elm:r1",
                                "resultTypeSpecifier") ->instance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child,
                                    namespaces)
QName("urn:hl7-org:elm:r1",
                                "signature") ->
instance.signature.add(TypeSpecifier.fromXmlElement(child, namespaces))
// A Distinct holds a single operand, so this is an assignment rather than an add.
QName("urn:hl7-org:elm:r1",
                                "operand") ->instance.operand = Expression.fromXmlElement(child, namespaces)
						}
                    }
                }
            }
        }
        }
}

fun Distinct.toXmlElement(tagName: QName, withXsiType : Boolean, namespaces : Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {

    // With withXsiType set, the xsi:type attribute name and its "Distinct" value are both rendered
    // as prefixed strings through the same namespace maps used for every other QName.
    val xmlAttributes = mutableMapOf<String, String>().also { map ->
        if (withXsiType){
            map["${qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)}"] =
                qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Distinct"), namespaces, defaultNamespaces)
        }
        localId?.let{ map["localId"] = it }
        locator?.let{ map["locator"] = it }
        resultTypeName?.let{ map["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
    }

    // Nested children are always written with withXsiType false. A null _annotation or _signature
    // backing list yields no child elements.
    val xmlChildren = mutableListOf<XmlNode>().also { list ->
        _annotation?.forEach {  list.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)) }
        resultTypeSpecifier?.let{  list.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
        _signature?.forEach {  list.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces)) }
        operand?.let{  list.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces)) }
    }
    val xmlTagName = tagName
    // The tag QName is turned into its prefixed string form in the same way as attribute values.
    return XmlNode.Element(
        qNameToXmlAttributeValue(xmlTagName, namespaces, defaultNamespaces),
        xmlAttributes,
        xmlChildren)
}

fun Distinct.Companion.fromJsonObject(jsonObject: JsonObject): Distinct {
    // The "type" discriminator is not checked.
    if (jsonObject["type"] !is JsonPrimitive || (jsonObject["type"] as JsonPrimitive).isString.not()) {
    }
    return Distinct().also { instance ->
        jsonObject["localId"]?.let { (it as? JsonPrimitive)?.let{ if (it !is JsonNull) instance.localId = it.content } }
        jsonObject["locator"]?.let { (it as? JsonPrimitive)?.let{ if (it !is JsonNull) instance.locator = it.content } }
        // The QName is parsed from its string form by jsonStringToQName, the counterpart of the
        // string written in toJsonObject.
        jsonObject["resultTypeName"]?.let { (it as? JsonPrimitive)?.let{ if (it !is JsonNull) instance.resultTypeName = jsonStringToQName(it.content) } }
        // Array entries that are not JSON objects are skipped, and the remaining entries keep
        // their order.
        jsonObject["annotation"]?.let { (it as? JsonArray)?.let{ it.forEach { elem -> (elem as? JsonObject)?.let {  
  instance.annotation.add(CqlToElmBase.fromJsonObject(it)) }
} } }
        jsonObject["resultTypeSpecifier"]?.let { (it as? JsonObject)?.let{ instance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it) } }
        jsonObject["signature"]?.let { (it as? JsonArray)?.let{ it.forEach { elem -> (elem as? JsonObject)?.let {  
  instance.signature.add(TypeSpecifier.fromJsonObject(it)) }
} } }
        jsonObject["operand"]?.let { (it as? JsonObject)?.let{ instance.operand = Expression.fromJsonObject(it) } }
	}
}

/**
 * annotation and signature are always written, as empty arrays when null or empty. Other fields
 * are omitted when null, and nested values are written without a type key.
 */
fun Distinct.toJsonObject(withType : Boolean): JsonObject {

    return JsonObject(mutableMapOf<String, JsonElement>().also { map ->
        if (withType) map["type"] = JsonPrimitive("Distinct")
        localId?.let{ map["localId"] = JsonPrimitive(it) }
        locator?.let{ map["locator"] = JsonPrimitive(it) }
        // QName.toString yields "{namespaceURI}localPart", or just the local part when the
        // namespace is empty.
        resultTypeName?.let{ map["resultTypeName"] = JsonPrimitive("${it}") }
        map["annotation"] = JsonArray((_annotation?.let { it.map { it.toJsonObject(withType = false) }?: listOf() }?: listOf()))
        resultTypeSpecifier?.let{ map["resultTypeSpecifier"] = it.toJsonObject(withType = false) }
        map["signature"] = JsonArray((_signature?.let { it.map { it.toJsonObject(withType = false) }?: listOf() }?: listOf()))
        operand?.let{ map["operand"] = it.toJsonObject(withType = false) }
    })
}
