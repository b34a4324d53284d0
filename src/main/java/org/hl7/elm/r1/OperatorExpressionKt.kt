/*
 * Converts between the abstract OperatorExpression and its XML and JSON forms by sending each
 * object to the serializer of its concrete type. The two readers learn that type from the
 * element's xsi:type attribute, resolved against the namespace prefixes in scope, or from the JSON
 * "type" string, and throw an IllegalStateException when it names nothing they list. The two
 * writers test the object's runtime class against one shared list of subtypes and forward to the
 * matching writer with the type marker forced on. Only an object matching none of them is written
 * here, from the common fields localId, locator, resultTypeName, annotation, resultTypeSpecifier
 * and signature. A type can be read back only if the readers have a case for the name its writer
 * puts out.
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
 * Picks the concrete subclass for an XML element declared only as OperatorExpression. It first
 * builds the prefix-to-URI map in effect on this element. It then reads the xsi:type attribute
 * through whatever prefix is bound to the XML Schema instance namespace, resolves that value to a
 * QName and calls the reader of the class with that name. Nothing is consumed here: the whole
 * element goes on unchanged with the merged map. An element with no xsi:type, with a type outside
 * the ELM namespace, or with a type that has no case below ends in error().
 */
internal fun OperatorExpression.Companion.fromXmlElement(
  xmlElement: XmlNode.Element,
  namespacesFromParent: Map<String, String>,
): OperatorExpression {
  // Each xmlns declaration becomes one map entry keyed by its prefix. "xmlns:elm" gives the key
  // "elm". A bare "xmlns" has no colon, so substringAfter returns its fallback, the empty key used
  // for the default namespace. Because this map is added after namespacesFromParent, a declaration
  // on this element replaces a parent binding of the same prefix, as XML scoping requires.
  // Attributes that are not declarations are filtered out first, so they never enter the map.
  val namespaces =
      namespacesFromParent +
          xmlElement.attributes
              .filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }
              .map { Pair(it.key.substringAfter(":", ""), it.value) }
              .toMap()

  // The lookup runs backwards, from URI to prefix, because attributes are stored under the
  // prefixed name as written in the document. A document may therefore use any prefix for the XML
  // Schema instance namespace, such as xsi or x. If several prefixes are bound to it, the first
  // one in the map's iteration order is used. If none is bound, the result is null.
  val xsiNamespacePrefix =
      namespaces.entries.firstOrNull { (_, v) -> v == "http://www.w3.org/2001/XMLSchema-instance" }
          ?.key

  // With no prefix bound to the XML Schema instance namespace, there is no way to spell xsi:type.
  // Control then skips every case and reaches the error below.
  if (xsiNamespacePrefix != null) {
    // The attribute is found by the literal key prefix + ":type". For example, with prefix "xsi"
    // the key is "xsi:type". A missing attribute makes also a no-op, which again falls through to
    // the error.
    xmlElement.attributes["$xsiNamespacePrefix:type"]?.also {
      // xmlAttributeValueToQName turns the prefixed value into a QName using the same merged map.
      // QName equality compares only the namespace URI and the local part, never the prefix. So
      // "elm:Add" and "e:Add" both match the Add case when elm and e are bound to
      // urn:hl7-org:elm:r1, while a value whose prefix maps to another URI matches no case. Every
      // branch returns, so at most one subclass reader runs.
      when (xmlAttributeValueToQName(it, namespaces)) {
        // Every case below pairs the ELM namespace URI with one exact local name. Branch order
        // does not affect the result, because no two QNames in the list are equal.
        QName("urn:hl7-org:elm:r1", "PositionOf") -> {
          // The merged namespaces map is passed on, not namespacesFromParent. This way the
          // subclass reader receives the declarations made on this very element as well as the
          // inherited ones.
          return PositionOf.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Descendants") -> {
          return Descendants.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Split") -> {
          return Split.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "ReplaceMatches") -> {
          return ReplaceMatches.fromXmlElement(xmlElement, namespaces)
        }
        // TernaryExpression is matched here only by its exact name, like every other case. The
        // when compares QNames for equality and never checks whether one type extends another.
        QName("urn:hl7-org:elm:r1", "TernaryExpression") -> {
          return TernaryExpression.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Last") -> {
          return Last.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "First") -> {
          return First.fromXmlElement(xmlElement, namespaces)
        }
        // "Descendents" here and "Descendants" above are separate cases that call separate
        // classes, so each spelling is read into its own type.
        QName("urn:hl7-org:elm:r1", "Descendents") -> {
          return Descendents.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Now") -> {
          return Now.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Combine") -> {
          return Combine.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Size") -> {
          return Size.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Ceiling") -> {
          return Ceiling.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "ToDecimal") -> {
          return ToDecimal.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Distinct") -> {
          return Distinct.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "IsFalse") -> {
          return IsFalse.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "ToLong") -> {
          return ToLong.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "ConvertsToDecimal") -> {
          return ConvertsToDecimal.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "ConvertsToString") -> {
          return ConvertsToString.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "TimeFrom") -> {
          return TimeFrom.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "DateFrom") -> {
          return DateFrom.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "CanConvert") -> {
          return CanConvert.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "ConvertsToDate") -> {
          return ConvertsToDate.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Predecessor") -> {
          return Predecessor.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "ToList") -> {
          return ToList.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "As") -> {
          return As.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Abs") -> {
          return Abs.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Upper") -> {
          return Upper.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Convert") -> {
          return Convert.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Length") -> {
          return Length.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Lower") -> {
          return Lower.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Start") -> {
          return Start.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "ExpandValueSet") -> {
          return ExpandValueSet.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "ConvertsToDateTime") -> {
          return ConvertsToDateTime.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Not") -> {
          return Not.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "End") -> {
          return End.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "DateTimeComponentFrom") -> {
          return DateTimeComponentFrom.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Successor") -> {
          return Successor.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "ToChars") -> {
          return ToChars.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "ConvertsToLong") -> {
          return ConvertsToLong.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "TimezoneOffsetFrom") -> {
          return TimezoneOffsetFrom.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "IsTrue") -> {
          return IsTrue.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Exists") -> {
          return Exists.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "IsNull") -> {
          return IsNull.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "SingletonFrom") -> {
          return SingletonFrom.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "ConvertsToBoolean") -> {
          return ConvertsToBoolean.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "ToBoolean") -> {
          return ToBoolean.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "ToInteger") -> {
          return ToInteger.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Flatten") -> {
          return Flatten.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "ToDateTime") -> {
          return ToDateTime.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Precision") -> {
          return Precision.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "ConvertsToInteger") -> {
          return ConvertsToInteger.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "ConvertsToQuantity") -> {
          return ConvertsToQuantity.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Is") -> {
          return Is.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "ToQuantity") -> {
          return ToQuantity.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "ConvertsToTime") -> {
          return ConvertsToTime.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Width") -> {
          return Width.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "CalculateAge") -> {
          return CalculateAge.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "ConvertsToRatio") -> {
          return ConvertsToRatio.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "ToDate") -> {
          return ToDate.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "ToString") -> {
          return ToString.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "TimezoneFrom") -> {
          return TimezoneFrom.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "ToTime") -> {
          return ToTime.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "ToRatio") -> {
          return ToRatio.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "PointFrom") -> {
          return PointFrom.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Ln") -> {
          return Ln.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "ToConcept") -> {
          return ToConcept.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Truncate") -> {
          return Truncate.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Floor") -> {
          return Floor.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Negate") -> {
          return Negate.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Exp") -> {
          return Exp.fromXmlElement(xmlElement, namespaces)
        }
        // UnaryExpression is matched in the same way as TernaryExpression, BinaryExpression and
        // NaryExpression: exact name only, with no fallback from a more specific name.
        QName("urn:hl7-org:elm:r1", "UnaryExpression") -> {
          return UnaryExpression.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Time") -> {
          return Time.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Children") -> {
          return Children.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "SplitOnMatches") -> {
          return SplitOnMatches.fromXmlElement(xmlElement, namespaces)
        }
        // Time, DateTime, TimeOfDay and Date are distinct local names. Matching is on the whole
        // name, so "Date" never selects DateTime, and "DateTime" never selects Date.
        QName("urn:hl7-org:elm:r1", "DateTime") -> {
          return DateTime.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Or") -> {
          return Or.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "ProperIn") -> {
          return ProperIn.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "SameOrAfter") -> {
          return SameOrAfter.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "NotEqual") -> {
          return NotEqual.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "LowBoundary") -> {
          return LowBoundary.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "ProperIncludes") -> {
          return ProperIncludes.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "OverlapsBefore") -> {
          return OverlapsBefore.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Expand") -> {
          return Expand.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Contains") -> {
          return Contains.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Subtract") -> {
          return Subtract.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Xor") -> {
          return Xor.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "EndsWith") -> {
          return EndsWith.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "LessOrEqual") -> {
          return LessOrEqual.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Overlaps") -> {
          return Overlaps.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Starts") -> {
          return Starts.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Matches") -> {
          return Matches.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "SameAs") -> {
          return SameAs.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "After") -> {
          return After.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Power") -> {
          return Power.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "DurationBetween") -> {
          return DurationBetween.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Add") -> {
          return Add.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Meets") -> {
          return Meets.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "SubsumedBy") -> {
          return SubsumedBy.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Divide") -> {
          return Divide.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Implies") -> {
          return Implies.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Multiply") -> {
          return Multiply.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "ProperContains") -> {
          return ProperContains.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "CalculateAgeAt") -> {
          return CalculateAgeAt.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "StartsWith") -> {
          return StartsWith.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "HighBoundary") -> {
          return HighBoundary.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "ProperIncludedIn") -> {
          return ProperIncludedIn.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "SameOrBefore") -> {
          return SameOrBefore.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "MeetsAfter") -> {
          return MeetsAfter.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Equal") -> {
          return Equal.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Subsumes") -> {
          return Subsumes.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "DifferenceBetween") -> {
          return DifferenceBetween.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "MeetsBefore") -> {
          return MeetsBefore.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Log") -> {
          return Log.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Modulo") -> {
          return Modulo.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Ends") -> {
          return Ends.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "OverlapsAfter") -> {
          return OverlapsAfter.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "In") -> {
          return In.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "GreaterOrEqual") -> {
          return GreaterOrEqual.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Less") -> {
          return Less.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "And") -> {
          return And.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Equivalent") -> {
          return Equivalent.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "TruncatedDivide") -> {
          return TruncatedDivide.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "CanConvertQuantity") -> {
          return CanConvertQuantity.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Before") -> {
          return Before.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "ConvertQuantity") -> {
          return ConvertQuantity.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "IncludedIn") -> {
          return IncludedIn.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Includes") -> {
          return Includes.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Indexer") -> {
          return Indexer.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Collapse") -> {
          return Collapse.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Times") -> {
          return Times.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Greater") -> {
          return Greater.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "BinaryExpression") -> {
          return BinaryExpression.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Substring") -> {
          return Substring.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "IndexOf") -> {
          return IndexOf.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "LastPositionOf") -> {
          return LastPositionOf.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "AnyInCodeSystem") -> {
          return AnyInCodeSystem.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Union") -> {
          return Union.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Coalesce") -> {
          return Coalesce.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Concatenate") -> {
          return Concatenate.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Intersect") -> {
          return Intersect.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Except") -> {
          return Except.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "NaryExpression") -> {
          return NaryExpression.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "InValueSet") -> {
          return InValueSet.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "AnyInValueSet") -> {
          return AnyInValueSet.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Slice") -> {
          return Slice.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "InCodeSystem") -> {
          return InCodeSystem.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Message") -> {
          return Message.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Round") -> {
          return Round.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "TimeOfDay") -> {
          return TimeOfDay.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Date") -> {
          return Date.fromXmlElement(xmlElement, namespaces)
        }
        QName("urn:hl7-org:elm:r1", "Today") -> {
          // Today is the last case. A QName that equals none of these cases leaves the when
          // without returning and reaches the error below. A new type needs its own case here to
          // be readable through this function.
          return Today.fromXmlElement(xmlElement, namespaces)
        }
      }
    }
  }

  // No known xsi:type attribute was found ...

  error("Cannot deserialize abstract class org.hl7.elm.r1.OperatorExpression")
}

/**
 * Writes an OperatorExpression as an XML element whose tag is tagName. An object that matches one
 * of the listed subtypes is written by that subtype's writer with withXsiType forced to true,
 * whatever the caller passed. This puts the concrete type on the element, which fromXmlElement
 * needs to pick the class again. Only an object outside the list is built in this function, and
 * only there does withXsiType decide whether an xsi:type naming OperatorExpression is added.
 * namespaces and defaultNamespaces are passed unchanged to every nested call here.
 */
internal fun OperatorExpression.toXmlElement(
  tagName: QName,
  withXsiType: Boolean,
  namespaces: Map<String, String>,
  defaultNamespaces: Map<String, String>,
): XmlNode.Element {
  // Kotlin takes the first is-branch that matches. A listed type placed after one of its own
  // supertypes in this list would therefore never be reached, so keep more specific types above
  // their supertypes when adding entries. This list matches the JSON writer's list entry for
  // entry. Keeping the two in step makes XML and JSON treat the same objects as subtypes.
  when (this) {
    is PositionOf -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    is Descendants -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    is Split -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    is TernaryExpression -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    is Last -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    is First -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    is Descendents -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    is Now -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    is Combine -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    is UnaryExpression -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    is Time -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    is Children -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    is SplitOnMatches -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    is DateTime -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    is BinaryExpression -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    is Substring -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    is IndexOf -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    is LastPositionOf -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    is AnyInCodeSystem -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    is NaryExpression -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    is InValueSet -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    is AnyInValueSet -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    is Slice -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    is InCodeSystem -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    is Message -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    is Round -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    is TimeOfDay -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    is Date -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    is Today -> return this.toXmlElement(tagName, true, namespaces, defaultNamespaces)
  }

  // mutableMapOf keeps insertion order. The attributes are therefore collected as xsi:type,
  // localId, locator and resultTypeName, skipping any that are absent.
  val attributes = mutableMapOf<String, String>()

  // Both the attribute name and its value go through qNameToXmlAttributeValue with the same two
  // maps. The prefixes used for the XML Schema instance namespace and for the ELM namespace
  // therefore come from namespaces and defaultNamespaces, not from fixed text.
  if (withXsiType) {
    attributes[
        qNameToXmlAttributeValue(
            QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
            namespaces,
            defaultNamespaces,
        )] =
        qNameToXmlAttributeValue(
            QName("urn:hl7-org:elm:r1", "OperatorExpression"),
            namespaces,
            defaultNamespaces,
        )
  }

  // localId and locator are copied as plain strings. When null they are left out entirely, so a
  // missing attribute, not an empty one, marks a missing value.
  this.localId?.also { attributes["localId"] = it }

  this.locator?.also { attributes["locator"] = it }

  // resultTypeName is a QName, not a string. Unlike the two fields above, it is turned into
  // prefixed text by the same helper and maps that render tag and type names.
  this.resultTypeName?.also {
    attributes["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)
  }

  // Children are added in a fixed order: annotations, then the resultTypeSpecifier, then
  // signatures. That order is the order they take inside the output element.
  val children = mutableListOf<XmlNode>()

  // A null _annotation adds no children, just as an empty one does. Each annotation is written
  // under the ELM-namespaced tag "annotation" with withXsiType set to false. A type marker
  // therefore appears only if the nested writer adds one itself, as this function does for its own
  // subtypes.
  this._annotation?.forEach {
    children.add(
        it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)
    )
  }

  // At most one resultTypeSpecifier child is written, and it is skipped when null. It follows the
  // same tag and withXsiType rule as the annotations.
  this.resultTypeSpecifier?.also {
    children.add(
        it.toXmlElement(
            QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"),
            false,
            namespaces,
            defaultNamespaces,
        )
    )
  }

  // Each signature entry becomes one child, in list order, under the ELM tag "signature". A null
  // list adds nothing.
  this._signature?.forEach {
    children.add(
        it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces)
    )
  }

  // The element's own name is tagName, rendered through the helper. The caller's QName, not a
  // fixed OperatorExpression name, decides the tag, while the type travels in the xsi:type
  // attribute when it is present.
  return XmlNode.Element(
      qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
      attributes,
      children,
  )
}

/**
 * Picks the concrete subclass for a JSON object from its "type" property and hands the whole
 * object to that subclass's reader. Type names here are bare strings with no namespace. They are
 * compared exactly and case-sensitively, so "add" or "elm:Add" match nothing. Any object whose
 * type is missing, malformed or not listed reaches error(), which throws an IllegalStateException.
 */
internal fun OperatorExpression.Companion.fromJsonObject(jsonObject: JsonObject): OperatorExpression {
  // Only a JSON string counts as a type. A missing key, a JSON null, a number such as 5, a
  // boolean, an array or an object all become null here: as? rejects anything that is not a
  // primitive, and takeIf rejects primitives that are not strings. A null matches no branch, and
  // neither does an unlisted name. Branch order does not matter, because all the strings are
  // distinct.
  when ((jsonObject["type"] as? JsonPrimitive)?.takeIf { it.isString }?.content) {
    "IsNull" -> return IsNull.fromJsonObject(jsonObject)
    "IsTrue" -> return IsTrue.fromJsonObject(jsonObject)
    "OverlapsAfter" -> return OverlapsAfter.fromJsonObject(jsonObject)
    "CalculateAgeAt" -> return CalculateAgeAt.fromJsonObject(jsonObject)
    "Length" -> return Length.fromJsonObject(jsonObject)
    "TimeFrom" -> return TimeFrom.fromJsonObject(jsonObject)
    "Subsumes" -> return Subsumes.fromJsonObject(jsonObject)
    "ToInteger" -> return ToInteger.fromJsonObject(jsonObject)
    "Subtract" -> return Subtract.fromJsonObject(jsonObject)
    "Modulo" -> return Modulo.fromJsonObject(jsonObject)
    "Ceiling" -> return Ceiling.fromJsonObject(jsonObject)
    "Negate" -> return Negate.fromJsonObject(jsonObject)
    "ProperContains" -> return ProperContains.fromJsonObject(jsonObject)
    "SplitOnMatches" -> return SplitOnMatches.fromJsonObject(jsonObject)
    "LowBoundary" -> return LowBoundary.fromJsonObject(jsonObject)
    "SameAs" -> return SameAs.fromJsonObject(jsonObject)
    "Starts" -> return Starts.fromJsonObject(jsonObject)
    "Matches" -> return Matches.fromJsonObject(jsonObject)
    "Intersect" -> return Intersect.fromJsonObject(jsonObject)
    "ToDate" -> return ToDate.fromJsonObject(jsonObject)
    "ToList" -> return ToList.fromJsonObject(jsonObject)
    "ToLong" -> return ToLong.fromJsonObject(jsonObject)
    "ToTime" -> return ToTime.fromJsonObject(jsonObject)
    "Substring" -> return Substring.fromJsonObject(jsonObject)
    "ToString" -> return ToString.fromJsonObject(jsonObject)
    "Combine" -> return Combine.fromJsonObject(jsonObject)
    "Convert" -> return Convert.fromJsonObject(jsonObject)
    "Concatenate" -> return Concatenate.fromJsonObject(jsonObject)
    "Message" -> return Message.fromJsonObject(jsonObject)
    "ConvertsToQuantity" -> return ConvertsToQuantity.fromJsonObject(jsonObject)
    "DifferenceBetween" -> return DifferenceBetween.fromJsonObject(jsonObject)
    "IncludedIn" -> return IncludedIn.fromJsonObject(jsonObject)
    "Successor" -> return Successor.fromJsonObject(jsonObject)
    "MeetsAfter" -> return MeetsAfter.fromJsonObject(jsonObject)
    "ProperIncludes" -> return ProperIncludes.fromJsonObject(jsonObject)
    "TernaryExpression" -> return TernaryExpression.fromJsonObject(jsonObject)
    "ProperIn" -> return ProperIn.fromJsonObject(jsonObject)
    "PositionOf" -> return PositionOf.fromJsonObject(jsonObject)
    "ProperIncludedIn" -> return ProperIncludedIn.fromJsonObject(jsonObject)
    "Coalesce" -> return Coalesce.fromJsonObject(jsonObject)
    "DateTimeComponentFrom" -> return DateTimeComponentFrom.fromJsonObject(jsonObject)
    "ConvertsToDecimal" -> return ConvertsToDecimal.fromJsonObject(jsonObject)
    "TruncatedDivide" -> return TruncatedDivide.fromJsonObject(jsonObject)
    "PointFrom" -> return PointFrom.fromJsonObject(jsonObject)
    "Implies" -> return Implies.fromJsonObject(jsonObject)
    "IndexOf" -> return IndexOf.fromJsonObject(jsonObject)
    "Indexer" -> return Indexer.fromJsonObject(jsonObject)
    "CanConvertQuantity" -> return CanConvertQuantity.fromJsonObject(jsonObject)
    "GreaterOrEqual" -> return GreaterOrEqual.fromJsonObject(jsonObject)
    "IsFalse" -> return IsFalse.fromJsonObject(jsonObject)
    "Collapse" -> return Collapse.fromJsonObject(jsonObject)
    "ToDateTime" -> return ToDateTime.fromJsonObject(jsonObject)
    "Contains" -> return Contains.fromJsonObject(jsonObject)
    "OverlapsBefore" -> return OverlapsBefore.fromJsonObject(jsonObject)
    "ConvertsToInteger" -> return ConvertsToInteger.fromJsonObject(jsonObject)
    "ConvertQuantity" -> return ConvertQuantity.fromJsonObject(jsonObject)
    "Predecessor" -> return Predecessor.fromJsonObject(jsonObject)
    "LessOrEqual" -> return LessOrEqual.fromJsonObject(jsonObject)
    "MeetsBefore" -> return MeetsBefore.fromJsonObject(jsonObject)
    "ConvertsToRatio" -> return ConvertsToRatio.fromJsonObject(jsonObject)
    "As" -> return As.fromJsonObject(jsonObject)
    "In" -> return In.fromJsonObject(jsonObject)
    "Is" -> return Is.fromJsonObject(jsonObject)
    "Ln" -> return Ln.fromJsonObject(jsonObject)
    "Or" -> return Or.fromJsonObject(jsonObject)
    "Abs" -> return Abs.fromJsonObject(jsonObject)
    "Add" -> return Add.fromJsonObject(jsonObject)
    "And" -> return And.fromJsonObject(jsonObject)
    "End" -> return End.fromJsonObject(jsonObject)
    "Exp" -> return Exp.fromJsonObject(jsonObject)
    "Log" -> return Log.fromJsonObject(jsonObject)
    "Not" -> return Not.fromJsonObject(jsonObject)
    "Now" -> return Now.fromJsonObject(jsonObject)
    "Xor" -> return Xor.fromJsonObject(jsonObject)
    "Date" -> return Date.fromJsonObject(jsonObject)
    "Ends" -> return Ends.fromJsonObject(jsonObject)
    "Last" -> return Last.fromJsonObject(jsonObject)
    "Less" -> return Less.fromJsonObject(jsonObject)
    "Size" -> return Size.fromJsonObject(jsonObject)
    "Time" -> return Time.fromJsonObject(jsonObject)
    "After" -> return After.fromJsonObject(jsonObject)
    "Equal" -> return Equal.fromJsonObject(jsonObject)
    "First" -> return First.fromJsonObject(jsonObject)
    "Floor" -> return Floor.fromJsonObject(jsonObject)
    "Lower" -> return Lower.fromJsonObject(jsonObject)
    "Meets" -> return Meets.fromJsonObject(jsonObject)
    "Power" -> return Power.fromJsonObject(jsonObject)
    "Round" -> return Round.fromJsonObject(jsonObject)
    "Slice" -> return Slice.fromJsonObject(jsonObject)
    "Split" -> return Split.fromJsonObject(jsonObject)
    "Start" -> return Start.fromJsonObject(jsonObject)
    "SingletonFrom" -> return SingletonFrom.fromJsonObject(jsonObject)
    "Times" -> return Times.fromJsonObject(jsonObject)
    "Today" -> return Today.fromJsonObject(jsonObject)
    "Union" -> return Union.fromJsonObject(jsonObject)
    "Upper" -> return Upper.fromJsonObject(jsonObject)
    "Width" -> return Width.fromJsonObject(jsonObject)
    "AnyInCodeSystem" -> return AnyInCodeSystem.fromJsonObject(jsonObject)
    "ExpandValueSet" -> return ExpandValueSet.fromJsonObject(jsonObject)
    "Includes" -> return Includes.fromJsonObject(jsonObject)
    "NaryExpression" -> return NaryExpression.fromJsonObject(jsonObject)
    "SameOrAfter" -> return SameOrAfter.fromJsonObject(jsonObject)
    "InValueSet" -> return InValueSet.fromJsonObject(jsonObject)
    "Distinct" -> return Distinct.fromJsonObject(jsonObject)
    "ToBoolean" -> return ToBoolean.fromJsonObject(jsonObject)
    "ReplaceMatches" -> return ReplaceMatches.fromJsonObject(jsonObject)
    "StartsWith" -> return StartsWith.fromJsonObject(jsonObject)
    "UnaryExpression" -> return UnaryExpression.fromJsonObject(jsonObject)
    "ToChars" -> return ToChars.fromJsonObject(jsonObject)
    "ToRatio" -> return ToRatio.fromJsonObject(jsonObject)
    "LastPositionOf" -> return LastPositionOf.fromJsonObject(jsonObject)
    "Overlaps" -> return Overlaps.fromJsonObject(jsonObject)
    "Precision" -> return Precision.fromJsonObject(jsonObject)
    "DurationBetween" -> return DurationBetween.fromJsonObject(jsonObject)
    "ToQuantity" -> return ToQuantity.fromJsonObject(jsonObject)
    "Multiply" -> return Multiply.fromJsonObject(jsonObject)
    "Flatten" -> return Flatten.fromJsonObject(jsonObject)
    "ConvertsToString" -> return ConvertsToString.fromJsonObject(jsonObject)
    "Equivalent" -> return Equivalent.fromJsonObject(jsonObject)
    "HighBoundary" -> return HighBoundary.fromJsonObject(jsonObject)
    "BinaryExpression" -> return BinaryExpression.fromJsonObject(jsonObject)
    "ConvertsToDate" -> return ConvertsToDate.fromJsonObject(jsonObject)
    "ConvertsToLong" -> return ConvertsToLong.fromJsonObject(jsonObject)
    "ConvertsToTime" -> return ConvertsToTime.fromJsonObject(jsonObject)
    "CalculateAge" -> return CalculateAge.fromJsonObject(jsonObject)
    "AnyInValueSet" -> return AnyInValueSet.fromJsonObject(jsonObject)
    "SubsumedBy" -> return SubsumedBy.fromJsonObject(jsonObject)
    "TimezoneFrom" -> return TimezoneFrom.fromJsonObject(jsonObject)
    "ToConcept" -> return ToConcept.fromJsonObject(jsonObject)
    "Descendants" -> return Descendants.fromJsonObject(jsonObject)
    "Descendents" -> return Descendents.fromJsonObject(jsonObject)
    "ConvertsToDateTime" -> return ConvertsToDateTime.fromJsonObject(jsonObject)
    "CanConvert" -> return CanConvert.fromJsonObject(jsonObject)
    "NotEqual" -> return NotEqual.fromJsonObject(jsonObject)
    "Children" -> return Children.fromJsonObject(jsonObject)
    "EndsWith" -> return EndsWith.fromJsonObject(jsonObject)
    "InCodeSystem" -> return InCodeSystem.fromJsonObject(jsonObject)
    "DateFrom" -> return DateFrom.fromJsonObject(jsonObject)
    "DateTime" -> return DateTime.fromJsonObject(jsonObject)
    "ToDecimal" -> return ToDecimal.fromJsonObject(jsonObject)
    "Truncate" -> return Truncate.fromJsonObject(jsonObject)
    "Greater" -> return Greater.fromJsonObject(jsonObject)
    "Before" -> return Before.fromJsonObject(jsonObject)
    "ConvertsToBoolean" -> return ConvertsToBoolean.fromJsonObject(jsonObject)
    "TimeOfDay" -> return TimeOfDay.fromJsonObject(jsonObject)
    "Divide" -> return Divide.fromJsonObject(jsonObject)
    "Except" -> return Except.fromJsonObject(jsonObject)
    "Exists" -> return Exists.fromJsonObject(jsonObject)
    "Expand" -> return Expand.fromJsonObject(jsonObject)
    "SameOrBefore" -> return SameOrBefore.fromJsonObject(jsonObject)
    "TimezoneOffsetFrom" -> return TimezoneOffsetFrom.fromJsonObject(jsonObject)
  }

  // No type property or invalid type value ...

  error("Cannot deserialize abstract class org.hl7.elm.r1.OperatorExpression")
}

/**
 * Writes an OperatorExpression as a JSON object. As in the XML writer, an object matching a listed
 * subtype goes to that subtype's writer with withType forced to true. Nested operator objects
 * therefore carry the "type" string that fromJsonObject reads back. Only an object outside the
 * list is built here, and withType then decides whether "type" is set to "OperatorExpression".
 */
internal fun OperatorExpression.toJsonObject(withType: Boolean): JsonObject {
  // The same first-match rule applies: a more specific type must stay above its supertype, or its
  // branch is never reached.
  when (this) {
    is PositionOf -> return this.toJsonObject(true)
    is Descendants -> return this.toJsonObject(true)
    is Split -> return this.toJsonObject(true)
    is TernaryExpression -> return this.toJsonObject(true)
    is Last -> return this.toJsonObject(true)
    is First -> return this.toJsonObject(true)
    is Descendents -> return this.toJsonObject(true)
    is Now -> return this.toJsonObject(true)
    is Combine -> return this.toJsonObject(true)
    is UnaryExpression -> return this.toJsonObject(true)
    is Time -> return this.toJsonObject(true)
    is Children -> return this.toJsonObject(true)
    is SplitOnMatches -> return this.toJsonObject(true)
    is DateTime -> return this.toJsonObject(true)
    is BinaryExpression -> return this.toJsonObject(true)
    is Substring -> return this.toJsonObject(true)
    is IndexOf -> return this.toJsonObject(true)
    is LastPositionOf -> return this.toJsonObject(true)
    is AnyInCodeSystem -> return this.toJsonObject(true)
    is NaryExpression -> return this.toJsonObject(true)
    is InValueSet -> return this.toJsonObject(true)
    is AnyInValueSet -> return this.toJsonObject(true)
    is Slice -> return this.toJsonObject(true)
    is InCodeSystem -> return this.toJsonObject(true)
    is Message -> return this.toJsonObject(true)
    is Round -> return this.toJsonObject(true)
    is TimeOfDay -> return this.toJsonObject(true)
    is Date -> return this.toJsonObject(true)
    is Today -> return this.toJsonObject(true)
  }

  // mutableMapOf keeps insertion order, so the keys follow the order in which they are added
  // below. "type" comes first when it is present.
  val properties = mutableMapOf<String, JsonElement>()

  // Callers pass false for nested values whose type is already known. Here the nested annotation,
  // resultTypeSpecifier and signature objects are written with false.
  if (withType) {
    properties["type"] = JsonPrimitive("OperatorExpression")
  }

  // localId and locator are left out when null, as in the XML writer, instead of being written as
  // JSON null.
  this.localId?.also { properties["localId"] = JsonPrimitive(it) }

  this.locator?.also { properties["locator"] = JsonPrimitive(it) }

  // QName.toString gives "{namespaceURI}localPart", or only the local part when the namespace is
  // empty. For example, QName("urn:hl7-org:elm:r1", "Code") becomes "{urn:hl7-org:elm:r1}Code".
  // JSON thus carries the full URI with no prefix, while XML writes a prefix taken from the
  // namespace maps.
  this.resultTypeName?.also { properties["resultTypeName"] = JsonPrimitive(it.toString()) }

  // Unlike the scalar fields, "annotation" is always written. A null list and an empty list both
  // become [], so the output does not distinguish them. Each entry is written with withType set to
  // false.
  properties["annotation"] =
      JsonArray(this._annotation?.map { it.toJsonObject(false) } ?: emptyList())

  // resultTypeSpecifier becomes a single nested object written with withType set to false, and the
  // key is left out when it is null.
  this.resultTypeSpecifier?.also { properties["resultTypeSpecifier"] = it.toJsonObject(false) }

  // "signature" follows the annotation rule: it is always present, and it is [] when the list is
  // null or empty.
  properties["signature"] =
      JsonArray(this._signature?.map { it.toJsonObject(false) } ?: emptyList())

  // The object wraps the collected map. Its key order is type, localId, locator, resultTypeName,
  // annotation, resultTypeSpecifier and signature, with absent optional keys skipped.
  return JsonObject(properties)
}
