/*
 * Defines the ELM Log operator node as a BinaryExpression subclass and converts it to and from XML
 * nodes and JSON objects. The with-methods set a field and return the same instance typed as Log,
 * so calls can be chained. Both readers start from a fresh Log and fill in only the attributes and
 * children they find, skipping anything they do not recognise. Both writers emit fields in a fixed
 * order and pass false for the type flag to nested elements, so only the outermost call decides
 * whether a type marker is written. Equality and hashing add nothing to the superclass because the
 * class declares no fields of its own.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonArray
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
import org.cqframework.cql.shared.JsOnlyExport
import kotlin.collections.List

@JsOnlyExport
open class Log : org.hl7.elm.r1.BinaryExpression() {
  override fun withLocalId(value: String?): Log {
    this.localId = value
    return this
  }
  override fun withLocator(value: String?): Log {
    this.locator = value
    return this
  }
  override fun withResultTypeName(value: QName?): Log {
    this.resultTypeName = value
    return this
  }
  /**
   * Copies the given list into a new mutable list, so later changes to the caller's list do not
   * reach this node; withSignature and withOperand do the same.
   */
  override fun withAnnotation(values: List<CqlToElmBase>): Log {
    this.annotation = values.toMutableList()
    return this
  }
  override fun withResultTypeSpecifier(value: TypeSpecifier?): Log {
    this.resultTypeSpecifier = value
    return this
  }
  override fun withSignature(values: List<TypeSpecifier>): Log {
    this.signature = values.toMutableList()
    return this
  }
  override fun withOperand(values: List<Expression>): Log {
    this.operand = values.toMutableList()
    return this
  }
  /**
   * Any object that is not a Log, including a LowBoundary with identical fields, is unequal; for a
   * Log, the superclass comparison decides.
   */
  override fun equals(other: Any?): Boolean {
    if (other is Log) {
      if (!super.equals(other)) {
        return false
      }
      return true
    }
    return false
  }
  /**
   * Returns the superclass hash unchanged because the initial zero is overwritten, which keeps it
   * consistent with equals, since this class adds no fields.
   */
  override fun hashCode(): Int {
    var result = 0
    result = super.hashCode()
    return result
  }
  /**
   * The empty companion lets the readers below be declared as extensions on Log.Companion and
   * called as Log.fromXmlElement or Log.fromJsonObject.
   */
  companion object
}

fun Log.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Log {
    // Adds this element's own namespace declarations to the inherited map: a bare xmlns becomes
    // the empty-string prefix and xmlns:p becomes p. Because plus lets the right side win, a
    // prefix redeclared here overrides the parent's binding; for example, parent {"": A} with
    // xmlns:x="B" gives {"": A, x: B}.
    val namespaces = namespacesFromParent.plus(
        xmlElement.attributes
            .filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
            .mapKeys { it.key.substringAfter(":", "") }
    )
    // Finds whichever prefix is bound to the XML Schema instance namespace, or null if none is
    // declared.
    val schemaNamespacePrefix = namespaces.entries
        .find { it.value == "http://www.w3.org/2001/XMLSchema-instance" }
        ?.key
    val implicitType = schemaNamespacePrefix?.let {
        xmlElement.attributes["$it:type"]
    }

    return Log()
        .also { elm ->
            xmlElement.attributes["localId"]?.let { elm.localId = it }
            xmlElement.attributes["locator"]?.let { elm.locator = it }
            // Resolved against the merged map, so a prefix declared on this same element is
            // honoured.
            xmlElement.attributes["resultTypeName"]?.let { elm.resultTypeName = xmlAttributeValueToQName(it, namespaces) }
            xmlElement.children.forEach { child ->
                if (child is XmlNode.Element) {
                    // Each child element's tag is resolved to a qualified name and matched against
                    // the four ELM child names; text nodes and unrecognised elements are skipped
                    // without error.
                    when (xmlAttributeValueToQName(child.tagName, namespaces)) {
                        QName("urn:hl7-org:elm:r1", "annotation") -> {
                            // Repeated annotation, signature and operand elements are appended in
                            // document order, so two operand children read back as two operands in
                            // the same order.
                            elm.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
                        }
                        QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> {
                            // Only one resultTypeSpecifier is kept; if several appear, the last
                            // one overwrites the earlier ones.
                            elm.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
                        }
                        QName("urn:hl7-org:elm:r1", "signature") -> {
                            elm.signature.add(TypeSpecifier.fromXmlElement(child, namespaces))
                        }
                        QName("urn:hl7-org:elm:r1", "operand") -> {
                            elm.operand.add(Expression.fromXmlElement(child, namespaces))
                        }
                    }
                }
            }
        }
}

fun Log.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element =
    XmlNode.Element(
        tagName = qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        attributes = buildMap {
            // When requested, adds an xsi:type attribute naming Log; both the attribute name and
            // its value are prefixed according to the namespace maps.
            if (withXsiType) {
                put(
                    qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces),
                    qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Log"), namespaces, defaultNamespaces)
                )
            }
            // Null attributes are omitted entirely rather than written as empty values.
            localId?.let {
                put("localId", it)
            }
            locator?.let {
                put("locator", it)
            }
            resultTypeName?.let {
                put("resultTypeName", qNameToXmlAttributeValue(it, namespaces, defaultNamespaces))
            }
        },
        children = buildList {
            // Children are emitted in a fixed order: annotations, result type specifier,
            // signatures, operands. Each nested call passes false so no xsi:type is written for
            // them, and a null backing list produces no children.
            _annotation?.forEach {
                add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
            }
            resultTypeSpecifier?.let {
                add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces))
            }
            _signature?.forEach {
                add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces))
            }
            _operand?.forEach {
                add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces))
            }
        }
    )

fun Log.Companion.fromJsonObject(jsonObject: JsonObject): Log {
    val implicitType = jsonObject["type"]?.let {
        when (it) {
            is JsonPrimitive -> {
                if (it.isString) {
                    when (it.content) {
                        "Log" -> Log.Companion
                        else -> null
                    }
                } else null
            }
            else -> null
        }
    }

    return Log()
        .also { elm ->
            jsonObject["localId"]?.let { if (it is JsonPrimitive && it !is JsonNull) elm.localId = it.content }
            jsonObject["locator"]?.let { if (it is JsonPrimitive && it !is JsonNull) elm.locator = it.content }
            jsonObject["resultTypeName"]?.let {
                if (it is JsonPrimitive && it !is JsonNull) {
                    elm.resultTypeName = jsonStringToQName(it.content)
                }
            }
            jsonObject["annotation"]?.let {
                if (it is JsonArray) {
                    // Array entries that are not objects are skipped, so an array holding one
                    // object and the number 3 yields a single annotation.
                    it.forEach {
                        if (it is JsonObject) {
                            elm.annotation.add(CqlToElmBase.fromJsonObject(it))
                        }
                    }
                }
            }
            // A resultTypeSpecifier that is not a JSON object is ignored and the field stays
            // unset.
            jsonObject["resultTypeSpecifier"]?.let {
                if (it is JsonObject) {
                    elm.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it)
                }
            }
            jsonObject["signature"]?.let {
                if (it is JsonArray) {
                    it.forEach {
                        if (it is JsonObject) {
                            elm.signature.add(TypeSpecifier.fromJsonObject(it))
                        }
                    }
                }
            }
            jsonObject["operand"]?.let {
                if (it is JsonArray) {
                    it.forEach {
                        if (it is JsonObject) {
                            elm.operand.add(Expression.fromJsonObject(it))
                        }
                    }
                }
            }
        }
}

fun Log.toJsonObject(withType: Boolean): JsonObject =
    JsonObject(
        buildMap {
            if (withType) {
                // Nested objects are always serialized with false, so only the top-level node
                // carries its type name.
                put("type", JsonPrimitive("Log"))
            }
            localId?.let { put("localId", JsonPrimitive(it)) }
            locator?.let { put("locator", JsonPrimitive(it)) }
            // Uses QName.toString, which gives "{namespaceURI}localPart", or only the local part
            // when the namespace is empty.
            resultTypeName?.let { put("resultTypeName", JsonPrimitive(it.toString())) }
            // Unlike the scalar fields, the three list fields are always written, as an empty
            // array when the backing list is null, so the output always has annotation, signature
            // and operand keys.
            put("annotation", JsonArray(_annotation?.map { it.toJsonObject(false) } ?: emptyList()))
            resultTypeSpecifier?.let { put("resultTypeSpecifier", it.toJsonObject(false)) }
            put("signature", JsonArray(_signature?.map { it.toJsonObject(false) } ?: emptyList()))
            put("operand", JsonArray(_operand?.map { it.toJsonObject(false) } ?: emptyList()))
        }
    )
