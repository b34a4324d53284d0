/*
 * Converts a ToInteger to and from an XmlNode element tree and a kotlinx JsonObject, through four
 * extension functions on the type and its companion. The XML reader first merges namespace
 * declarations and then uses that map to resolve qualified names in attributes and child tag
 * names. Child elements go to the matching fromXmlElement of the annotation, TypeSpecifier or
 * Expression types. The XML and JSON writers emit the same fields in a fixed order and call the
 * nested types' writers without a type marker.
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

fun ToInteger.Companion.fromXmlElement(
        xmlElement: XmlNode.Element,
        namespacesFromParent: Map<String, String>
): ToInteger {
    // Namespace declarations on this element override those inherited from the parent.
    val namespaces = namespacesFromParent.plus(
            xmlElement.attributes
                    .filter {
                        it.key == "xmlns" || it.key.startsWith("xmlns:")
                    }
                    .mapKeys {
                        // Keeps only the prefix as the key, so "xmlns" maps to "" (the default
                        // namespace) and "xmlns:a" maps to "a".
                        it.key.substringAfter(":", "")
                    }
    )
    
    run {
        // The xsi:type attribute is looked up but not acted on.
        val instanceNsPrefix = namespaces.entries.firstOrNull {it.value == "http://www.w3.org/2001/XMLSchema-instance"}?.key
        if (instanceNsPrefix != null) {
            xmlElement.attributes["${instanceNsPrefix}:type"]
        }
    }

    val retval = ToInteger()

    xmlElement.attributes["localId"]?.let {
        retval.localId = it
    }


    xmlElement.attributes["locator"]?.let {
        retval.locator = it
    }


    xmlElement.attributes["resultTypeName"]?.let {
        // The prefix in the attribute value is resolved against the merged map, so this lookup
        // must come after the namespace merge above.
        retval.resultTypeName = xmlAttributeValueToQName(it, namespaces)
    }


    // Only element children are read, and tags that match none of the four names are skipped.
    // Repeated annotation or signature tags append in document order, while a repeated
    // resultTypeSpecifier or operand overwrites the earlier one.
    xmlElement.children.forEach {
        if (it is XmlNode.Element) {
            when (xmlAttributeValueToQName(it.tagName, namespaces)) {
                QName("urn:hl7-org:elm:r1", "annotation") -> {
                    retval.annotation.add(CqlToElmBase.fromXmlElement(it, namespaces))
                }
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> {
                    retval.resultTypeSpecifier = org.hl7.elm.r1.TypeSpecifier.fromXmlElement(it, namespaces)
                }
                QName("urn:hl7-org:elm:r1", "signature") -> {
                    retval.signature.add(org.hl7.elm.r1.TypeSpecifier.fromXmlElement(it, namespaces))
                }
                QName("urn:hl7-org:elm:r1", "operand") -> {
                    retval.operand = org.hl7.elm.r1.Expression.fromXmlElement(it, namespaces)
                }
            }
        }
    }


    return retval
}

fun ToInteger.toXmlElement(
        tagName: QName,
        withXsiType: Boolean,
        namespaces: Map<String, String>,
        defaultNamespaces: Map<String, String>): XmlNode.Element {

    val attributes: MutableMap<String, String> = mutableMapOf()

    // When set, the element carries an xsi:type attribute naming ToInteger, and both its name and
    // value are written through the namespace and default-namespace maps.
    if (withXsiType) {
        attributes.put(
                qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces),
                qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "ToInteger"), namespaces, defaultNamespaces)
        )
    }


    this.localId?.let {
        attributes.set("localId", it)
    }


    this.locator?.let {
        attributes.set("locator", it)
    }


    this.resultTypeName?.let {
        attributes.set("resultTypeName", qNameToXmlAttributeValue(it, namespaces, defaultNamespaces))
    }



    // Children are appended in the order annotation, resultTypeSpecifier, signature, operand,
    // which matches the order the reader accepts them in.
    val childNodes: MutableList<XmlNode> = mutableListOf()


    // A null backing list writes no annotation elements, and each nested element is written with
    // withXsiType false.
    this._annotation?.forEach { _annotation ->
        (_annotation as CqlToElmBase).toXmlElement(
                QName("urn:hl7-org:elm:r1", "annotation"),
                false,
                namespaces,
                defaultNamespaces
        ).let {
            childNodes.add(it)
        }
    }


    // The single value is wrapped in a one-item list so it goes through the same write-and-add
    // step as the list fields.
    this.resultTypeSpecifier?.let { _resultTypeSpecifier ->
        listOf(_resultTypeSpecifier).forEach { _resultTypeSpecifier ->
            (_resultTypeSpecifier as TypeSpecifier).toXmlElement(
                    QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"),
                    false,
                    namespaces,
                    defaultNamespaces
            ).let {
                childNodes.add(it)
            }
        }
    }


    this._signature?.forEach { _signature ->
        (_signature as TypeSpecifier).toXmlElement(
                QName("urn:hl7-org:elm:r1", "signature"),
                false,
                namespaces,
                defaultNamespaces
        ).let {
            childNodes.add(it)
        }
    }


    this.operand?.let { _operand ->
        listOf(_operand).forEach { _operand ->
            (_operand as Expression).toXmlElement(
                    QName("urn:hl7-org:elm:r1", "operand"),
                    false,
                    namespaces,
                    defaultNamespaces
            ).let {
                childNodes.add(it)
            }
        }
    }

    // The element's own tag name is turned into a prefixed string with the same maps as its
    // attributes.
    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, childNodes)
}
/**
 * Translates a JsonObject to the Kotlin type.
 * `jsonObject` is what you get with `Json.parseToJsonElement("""...""").jsonObject`.
 */
fun ToInteger.Companion.fromJsonObject(jsonObject: JsonObject): ToInteger {
    // The type field is read but not checked.
    jsonObject.get("type")

    val retval = ToInteger()

    (jsonObject.get("localId") as? JsonPrimitive)?.let {
        // JsonNull is itself a JsonPrimitive, so it passes the cast above, and this check is what
        // leaves the field unset for an explicit null. A number or boolean is stored as its text
        // content.
        if (it !is JsonNull) {
            retval.localId = it.content
        }
    }


    (jsonObject.get("locator") as? JsonPrimitive)?.let {
        if (it !is JsonNull) {
            retval.locator = it.content
        }
    }


    (jsonObject.get("resultTypeName") as? JsonPrimitive)?.let {
        if (it !is JsonNull) {
            // The string is parsed back into a QName, which pairs with the writer below storing
            // QName.toString().
            retval.resultTypeName = jsonStringToQName(it.content)
        }
    }


    (jsonObject.get("annotation") as? JsonArray)?.forEach {
        // Each array item is wrapped and checked on its own, so items that are not objects are
        // dropped and the rest are kept in order.
        listOf(it).forEach {
            if (it is JsonObject) {
                retval.annotation.add(CqlToElmBase.fromJsonObject(it))
            }
        }
    }


    (jsonObject.get("resultTypeSpecifier") as? JsonObject)?.let {
        listOf(it).forEach {
            retval.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
        }
    }


    (jsonObject.get("signature") as? JsonArray)?.forEach {
        listOf(it).forEach {
            if (it is JsonObject) {
                retval.signature.add(TypeSpecifier.fromJsonObject(it))
            }
        }
    }


    (jsonObject.get("operand") as? JsonObject)?.let {
        listOf(it).forEach {
            retval.operand = Expression.fromJsonObject(it)
        }
    }


    return retval
}

/**
 * Translates this Kotlin type into a JsonObject.
 */
fun ToInteger.toJsonObject(withType: Boolean): JsonObject {
    val m = mutableMapOf<String, JsonElement>()
    // The type tag is added only when the caller asks for it, and nested values below always pass
    // false.
    if (withType) {
        m.set("type", JsonPrimitive("ToInteger"))
    }

    this.localId?.let { localId ->
        m.set("localId", JsonPrimitive(localId))
    }


    this.locator?.let { locator ->
        m.set("locator", JsonPrimitive(locator))
    }


    this.resultTypeName?.let { resultTypeName ->
        m.set("resultTypeName", JsonPrimitive(resultTypeName.toString()))
    }


    // The annotation key is always present, written as an empty array when the backing list is
    // null.
    m.set(
            "annotation",
            JsonArray(
                    _annotation?.map{ value ->
                        value.toJsonObject(false)
                    } ?: listOf()
            )
    )


    this.resultTypeSpecifier?.let { resultTypeSpecifier ->
        m.set("resultTypeSpecifier", (resultTypeSpecifier as TypeSpecifier).toJsonObject(false))
    }


    // Like annotation, signature is always written, as [] when there are no entries.
    m.set(
            "signature",
            JsonArray(
                    _signature?.map{ value ->
                        value.toJsonObject(false)
                    } ?: listOf()
            )
    )


    // The operand key is omitted entirely when operand is null, unlike the array fields above.
    this.operand?.let { operand ->
        m.set("operand", (operand as Expression).toJsonObject(false))
    }

    return JsonObject(m)
}
