/*
 * CodeDef is an ELM element that defines a code by name, id, display text, access level and a
 * reference to a code system, on top of the fields it inherits from Element. It converts to and
 * from XML nodes and JSON objects. Readers build an empty instance and fill it from attributes or
 * keys, then from nested elements or objects through each child type's own converter. Writers emit
 * only fields that are set. Equality and hashing combine the superclass result with the five
 * fields declared here.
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
public open class CodeDef : Element() {
    public var name: String? = null

    public var id: String? = null

    public var display: String? = null

    /**
     * Backing field for accessLevel, where null means no level was given; both writers read this
     * field, so an absent level stays absent after a round trip.
     */
    internal var _accessLevel: AccessModifier? = null

    /**
     * The getter never returns null, because an unset level reads as PUBLIC; assigning null clears
     * the level back to unset.
     */
    public var accessLevel: AccessModifier?
        get() = _accessLevel ?: AccessModifier.PUBLIC
        set(value) {
            _accessLevel = value
        }

    public var codeSystem: CodeSystemRef? = null

    /**
     * Each with-setter assigns one field and returns the same instance so calls can be chained.
     * The overrides narrow the return type to CodeDef.
     */
    public open fun withName(`value`: String?): CodeDef {
        this.name = `value`
        return this
    }

    public open fun withId(`value`: String?): CodeDef {
        this.id = `value`
        return this
    }

    public open fun withDisplay(`value`: String?): CodeDef {
        this.display = `value`
        return this
    }

    public open fun withAccessLevel(`value`: AccessModifier?): CodeDef {
        this.accessLevel = `value`
        return this
    }

    public open fun withCodeSystem(`value`: CodeSystemRef?): CodeDef {
        this.codeSystem = `value`
        return this
    }

    public override fun withLocalId(`value`: String?): CodeDef {
        this.localId = `value`
        return this
    }

    public override fun withLocator(`value`: String?): CodeDef {
        this.locator = `value`
        return this
    }

    public override fun withResultTypeName(`value`: QName?): CodeDef {
        this.resultTypeName = `value`
        return this
    }

    public override fun withAnnotation(values: List<CqlToElmBase>): CodeDef {
        this.annotation = values.toMutableList()
        return this
    }

    public override fun withResultTypeSpecifier(`value`: TypeSpecifier?): CodeDef {
        this.resultTypeSpecifier = `value`
        return this
    }

    /**
     * accessLevel is compared through its getter, so an unset level equals an explicit PUBLIC.
     */
    public override fun equals(other: Any?): Boolean {
        if (other is CodeDef) {
            if (!super.equals(other)) {
                return false
            }
            if (this.name != other.name) {
                return false
            }
            if (this.id != other.id) {
                return false
            }
            if (this.display != other.display) {
                return false
            }
            if (this.accessLevel != other.accessLevel) {
                return false
            }
            if (this.codeSystem != other.codeSystem) {
                return false
            }
            return true
        }
        return false
    }

    /**
     * The accessLevel getter is never null, so an unset level and an explicit PUBLIC hash alike,
     * which keeps hashCode consistent with equals.
     */
    public override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        result = 31*result + (this.name?.hashCode() ?: 0)
        result = 31*result + (this.id?.hashCode() ?: 0)
        result = 31*result + (this.display?.hashCode() ?: 0)
        result = 31*result + (this.accessLevel?.hashCode() ?: 0)
        result = 31*result + (this.codeSystem?.hashCode() ?: 0)
        return result
    }

    public companion object {}
}

public fun CodeDef.Companion.fromXmlElement(
  xmlElement: XmlNode.Element,
  namespacesFromParent: Map<String, String>,
): CodeDef {
  // Namespace declarations on this element override those inherited from the parent.
  val namespacesFromThisElement: Map<String, String> =
    xmlElement.attributes
      .filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
      .mapKeys { it.key.substringAfter(":", "") }
  // On a duplicate prefix the right-hand map wins: a parent binding "" to urn:a and this element
  // declaring xmlns="urn:b" yields "" bound to urn:b. A bare xmlns key maps to "" because it has
  // no colon.
  val namespaces: Map<String, String> = namespacesFromParent + namespacesFromThisElement
  // Takes the first prefix bound to the XML Schema instance namespace, or null when no such prefix
  // is declared.
  val xsiTypePrefix: String? =
    namespaces.entries
      .firstOrNull { it.value == "http://www.w3.org/2001/XMLSchema-instance" }
      ?.key
  val xsiType: String? = xsiTypePrefix?.let { xmlElement.attributes["$it:type"] }
  val newInstance: CodeDef = CodeDef()
  xmlElement.attributes.let {
    it["localId"]?.let { v -> newInstance.localId = v }
    it["locator"]?.let { v -> newInstance.locator = v }
    // The value is resolved against the merged map, so a prefix declared on this same element is
    // honored.
    it["resultTypeName"]?.let { v -> newInstance.resultTypeName = xmlAttributeValueToQName(v, namespaces) }
    it["name"]?.let { v -> newInstance.name = v }
    it["id"]?.let { v -> newInstance.id = v }
    it["display"]?.let { v -> newInstance.display = v }
    // This goes through the public setter, so a present attribute always marks the level as set,
    // even when it says PUBLIC.
    it["accessLevel"]?.let { v -> newInstance.accessLevel = AccessModifier.fromValue(v) }
  }
  // Only element children are examined, and unknown tags are skipped. Repeated annotation children
  // are appended in document order, while a repeated resultTypeSpecifier or codeSystem keeps the
  // last one.
  for (child in xmlElement.children) {
    if (child is XmlNode.Element) {
      // Tag names are compared as resolved QNames, so elm:codeSystem and an unprefixed codeSystem
      // under a default ELM namespace both match.
      val childTagName: QName = xmlAttributeValueToQName(child.tagName, namespaces)
      when (childTagName) {
        QName("urn:hl7-org:elm:r1", "annotation") -> {
          newInstance.annotation.add(CqlToElmBase.fromXmlElement(child, namespaces))
          continue
        }
        QName("urn:hl7-org:elm:r1", "resultTypeSpecifier") -> {
          newInstance.resultTypeSpecifier = TypeSpecifier.fromXmlElement(child, namespaces)
          continue
        }
        QName("urn:hl7-org:elm:r1", "codeSystem") -> {
          newInstance.codeSystem = CodeSystemRef.fromXmlElement(child, namespaces)
          continue
        }
        else -> continue
      }
    }
  }
  return newInstance
}

public fun CodeDef.toXmlElement(
  tagName: QName,
  withXsiType: Boolean,
  namespaces: Map<String, String>,
  defaultNamespaces: Map<String, String>,
): XmlNode.Element {
  val attributes: MutableMap<String, String> = mutableMapOf()
  // When requested, this adds an xsi:type naming CodeDef in the ELM namespace, with prefixes
  // chosen from the given maps. All nested children below are written without it.
  if (withXsiType) {
    attributes[
      qNameToXmlAttributeValue(
        QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
        namespaces,
        defaultNamespaces,
      ),
    ] =
      qNameToXmlAttributeValue(
        QName("urn:hl7-org:elm:r1", "CodeDef"),
        namespaces,
        defaultNamespaces,
      )
  }
  localId?.let { attributes["localId"] = it }
  locator?.let { attributes["locator"] = it }
  resultTypeName?.let { v -> attributes["resultTypeName"] = qNameToXmlAttributeValue(v, namespaces, defaultNamespaces) }
  name?.let { attributes["name"] = it }
  id?.let { attributes["id"] = it }
  display?.let { attributes["display"] = it }
  // Reads the backing field, not the getter, so an unset level is not written out as PUBLIC.
  _accessLevel?.let { attributes["accessLevel"] = it.value() }
  val children: MutableList<XmlNode> = mutableListOf()
  // Each annotation becomes its own annotation child, kept in list order.
  _annotation?.let {
    children +=
      it.map { child ->
        child.toXmlElement(
          QName("urn:hl7-org:elm:r1", "annotation"),
          false,
          namespaces,
          defaultNamespaces,
        )
      }
  }
  resultTypeSpecifier?.let {
    children +=
      it.toXmlElement(
        QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"),
        false,
        namespaces,
        defaultNamespaces,
      )
  }
  codeSystem?.let {
    children += it.toXmlElement(QName("urn:hl7-org:elm:r1", "codeSystem"), false, namespaces, defaultNamespaces)
  }
  // The tag name is turned into prefixed text with the same maps used for the attributes, so both
  // agree on prefixes.
  return XmlNode.Element(
    qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
    attributes,
    children,
  )
}

public fun CodeDef.Companion.fromJsonObject(jsonObject: JsonObject): CodeDef {
  // Only a string-valued type key is taken; a number or null there gives null.
  val type: String? = (jsonObject["type"] as? JsonPrimitive)?.takeIf { it.isString }?.content
  // A JSON null is skipped for each scalar key, and the as? cast ignores an object or array given
  // where a string is expected. A number primitive is read through content as its text, so "id": 5
  // becomes "5".
  val newInstance: CodeDef = CodeDef()
  (jsonObject["localId"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let { newInstance.localId = it.content }
  (jsonObject["locator"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let { newInstance.locator = it.content }
  (jsonObject["resultTypeName"] as? JsonPrimitive)?.takeIf { it !is JsonNull }
    ?.let { newInstance.resultTypeName = jsonStringToQName(it.content) }
  (jsonObject["name"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let { newInstance.name = it.content }
  (jsonObject["id"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let { newInstance.id = it.content }
  (jsonObject["display"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let { newInstance.display = it.content }
  (jsonObject["accessLevel"] as? JsonPrimitive)?.takeIf { it !is JsonNull }
    ?.let { newInstance.accessLevel = AccessModifier.fromValue(it.content) }
  (jsonObject["annotation"] as? JsonArray)?.forEach { member ->
    if (member is JsonObject) {
      // Array members that are not JSON objects are dropped without error.
      newInstance.annotation.add(CqlToElmBase.fromJsonObject(member))
    }
  }
  (jsonObject["resultTypeSpecifier"] as? JsonObject)?.let { newInstance.resultTypeSpecifier = TypeSpecifier.fromJsonObject(it) }
  (jsonObject["codeSystem"] as? JsonObject)?.let { newInstance.codeSystem = CodeSystemRef.fromJsonObject(it) }
  return newInstance
}

/**
 * Nested objects are written with withType false, so only the top level can carry a type key.
 */
public fun CodeDef.toJsonObject(withType: Boolean): JsonObject =
  JsonObject(
    buildMap {
      if (withType) this["type"] = JsonPrimitive("CodeDef")
      localId?.let { this["localId"] = JsonPrimitive(it) }
      locator?.let { this["locator"] = JsonPrimitive(it) }
      // QName.toString gives the {namespaceURI}localPart form, for example
      // {urn:hl7-org:elm:r1}CodeDef.
      resultTypeName?.let { this["resultTypeName"] = JsonPrimitive(it.toString()) }
      name?.let { this["name"] = JsonPrimitive(it) }
      id?.let { this["id"] = JsonPrimitive(it) }
      display?.let { this["display"] = JsonPrimitive(it) }
      _accessLevel?.let { this["accessLevel"] = JsonPrimitive(it.value()) }
      // Unlike the other fields, annotation is always written, as an empty array when there are
      // none.
      this["annotation"] = JsonArray(_annotation?.map { it.toJsonObject(false) } ?: emptyList())
      resultTypeSpecifier?.let { this["resultTypeSpecifier"] = it.toJsonObject(false) }
      codeSystem?.let { this["codeSystem"] = it.toJsonObject(false) }
    },
  )
