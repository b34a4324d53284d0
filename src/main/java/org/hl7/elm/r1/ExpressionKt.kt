/*
 * Converts ELM expression trees between model objects and XML or JSON at the level of the
 * Expression base type, acting only as a dispatcher. Reading XML resolves the element's xsi:type
 * attribute against the prefix bindings in scope and hands the element to the matching subtype's
 * reader. Reading JSON does the same with a plain "type" string. Writing tests the runtime class
 * against a shorter list of subtypes and delegates to it, or else emits just the base fields.
 * Input that names no known subtype ends in an IllegalStateException rather than a partial object.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

import org.cqframework.cql.shared.serializing.XmlNode
import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement

/**
 * Reads an XML element whose declared type is a concrete Expression subtype. namespacesFromParent
 * holds prefix-to-URI bindings inherited from ancestor elements. This element's own xmlns
 * declarations are merged on top, and the merged map is passed to the subtype reader so that
 * nested elements see the same scope. Dispatch depends only on xsi:type, and the element's tag
 * name is never examined here. The returned object is whatever the matching subtype reader builds,
 * typed as Expression.
 */
internal fun Expression.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Expression {
    val namespaceOverrides = xmlElement.attributes.filter { it.key == "xmlns" || it.key.startsWith("xmlns:") }.map { it.key.substringAfter(":", "") to it.value }.toMap()
    // Map addition builds a new map and keeps the right-hand value when a key repeats. A prefix
    // redeclared on this element therefore shadows the parent's binding, as XML scoping requires,
    // and the parent's map is left untouched for sibling elements. Swapping the operands would let
    // outer bindings win over inner ones.
    val namespaces = namespacesFromParent + namespaceOverrides
    // Looks up which prefix this document actually uses for the XML Schema instance namespace
    // instead of assuming the literal xsi. A document that binds that URI as i, for example, still
    // works. find returns the first matching entry in map order. If no prefix is bound to that
    // URI, the result is null, dispatch is skipped entirely and control reaches the exception at
    // the end.
    val xsiNamespaceName = namespaces.entries.find { it.value == "http://www.w3.org/2001/XMLSchema-instance" }?.key
    // Builds the qualified attribute name from the found prefix, so prefix xsi gives the key
    // xsi:type and prefix i gives i:type. That name is then looked up verbatim in the raw
    // attribute map. If the attribute is absent the value is null, which also skips dispatch and
    // leads to the exception.
    val xsiTypeValue = xsiNamespaceName?.let { xmlElement.attributes["$it:" + "type"] }
    // The block runs only when a type value exists. Every branch inside returns from the whole
    // function, so leaving the block without returning means no listed subtype matched.
    xsiTypeValue?.let {
        // Resolves a prefixed value such as elm:Query to a QName using the merged bindings. The
        // prefix inside the value is therefore interpreted in the same scope as the attribute
        // name, including any redeclarations made on this element itself.
        val xsiType = xmlAttributeValueToQName(it, namespaces)
        // QName equality compares the namespace URI and local part and ignores the prefix.
        // elm:Query and x:Query both match when both prefixes are bound to urn:hl7-org:elm:r1, but
        // Query in any other namespace does not. The unchanged element and the merged namespaces
        // are passed on, so the subtype reader reads localId and the other attributes itself.
        if (xsiType == QName("urn:hl7-org:elm:r1", "Query")) return Query.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Repeat")) return Repeat.fromXmlElement(xmlElement, namespaces)
        // Matching is whole-name equality, so CodeRef, Code on the next line and CodeSystemRef
        // further down never capture one another. Each value reaches exactly one reader, whatever
        // order these checks appear in.
        if (xsiType == QName("urn:hl7-org:elm:r1", "CodeRef")) return CodeRef.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Code")) return Code.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "ValueSetRef")) return ValueSetRef.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "QueryLetRef")) return QueryLetRef.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "ConceptRef")) return ConceptRef.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Instance")) return Instance.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "AliasRef")) return AliasRef.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "ParameterRef")) return ParameterRef.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "ForEach")) return ForEach.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Literal")) return Literal.fromXmlElement(xmlElement, namespaces)
        // List here is the ELM class from this package. A same-package declaration takes
        // precedence over Kotlin's default-imported collection List, which is how
        // List.fromXmlElement resolves at all.
        if (xsiType == QName("urn:hl7-org:elm:r1", "List")) return List.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "IdentifierRef")) return IdentifierRef.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Iteration")) return Iteration.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Filter")) return Filter.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Retrieve")) return Retrieve.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "CodeSystemRef")) return CodeSystemRef.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "MaxValue")) return MaxValue.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "If")) return If.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Current")) return Current.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Interval")) return Interval.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Case")) return Case.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Ratio")) return Ratio.fromXmlElement(xmlElement, namespaces)
        // Search is dispatched on read here and in fromJsonObject, but it is not among the
        // writers' is-tests. When written, a Search object goes through whichever listed type it
        // is an instance of, or else through the fallback branch.
        if (xsiType == QName("urn:hl7-org:elm:r1", "Search")) return Search.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Property")) return Property.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Tuple")) return Tuple.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Null")) return Null.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "OperandRef")) return OperandRef.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "MinValue")) return MinValue.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Sort")) return Sort.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Concept")) return Concept.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Product")) return Product.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Median")) return Median.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Sum")) return Sum.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Min")) return Min.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "AllTrue")) return AllTrue.fromXmlElement(xmlElement, namespaces)
        // Aggregate and AggregateExpression (further down) are different local names with separate
        // readers. A value of Aggregate never reaches the AggregateExpression check, because
        // comparison covers the whole local part and is not a prefix test.
        if (xsiType == QName("urn:hl7-org:elm:r1", "Aggregate")) return Aggregate.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "PopulationVariance")) return PopulationVariance.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Avg")) return Avg.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Count")) return Count.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "StdDev")) return StdDev.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Max")) return Max.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "AnyTrue")) return AnyTrue.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "GeometricMean")) return GeometricMean.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Variance")) return Variance.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Mode")) return Mode.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "PopulationStdDev")) return PopulationStdDev.fromXmlElement(xmlElement, namespaces)
        // Names of intermediate kinds such as AggregateExpression, TernaryExpression,
        // UnaryExpression, BinaryExpression, NaryExpression and OperatorExpression are dispatched
        // exactly like leaf names. What each of those readers produces is decided by its own code.
        if (xsiType == QName("urn:hl7-org:elm:r1", "AggregateExpression")) return AggregateExpression.fromXmlElement(xmlElement, namespaces)
        // FunctionRef and ExpressionRef on the next line are separate checks on read. On write,
        // only ExpressionRef is tested, so a FunctionRef object goes through the ExpressionRef
        // branch if it is an instance of that type.
        if (xsiType == QName("urn:hl7-org:elm:r1", "FunctionRef")) return FunctionRef.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "ExpressionRef")) return ExpressionRef.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "PositionOf")) return PositionOf.fromXmlElement(xmlElement, namespaces)
        // Descendants here and Descendents further down are distinct local names. Each is routed
        // to its own class, and a value spelled one way never matches the other.
        if (xsiType == QName("urn:hl7-org:elm:r1", "Descendants")) return Descendants.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Split")) return Split.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "ReplaceMatches")) return ReplaceMatches.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "TernaryExpression")) return TernaryExpression.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Last")) return Last.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "First")) return First.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Descendents")) return Descendents.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Now")) return Now.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Combine")) return Combine.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Size")) return Size.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Ceiling")) return Ceiling.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "ToDecimal")) return ToDecimal.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Distinct")) return Distinct.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "IsFalse")) return IsFalse.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "ToLong")) return ToLong.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "ConvertsToDecimal")) return ConvertsToDecimal.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "ConvertsToString")) return ConvertsToString.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "TimeFrom")) return TimeFrom.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "DateFrom")) return DateFrom.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "CanConvert")) return CanConvert.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "ConvertsToDate")) return ConvertsToDate.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Predecessor")) return Predecessor.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "ToList")) return ToList.fromXmlElement(xmlElement, namespaces)
        // Short names such as As and Is match only when the local part is exactly that text.
        // Longer names that begin with the same letters, like Abs or IsNull, have their own
        // checks.
        if (xsiType == QName("urn:hl7-org:elm:r1", "As")) return As.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Abs")) return Abs.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Upper")) return Upper.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Convert")) return Convert.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Length")) return Length.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Lower")) return Lower.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Start")) return Start.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "ExpandValueSet")) return ExpandValueSet.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "ConvertsToDateTime")) return ConvertsToDateTime.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Not")) return Not.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "End")) return End.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "DateTimeComponentFrom")) return DateTimeComponentFrom.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Successor")) return Successor.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "ToChars")) return ToChars.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "ConvertsToLong")) return ConvertsToLong.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "TimezoneOffsetFrom")) return TimezoneOffsetFrom.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "IsTrue")) return IsTrue.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Exists")) return Exists.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "IsNull")) return IsNull.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "SingletonFrom")) return SingletonFrom.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "ConvertsToBoolean")) return ConvertsToBoolean.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "ToBoolean")) return ToBoolean.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "ToInteger")) return ToInteger.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Flatten")) return Flatten.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "ToDateTime")) return ToDateTime.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Precision")) return Precision.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "ConvertsToInteger")) return ConvertsToInteger.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "ConvertsToQuantity")) return ConvertsToQuantity.fromXmlElement(xmlElement, namespaces)
        // Because comparison is exact, Is never captures IsNull, IsTrue or IsFalse, which are
        // checked earlier. Moving this line up would not change which reader any value reaches.
        if (xsiType == QName("urn:hl7-org:elm:r1", "Is")) return Is.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "ToQuantity")) return ToQuantity.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "ConvertsToTime")) return ConvertsToTime.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Width")) return Width.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "CalculateAge")) return CalculateAge.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "ConvertsToRatio")) return ConvertsToRatio.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "ToDate")) return ToDate.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "ToString")) return ToString.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "TimezoneFrom")) return TimezoneFrom.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "ToTime")) return ToTime.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "ToRatio")) return ToRatio.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "PointFrom")) return PointFrom.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Ln")) return Ln.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "ToConcept")) return ToConcept.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Truncate")) return Truncate.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Floor")) return Floor.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Negate")) return Negate.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Exp")) return Exp.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "UnaryExpression")) return UnaryExpression.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Time")) return Time.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Children")) return Children.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "SplitOnMatches")) return SplitOnMatches.fromXmlElement(xmlElement, namespaces)
        // DateTime, Date, DateFrom, ToDate and ToDateTime are all separate names. Only a local
        // part equal to DateTime reaches this reader.
        if (xsiType == QName("urn:hl7-org:elm:r1", "DateTime")) return DateTime.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Or")) return Or.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "ProperIn")) return ProperIn.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "SameOrAfter")) return SameOrAfter.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "NotEqual")) return NotEqual.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "LowBoundary")) return LowBoundary.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "ProperIncludes")) return ProperIncludes.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "OverlapsBefore")) return OverlapsBefore.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Expand")) return Expand.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Contains")) return Contains.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Subtract")) return Subtract.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Xor")) return Xor.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "EndsWith")) return EndsWith.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "LessOrEqual")) return LessOrEqual.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Overlaps")) return Overlaps.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Starts")) return Starts.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Matches")) return Matches.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "SameAs")) return SameAs.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "After")) return After.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Power")) return Power.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "DurationBetween")) return DurationBetween.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Add")) return Add.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Meets")) return Meets.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "SubsumedBy")) return SubsumedBy.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Divide")) return Divide.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Implies")) return Implies.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Multiply")) return Multiply.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "ProperContains")) return ProperContains.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "CalculateAgeAt")) return CalculateAgeAt.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "StartsWith")) return StartsWith.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "HighBoundary")) return HighBoundary.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "ProperIncludedIn")) return ProperIncludedIn.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "SameOrBefore")) return SameOrBefore.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "MeetsAfter")) return MeetsAfter.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Equal")) return Equal.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Subsumes")) return Subsumes.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "DifferenceBetween")) return DifferenceBetween.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "MeetsBefore")) return MeetsBefore.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Log")) return Log.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Modulo")) return Modulo.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Ends")) return Ends.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "OverlapsAfter")) return OverlapsAfter.fromXmlElement(xmlElement, namespaces)
        // In and ProperIn are separate names, as are Includes and ProperIncludes. Exact matching
        // keeps each operator with its own reader regardless of where its check sits in the list.
        if (xsiType == QName("urn:hl7-org:elm:r1", "In")) return In.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "GreaterOrEqual")) return GreaterOrEqual.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Less")) return Less.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "And")) return And.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Equivalent")) return Equivalent.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "TruncatedDivide")) return TruncatedDivide.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "CanConvertQuantity")) return CanConvertQuantity.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Before")) return Before.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "ConvertQuantity")) return ConvertQuantity.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "IncludedIn")) return IncludedIn.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Includes")) return Includes.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Indexer")) return Indexer.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Collapse")) return Collapse.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Times")) return Times.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Greater")) return Greater.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "BinaryExpression")) return BinaryExpression.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Substring")) return Substring.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "IndexOf")) return IndexOf.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "LastPositionOf")) return LastPositionOf.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "AnyInCodeSystem")) return AnyInCodeSystem.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Union")) return Union.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Coalesce")) return Coalesce.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Concatenate")) return Concatenate.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Intersect")) return Intersect.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Except")) return Except.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "NaryExpression")) return NaryExpression.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "InValueSet")) return InValueSet.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "AnyInValueSet")) return AnyInValueSet.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Slice")) return Slice.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "InCodeSystem")) return InCodeSystem.fromXmlElement(xmlElement, namespaces)
        // Message is matched like any other name. Its reader gets the same element and merged
        // namespace scope, so any child elements it reads resolve prefixes consistently.
        if (xsiType == QName("urn:hl7-org:elm:r1", "Message")) return Message.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Round")) return Round.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "TimeOfDay")) return TimeOfDay.fromXmlElement(xmlElement, namespaces)
        // Date appears after DateTime and TimeOfDay, but only a local part that is exactly Date
        // reaches here. Earlier checks with longer names cannot have consumed it.
        if (xsiType == QName("urn:hl7-org:elm:r1", "Date")) return Date.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Today")) return Today.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "OperatorExpression")) return OperatorExpression.fromXmlElement(xmlElement, namespaces)
        if (xsiType == QName("urn:hl7-org:elm:r1", "Quantity")) return Quantity.fromXmlElement(xmlElement, namespaces)
        // This is the last of 205 sequential checks. A Total element builds and compares 205
        // QNames before it matches, whereas Query at the top matches on the first comparison.
        // Lookup cost grows with position but the result does not depend on it.
        if (xsiType == QName("urn:hl7-org:elm:r1", "Total")) return Total.fromXmlElement(xmlElement, namespaces)
    }
    // Reached in three cases: no prefix is bound to the schema-instance URI, the element has no
    // type attribute under that prefix, or the resolved QName is none of the names above. The name
    // Expression itself and any name outside the ELM namespace fall into the last case.
    throw IllegalStateException("Cannot deserialize abstract class org.hl7.elm.r1.Expression")
}

/**
 * Writes an Expression as an XML element named tagName. namespaces and defaultNamespaces are used
 * only to render QNames as prefixed text through qNameToXmlAttributeValue and are passed on
 * unchanged to child writers. withXsiType affects only the fallback branch, because every listed
 * subtype is asked to write its own xsi:type.
 */
internal fun Expression.toXmlElement(tagName: QName, withXsiType: Boolean, namespaces: Map<String, String>, defaultNamespaces: Map<String, String>): XmlNode.Element {
    // Each branch relies on the smart cast of this to the tested type, so the call binds at
    // compile time to that subtype's own toXmlElement extension rather than back to this function.
    // true is always passed for withXsiType because fromXmlElement dispatches only on xsi:type, so
    // the concrete type must be recorded in the output. when takes the first is-test that
    // succeeds, so for the 36 listed types, an object that is an instance of several goes to the
    // earliest one.
    return when(this) {
        is Query -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Repeat -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is CodeRef -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Code -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is ValueSetRef -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is QueryLetRef -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is ConceptRef -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Instance -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is AliasRef -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is ParameterRef -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is ForEach -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Literal -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is List -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is IdentifierRef -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Iteration -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Filter -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Retrieve -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is CodeSystemRef -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is MaxValue -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is If -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Current -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Interval -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Case -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Ratio -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Property -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Tuple -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Null -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is OperandRef -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is MinValue -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Sort -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Concept -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is AggregateExpression -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is ExpressionRef -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is OperatorExpression -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Quantity -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Total -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        else -> {
            // Fallback for an Expression that is none of the listed types, which writes only the
            // base fields. mutableMapOf keeps insertion order, so attributes come out as type,
            // localId, locator and resultTypeName, each only when present. Both the attribute name
            // and the value Expression are QNames rendered through qNameToXmlAttributeValue, so
            // their prefixes follow the supplied bindings.
            val attributes = mutableMapOf<String, String>().also { attributesMap: MutableMap<String, String> ->
                if (withXsiType) attributesMap[qNameToXmlAttributeValue(QName("http://www.w3.org/2001/XMLSchema-instance", "type"), namespaces, defaultNamespaces)] = qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Expression"), namespaces, defaultNamespaces)
                // Null fields produce no attribute at all, not an empty one. localId and locator
                // are copied as plain strings without conversion.
                this@toXmlElement.localId?.let { attributesMap["localId"] = it }
                this@toXmlElement.locator?.let { attributesMap["locator"] = it }
                // resultTypeName is a QName, so it is written as prefixed text in the current
                // scope. A name whose namespace is bound to prefix t becomes t followed by a colon
                // and the local part.
                this@toXmlElement.resultTypeName?.let { attributesMap["resultTypeName"] = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces) }
            }
            // Child order is fixed: annotations first, in list order, then resultTypeSpecifier. A
            // null _annotation list writes no annotation elements, and an empty list has the same
            // effect. Each annotation element is named annotation in the ELM namespace, and false
            // is passed for its type marker.
            val children = listOf<XmlNode.Element>().toMutableList().also { childrenList: MutableList<XmlNode.Element> ->
                this@toXmlElement._annotation?.forEach { childrenList += it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces) }
                // Written only when set, under the fixed element name resultTypeSpecifier in the
                // ELM namespace whatever its runtime type, with false passed for the type marker
                // as for annotations.
                this@toXmlElement.resultTypeSpecifier?.let { childrenList += it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces) }
            }
            // The element name comes from the caller's tagName, not from the type, and is rendered
            // with the same bindings as the attributes. No xmlns declarations are added to the
            // node here.
            XmlNode.Element(qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces), attributes, children)
        }
    }
}

/**
 * Reads a JSON object by its type field, which holds a bare local name with no namespace, unlike
 * the XML path. The whole object, type field included, is handed to the matching subtype reader.
 * Matching is exact and case-sensitive, so query or elm:Query falls through to the exception just
 * as an unknown name would.
 */
internal fun Expression.Companion.fromJsonObject(jsonObject: JsonObject): Expression {
    // The type value is used only when it is a JSON string primitive. A missing key, JsonNull, the
    // number 5 or an array all give null, and null matches no branch, so each of these throws. The
    // string "5" does pass the check but matches no name, so it throws too.
    return when(jsonObject["type"]?.takeIf { it is JsonPrimitive && it.isString }?.jsonPrimitive?.content) {
        "Query" -> Query.fromJsonObject(jsonObject)
        "Repeat" -> Repeat.fromJsonObject(jsonObject)
        "CodeRef" -> CodeRef.fromJsonObject(jsonObject)
        "Code" -> Code.fromJsonObject(jsonObject)
        "ValueSetRef" -> ValueSetRef.fromJsonObject(jsonObject)
        "QueryLetRef" -> QueryLetRef.fromJsonObject(jsonObject)
        "ConceptRef" -> ConceptRef.fromJsonObject(jsonObject)
        "Instance" -> Instance.fromJsonObject(jsonObject)
        "AliasRef" -> AliasRef.fromJsonObject(jsonObject)
        "ParameterRef" -> ParameterRef.fromJsonObject(jsonObject)
        "ForEach" -> ForEach.fromJsonObject(jsonObject)
        "Literal" -> Literal.fromJsonObject(jsonObject)
        "List" -> List.fromJsonObject(jsonObject)
        "IdentifierRef" -> IdentifierRef.fromJsonObject(jsonObject)
        "Iteration" -> Iteration.fromJsonObject(jsonObject)
        "Filter" -> Filter.fromJsonObject(jsonObject)
        "Retrieve" -> Retrieve.fromJsonObject(jsonObject)
        "CodeSystemRef" -> CodeSystemRef.fromJsonObject(jsonObject)
        "MaxValue" -> MaxValue.fromJsonObject(jsonObject)
        "If" -> If.fromJsonObject(jsonObject)
        "Current" -> Current.fromJsonObject(jsonObject)
        "Interval" -> Interval.fromJsonObject(jsonObject)
        "Case" -> Case.fromJsonObject(jsonObject)
        "Ratio" -> Ratio.fromJsonObject(jsonObject)
        "Search" -> Search.fromJsonObject(jsonObject)
        "Property" -> Property.fromJsonObject(jsonObject)
        "Tuple" -> Tuple.fromJsonObject(jsonObject)
        "Null" -> Null.fromJsonObject(jsonObject)
        "OperandRef" -> OperandRef.fromJsonObject(jsonObject)
        "MinValue" -> MinValue.fromJsonObject(jsonObject)
        "Sort" -> Sort.fromJsonObject(jsonObject)
        "Concept" -> Concept.fromJsonObject(jsonObject)
        "Product" -> Product.fromJsonObject(jsonObject)
        "Median" -> Median.fromJsonObject(jsonObject)
        "Sum" -> Sum.fromJsonObject(jsonObject)
        "Min" -> Min.fromJsonObject(jsonObject)
        "AllTrue" -> AllTrue.fromJsonObject(jsonObject)
        "Aggregate" -> Aggregate.fromJsonObject(jsonObject)
        "PopulationVariance" -> PopulationVariance.fromJsonObject(jsonObject)
        "Avg" -> Avg.fromJsonObject(jsonObject)
        "Count" -> Count.fromJsonObject(jsonObject)
        "StdDev" -> StdDev.fromJsonObject(jsonObject)
        "Max" -> Max.fromJsonObject(jsonObject)
        "AnyTrue" -> AnyTrue.fromJsonObject(jsonObject)
        "GeometricMean" -> GeometricMean.fromJsonObject(jsonObject)
        "Variance" -> Variance.fromJsonObject(jsonObject)
        "Mode" -> Mode.fromJsonObject(jsonObject)
        "PopulationStdDev" -> PopulationStdDev.fromJsonObject(jsonObject)
        "AggregateExpression" -> AggregateExpression.fromJsonObject(jsonObject)
        "FunctionRef" -> FunctionRef.fromJsonObject(jsonObject)
        "ExpressionRef" -> ExpressionRef.fromJsonObject(jsonObject)
        "PositionOf" -> PositionOf.fromJsonObject(jsonObject)
        "Descendants" -> Descendants.fromJsonObject(jsonObject)
        "Split" -> Split.fromJsonObject(jsonObject)
        "ReplaceMatches" -> ReplaceMatches.fromJsonObject(jsonObject)
        "TernaryExpression" -> TernaryExpression.fromJsonObject(jsonObject)
        "Last" -> Last.fromJsonObject(jsonObject)
        "First" -> First.fromJsonObject(jsonObject)
        "Descendents" -> Descendents.fromJsonObject(jsonObject)
        "Now" -> Now.fromJsonObject(jsonObject)
        "Combine" -> Combine.fromJsonObject(jsonObject)
        "Size" -> Size.fromJsonObject(jsonObject)
        "Ceiling" -> Ceiling.fromJsonObject(jsonObject)
        "ToDecimal" -> ToDecimal.fromJsonObject(jsonObject)
        "Distinct" -> Distinct.fromJsonObject(jsonObject)
        "IsFalse" -> IsFalse.fromJsonObject(jsonObject)
        "ToLong" -> ToLong.fromJsonObject(jsonObject)
        "ConvertsToDecimal" -> ConvertsToDecimal.fromJsonObject(jsonObject)
        "ConvertsToString" -> ConvertsToString.fromJsonObject(jsonObject)
        "TimeFrom" -> TimeFrom.fromJsonObject(jsonObject)
        "DateFrom" -> DateFrom.fromJsonObject(jsonObject)
        "CanConvert" -> CanConvert.fromJsonObject(jsonObject)
        "ConvertsToDate" -> ConvertsToDate.fromJsonObject(jsonObject)
        "Predecessor" -> Predecessor.fromJsonObject(jsonObject)
        "ToList" -> ToList.fromJsonObject(jsonObject)
        "As" -> As.fromJsonObject(jsonObject)
        "Abs" -> Abs.fromJsonObject(jsonObject)
        "Upper" -> Upper.fromJsonObject(jsonObject)
        "Convert" -> Convert.fromJsonObject(jsonObject)
        "Length" -> Length.fromJsonObject(jsonObject)
        "Lower" -> Lower.fromJsonObject(jsonObject)
        "Start" -> Start.fromJsonObject(jsonObject)
        "ExpandValueSet" -> ExpandValueSet.fromJsonObject(jsonObject)
        "ConvertsToDateTime" -> ConvertsToDateTime.fromJsonObject(jsonObject)
        "Not" -> Not.fromJsonObject(jsonObject)
        "End" -> End.fromJsonObject(jsonObject)
        "DateTimeComponentFrom" -> DateTimeComponentFrom.fromJsonObject(jsonObject)
        "Successor" -> Successor.fromJsonObject(jsonObject)
        "ToChars" -> ToChars.fromJsonObject(jsonObject)
        "ConvertsToLong" -> ConvertsToLong.fromJsonObject(jsonObject)
        "TimezoneOffsetFrom" -> TimezoneOffsetFrom.fromJsonObject(jsonObject)
        "IsTrue" -> IsTrue.fromJsonObject(jsonObject)
        "Exists" -> Exists.fromJsonObject(jsonObject)
        "IsNull" -> IsNull.fromJsonObject(jsonObject)
        "SingletonFrom" -> SingletonFrom.fromJsonObject(jsonObject)
        "ConvertsToBoolean" -> ConvertsToBoolean.fromJsonObject(jsonObject)
        "ToBoolean" -> ToBoolean.fromJsonObject(jsonObject)
        "ToInteger" -> ToInteger.fromJsonObject(jsonObject)
        "Flatten" -> Flatten.fromJsonObject(jsonObject)
        "ToDateTime" -> ToDateTime.fromJsonObject(jsonObject)
        "Precision" -> Precision.fromJsonObject(jsonObject)
        "ConvertsToInteger" -> ConvertsToInteger.fromJsonObject(jsonObject)
        "ConvertsToQuantity" -> ConvertsToQuantity.fromJsonObject(jsonObject)
        "Is" -> Is.fromJsonObject(jsonObject)
        "ToQuantity" -> ToQuantity.fromJsonObject(jsonObject)
        "ConvertsToTime" -> ConvertsToTime.fromJsonObject(jsonObject)
        "Width" -> Width.fromJsonObject(jsonObject)
        "CalculateAge" -> CalculateAge.fromJsonObject(jsonObject)
        "ConvertsToRatio" -> ConvertsToRatio.fromJsonObject(jsonObject)
        "ToDate" -> ToDate.fromJsonObject(jsonObject)
        "ToString" -> ToString.fromJsonObject(jsonObject)
        "TimezoneFrom" -> TimezoneFrom.fromJsonObject(jsonObject)
        "ToTime" -> ToTime.fromJsonObject(jsonObject)
        "ToRatio" -> ToRatio.fromJsonObject(jsonObject)
        "PointFrom" -> PointFrom.fromJsonObject(jsonObject)
        "Ln" -> Ln.fromJsonObject(jsonObject)
        "ToConcept" -> ToConcept.fromJsonObject(jsonObject)
        "Truncate" -> Truncate.fromJsonObject(jsonObject)
        "Floor" -> Floor.fromJsonObject(jsonObject)
        "Negate" -> Negate.fromJsonObject(jsonObject)
        "Exp" -> Exp.fromJsonObject(jsonObject)
        "UnaryExpression" -> UnaryExpression.fromJsonObject(jsonObject)
        "Time" -> Time.fromJsonObject(jsonObject)
        "Children" -> Children.fromJsonObject(jsonObject)
        "SplitOnMatches" -> SplitOnMatches.fromJsonObject(jsonObject)
        "DateTime" -> DateTime.fromJsonObject(jsonObject)
        "Or" -> Or.fromJsonObject(jsonObject)
        "ProperIn" -> ProperIn.fromJsonObject(jsonObject)
        "SameOrAfter" -> SameOrAfter.fromJsonObject(jsonObject)
        "NotEqual" -> NotEqual.fromJsonObject(jsonObject)
        "LowBoundary" -> LowBoundary.fromJsonObject(jsonObject)
        "ProperIncludes" -> ProperIncludes.fromJsonObject(jsonObject)
        "OverlapsBefore" -> OverlapsBefore.fromJsonObject(jsonObject)
        "Expand" -> Expand.fromJsonObject(jsonObject)
        "Contains" -> Contains.fromJsonObject(jsonObject)
        "Subtract" -> Subtract.fromJsonObject(jsonObject)
        "Xor" -> Xor.fromJsonObject(jsonObject)
        "EndsWith" -> EndsWith.fromJsonObject(jsonObject)
        "LessOrEqual" -> LessOrEqual.fromJsonObject(jsonObject)
        "Overlaps" -> Overlaps.fromJsonObject(jsonObject)
        "Starts" -> Starts.fromJsonObject(jsonObject)
        "Matches" -> Matches.fromJsonObject(jsonObject)
        "SameAs" -> SameAs.fromJsonObject(jsonObject)
        "After" -> After.fromJsonObject(jsonObject)
        "Power" -> Power.fromJsonObject(jsonObject)
        "DurationBetween" -> DurationBetween.fromJsonObject(jsonObject)
        "Add" -> Add.fromJsonObject(jsonObject)
        "Meets" -> Meets.fromJsonObject(jsonObject)
        "SubsumedBy" -> SubsumedBy.fromJsonObject(jsonObject)
        "Divide" -> Divide.fromJsonObject(jsonObject)
        "Implies" -> Implies.fromJsonObject(jsonObject)
        "Multiply" -> Multiply.fromJsonObject(jsonObject)
        "ProperContains" -> ProperContains.fromJsonObject(jsonObject)
        "CalculateAgeAt" -> CalculateAgeAt.fromJsonObject(jsonObject)
        "StartsWith" -> StartsWith.fromJsonObject(jsonObject)
        "HighBoundary" -> HighBoundary.fromJsonObject(jsonObject)
        "ProperIncludedIn" -> ProperIncludedIn.fromJsonObject(jsonObject)
        "SameOrBefore" -> SameOrBefore.fromJsonObject(jsonObject)
        "MeetsAfter" -> MeetsAfter.fromJsonObject(jsonObject)
        "Equal" -> Equal.fromJsonObject(jsonObject)
        "Subsumes" -> Subsumes.fromJsonObject(jsonObject)
        "DifferenceBetween" -> DifferenceBetween.fromJsonObject(jsonObject)
        "MeetsBefore" -> MeetsBefore.fromJsonObject(jsonObject)
        "Log" -> Log.fromJsonObject(jsonObject)
        "Modulo" -> Modulo.fromJsonObject(jsonObject)
        "Ends" -> Ends.fromJsonObject(jsonObject)
        "OverlapsAfter" -> OverlapsAfter.fromJsonObject(jsonObject)
        "In" -> In.fromJsonObject(jsonObject)
        "GreaterOrEqual" -> GreaterOrEqual.fromJsonObject(jsonObject)
        "Less" -> Less.fromJsonObject(jsonObject)
        "And" -> And.fromJsonObject(jsonObject)
        "Equivalent" -> Equivalent.fromJsonObject(jsonObject)
        "TruncatedDivide" -> TruncatedDivide.fromJsonObject(jsonObject)
        "CanConvertQuantity" -> CanConvertQuantity.fromJsonObject(jsonObject)
        "Before" -> Before.fromJsonObject(jsonObject)
        "ConvertQuantity" -> ConvertQuantity.fromJsonObject(jsonObject)
        "IncludedIn" -> IncludedIn.fromJsonObject(jsonObject)
        "Includes" -> Includes.fromJsonObject(jsonObject)
        "Indexer" -> Indexer.fromJsonObject(jsonObject)
        "Collapse" -> Collapse.fromJsonObject(jsonObject)
        "Times" -> Times.fromJsonObject(jsonObject)
        "Greater" -> Greater.fromJsonObject(jsonObject)
        "BinaryExpression" -> BinaryExpression.fromJsonObject(jsonObject)
        "Substring" -> Substring.fromJsonObject(jsonObject)
        "IndexOf" -> IndexOf.fromJsonObject(jsonObject)
        "LastPositionOf" -> LastPositionOf.fromJsonObject(jsonObject)
        "AnyInCodeSystem" -> AnyInCodeSystem.fromJsonObject(jsonObject)
        "Union" -> Union.fromJsonObject(jsonObject)
        "Coalesce" -> Coalesce.fromJsonObject(jsonObject)
        "Concatenate" -> Concatenate.fromJsonObject(jsonObject)
        "Intersect" -> Intersect.fromJsonObject(jsonObject)
        "Except" -> Except.fromJsonObject(jsonObject)
        "NaryExpression" -> NaryExpression.fromJsonObject(jsonObject)
        "InValueSet" -> InValueSet.fromJsonObject(jsonObject)
        "AnyInValueSet" -> AnyInValueSet.fromJsonObject(jsonObject)
        "Slice" -> Slice.fromJsonObject(jsonObject)
        "InCodeSystem" -> InCodeSystem.fromJsonObject(jsonObject)
        "Message" -> Message.fromJsonObject(jsonObject)
        "Round" -> Round.fromJsonObject(jsonObject)
        "TimeOfDay" -> TimeOfDay.fromJsonObject(jsonObject)
        "Date" -> Date.fromJsonObject(jsonObject)
        "Today" -> Today.fromJsonObject(jsonObject)
        "OperatorExpression" -> OperatorExpression.fromJsonObject(jsonObject)
        "Quantity" -> Quantity.fromJsonObject(jsonObject)
        "Total" -> Total.fromJsonObject(jsonObject)
        else -> throw IllegalStateException("Cannot deserialize abstract class org.hl7.elm.r1.Expression")
    }
}

/**
 * Writes an Expression as a JSON object. Listed subtypes are delegated with withType true, so
 * their output always carries the type field that fromJsonObject needs for dispatch. The caller's
 * withType matters only in the fallback branch.
 */
internal fun Expression.toJsonObject(withType: Boolean): JsonObject {
    // As in the XML writer, the smart cast routes each call to the subtype's own toJsonObject, and
    // the first matching is-test wins. The 36 types and their order match the XML writer entry for
    // entry, so an object takes the same branch in both formats.
    return when(this) {
        is Query -> toJsonObject(true)
        is Repeat -> toJsonObject(true)
        is CodeRef -> toJsonObject(true)
        is Code -> toJsonObject(true)
        is ValueSetRef -> toJsonObject(true)
        is QueryLetRef -> toJsonObject(true)
        is ConceptRef -> toJsonObject(true)
        is Instance -> toJsonObject(true)
        is AliasRef -> toJsonObject(true)
        is ParameterRef -> toJsonObject(true)
        is ForEach -> toJsonObject(true)
        is Literal -> toJsonObject(true)
        is List -> toJsonObject(true)
        is IdentifierRef -> toJsonObject(true)
        is Iteration -> toJsonObject(true)
        is Filter -> toJsonObject(true)
        is Retrieve -> toJsonObject(true)
        is CodeSystemRef -> toJsonObject(true)
        is MaxValue -> toJsonObject(true)
        is If -> toJsonObject(true)
        is Current -> toJsonObject(true)
        is Interval -> toJsonObject(true)
        is Case -> toJsonObject(true)
        is Ratio -> toJsonObject(true)
        is Property -> toJsonObject(true)
        is Tuple -> toJsonObject(true)
        is Null -> toJsonObject(true)
        is OperandRef -> toJsonObject(true)
        is MinValue -> toJsonObject(true)
        is Sort -> toJsonObject(true)
        is Concept -> toJsonObject(true)
        is AggregateExpression -> toJsonObject(true)
        is ExpressionRef -> toJsonObject(true)
        is OperatorExpression -> toJsonObject(true)
        is Quantity -> toJsonObject(true)
        is Total -> toJsonObject(true)
        else -> {
            // Fallback that emits only the base fields, with keys inserted in the order type,
            // localId, locator, resultTypeName, annotation, resultTypeSpecifier. type is set to
            // the literal string Expression, with no namespace, and only when withType is true.
            val entries = mutableMapOf<String, JsonElement>().also { entriesMap: MutableMap<String, JsonElement> ->
                if (withType) entriesMap["type"] = JsonPrimitive("Expression") else Unit
                // localId and locator, on this line and the next, become JSON strings and are left
                // out entirely when null, rather than written as JSON null.
                this@toJsonObject.localId?.let { entriesMap["localId"] = JsonPrimitive(it) }
                this@toJsonObject.locator?.let { entriesMap["locator"] = JsonPrimitive(it) }
                // QName.toString gives the form {namespaceURI}localPart, or just the local part
                // when the namespace is empty. JSON therefore carries the full URI where XML uses
                // a prefix: namespace urn:x with local part Integer becomes {urn:x}Integer.
                this@toJsonObject.resultTypeName?.let { entriesMap["resultTypeName"] = JsonPrimitive(it.toString()) }
                // annotation is always present in the output. A null list becomes an empty array
                // [], whereas the XML writer emits nothing in that case. Each annotation is
                // written with withType false.
                entriesMap["annotation"] = JsonArray(this@toJsonObject._annotation?.map { it.toJsonObject(false) } ?: listOf())
                // Written as a nested object with withType false, and omitted when
                // resultTypeSpecifier is null, so an absent key and an empty object are
                // distinguishable.
                this@toJsonObject.resultTypeSpecifier?.let { entriesMap["resultTypeSpecifier"] = it.toJsonObject(false) }
            }
            // Returns the collected entries as an immutable JsonObject. Nothing beyond the keys
            // set above is added.
            JsonObject(entries)
        }
    }
}
