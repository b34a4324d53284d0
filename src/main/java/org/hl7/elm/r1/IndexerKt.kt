/*
 * Serializes Indexer nodes to and from the XmlNode.Element and JsonObject trees. An Indexer
 * carries localId, locator and resultTypeName as scalars, one optional resultTypeSpecifier, and
 * three lists: annotation, signature and operand. The XML reader first builds the merged namespace
 * scope, then fills the scalars from attributes. It then walks the child elements and dispatches
 * on their resolved QNames to the matching fromXmlElement of CqlToElmBase, TypeSpecifier or
 * Expression. The JSON reader looks each key up by name and accepts only the expected JSON shape
 * for it. Both writers skip null scalars, and the JSON writer always includes the three list keys.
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
 * Builds an Indexer from an ELM XML element. Namespace declarations on this element are layered over
 * the inherited ones, so child QNames resolve against the combined scope.
 */
fun Indexer.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Indexer  {
    // Destructures each attribute entry; "xmlns" becomes the empty prefix and "xmlns:p" becomes
    // "p".
    val namespaceOverrides = xmlElement.attributes.filter {(key, _) ->
        key == "xmlns" || key.startsWith("xmlns:")
    }.map {
        (key, value) ->
        key.substringAfter(":", "") to value
    }.toMap()
    // On a shared prefix the right-hand map wins, so declarations on this element take precedence
    // over inherited ones.
    val namespaces = namespacesFromParent + namespaceOverrides
    // Picks the first prefix bound to the XML Schema instance URI; that prefix plus ":type" names
    // the type attribute.
    val xsiTypePrefix = namespaces.entries.firstOrNull {
                it.value == "http://www.w3.org/2001/XMLSchema-instance"
    }?.key

    val xsiType = if (xsiTypePrefix != null) xmlElement.attributes["$xsiTypePrefix:type"] else null 


    // Inside apply, the local vals shadow the properties of the same name, so this. is needed to
    // assign the Indexer's fields rather than the locals.
    val instance = Indexer().apply {
        val localId = xmlElement.attributes["localId"]
        if (localId != null) {
            this.localId = localId
        }
        val locator = xmlElement.attributes["locator"]
        if (locator != null) {
            this.locator = locator
        }

        val resultTypeName = xmlElement.attributes["resultTypeName"]
        if (resultTypeName != null) {
            // The prefixed attribute text is resolved against the merged scope, not only the
            // parent's.
            this.resultTypeName = xmlAttributeValueToQName(resultTypeName, namespaces)
        }
    }

    // Text and other non-element children take the else branch and are ignored.
    for (element in xmlElement.children) {
        when (element) {
            is XmlNode.Element -> {
                // This when is a statement without an else, so elements with other names are
                // skipped. annotation, signature and operand append in document order, and a
                // repeated resultTypeSpecifier keeps the last one.
                when (xmlAttributeValueToQName(element.tagName, namespaces)) {
                    QName("urn:hl7-org:elm:r1", "annotation") -> instance.annotation.add(CqlToElmBase.fromXmlElement(element, namespaces))
                    QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> instance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(element, namespaces)
                    QName("urn:hl7-org:elm:r1", "signature") -> instance.signature.add(TypeSpecifier.fromXmlElement(element, namespaces))
                    QName("urn:hl7-org:elm:r1", "operand") -> instance.operand.add(Expression.fromXmlElement(element, namespaces))
                }
            }
            else -> {}
        }
    }

    return instance
}

/**
 * LinkedHashMap keeps attributes in insertion order: xsi:type when requested, then localId,
 * locator and resultTypeName.
 */
fun org.hl7.elm.r1.Indexer.toXmlElement(tagName: javax.xml.namespace.QName, withXsiType: Boolean, namespaces: kotlin.collections.Map<kotlin.String, kotlin.String>, defaultNamespaces: kotlin.collections.Map<kotlin.String, kotlin.String>): org.cqframework.cql.shared.serializing.XmlNode.Element {
    val attributes = LinkedHashMap<kotlin.String, kotlin.String>()
    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(javax.xml.namespace.QName("urn:hl7-org:elm:r1", "Indexer"), namespaces, defaultNamespaces)
    }

    // Copying the property into a local lets the null check smart-cast it, which Kotlin does not
    // allow on a mutable property read directly.
    val localId = this.localId
    if (localId != null) {
        attributes["localId"] = localId
    }
    val locator = this.locator
    if (locator != null) {
        attributes["locator"] = locator
    }

    val resultTypeName = this.resultTypeName
    if (resultTypeName != null) {
        attributes["resultTypeName"] = qNameToXmlAttributeValue(resultTypeName, namespaces, defaultNamespaces)
    }


    // Children go in the order annotation, resultTypeSpecifier, signature, operand, each under its
    // fixed ELM tag and without xsi:type; a null backing list adds nothing.
    val children = ArrayList<org.cqframework.cql.shared.serializing.XmlNode>()
    this._annotation?.let {
        for (element in it) {
            children.add(element.toXmlElement(javax.xml.namespace.QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
        }
    }
    this.resultTypeSpecifier?.let {
        children.add(it.toXmlElement(javax.xml.namespace.QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
    }
    this._signature?.let {
        for (element in it) {
            children.add(element.toXmlElement(javax.xml.namespace.QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces))
        }
    }
    this._operand?.let {
        for (element in it) {
            children.add(element.toXmlElement(javax.xml.namespace.QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces))
        }
    }

    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

/**
 * Returns the receiver of the apply block below, with every recognized key applied.
 */
fun Indexer.Companion.fromJsonObject(jsonObject: JsonObject): Indexer  {
    val type = jsonObject["type"]
    if (type != null) {
        when (type) {
            is kotlinx.serialization.json.JsonPrimitive -> {
               if (type.isString) {
                }
            }
            else -> {}
        }
    }

    // Each lookup keeps the JSON element in a local named like the property, so assignments to the
    // Indexer go through this.
    return Indexer().apply {
        val localId = jsonObject["localId"]
        if (localId != null) {
            when (localId) {
                is JsonPrimitive -> {
                    // JsonNull is a JsonPrimitive subtype, so this check keeps a JSON null from
                    // setting localId.
                    if (localId !is JsonNull) {
                        this.localId = localId.content
                    }
                }
                else -> {}
            }
        }
        val locator = jsonObject["locator"]
        if (locator != null) {
            when (locator) {
                is JsonPrimitive -> {
                    if (locator !is JsonNull) {
                        this.locator = locator.content
                    }
                }
                else -> {}
            }
        }

        val resultTypeName = jsonObject["resultTypeName"]
        if (resultTypeName != null) {
            when (resultTypeName) {
                is JsonPrimitive -> {
                    if (resultTypeName !is JsonNull) {
                        // jsonStringToQName turns the string into a QName; toJsonObject writes
                        // this field with QName.toString, which gives the
                        // "{namespaceURI}localPart" form.
                        this.resultTypeName = jsonStringToQName(resultTypeName.content)
                    }
                }
                else -> {}
            }
        }
        val annotation = jsonObject["annotation"]
        if (annotation != null) {
            when (annotation) {
                is JsonArray -> {
                    // Non-object entries are skipped: an array holding one object and the number 3
                    // yields one annotation.
                    for (element in annotation) {
                        when (element) {
                            is JsonObject -> this.annotation.add(CqlToElmBase.fromJsonObject(element))
                            else -> {}
                        }
                    }
                }
                else -> {}
            }
        }
        val resultTypeSpecifier = jsonObject["resultTypeSpecifier"]
        if (resultTypeSpecifier != null) {
            when (resultTypeSpecifier) {
                is JsonObject -> {
                    // Only a JSON object is read; a null or any other value leaves
                    // resultTypeSpecifier unset.
                    this.resultTypeSpecifier = TypeSpecifier.fromJsonObject(resultTypeSpecifier)
                }
                else -> {}
            }
        }
        val signature = jsonObject["signature"]
        if (signature != null) {
            when (signature) {
                is JsonArray -> {
                    for (element in signature) {
                        when (element) {
                            is JsonObject -> this.signature.add(TypeSpecifier.fromJsonObject(element))
                            else -> {}
                        }
                    }
                }
                else -> {}
            }
        }
        val operand = jsonObject["operand"]
        if (operand != null) {
            when (operand) {
                is JsonArray -> {
                    // Operands are added in array order, matching the order in which toJsonObject
                    // writes them.
                    for (element in operand) {
                        when (element) {
                            is JsonObject -> this.operand.add(Expression.fromJsonObject(element))
                            else -> {}
                        }
                    }
                }
                else -> {}
            }
        }
    }
}

/**
 * LinkedHashMap keeps keys in the order added, and nested nodes are written with withType false.
 */
fun org.hl7.elm.r1.Indexer.toJsonObject(withType: Boolean): JsonObject {
    val entries = LinkedHashMap<String, JsonElement>()
    if (withType) {
        entries["type"] = kotlinx.serialization.json.JsonPrimitive("Indexer")
    }
    
    this.localId?.let {entries["localId"] = kotlinx.serialization.json.JsonPrimitive(it)}
    this.locator?.let {entries["locator"] = kotlinx.serialization.json.JsonPrimitive(it)}
    this.resultTypeName?.let {entries["resultTypeName"] = kotlinx.serialization.json.JsonPrimitive(it.toString())}
    // annotation, signature and operand are written even when empty: a null backing list becomes
    // [], so an Indexer without operands still yields "operand": [].
    entries["annotation"] = kotlinx.serialization.json.JsonArray(this._annotation?.map { element -> element.toJsonObject(false) } ?: emptyList())
    this.resultTypeSpecifier?.let {entries["resultTypeSpecifier"] = it.toJsonObject(false)}
    entries["signature"] = kotlinx.serialization.json.JsonArray(this._signature?.map { element -> element.toJsonObject(false) } ?: emptyList())
    entries["operand"] = kotlinx.serialization.json.JsonArray(this._operand?.map { element -> element.toJsonObject(false) } ?: emptyList())

    return kotlinx.serialization.json.JsonObject(entries)
}
