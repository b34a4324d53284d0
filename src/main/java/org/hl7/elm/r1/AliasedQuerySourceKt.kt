/*
 * Converts AliasedQuerySource values to and from XML element trees and JSON objects, handing off
 * to the With, Without and RelationshipClause converters when the input's type tag names one of
 * those subtypes. The XML reader builds a prefix-to-namespace map from inherited and local xmlns
 * attributes. It uses that map to resolve the xsi:type value, child tag names and resultTypeName,
 * and passes it down to child readers. The XML writer instead receives its prefix maps from the
 * caller. localId, locator, resultTypeName and alias travel as attributes or plain strings, while
 * annotation, resultTypeSpecifier and expression are nested elements or objects.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonArray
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

public fun AliasedQuerySource.Companion.fromXmlElement(
  xmlElement: XmlNode.Element,
  namespacesFromParent: Map<String, String>,
): AliasedQuerySource {
  // Parent prefixes are merged with this element's own xmlns declarations, and the local ones win
  // on a duplicate key; "xmlns:elm" becomes key "elm", while a bare "xmlns" becomes the empty key
  // for the default namespace.
  val namespaces = namespacesFromParent +
    xmlElement.attributes
    .filterKeys { it == "xmlns" || it.startsWith("xmlns:") }
    .mapKeys { it.key.substringAfter(":", "") }
  // Looks for whichever prefix is bound to the XML Schema instance namespace, so xsi:type is found
  // under any prefix; if no prefix is bound to it, no subtype dispatch happens.
  val arXmlsi = namespaces.entries.firstOrNull {
    it.value == "http://www.w3.org/2001/XMLSchema-instance"
  }?.key
  if (arXmlsi != null) {
    // Only these three type names dispatch; any other xsi:type value, including AliasedQuerySource
    // itself, falls through to building a plain AliasedQuerySource.
    xmlElement.attributes[arXmlsi + ":type"]?.let { typeAttributeValue ->
      val typeAttributeQName = xmlAttributeValueToQName(typeAttributeValue, namespaces)
      if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "With")) {
        return With.fromXmlElement(xmlElement, namespaces)
      }
      if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "Without")) {
        return Without.fromXmlElement(xmlElement, namespaces)
      }
      if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "RelationshipClause")) {
        return RelationshipClause.fromXmlElement(xmlElement, namespaces)
      }
    }
  }
  return AliasedQuerySource().apply {
    xmlElement.attributes["localId"]?.let {
      localId = it
    }
    xmlElement.attributes["locator"]?.let {
      locator = it
    }
    xmlElement.attributes["resultTypeName"]?.let {
      resultTypeName = xmlAttributeValueToQName(it, namespaces)
    }
    xmlElement.attributes["alias"]?.let {
      alias = it
    }
    // Children are collected into locals and assigned after the loop. Every annotation child is
    // kept in document order, but a repeated resultTypeSpecifier or expression child overwrites
    // the earlier one, so the last one wins. Text nodes and unmatched tags are skipped.
    val annotationInYourArray = arrayListOf<CqlToElmBase>()
    var resultTypeSpecifierInYourVar: TypeSpecifier? = null
    var expressionInYourVar: Expression? = null
    xmlElement.children.forEach { child ->
      if (child is XmlNode.Element) {
        // Tag names are resolved with the same prefix map as attribute values, so "elm:expression"
        // and an unprefixed "expression" under a default ELM namespace both match.
        val childName = xmlAttributeValueToQName(child.tagName, namespaces)
        if (childName == QName("urn:hl7-org:elm:r1", "annotation")) {
          annotationInYourArray.add(CqlToElmBase.fromXmlElement(child, namespaces))
        } else if (childName == QName("urn:hl7-org:elm:r1", "resultTypeSpecifier")) {
          resultTypeSpecifierInYourVar = TypeSpecifier.fromXmlElement(child, namespaces)
        } else if (childName == QName("urn:hl7-org:elm:r1", "expression")) {
          expressionInYourVar = Expression.fromXmlElement(child, namespaces)
        }
      }
    }
    this@apply.annotation.addAll(annotationInYourArray.map { it })
    if (resultTypeSpecifierInYourVar != null) {
      this@apply.resultTypeSpecifier = resultTypeSpecifierInYourVar!!
    }
    if (expressionInYourVar != null) {
      this@apply.expression = expressionInYourVar!!
    }
  }
}

public fun AliasedQuerySource.toXmlElement(
  tagName: QName,
  withXsiType: Boolean,
  namespaces: Map<String, String>,
  defaultNamespaces: Map<String, String>,
): XmlNode.Element {
  // RelationshipClause and its subclasses use their own writer, which is given xsi:type=true
  // whatever withXsiType says, so the reader above can dispatch back to the subtype.
  if (this is RelationshipClause) {
    return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
  }
  // Null fields produce no attribute; xsi:type is added only when the caller asks for it.
  val attributes = buildMap {
    if (withXsiType) put(
      qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces),
      qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "AliasedQuerySource"), namespaces, defaultNamespaces)
    )
    this@toXmlElement.localId?.let { put("localId", it) }
    this@toXmlElement.locator?.let { put("locator", it) }
    this@toXmlElement.resultTypeName?.let { put("resultTypeName", qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)) }
    this@toXmlElement.alias?.let { put("alias", it) }
  }
  val children = buildList {
    // Reads the backing field directly, so a null list writes no annotation elements; children are
    // emitted in the order annotation, resultTypeSpecifier, expression, each without xsi:type.
    _annotation?.let { annotation ->
      addAll(
        annotation.map {
          it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)
        }
      )
    }
    resultTypeSpecifier?.let { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)) }
    expression?.let { add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "expression"), false, namespaces, defaultNamespaces)) }
  }
  return XmlNode.Element(
    qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
    attributes,
    children,
  )
}

public fun AliasedQuerySource.Companion.fromJsonObject(jsonObject: JsonObject): AliasedQuerySource {
  // The discriminator counts only when "type" is a JSON string; a missing key, a number, or any
  // other name such as "AliasedQuerySource" falls through to the plain case.
  when (jsonObject["type"]?.let { it as? JsonPrimitive }?.takeIf { it.isString }?.content) {
    "RelationshipClause" -> return RelationshipClause.fromJsonObject(jsonObject)
    "Without" -> return Without.fromJsonObject(jsonObject)
    "With" -> return With.fromJsonObject(jsonObject)
  }
  // A scalar field takes the content of any non-null primitive, so a number 5 becomes "5";
  // objects, arrays and JSON null leave it unset. Non-object annotation entries are dropped, and a
  // non-object resultTypeSpecifier or expression is ignored.
  return AliasedQuerySource().apply {
    jsonObject["localId"]?.let { localId ->
      (localId as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let {
        this@apply.localId = it.content
      }
    }
    jsonObject["locator"]?.let { locator ->
      (locator as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let {
        this@apply.locator = it.content
      }
    }
    jsonObject["resultTypeName"]?.let { resultTypeName ->
      (resultTypeName as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let {
        // Parsed with jsonStringToQName, the counterpart of the QName.toString form written by
        // toJsonObject.
        this@apply.resultTypeName = jsonStringToQName(it.content)
      }
    }
    jsonObject["alias"]?.let { alias ->
      (alias as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let {
        this@apply.alias = it.content
      }
    }
    (jsonObject["annotation"] as? JsonArray)?.let { annotation ->
      this@apply.annotation.addAll(
        annotation
          .mapNotNull { it as? JsonObject }
          .map { CqlToElmBase.fromJsonObject(it) }
      )
    }
    (jsonObject["resultTypeSpecifier"] as? JsonObject)?.let { resultTypeSpecifier ->
      this@apply.resultTypeSpecifier = TypeSpecifier.fromJsonObject(resultTypeSpecifier)
    }
    (jsonObject["expression"] as? JsonObject)?.let { expression ->
      this@apply.expression = Expression.fromJsonObject(expression)
    }
  }
}

public fun AliasedQuerySource.toJsonObject(withType: Boolean): JsonObject {
  // As in the XML writer, the subtype's converter is always told to emit its type tag so that
  // fromJsonObject can route it back.
  if (this is RelationshipClause) {
    return this.toJsonObject(true)
  }
  return JsonObject(
    buildMap {
      if (withType) put("type", JsonPrimitive("AliasedQuerySource"))
      this@toJsonObject.localId?.let { put("localId", JsonPrimitive(it)) }
      this@toJsonObject.locator?.let { put("locator", JsonPrimitive(it)) }
      // QName.toString yields "{namespaceURI}localPart", or just the local part when the namespace
      // is empty.
      this@toJsonObject.resultTypeName?.let { put("resultTypeName", JsonPrimitive(it.toString())) }
      this@toJsonObject.alias?.let { put("alias", JsonPrimitive(it)) }
      // Unlike the other fields, annotation is always written, as an empty array when the backing
      // list is null.
      put("annotation", JsonArray(_annotation?.map { it.toJsonObject(false) } ?: listOf()))
      resultTypeSpecifier?.let { put("resultTypeSpecifier", it.toJsonObject(false)) }
      expression?.let { put("expression", it.toJsonObject(false)) }
    }
  )
}
