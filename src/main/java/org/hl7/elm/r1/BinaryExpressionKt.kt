/*
 * Converts ELM binary-expression nodes to and from XML and JSON, and for most nodes the base type
 * only routes the work to the concrete operator's own serializer. The readers pick the subtype
 * from a type tag. In XML that tag is the xsi:type attribute, resolved to a qualified name against
 * the namespace prefixes in scope. In JSON it is a plain "type" string. The writers test the
 * runtime class with a `when` and hand off to that subtype's own extension, always asking it to
 * emit the tag so the matching reader can route it back; only an instance of no listed subtype is
 * written field by field here.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import org.cqframework.cql.shared.serializing.XmlNode
import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement

/**
 * Reads an element whose concrete operator is named only by its xsi:type attribute; the element's
 * own tag name is never consulted. It fails with IllegalStateException in three cases: no prefix
 * in scope maps to the XML Schema instance namespace, the element has no type attribute under that
 * prefix, or the type resolves to anything outside the listed ELM operators, BinaryExpression
 * itself included.
 */
fun BinaryExpression.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): BinaryExpression {
    // Namespace declarations on this element override the inherited ones
    val namespaces2 = namespacesFromParent + xmlElement.attributes.filter {
        // Both the default declaration (xmlns) and prefixed ones (xmlns:p) are kept; every other
        // attribute is ignored at this step.
        it.key == "xmlns" || it.key.startsWith("xmlns:")
    }.map { it.key.substringAfter(":", "") to it.value }.toMap()
    // The prefix is found by its value, so any prefix name works: declaring xmlns:x with the
    // schema-instance namespace makes the code look for x:type. If several prefixes map to that
    // namespace, the first entry in map iteration order is used.
    val xsiPrefix = namespaces2.entries.firstOrNull {
        it.value == "http://www.w3.org/2001/XMLSchema-instance"
    }?.key
    // Without a bound schema-instance prefix there is no way to name the subtype, so control falls
    // straight to the throw.
    if (xsiPrefix != null) {
        // The lookup uses the literal attribute key, so the type must be written with the prefix
        // found above; with prefix xsi the key is xsi:type.
        val xsiType = xmlElement.attributes["$xsiPrefix:type"]
        if (xsiType != null) {
            // The value is resolved against namespaces2, so an ELM prefix declared on this very
            // element counts as well as inherited ones.
            val qName = xmlAttributeValueToQName(xsiType, namespaces2)
            // Each test needs both the ELM namespace and the exact, case-sensitive local name. The
            // matched subtype's reader gets the same element plus the merged namespaces, so its
            // children inherit this element's declarations. The order of the tests doesn't matter
            // because every name is distinct; if the type resolves to {urn:hl7-org:elm:r1}Add, the
            // Add reader builds the result.
            if (qName == QName("urn:hl7-org:elm:r1", "Or")) return Or.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "ProperIn")) return ProperIn.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "SameOrAfter")) return SameOrAfter.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "NotEqual")) return NotEqual.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "LowBoundary")) return LowBoundary.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "ProperIncludes")) return ProperIncludes.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "OverlapsBefore")) return OverlapsBefore.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "Expand")) return Expand.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "Contains")) return Contains.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "Subtract")) return Subtract.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "Xor")) return Xor.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "EndsWith")) return EndsWith.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "LessOrEqual")) return LessOrEqual.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "Overlaps")) return Overlaps.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "Starts")) return Starts.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "Matches")) return Matches.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "SameAs")) return SameAs.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "After")) return After.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "Power")) return Power.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "DurationBetween")) return DurationBetween.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "Add")) return Add.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "Meets")) return Meets.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "SubsumedBy")) return SubsumedBy.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "Divide")) return Divide.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "Implies")) return Implies.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "Multiply")) return Multiply.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "ProperContains")) return ProperContains.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "CalculateAgeAt")) return CalculateAgeAt.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "StartsWith")) return StartsWith.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "HighBoundary")) return HighBoundary.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "ProperIncludedIn")) return ProperIncludedIn.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "SameOrBefore")) return SameOrBefore.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "MeetsAfter")) return MeetsAfter.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "Equal")) return Equal.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "Subsumes")) return Subsumes.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "DifferenceBetween")) return DifferenceBetween.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "MeetsBefore")) return MeetsBefore.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "Log")) return Log.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "Modulo")) return Modulo.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "Ends")) return Ends.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "OverlapsAfter")) return OverlapsAfter.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "In")) return In.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "GreaterOrEqual")) return GreaterOrEqual.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "Less")) return Less.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "And")) return And.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "Equivalent")) return Equivalent.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "TruncatedDivide")) return TruncatedDivide.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "CanConvertQuantity")) return CanConvertQuantity.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "Before")) return Before.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "ConvertQuantity")) return ConvertQuantity.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "IncludedIn")) return IncludedIn.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "Includes")) return Includes.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "Indexer")) return Indexer.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "Collapse")) return Collapse.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "Times")) return Times.fromXmlElement(xmlElement, namespaces2)
            if (qName == QName("urn:hl7-org:elm:r1", "Greater")) return Greater.fromXmlElement(xmlElement, namespaces2)
        }
    }
    // Every unmatched path above ends here; no fallback instance is built.
    throw IllegalStateException("Cannot deserialize abstract class org.hl7.elm.r1.BinaryExpression")
}

/**
 * Writes this node under the tag name the caller chose. withXsiType affects only the fallback
 * branch: every listed subtype is written with xsi:type requested, because fromXmlElement can
 * route an element only by that attribute.
 */
fun BinaryExpression.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element {
    // Each `is` branch smart-casts this, so the call resolves at compile time to the subtype's own
    // toXmlElement extension rather than back into this function. Kotlin takes the first matching
    // branch, so a listed type that extends another listed type would have to sit above it.
    when (this) {
        is Or -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is ProperIn -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is SameOrAfter -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is NotEqual -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is LowBoundary -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is ProperIncludes -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is OverlapsBefore -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Expand -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Contains -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Subtract -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Xor -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is EndsWith -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is LessOrEqual -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Overlaps -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Starts -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Matches -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is SameAs -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is After -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Power -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is DurationBetween -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Add -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Meets -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is SubsumedBy -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Divide -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Implies -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Multiply -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is ProperContains -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is CalculateAgeAt -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is StartsWith -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is HighBoundary -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is ProperIncludedIn -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is SameOrBefore -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is MeetsAfter -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Equal -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Subsumes -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is DifferenceBetween -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is MeetsBefore -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Log -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Modulo -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Ends -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is OverlapsAfter -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is In -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is GreaterOrEqual -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Less -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is And -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Equivalent -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is TruncatedDivide -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is CanConvertQuantity -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Before -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is ConvertQuantity -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is IncludedIn -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Includes -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Indexer -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Collapse -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Times -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Greater -> return toXmlElement(tagName, true, namespaces, defaultNamespaces)
        else -> {
            // Fallback for an instance that matches no listed subtype: the base fields are written
            // here directly.
            val xmlAttributes = mutableMapOf<String, String>()
            if (withXsiType) {
                // The attribute name and its value are both turned into prefixed text by
                // qNameToXmlAttributeValue using the two namespace maps, so the prefixes in the
                // output depend on what the caller has bound.
                xmlAttributes[qNameToXmlAttributeValue(
                    QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
                    namespaces,
                    defaultNamespaces
                )] = qNameToXmlAttributeValue(
                    QName("urn:hl7-org:elm:r1", "BinaryExpression"),
                    namespaces,
                    defaultNamespaces
                )
            }
            // Null attributes are left out rather than written empty. Copying each property into a
            // local first lets the null check smart-cast it.
            val localId = this.localId
            if (localId != null) xmlAttributes["localId"] = localId
            val locator = this.locator
            if (locator != null) xmlAttributes["locator"] = locator
            val resultTypeName = this.resultTypeName
            // The type name is a QName, written in the same prefixed form as the tag and xsi:type.
            if (resultTypeName != null) xmlAttributes["resultTypeName"] =
                qNameToXmlAttributeValue(
                    resultTypeName,
                    namespaces,
                    defaultNamespaces
                )
            // Children are appended in the order annotation, resultTypeSpecifier, signature,
            // operand, and the output element keeps that order.
            val xmlChildren = mutableListOf<XmlNode>()
            val annotation = this._annotation
            // A null list and an empty list both produce no annotation children; each list entry
            // becomes its own annotation element.
            if (annotation != null) for (element in annotation) {
                // false asks the child writer not to add an xsi:type for this child.
                xmlChildren += element.toXmlElement(
                    QName("urn:hl7-org:elm:r1", "annotation"),
                    false,
                    namespaces,
                    defaultNamespaces
                )
            }
            val resultTypeSpecifier = this.resultTypeSpecifier
            // Left out entirely when null; otherwise exactly one resultTypeSpecifier element is
            // written.
            if (resultTypeSpecifier != null) xmlChildren += resultTypeSpecifier.toXmlElement(
                QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"),
                false,
                namespaces,
                defaultNamespaces
            )
            val signature = this._signature
            // One signature element is written per entry, in list order.
            if (signature != null) for (element in signature) {
                xmlChildren += element.toXmlElement(
                    QName("urn:hl7-org:elm:r1", "signature"),
                    false,
                    namespaces,
                    defaultNamespaces
                )
            }
            val operand = this._operand
            // One operand element is written per entry, in list order. The count is not checked
            // here, so whatever the list holds is written.
            if (operand != null) for (element in operand) {
                xmlChildren += element.toXmlElement(
                    QName("urn:hl7-org:elm:r1", "operand"),
                    false,
                    namespaces,
                    defaultNamespaces
                )
            }
            // The tag name is rendered with the same prefix rules as the attributes, and the
            // attribute map and child list are passed on as built.
            return XmlNode.Element(
                qNameToXmlAttributeValue(
                    tagName,
                    namespaces,
                    defaultNamespaces
                ),
                xmlAttributes,
                xmlChildren
            )
        }
    }
}

/**
 * Reads a JSON object whose concrete operator is named by a plain "type" string that carries no
 * namespace. A missing "type", a non-string value such as 3 or null, or a name outside the list
 * ends in IllegalStateException; "BinaryExpression" is such a name.
 */
fun BinaryExpression.Companion.fromJsonObject(jsonObject: JsonObject): BinaryExpression {
    val type = jsonObject["type"]
    // isString rejects JSON numbers, booleans and null before any matching, so "type": 3 never
    // reaches the `when` even though it has text content.
    if (type is JsonPrimitive && type.isString) {
        // Matching is exact and case-sensitive. The whole object, not just the type, goes to the
        // subtype reader, which reads the remaining keys itself.
        when (type.content) {
            "OverlapsAfter" -> return OverlapsAfter.fromJsonObject(jsonObject)
            "CalculateAgeAt" -> return CalculateAgeAt.fromJsonObject(jsonObject)
            "Subsumes" -> return Subsumes.fromJsonObject(jsonObject)
            "Subtract" -> return Subtract.fromJsonObject(jsonObject)
            "Modulo" -> return Modulo.fromJsonObject(jsonObject)
            "ProperContains" -> return ProperContains.fromJsonObject(jsonObject)
            "LowBoundary" -> return LowBoundary.fromJsonObject(jsonObject)
            "SameAs" -> return SameAs.fromJsonObject(jsonObject)
            "Starts" -> return Starts.fromJsonObject(jsonObject)
            "Matches" -> return Matches.fromJsonObject(jsonObject)
            "DifferenceBetween" -> return DifferenceBetween.fromJsonObject(jsonObject)
            "IncludedIn" -> return IncludedIn.fromJsonObject(jsonObject)
            "MeetsAfter" -> return MeetsAfter.fromJsonObject(jsonObject)
            "ProperIncludes" -> return ProperIncludes.fromJsonObject(jsonObject)
            "ProperIn" -> return ProperIn.fromJsonObject(jsonObject)
            "ProperIncludedIn" -> return ProperIncludedIn.fromJsonObject(jsonObject)
            "TruncatedDivide" -> return TruncatedDivide.fromJsonObject(jsonObject)
            "Implies" -> return Implies.fromJsonObject(jsonObject)
            "Indexer" -> return Indexer.fromJsonObject(jsonObject)
            "CanConvertQuantity" -> return CanConvertQuantity.fromJsonObject(jsonObject)
            "GreaterOrEqual" -> return GreaterOrEqual.fromJsonObject(jsonObject)
            "Collapse" -> return Collapse.fromJsonObject(jsonObject)
            "Contains" -> return Contains.fromJsonObject(jsonObject)
            "OverlapsBefore" -> return OverlapsBefore.fromJsonObject(jsonObject)
            "ConvertQuantity" -> return ConvertQuantity.fromJsonObject(jsonObject)
            "LessOrEqual" -> return LessOrEqual.fromJsonObject(jsonObject)
            "MeetsBefore" -> return MeetsBefore.fromJsonObject(jsonObject)
            "In" -> return In.fromJsonObject(jsonObject)
            "Or" -> return Or.fromJsonObject(jsonObject)
            "Add" -> return Add.fromJsonObject(jsonObject)
            "And" -> return And.fromJsonObject(jsonObject)
            "Log" -> return Log.fromJsonObject(jsonObject)
            "Xor" -> return Xor.fromJsonObject(jsonObject)
            "Ends" -> return Ends.fromJsonObject(jsonObject)
            "Less" -> return Less.fromJsonObject(jsonObject)
            "After" -> return After.fromJsonObject(jsonObject)
            "Equal" -> return Equal.fromJsonObject(jsonObject)
            "Meets" -> return Meets.fromJsonObject(jsonObject)
            "Power" -> return Power.fromJsonObject(jsonObject)
            "Times" -> return Times.fromJsonObject(jsonObject)
            "Includes" -> return Includes.fromJsonObject(jsonObject)
            "SameOrAfter" -> return SameOrAfter.fromJsonObject(jsonObject)
            "StartsWith" -> return StartsWith.fromJsonObject(jsonObject)
            "Overlaps" -> return Overlaps.fromJsonObject(jsonObject)
            "DurationBetween" -> return DurationBetween.fromJsonObject(jsonObject)
            "Multiply" -> return Multiply.fromJsonObject(jsonObject)
            "Equivalent" -> return Equivalent.fromJsonObject(jsonObject)
            "HighBoundary" -> return HighBoundary.fromJsonObject(jsonObject)
            "SubsumedBy" -> return SubsumedBy.fromJsonObject(jsonObject)
            "NotEqual" -> return NotEqual.fromJsonObject(jsonObject)
            "EndsWith" -> return EndsWith.fromJsonObject(jsonObject)
            "Greater" -> return Greater.fromJsonObject(jsonObject)
            "Before" -> return Before.fromJsonObject(jsonObject)
            "Divide" -> return Divide.fromJsonObject(jsonObject)
            "Expand" -> return Expand.fromJsonObject(jsonObject)
            "SameOrBefore" -> return SameOrBefore.fromJsonObject(jsonObject)
        }
    }
    // Reached when the type is absent, is not a string, or names no listed operator.
    throw IllegalStateException("Cannot deserialize abstract class org.hl7.elm.r1.BinaryExpression")
}

/**
 * withType affects only the fallback branch: every listed subtype is written with its "type" key
 * so fromJsonObject can route it back.
 */
fun BinaryExpression.toJsonObject(withType: Boolean): JsonObject {
    // Uses the same smart-cast dispatch as toXmlElement: each branch calls the subtype's own
    // toJsonObject extension, and the first matching branch wins.
    when (this) {
        is Or -> return toJsonObject(true)
        is ProperIn -> return toJsonObject(true)
        is SameOrAfter -> return toJsonObject(true)
        is NotEqual -> return toJsonObject(true)
        is LowBoundary -> return toJsonObject(true)
        is ProperIncludes -> return toJsonObject(true)
        is OverlapsBefore -> return toJsonObject(true)
        is Expand -> return toJsonObject(true)
        is Contains -> return toJsonObject(true)
        is Subtract -> return toJsonObject(true)
        is Xor -> return toJsonObject(true)
        is EndsWith -> return toJsonObject(true)
        is LessOrEqual -> return toJsonObject(true)
        is Overlaps -> return toJsonObject(true)
        is Starts -> return toJsonObject(true)
        is Matches -> return toJsonObject(true)
        is SameAs -> return toJsonObject(true)
        is After -> return toJsonObject(true)
        is Power -> return toJsonObject(true)
        is DurationBetween -> return toJsonObject(true)
        is Add -> return toJsonObject(true)
        is Meets -> return toJsonObject(true)
        is SubsumedBy -> return toJsonObject(true)
        is Divide -> return toJsonObject(true)
        is Implies -> return toJsonObject(true)
        is Multiply -> return toJsonObject(true)
        is ProperContains -> return toJsonObject(true)
        is CalculateAgeAt -> return toJsonObject(true)
        is StartsWith -> return toJsonObject(true)
        is HighBoundary -> return toJsonObject(true)
        is ProperIncludedIn -> return toJsonObject(true)
        is SameOrBefore -> return toJsonObject(true)
        is MeetsAfter -> return toJsonObject(true)
        is Equal -> return toJsonObject(true)
        is Subsumes -> return toJsonObject(true)
        is DifferenceBetween -> return toJsonObject(true)
        is MeetsBefore -> return toJsonObject(true)
        is Log -> return toJsonObject(true)
        is Modulo -> return toJsonObject(true)
        is Ends -> return toJsonObject(true)
        is OverlapsAfter -> return toJsonObject(true)
        is In -> return toJsonObject(true)
        is GreaterOrEqual -> return toJsonObject(true)
        is Less -> return toJsonObject(true)
        is And -> return toJsonObject(true)
        is Equivalent -> return toJsonObject(true)
        is TruncatedDivide -> return toJsonObject(true)
        is CanConvertQuantity -> return toJsonObject(true)
        is Before -> return toJsonObject(true)
        is ConvertQuantity -> return toJsonObject(true)
        is IncludedIn -> return toJsonObject(true)
        is Includes -> return toJsonObject(true)
        is Indexer -> return toJsonObject(true)
        is Collapse -> return toJsonObject(true)
        is Times -> return toJsonObject(true)
        is Greater -> return toJsonObject(true)
        else -> {
            // mutableMapOf keeps insertion order, so the keys come out as type, localId, locator,
            // resultTypeName, annotation, resultTypeSpecifier, signature, operand. For example,
            // with only localId "7" set and withType true, the result is
            // {"type":"BinaryExpression","localId":"7","annotation":[],"signature":[],"operand":[]}.
            val tempMap = mutableMapOf<String, JsonElement>()
            if (withType) tempMap["type"] = JsonPrimitive("BinaryExpression")
            // The scalar fields are written only when non-null, so their keys are absent rather
            // than holding JSON null.
            localId?.let { tempMap["localId"] = JsonPrimitive(it) }
            locator?.let { tempMap["locator"] = JsonPrimitive(it) }
            // QName.toString gives the {namespace}local form: QName("urn:hl7-org:elm:r1", "X")
            // becomes "{urn:hl7-org:elm:r1}X", not the prefixed form the XML writer uses.
            resultTypeName?.let { tempMap["resultTypeName"] = JsonPrimitive(it.toString()) }
            // Unlike the scalar fields, the three lists are always written, and a null list
            // becomes an empty array, so the key is present either way. This differs from the XML
            // writer, which emits no child at all for a null or empty list.
            tempMap["annotation"] = JsonArray(
                _annotation?.map { it.toJsonObject(false) } ?: listOf()
            )
            // resultTypeSpecifier is the only nested object that is left out when null; children
            // are written with false, so none of them gets its own "type" key requested.
            resultTypeSpecifier?.let { tempMap["resultTypeSpecifier"] = it.toJsonObject(false) }
            tempMap["signature"] = JsonArray(
                _signature?.map { it.toJsonObject(false) } ?: listOf()
            )
            tempMap["operand"] = JsonArray(
                _operand?.map { it.toJsonObject(false) } ?: listOf()
            )
            return JsonObject(tempMap)
        }
    }
}
