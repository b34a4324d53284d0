/*
 * Models a single-operand ELM expression node and converts it to and from XML nodes and JSON
 * objects. The XML reader merges the element's own namespace declarations over those from its
 * parent. It then copies localId, locator and resultTypeName from attributes, and routes child
 * elements by namespace-qualified tag into annotation, resultTypeSpecifier, signature and operand.
 * The writers emit the same fields in the same order, and each nested value is converted by its
 * own type's functions without a type tag.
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
import kotlin.collections.List
import org.cqframework.cql.shared.JsOnlyExport

/**
 * SingletonFrom adds no state of its own. The overrides only narrow the return type so that
 * chained with* calls keep the SingletonFrom type.
 */
@JsOnlyExport
open class SingletonFrom : UnaryExpression() {

    /**
     * Assigns in place and returns the same instance, so chained setters need no cast.
     */
    override fun withLocalId(value: String?): SingletonFrom {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): SingletonFrom {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): SingletonFrom {
        this.resultTypeName = value
        return this
    }

    /**
     * toMutableList builds a new list, so later changes to the caller's list do not reach this
     * node.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): SingletonFrom {
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): SingletonFrom {
        this.resultTypeSpecifier = value
        return this
    }

    /**
     * Like withAnnotation, this copies the list instead of keeping the caller's.
     */
    override fun withSignature(values: List<TypeSpecifier>): SingletonFrom {
        this.signature = values.toMutableList()
        return this
    }

    override fun withOperand(value: Expression?): SingletonFrom {
        this.operand = value
        return this
    }

    /**
     * Equal only when the other object is also a SingletonFrom and the inherited fields compare
     * equal through super.equals.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is SingletonFrom) return false
        if (!super.equals(other)) return false
        return true
    }

    /**
     * Returns the superclass hash unchanged, which keeps it consistent with equals because no
     * fields are added here.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        return result
    }

    companion object {}
}

fun SingletonFrom.Companion.fromXmlElement(xmlElement: org.cqframework.cql.shared.serializing.XmlNode.Element, namespacesFromParent: Map<kotlin.String, kotlin.String>): SingletonFrom {
    // Turns xmlns declarations into a prefix-to-URI map: "xmlns" has no colon, so substringAfter
    // yields "" as its key, and "xmlns:a" yields "a".
    val namespacesFromElement = xmlElement.attributes.filter {
        it.key == "xmlns" || it.key.startsWith("xmlns:")
    }.map {
        Pair(it.key.substringAfter(":", ""), it.value)
    }.toMap()

    // With map plus, the element's own bindings replace the parent's for the same prefix, so the
    // nearest declaration wins.
    val namespaces = namespacesFromParent + namespacesFromElement

    val xsiTypeAttribute = namespaces.entries.firstOrNull {
        it.value == "http://www.w3.org/2001/XMLSchema-instance"
    }?.key?.let {
        xmlElement.attributes["$it:type"]
    }

    
    
    val result = SingletonFrom().apply {
        
        xmlElement.attributes["localId"]?.let {
            this.localId = it 
        }

        xmlElement.attributes["locator"]?.let {
            this.locator = it 
        }

        // The value is resolved against the merged map, so a prefix declared on this same element
        // still resolves.
        xmlElement.attributes["resultTypeName"]?.let {
            this.resultTypeName = xmlAttributeValueToQName(it, namespaces) 
        }
        
        
        // Only element children are read and unknown tags are skipped. Tags are compared as
        // QNames, so only the namespace URI matters, not the prefix. Repeated annotation or
        // signature children are appended in document order, while a repeated resultTypeSpecifier
        // or operand keeps only the last one.
        xmlElement.children.forEach {child ->
            if (child is XmlNode.Element) {
                val tagName = xmlAttributeValueToQName(child.tagName, namespaces) 

                 

                if (tagName == QName("urn:hl7-org:elm:r1", "annotation")) {
                    this.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces)) 
                }

                if (tagName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
                    this.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces) 
                }

                if (tagName == QName("urn:hl7-org:elm:r1", "signature")) {
                    this.signature.add(TypeSpecifier.fromXmlElement(child, namespaces)) 
                }

                if (tagName == QName("urn:hl7-org:elm:r1", "operand")) {
                    this.operand = Expression.fromXmlElement(child, namespaces) 
                }

            }
        }
    }
    
    return result
}

/**
 * withXsiType adds an xsi:type attribute naming SingletonFrom, and the two namespace maps are
 * handed to qNameToXmlAttributeValue for every qualified name written.
 */
fun SingletonFrom.toXmlElement(tagName: QName, withXsiType: kotlin.Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    val attributes = mutableMapOf<String, String>()

    if (withXsiType) {
        attributes[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = 
            qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "SingletonFrom"), namespaces, defaultNamespaces) 
    }

    
    this.localId?.let {
        attributes["localId"] = it 
    }

    
    this.locator?.let {
        attributes["locator"] = it 
    }

    this.resultTypeName?.let {
        attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) 
    }

    // Children are written as annotation, resultTypeSpecifier, signature, then operand, and each
    // is passed false so nested elements carry no xsi:type.
    val children = mutableListOf<XmlNode>()

    // When _annotation is null, no annotation children are written; the same holds for _signature
    // below.
    this._annotation?.forEach {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces) ) 
    }

    this.resultTypeSpecifier?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
    }

    this._signature?.forEach {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces) ) 
    }

    this.operand?.let {
        children.add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces))
    }

    

    return XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
}

/**
 * Absent keys leave the defaults in place, and a value of the wrong JSON kind is ignored rather
 * than rejected.
 */
fun SingletonFrom.Companion.fromJsonObject(jsonObject: JsonObject): SingletonFrom {
    val typeElement = jsonObject["type"]
    val elementType: kotlin.String? = if (typeElement != null) {
        if (typeElement is JsonPrimitive && typeElement.isString) {
            typeElement.content
        }
        else {
            null
        }
    }
    else {
        null
    }

    val result = SingletonFrom().apply {
        val localIdElement = jsonObject["localId"];
        if (localIdElement != null) {
                // JsonNull is itself a JsonPrimitive, so the explicit check is what keeps null
                // out. Numbers or booleans are kept as text, so 5 becomes "5".
                if (localIdElement is JsonPrimitive && localIdElement != JsonNull) {
                    this.localId = localIdElement.content
                }
        }

        val locatorElement = jsonObject["locator"];
        if (locatorElement != null) {
                if (locatorElement is JsonPrimitive && locatorElement != JsonNull) {
                    this.locator = locatorElement.content
                }
        }

        val resultTypeNameElement = jsonObject["resultTypeName"];
        if (resultTypeNameElement != null) {
                if (resultTypeNameElement is JsonPrimitive && resultTypeNameElement != JsonNull) {
                    this.resultTypeName = jsonStringToQName(resultTypeNameElement.content) 
                }
        }

        // A non-array value is ignored, and entries that are not objects are skipped one by one.
        val annotationElement = jsonObject["annotation"]
        if (annotationElement != null) {
            if (annotationElement is JsonArray) {
                annotationElement.forEach {
                    if (it is JsonObject) {
                        this.annotation.add(CqlToElmBase.fromJsonObject(it))
                    }
                }
            }
        }

        val resultTypeSpecifierElement = jsonObject["resultTypeSpecifier"];
        if (resultTypeSpecifierElement != null) {
                if (resultTypeSpecifierElement is JsonObject) {
                    this.resultTypeSpecifier = TypeSpecifier.fromJsonObject(resultTypeSpecifierElement)
                }
        }

        val signatureElement = jsonObject["signature"]
        if (signatureElement != null) {
            if (signatureElement is JsonArray) {
                signatureElement.forEach {
                    if (it is JsonObject) {
                        this.signature.add(TypeSpecifier.fromJsonObject(it))
                    }
                }
            }
        }

        // Only an object is accepted, and Expression.fromJsonObject decides which concrete node it
        // builds.
        val operandElement = jsonObject["operand"];
        if (operandElement != null) {
                if (operandElement is JsonObject) {
                    this.operand = Expression.fromJsonObject(operandElement)
                }
        }

    }

    return result;
}

/**
 * withType adds "type": "SingletonFrom", and nested values are always written with false.
 */
fun SingletonFrom.toJsonObject(withType: kotlin.Boolean): JsonObject {
    val entries = mutableMapOf<String, JsonElement>()
    if (withType) {
        entries["type"] = JsonPrimitive("SingletonFrom")
    }

    
    this.localId?.let {
        entries["localId"] = JsonPrimitive(it) 
    }

    
    this.locator?.let {
        entries["locator"] = JsonPrimitive(it) 
    }

    this.resultTypeName?.let {
        // QName.toString gives the "{uri}local" form, so QName("urn:hl7-org:elm:r1", "Integer")
        // becomes "{urn:hl7-org:elm:r1}Integer", and a name with no namespace is just its local
        // part.
        entries["resultTypeName"] = JsonPrimitive(it.toString())
    }

    val annotationList: List<kotlinx.serialization.json.JsonElement> = this._annotation?.map {
        it.toJsonObject(false) 
    } ?: listOf()
    // The array is written even when empty, as [], unlike the XML output, which omits missing
    // children.
    entries["annotation"] = JsonArray(annotationList)

    this.resultTypeSpecifier?.let {
        entries["resultTypeSpecifier"] = it.toJsonObject(false) 
    }

    val signatureList: List<kotlinx.serialization.json.JsonElement> = this._signature?.map {
        it.toJsonObject(false) 
    } ?: listOf()
    entries["signature"] = JsonArray(signatureList)

    this.operand?.let {
        entries["operand"] = it.toJsonObject(false) 
    }

    return JsonObject(entries)
}
