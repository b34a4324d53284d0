/*
 * Converts a Product to and from an XML element tree and a JSON object, in both directions.
 * Reading creates an empty Product and copies the scalar attributes or keys into it. It then hands
 * each nested part to the matching CqlToElmBase, TypeSpecifier or Expression converter. Writing
 * does the reverse, emitting optional values only when they are set and nesting children in a
 * fixed order. The XML pair threads namespace maps through every nested call, so prefixes resolve
 * against the declarations in scope at each element.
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
import kotlin.collections.List

/**
 * Own xmlns declarations are keyed by prefix, with a bare xmlns under the empty key; for example
 * xmlns:elm="urn:hl7-org:elm:r1" becomes elm to urn:hl7-org:elm:r1. An absent attribute or child
 * leaves the field at its default.
 */
public fun Product.Companion.fromXmlElement(
    xmlElement: XmlNode.Element,
    namespacesFromParent: Map<String, String>
): Product {
    // Namespace declarations on this element override those inherited from the parent
    val namespaces = namespacesFromParent + (
            xmlElement.attributes
                .filterKeys { it == "xmlns" || it.startsWith("xmlns:") }
                .mapKeys { it.key.substringAfter(":", "") }
        )

    // The xsi:type attribute is looked up but not used
    val xsiType =
        namespaces.entries
            .firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }
            ?.key
            ?.let { xmlElement.attributes["$it:type"] }

    val result = Product()

    xmlElement.attributes["localId"]?.let { result.localId = it }

    xmlElement.attributes["locator"]?.let { result.locator = it }

    xmlElement.attributes["resultTypeName"]?.let {
        // The attribute holds a prefixed name, so the merged namespace map is needed to turn the
        // prefix into a namespace URI.
        result.resultTypeName = xmlAttributeValueToQName(it, namespaces)
    }

    xmlElement.attributes["path"]?.let { result.path = it }

    // Only element children are examined, and their tags are resolved to qualified names, so the
    // choice of prefix does not matter. Children in another namespace or with another local name
    // fall through to the empty branch and are dropped. Repeated annotation or signature elements
    // accumulate, while a repeated resultTypeSpecifier or source replaces the earlier one.
    xmlElement.children.filterIsInstance<XmlNode.Element>().forEach { child ->
        when (xmlAttributeValueToQName(child.tagName, namespaces)) {

            QName("urn:hl7-org:elm:r1", "annotation") ->
                result.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))

            QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") ->
                result.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)

            QName("urn:hl7-org:elm:r1", "signature") ->
                result.signature.add(TypeSpecifier.fromXmlElement(child, namespaces))

            QName("urn:hl7-org:elm:r1", "source") ->
                result.source = Expression.fromXmlElement(child, namespaces)

            else -> {}
        }
    }

    return result
}

/**
 * When withXsiType is set, an xsi:type attribute naming Product is added, with both names prefixed
 * through namespaces and defaultNamespaces. Nested children are written without xsi:type.
 */
public fun Product.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element {
    // The child nodes of the Product are: annotation, resultTypeSpecifier, signature, source
    val attributes = buildMap<String, String> {
        if (withXsiType) {
            put(
                qNameToXmlAttributeValue(
                    QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
                    namespaces,
                    defaultNamespaces
                ),
                qNameToXmlAttributeValue(
                    QName("urn:hl7-org:elm:r1", "Product"),
                    namespaces,
                    defaultNamespaces
                )
            )
        }

        localId?.let {
            put("localId", it)
        }

        locator?.let {
            put("locator", it)
        }

        resultTypeName?.let {
            put("resultTypeName", qNameToXmlAttributeValue(it, namespaces, defaultNamespaces))
        }

        path?.let {
            put("path", it)
        }

    }

    val childElements: List<XmlNode> = buildList {
        // Reads the backing fields directly; a null list emits no annotation elements at all.
        this@toXmlElement._annotation?.forEach {
            add(
                it.toXmlElement(
                    QName("urn:hl7-org:elm:r1", "annotation"),
                    false,
                    namespaces,
                    defaultNamespaces
                )
            )
        }

        resultTypeSpecifier?.let {
            add(
                it.toXmlElement(
                    QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"),
                    false,
                    namespaces,
                    defaultNamespaces
                )
            )
        }

        this@toXmlElement._signature?.forEach {
            add(
                it.toXmlElement(
                    QName("urn:hl7-org:elm:r1", "signature"),
                    false,
                    namespaces,
                    defaultNamespaces
                )
            )
        }

        source?.let {
            add(
                it.toXmlElement(
                    QName("urn:hl7-org:elm:r1", "source"),
                    false,
                    namespaces,
                    defaultNamespaces
                )
            )
        }

    }

    // The element's own tag is prefixed with the same maps that were used for its attributes and
    // children.
    return XmlNode.Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes,
        childElements
    )
}

/**
 * A scalar field is set only when its value is a non-null JSON primitive, and that primitive's
 * content is taken as text, so the number 5 becomes "5". Values of the wrong shape, including
 * non-object entries inside the arrays, are skipped without error.
 */
public fun Product.Companion.fromJsonObject(jsonObject: JsonObject): Product {
    // The type property is checked but not used
    jsonObject["type"]?.let {
        if (it is JsonPrimitive && it.isString) {
        }
    }

    val result = Product()

    jsonObject["localId"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            result.localId = it.content
        }
    }

    jsonObject["locator"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            result.locator = it.content
        }
    }

    jsonObject["resultTypeName"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            // The writer stores this value as QName.toString, which has the form
            // {namespaceURI}localPart, so the string carries no prefix and needs no namespace map.
            result.resultTypeName = jsonStringToQName(it.content)
        }
    }

    jsonObject["path"]?.let {
        if (it is JsonPrimitive && it !is JsonNull) {
            result.path = it.content
        }
    }

    jsonObject["annotation"]?.let {
        if (it is JsonArray) {
            it.forEach { childElement ->
                if (childElement is JsonObject) {
                    result.annotation.add(CqlToElmBase.fromJsonObject(childElement))
                }
            }
        }
    }

    jsonObject["resultTypeSpecifier"]?.let {
        if (it is JsonObject) {
            result.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
        }
    }

    jsonObject["signature"]?.let {
        if (it is JsonArray) {
            it.forEach { childElement ->
                if (childElement is JsonObject) {
                    result.signature.add(TypeSpecifier.fromJsonObject(childElement))
                }
            }
        }
    }

    jsonObject["source"]?.let {
        if (it is JsonObject) {
            result.source = Expression.fromJsonObject(it)
        }
    }

    return result
}

/**
 * The annotation and signature keys are always written, as an empty array when the backing field
 * is null. Other keys are omitted when their value is null, and nested objects are written without
 * a type key.
 */
public fun Product.toJsonObject(withType: Boolean): JsonObject {
    // The child nodes of the Product are: annotation, resultTypeSpecifier, signature, source
    return JsonObject(
        buildMap<String, JsonElement> {
            if (withType) {
                put("type", JsonPrimitive("Product"))
            }

            localId?.let {
                put("localId", JsonPrimitive(it))
            }

            locator?.let {
                put("locator", JsonPrimitive(it))
            }

            resultTypeName?.let {
                put("resultTypeName", JsonPrimitive(it.toString()))
            }

            path?.let {
                put("path", JsonPrimitive(it))
            }

            put("annotation",
                JsonArray(
                    this@toJsonObject._annotation?.map {
                        it.toJsonObject(withType = false)
                    } ?: listOf()
                )
            )

            resultTypeSpecifier?.let {
                put("resultTypeSpecifier", it.toJsonObject(withType = false))
            }

            put("signature",
                JsonArray(
                    this@toJsonObject._signature?.map {
                        it.toJsonObject(withType = false)
                    } ?: listOf()
                )
            )

            source?.let {
                put("source", it.toJsonObject(withType = false))
            }

        }
    )
}
