/*
 * Converts ELM nodes whose static type is the abstract base Element to and from XML node trees and
 * JSON objects by dispatching on the concrete type. Reading goes from the xsi:type attribute (XML)
 * or the "type" property (JSON) to the matching companion parser. The XML reader also merges
 * namespace declarations inherited from the parent with those on the element and passes the result
 * down. Writing tests the runtime class with is-checks and hands off to the subtype's own writer,
 * which is always told to record its type so the matching reader can pick the class again. Only an
 * instance matching none of the listed types is written here from the base fields. Neither reader
 * accepts "Element" itself, and an absent or unknown type name ends in IllegalStateException.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.cqframework.cql.shared.serializing.XmlNode
import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement

/**
 * Takes one element and the prefix-to-URI map in force at its parent, and returns the concrete
 * subclass instance named by the element's xsi:type. Nothing is built here. The function finds the
 * type name and hands off to that class's companion fromXmlElement with the widened map, so nested
 * children further down see declarations made on this element. With an empty parent map, only
 * declarations on this element itself can supply the prefix used for xsi:type.
 */
fun Element.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): Element {
    // Keeps only namespace declarations and turns each one into a prefix key. "xmlns:xsi" becomes
    // "xsi". A bare "xmlns" has no colon, so substringAfter returns its fallback, and the default
    // namespace is stored under the empty-string key. An attribute such as "xmlnsx" passes neither
    // test and is dropped, so ordinary attributes never enter the prefix map.
    val namespacesFromElement = xmlElement.attributes.filter { (key, _) -> key == "xmlns" || key.startsWith("xmlns:") }
        .entries.associate { (key, value) -> key.substringAfter(":", "") to value }
    // Map plus lets this element's entries replace the parent's for the same prefix, which matches
    // XML scoping, where an inner declaration hides an outer one. Example: the parent has "a" ->
    // U1 and the element declares xmlns:a=U2, so the merged map has "a" -> U2. The parent's map is
    // left as it was, because plus produces a new map.
    val namespaces = namespacesFromParent + namespacesFromElement
    // Finds whichever prefix the document bound to the XML Schema instance URI instead of assuming
    // "xsi", so xmlns:i=... with i:type also works. The search goes by URI value and yields the
    // prefix (the map key), not the URI. If two prefixes are bound to that URI, the first in the
    // merged map's iteration order wins. Inherited prefixes come ahead of new ones there, and an
    // overridden key keeps its original slot.
    val xsiNamespace = namespaces.entries.firstOrNull { (_, value) ->
        value == "http://www.w3.org/2001/XMLSchema-instance"
    }?.key
    // Builds the attribute key from the found prefix, so prefix "i" gives "i:type", and looks it
    // up by that literal prefixed name. If no prefix is bound to the XSI URI, xsiNamespace is null
    // and the lookup is skipped, which leaves xsiType null as well.
    val xsiType = xsiNamespace?.let { xmlElement.attributes["$it:type"] }
    // Without a type name there is no concrete class to build, and Element itself is never
    // instantiated here. The message names Element for this case and for an unknown type alike, so
    // the two cannot be told apart by the message.
    if (xsiType == null) {
        throw IllegalStateException("Cannot deserialize abstract class ${Element::class.qualifiedName}")
    }

    // Converts the prefixed attribute value into a namespace-qualified name using the merged map.
    // The comparison below is then by namespace URI and local name, not by whatever prefix the
    // document happened to choose.
    val qName = xmlAttributeValueToQName(xsiType, namespaces)
    // QName equality compares the namespace URI and the local part and ignores the prefix. So
    // elm:Query and q:Query both match when both prefixes map to urn:hl7-org:elm:r1. Branches are
    // tried top to bottom, and since every constant is distinct, their order changes only how many
    // comparisons run. Every branch either returns or throws.
    when (qName) {
        // Each handler receives the merged map, not namespacesFromParent, so declarations made on
        // this very element (the xsi prefix, for instance) stay visible while the handler reads
        // attributes and children. Dispatch is by exact name, not by class hierarchy. A new
        // concrete ELM type therefore needs its own entry here and a matching string in
        // fromJsonObject.
        QName("urn:hl7-org:elm:r1", "AggregateClause") -> return AggregateClause.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "OperandDef") -> return OperandDef.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "SortClause") -> return SortClause.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "CodeSystemDef") -> return CodeSystemDef.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "IncludeDef") -> return IncludeDef.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "ContextDef") -> return ContextDef.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "ByColumn") -> return ByColumn.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "ByDirection") -> return ByDirection.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "ByExpression") -> return ByExpression.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "SortByItem") -> return SortByItem.fromXmlElement(xmlElement, namespaces)
        // The local part alone is not enough. A type named CodeFilterElement in any namespace
        // other than urn:hl7-org:elm:r1 matches no branch and reaches the final else.
        QName("urn:hl7-org:elm:r1", "CodeFilterElement") -> return CodeFilterElement.fromXmlElement(
            xmlElement,
            namespaces
        )

        QName("urn:hl7-org:elm:r1", "ChoiceTypeSpecifier") -> return ChoiceTypeSpecifier.fromXmlElement(
            xmlElement,
            namespaces
        )

        QName("urn:hl7-org:elm:r1", "NamedTypeSpecifier") -> return NamedTypeSpecifier.fromXmlElement(
            xmlElement,
            namespaces
        )

        QName("urn:hl7-org:elm:r1", "ParameterTypeSpecifier") -> return ParameterTypeSpecifier.fromXmlElement(
            xmlElement,
            namespaces
        )

        QName("urn:hl7-org:elm:r1", "TupleTypeSpecifier") -> return TupleTypeSpecifier.fromXmlElement(
            xmlElement,
            namespaces
        )

        QName("urn:hl7-org:elm:r1", "ListTypeSpecifier") -> return ListTypeSpecifier.fromXmlElement(
            xmlElement,
            namespaces
        )

        QName("urn:hl7-org:elm:r1", "IntervalTypeSpecifier") -> return IntervalTypeSpecifier.fromXmlElement(
            xmlElement,
            namespaces
        )

        // The general name TypeSpecifier has its own entry. An element typed with it therefore
        // goes to TypeSpecifier's companion parser instead of the abstract-class exception here.
        QName("urn:hl7-org:elm:r1", "TypeSpecifier") -> return TypeSpecifier.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "TupleElementDefinition") -> return TupleElementDefinition.fromXmlElement(
            xmlElement,
            namespaces
        )

        QName("urn:hl7-org:elm:r1", "DateFilterElement") -> return DateFilterElement.fromXmlElement(
            xmlElement,
            namespaces
        )

        QName("urn:hl7-org:elm:r1", "OtherFilterElement") -> return OtherFilterElement.fromXmlElement(
            xmlElement,
            namespaces
        )

        // FunctionDef and ExpressionDef are separate entries because matching is on the exact type
        // name. An xsi:type of FunctionDef reaches only FunctionDef's parser, never
        // ExpressionDef's.
        QName("urn:hl7-org:elm:r1", "FunctionDef") -> return FunctionDef.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "ExpressionDef") -> return ExpressionDef.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "ValueSetDef") -> return ValueSetDef.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Query") -> return Query.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Repeat") -> return Repeat.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "CodeRef") -> return CodeRef.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Code") -> return Code.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "ValueSetRef") -> return ValueSetRef.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "QueryLetRef") -> return QueryLetRef.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "ConceptRef") -> return ConceptRef.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Instance") -> return Instance.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "AliasRef") -> return AliasRef.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "ParameterRef") -> return ParameterRef.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "ForEach") -> return ForEach.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Literal") -> return Literal.fromXmlElement(xmlElement, namespaces)
        // List here resolves to the ELM class in this package rather than kotlin.collections.List.
        // Declarations in the same package take precedence over Kotlin's default imports. The same
        // applies to names like Date, Time and Tuple.
        QName("urn:hl7-org:elm:r1", "List") -> return List.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "IdentifierRef") -> return IdentifierRef.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Iteration") -> return Iteration.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Filter") -> return Filter.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Retrieve") -> return Retrieve.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "CodeSystemRef") -> return CodeSystemRef.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "MaxValue") -> return MaxValue.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "If") -> return If.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Current") -> return Current.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Interval") -> return Interval.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Case") -> return Case.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Ratio") -> return Ratio.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Search") -> return Search.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Property") -> return Property.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Tuple") -> return Tuple.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Null") -> return Null.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "OperandRef") -> return OperandRef.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "MinValue") -> return MinValue.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Sort") -> return Sort.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Concept") -> return Concept.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Product") -> return Product.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Median") -> return Median.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Sum") -> return Sum.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Min") -> return Min.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "AllTrue") -> return AllTrue.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Aggregate") -> return Aggregate.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "PopulationVariance") -> return PopulationVariance.fromXmlElement(
            xmlElement,
            namespaces
        )

        QName("urn:hl7-org:elm:r1", "Avg") -> return Avg.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Count") -> return Count.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "StdDev") -> return StdDev.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Max") -> return Max.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "AnyTrue") -> return AnyTrue.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "GeometricMean") -> return GeometricMean.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Variance") -> return Variance.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Mode") -> return Mode.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "PopulationStdDev") -> return PopulationStdDev.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "AggregateExpression") -> return AggregateExpression.fromXmlElement(
            xmlElement,
            namespaces
        )

        QName("urn:hl7-org:elm:r1", "FunctionRef") -> return FunctionRef.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "ExpressionRef") -> return ExpressionRef.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "PositionOf") -> return PositionOf.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Descendants") -> return Descendants.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Split") -> return Split.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "ReplaceMatches") -> return ReplaceMatches.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "TernaryExpression") -> return TernaryExpression.fromXmlElement(
            xmlElement,
            namespaces
        )

        QName("urn:hl7-org:elm:r1", "Last") -> return Last.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "First") -> return First.fromXmlElement(xmlElement, namespaces)
        // Both spellings, Descendants and Descendents, have entries, and each leads to its own
        // class. Documents using either spelling are read, and each becomes a different class.
        QName("urn:hl7-org:elm:r1", "Descendents") -> return Descendents.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Now") -> return Now.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Combine") -> return Combine.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Size") -> return Size.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Ceiling") -> return Ceiling.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "ToDecimal") -> return ToDecimal.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Distinct") -> return Distinct.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "IsFalse") -> return IsFalse.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "ToLong") -> return ToLong.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "ConvertsToDecimal") -> return ConvertsToDecimal.fromXmlElement(
            xmlElement,
            namespaces
        )

        QName("urn:hl7-org:elm:r1", "ConvertsToString") -> return ConvertsToString.fromXmlElement(
            xmlElement,
            namespaces
        )

        QName("urn:hl7-org:elm:r1", "TimeFrom") -> return TimeFrom.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "DateFrom") -> return DateFrom.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "CanConvert") -> return CanConvert.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "ConvertsToDate") -> return ConvertsToDate.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Predecessor") -> return Predecessor.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "ToList") -> return ToList.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "As") -> return As.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Abs") -> return Abs.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Upper") -> return Upper.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Convert") -> return Convert.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Length") -> return Length.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Lower") -> return Lower.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Start") -> return Start.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "ExpandValueSet") -> return ExpandValueSet.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "ConvertsToDateTime") -> return ConvertsToDateTime.fromXmlElement(
            xmlElement,
            namespaces
        )

        QName("urn:hl7-org:elm:r1", "Not") -> return Not.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "End") -> return End.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "DateTimeComponentFrom") -> return DateTimeComponentFrom.fromXmlElement(
            xmlElement,
            namespaces
        )

        QName("urn:hl7-org:elm:r1", "Successor") -> return Successor.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "ToChars") -> return ToChars.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "ConvertsToLong") -> return ConvertsToLong.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "TimezoneOffsetFrom") -> return TimezoneOffsetFrom.fromXmlElement(
            xmlElement,
            namespaces
        )

        QName("urn:hl7-org:elm:r1", "IsTrue") -> return IsTrue.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Exists") -> return Exists.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "IsNull") -> return IsNull.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "SingletonFrom") -> return SingletonFrom.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "ConvertsToBoolean") -> return ConvertsToBoolean.fromXmlElement(
            xmlElement,
            namespaces
        )

        QName("urn:hl7-org:elm:r1", "ToBoolean") -> return ToBoolean.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "ToInteger") -> return ToInteger.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Flatten") -> return Flatten.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "ToDateTime") -> return ToDateTime.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Precision") -> return Precision.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "ConvertsToInteger") -> return ConvertsToInteger.fromXmlElement(
            xmlElement,
            namespaces
        )

        QName("urn:hl7-org:elm:r1", "ConvertsToQuantity") -> return ConvertsToQuantity.fromXmlElement(
            xmlElement,
            namespaces
        )

        QName("urn:hl7-org:elm:r1", "Is") -> return Is.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "ToQuantity") -> return ToQuantity.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "ConvertsToTime") -> return ConvertsToTime.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Width") -> return Width.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "CalculateAge") -> return CalculateAge.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "ConvertsToRatio") -> return ConvertsToRatio.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "ToDate") -> return ToDate.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "ToString") -> return ToString.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "TimezoneFrom") -> return TimezoneFrom.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "ToTime") -> return ToTime.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "ToRatio") -> return ToRatio.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "PointFrom") -> return PointFrom.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Ln") -> return Ln.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "ToConcept") -> return ToConcept.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Truncate") -> return Truncate.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Floor") -> return Floor.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Negate") -> return Negate.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Exp") -> return Exp.fromXmlElement(xmlElement, namespaces)
        // General names such as UnaryExpression, BinaryExpression, NaryExpression,
        // OperatorExpression and Expression also appear in this list. A document carrying one of
        // them as xsi:type reaches that class's companion parser. Of the names in this chain, only
        // Element is turned away directly.
        QName("urn:hl7-org:elm:r1", "UnaryExpression") -> return UnaryExpression.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Time") -> return Time.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Children") -> return Children.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "SplitOnMatches") -> return SplitOnMatches.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "DateTime") -> return DateTime.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Or") -> return Or.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "ProperIn") -> return ProperIn.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "SameOrAfter") -> return SameOrAfter.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "NotEqual") -> return NotEqual.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "LowBoundary") -> return LowBoundary.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "ProperIncludes") -> return ProperIncludes.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "OverlapsBefore") -> return OverlapsBefore.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Expand") -> return Expand.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Contains") -> return Contains.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Subtract") -> return Subtract.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Xor") -> return Xor.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "EndsWith") -> return EndsWith.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "LessOrEqual") -> return LessOrEqual.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Overlaps") -> return Overlaps.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Starts") -> return Starts.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Matches") -> return Matches.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "SameAs") -> return SameAs.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "After") -> return After.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Power") -> return Power.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "DurationBetween") -> return DurationBetween.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Add") -> return Add.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Meets") -> return Meets.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "SubsumedBy") -> return SubsumedBy.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Divide") -> return Divide.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Implies") -> return Implies.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Multiply") -> return Multiply.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "ProperContains") -> return ProperContains.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "CalculateAgeAt") -> return CalculateAgeAt.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "StartsWith") -> return StartsWith.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "HighBoundary") -> return HighBoundary.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "ProperIncludedIn") -> return ProperIncludedIn.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "SameOrBefore") -> return SameOrBefore.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "MeetsAfter") -> return MeetsAfter.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Equal") -> return Equal.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Subsumes") -> return Subsumes.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "DifferenceBetween") -> return DifferenceBetween.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "MeetsBefore") -> return MeetsBefore.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Log") -> return Log.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Modulo") -> return Modulo.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Ends") -> return Ends.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "OverlapsAfter") -> return OverlapsAfter.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "In") -> return In.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "GreaterOrEqual") -> return GreaterOrEqual.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Less") -> return Less.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "And") -> return And.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Equivalent") -> return Equivalent.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "TruncatedDivide") -> return TruncatedDivide.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "CanConvertQuantity") -> return CanConvertQuantity.fromXmlElement(
            xmlElement,
            namespaces
        )

        QName("urn:hl7-org:elm:r1", "Before") -> return Before.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "ConvertQuantity") -> return ConvertQuantity.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "IncludedIn") -> return IncludedIn.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Includes") -> return Includes.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Indexer") -> return Indexer.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Collapse") -> return Collapse.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Times") -> return Times.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Greater") -> return Greater.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "BinaryExpression") -> return BinaryExpression.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Substring") -> return Substring.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "IndexOf") -> return IndexOf.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "LastPositionOf") -> return LastPositionOf.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "AnyInCodeSystem") -> return AnyInCodeSystem.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Union") -> return Union.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Coalesce") -> return Coalesce.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Concatenate") -> return Concatenate.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Intersect") -> return Intersect.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Except") -> return Except.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "NaryExpression") -> return NaryExpression.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "InValueSet") -> return InValueSet.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "AnyInValueSet") -> return AnyInValueSet.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Slice") -> return Slice.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "InCodeSystem") -> return InCodeSystem.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Message") -> return Message.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Round") -> return Round.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "TimeOfDay") -> return TimeOfDay.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Date") -> return Date.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Today") -> return Today.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "OperatorExpression") -> return OperatorExpression.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Quantity") -> return Quantity.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Total") -> return Total.fromXmlElement(xmlElement, namespaces)
        // This entry is no catch-all for subtypes, because matching is exact. An xsi:type of Add
        // is handled only by its own entry, and this branch runs only when the attribute names
        // Expression itself.
        QName("urn:hl7-org:elm:r1", "Expression") -> return Expression.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "ParameterDef") -> return ParameterDef.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "ReturnClause") -> return ReturnClause.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "CaseItem") -> return CaseItem.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "UsingDef") -> return UsingDef.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "LetClause") -> return LetClause.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "IncludeElement") -> return IncludeElement.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Library") -> return Library.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "CodeDef") -> return CodeDef.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "With") -> return With.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "Without") -> return Without.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "RelationshipClause") -> return RelationshipClause.fromXmlElement(xmlElement, namespaces)
        QName("urn:hl7-org:elm:r1", "AliasedQuerySource") -> return AliasedQuerySource.fromXmlElement(xmlElement, namespaces)
        // Last entry. Anything not listed, including the base name Element, falls to else. Else
        // throws the same exception as the missing-type case above.
        QName("urn:hl7-org:elm:r1", "ConceptDef") -> return ConceptDef.fromXmlElement(xmlElement, namespaces)
        else -> throw IllegalStateException("Cannot deserialize abstract class ${Element::class.qualifiedName}")
    }
}

/**
 * Renders a node as an XmlNode.Element under the caller's tagName, such as annotation below, while
 * the concrete type travels separately in xsi:type. Kotlin's when takes the first matching
 * is-branch, and is also matches subtypes, so a subtype listed after its supertype would never
 * reach its own branch. The smart-cast call resolves to the writer for the more specific receiver,
 * not back into this function. Each branch passes true whatever withXsiType was, so the subtype
 * writer always emits the type name that fromXmlElement needs to read it back.
 */
fun Element.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element =
    when (this) {
        is AggregateClause -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is OperandDef -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is SortClause -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is CodeSystemDef -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is IncludeDef -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is ContextDef -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is SortByItem -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is CodeFilterElement -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is TypeSpecifier -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is TupleElementDefinition -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is DateFilterElement -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is OtherFilterElement -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is ExpressionDef -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is ValueSetDef -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Expression -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is ParameterDef -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is ReturnClause -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is CaseItem -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is UsingDef -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is LetClause -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is IncludeElement -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is Library -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is CodeDef -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is AliasedQuerySource -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        is ConceptDef -> toXmlElement(tagName, true, namespaces, defaultNamespaces)
        
        else -> {
            // Reached only for an object that matches none of the listed types. mutableMapOf keeps
            // insertion order, so attributes come out as xsi:type, localId, locator,
            // resultTypeName, each written only when present.
            val attributes = mutableMapOf<String, String>()

            // In this branch withXsiType is honoured, so a caller can leave the attribute out.
            // Both the attribute name and its value are rendered as prefixed names through the
            // same two maps, so the prefix used for the XSI namespace and the one used for the ELM
            // namespace come from whatever those maps hold.
            if (withXsiType) {
                attributes[qNameToXmlAttributeValue(
                    QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
                    namespaces,
                    defaultNamespaces
                )] =
                    qNameToXmlAttributeValue(QName("urn:hl7-org:elm:r1", "Element"), namespaces, defaultNamespaces)
            }

            // localId is copied as given. A null leaves the attribute out altogether rather than
            // writing an empty value.
            localId?.let {
                attributes.put("localId", it)
            }

            // Same rule as localId: left out when null, copied unchanged otherwise.
            locator?.let {
                attributes.put("locator", it)
            }

            // resultTypeName is a QName rather than a string, so it has to be rendered to prefixed
            // form through the namespace maps, the same way the xsi:type value is.
            resultTypeName?.let {
                attributes.put("resultTypeName", qNameToXmlAttributeValue(it, namespaces, defaultNamespaces))
            }

            // Child order is fixed by the steps below: all annotations first, in list order, then
            // the result type specifier.
            val children = mutableListOf<XmlNode>()

            // A null _annotation list yields no annotation children. Each entry is written as an
            // annotation element in the ELM namespace with false for its type flag, using the
            // annotation writer imported from the cql_annotations package.
            _annotation?.forEach {
                children += it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces)
            }

            // Written under the fixed tag resultTypeSpecifier in the ELM namespace, with false
            // passed for its type flag, after every annotation child.
            resultTypeSpecifier?.let {
                children += it.toXmlElement(QName("urn:hl7-org:elm:r1", "resultTypeSpecifier"), false, namespaces, defaultNamespaces)
            }

            // The tag name goes through the same prefix rendering as the attribute values, so the
            // element and its attributes draw on one set of prefixes. No xmlns attributes are
            // added here; only xsi:type, localId, locator and resultTypeName can appear.
            XmlNode.Element(
                qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
                attributes,
                children
            )
        }
    }

/**
 * JSON counterpart of fromXmlElement. The concrete class comes from the plain "type" string, with
 * no namespace resolution, so values are bare local names such as "Query". The whole object is
 * handed unchanged to the chosen companion parser, which reads the remaining properties itself.
 * Example: {"type":"Add", ...} goes to Add.fromJsonObject, while {"type":"Element"} or an unlisted
 * name throws.
 */
fun Element.Companion.fromJsonObject(jsonObject: JsonObject): Element {
    // A missing "type" key gives null here rather than an exception. The failure is left to the
    // else branch below.
    val typeProperty = jsonObject["type"]
    // Only a JSON string counts. A number, boolean or JSON null is a JsonPrimitive with isString
    // false and becomes null, and an object or array fails the as? cast. Example: "type": 5 gives
    // null and so ends in the exception, whereas "type": "5" is a string but matches no entry.
    val typeName = (typeProperty as? JsonPrimitive)?.takeIf { it.isString }?.content
    // String branches compare with equals, so matching is case-sensitive: "query" does not reach
    // Query. A null typeName matches no constant. The entries follow no particular order, and as
    // in the XML reader, order affects only how many comparisons run. Any type added to the XML
    // list needs its string here too.
    when (typeName) {
        "Aggregate" -> return Aggregate.fromJsonObject(jsonObject)
        "IsNull" -> return IsNull.fromJsonObject(jsonObject)
        "IsTrue" -> return IsTrue.fromJsonObject(jsonObject)
        "OverlapsAfter" -> return OverlapsAfter.fromJsonObject(jsonObject)
        "OtherFilterElement" -> return OtherFilterElement.fromJsonObject(jsonObject)
        "ChoiceTypeSpecifier" -> return ChoiceTypeSpecifier.fromJsonObject(jsonObject)
        "ContextDef" -> return ContextDef.fromJsonObject(jsonObject)
        "CalculateAgeAt" -> return CalculateAgeAt.fromJsonObject(jsonObject)
        "Length" -> return Length.fromJsonObject(jsonObject)
        "TimeFrom" -> return TimeFrom.fromJsonObject(jsonObject)
        "Subsumes" -> return Subsumes.fromJsonObject(jsonObject)
        "ToInteger" -> return ToInteger.fromJsonObject(jsonObject)
        "Subtract" -> return Subtract.fromJsonObject(jsonObject)
        "Median" -> return Median.fromJsonObject(jsonObject)
        "Modulo" -> return Modulo.fromJsonObject(jsonObject)
        "Ceiling" -> return Ceiling.fromJsonObject(jsonObject)
        "Negate" -> return Negate.fromJsonObject(jsonObject)
        "ProperContains" -> return ProperContains.fromJsonObject(jsonObject)
        "SplitOnMatches" -> return SplitOnMatches.fromJsonObject(jsonObject)
        "TupleTypeSpecifier" -> return TupleTypeSpecifier.fromJsonObject(jsonObject)
        "LowBoundary" -> return LowBoundary.fromJsonObject(jsonObject)
        "Repeat" -> return Repeat.fromJsonObject(jsonObject)
        "SameAs" -> return SameAs.fromJsonObject(jsonObject)
        "Search" -> return Search.fromJsonObject(jsonObject)
        "Starts" -> return Starts.fromJsonObject(jsonObject)
        "StdDev" -> return StdDev.fromJsonObject(jsonObject)
        "Matches" -> return Matches.fromJsonObject(jsonObject)
        "Intersect" -> return Intersect.fromJsonObject(jsonObject)
        "ToDate" -> return ToDate.fromJsonObject(jsonObject)
        "ToList" -> return ToList.fromJsonObject(jsonObject)
        "ToLong" -> return ToLong.fromJsonObject(jsonObject)
        "ToTime" -> return ToTime.fromJsonObject(jsonObject)
        "IntervalTypeSpecifier" -> return IntervalTypeSpecifier.fromJsonObject(jsonObject)
        "Substring" -> return Substring.fromJsonObject(jsonObject)
        "ToString" -> return ToString.fromJsonObject(jsonObject)
        "GeometricMean" -> return GeometricMean.fromJsonObject(jsonObject)
        "CodeDef" -> return CodeDef.fromJsonObject(jsonObject)
        "CodeRef" -> return CodeRef.fromJsonObject(jsonObject)
        "Combine" -> return Combine.fromJsonObject(jsonObject)
        "Concept" -> return Concept.fromJsonObject(jsonObject)
        "Convert" -> return Convert.fromJsonObject(jsonObject)
        "Concatenate" -> return Concatenate.fromJsonObject(jsonObject)
        "Message" -> return Message.fromJsonObject(jsonObject)
        "ConvertsToQuantity" -> return ConvertsToQuantity.fromJsonObject(jsonObject)
        "DifferenceBetween" -> return DifferenceBetween.fromJsonObject(jsonObject)
        "Current" -> return Current.fromJsonObject(jsonObject)
        "IncludeDef" -> return IncludeDef.fromJsonObject(jsonObject)
        "IncludedIn" -> return IncludedIn.fromJsonObject(jsonObject)
        "ListTypeSpecifier" -> return ListTypeSpecifier.fromJsonObject(jsonObject)
        "NamedTypeSpecifier" -> return NamedTypeSpecifier.fromJsonObject(jsonObject)
        "RelationshipClause" -> return RelationshipClause.fromJsonObject(jsonObject)
        "ParameterDef" -> return ParameterDef.fromJsonObject(jsonObject)
        "ParameterRef" -> return ParameterRef.fromJsonObject(jsonObject)
        "Successor" -> return Successor.fromJsonObject(jsonObject)
        "MinValue" -> return MinValue.fromJsonObject(jsonObject)
        "AggregateClause" -> return AggregateClause.fromJsonObject(jsonObject)
        "Without" -> return Without.fromJsonObject(jsonObject)
        "MeetsAfter" -> return MeetsAfter.fromJsonObject(jsonObject)
        "ProperIncludes" -> return ProperIncludes.fromJsonObject(jsonObject)
        "Quantity" -> return Quantity.fromJsonObject(jsonObject)
        "Variance" -> return Variance.fromJsonObject(jsonObject)
        "PopulationVariance" -> return PopulationVariance.fromJsonObject(jsonObject)
        "TernaryExpression" -> return TernaryExpression.fromJsonObject(jsonObject)
        "CodeFilterElement" -> return CodeFilterElement.fromJsonObject(jsonObject)
        "ProperIn" -> return ProperIn.fromJsonObject(jsonObject)
        "Property" -> return Property.fromJsonObject(jsonObject)
        "PositionOf" -> return PositionOf.fromJsonObject(jsonObject)
        "ProperIncludedIn" -> return ProperIncludedIn.fromJsonObject(jsonObject)
        "PopulationStdDev" -> return PopulationStdDev.fromJsonObject(jsonObject)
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
        "FunctionDef" -> return FunctionDef.fromJsonObject(jsonObject)
        "FunctionRef" -> return FunctionRef.fromJsonObject(jsonObject)
        "Predecessor" -> return Predecessor.fromJsonObject(jsonObject)
        "Retrieve" -> return Retrieve.fromJsonObject(jsonObject)
        "LessOrEqual" -> return LessOrEqual.fromJsonObject(jsonObject)
        "MeetsBefore" -> return MeetsBefore.fromJsonObject(jsonObject)
        "ConvertsToRatio" -> return ConvertsToRatio.fromJsonObject(jsonObject)
        "UsingDef" -> return UsingDef.fromJsonObject(jsonObject)
        "As" -> return As.fromJsonObject(jsonObject)
        "If" -> return If.fromJsonObject(jsonObject)
        "In" -> return In.fromJsonObject(jsonObject)
        "Is" -> return Is.fromJsonObject(jsonObject)
        "Ln" -> return Ln.fromJsonObject(jsonObject)
        "Or" -> return Or.fromJsonObject(jsonObject)
        "Abs" -> return Abs.fromJsonObject(jsonObject)
        "Add" -> return Add.fromJsonObject(jsonObject)
        "And" -> return And.fromJsonObject(jsonObject)
        "Avg" -> return Avg.fromJsonObject(jsonObject)
        "End" -> return End.fromJsonObject(jsonObject)
        "Exp" -> return Exp.fromJsonObject(jsonObject)
        "Log" -> return Log.fromJsonObject(jsonObject)
        "Max" -> return Max.fromJsonObject(jsonObject)
        "Min" -> return Min.fromJsonObject(jsonObject)
        "Not" -> return Not.fromJsonObject(jsonObject)
        "Now" -> return Now.fromJsonObject(jsonObject)
        "Sum" -> return Sum.fromJsonObject(jsonObject)
        "Xor" -> return Xor.fromJsonObject(jsonObject)
        "Case" -> return Case.fromJsonObject(jsonObject)
        "Code" -> return Code.fromJsonObject(jsonObject)
        "Date" -> return Date.fromJsonObject(jsonObject)
        "Ends" -> return Ends.fromJsonObject(jsonObject)
        "Last" -> return Last.fromJsonObject(jsonObject)
        "Less" -> return Less.fromJsonObject(jsonObject)
        "List" -> return List.fromJsonObject(jsonObject)
        "Mode" -> return Mode.fromJsonObject(jsonObject)
        "Null" -> return Null.fromJsonObject(jsonObject)
        "Size" -> return Size.fromJsonObject(jsonObject)
        "Sort" -> return Sort.fromJsonObject(jsonObject)
        "Time" -> return Time.fromJsonObject(jsonObject)
        "With" -> return With.fromJsonObject(jsonObject)
        "Iteration" -> return Iteration.fromJsonObject(jsonObject)
        "ConceptDef" -> return ConceptDef.fromJsonObject(jsonObject)
        "ConceptRef" -> return ConceptRef.fromJsonObject(jsonObject)
        "After" -> return After.fromJsonObject(jsonObject)
        "Count" -> return Count.fromJsonObject(jsonObject)
        "Equal" -> return Equal.fromJsonObject(jsonObject)
        "First" -> return First.fromJsonObject(jsonObject)
        "Floor" -> return Floor.fromJsonObject(jsonObject)
        "Lower" -> return Lower.fromJsonObject(jsonObject)
        "Meets" -> return Meets.fromJsonObject(jsonObject)
        "Power" -> return Power.fromJsonObject(jsonObject)
        "Query" -> return Query.fromJsonObject(jsonObject)
        "Ratio" -> return Ratio.fromJsonObject(jsonObject)
        "Round" -> return Round.fromJsonObject(jsonObject)
        "Slice" -> return Slice.fromJsonObject(jsonObject)
        "Split" -> return Split.fromJsonObject(jsonObject)
        "Start" -> return Start.fromJsonObject(jsonObject)
        "SingletonFrom" -> return SingletonFrom.fromJsonObject(jsonObject)
        "Times" -> return Times.fromJsonObject(jsonObject)
        "Today" -> return Today.fromJsonObject(jsonObject)
        "Total" -> return Total.fromJsonObject(jsonObject)
        "Tuple" -> return Tuple.fromJsonObject(jsonObject)
        "Union" -> return Union.fromJsonObject(jsonObject)
        "Upper" -> return Upper.fromJsonObject(jsonObject)
        "Width" -> return Width.fromJsonObject(jsonObject)
        "CaseItem" -> return CaseItem.fromJsonObject(jsonObject)
        "AnyInCodeSystem" -> return AnyInCodeSystem.fromJsonObject(jsonObject)
        "CodeSystemDef" -> return CodeSystemDef.fromJsonObject(jsonObject)
        "CodeSystemRef" -> return CodeSystemRef.fromJsonObject(jsonObject)
        "ExpandValueSet" -> return ExpandValueSet.fromJsonObject(jsonObject)
        "Includes" -> return Includes.fromJsonObject(jsonObject)
        "NaryExpression" -> return NaryExpression.fromJsonObject(jsonObject)
        "QueryLetRef" -> return QueryLetRef.fromJsonObject(jsonObject)
        "Expression" -> return Expression.fromJsonObject(jsonObject)
        "SameOrAfter" -> return SameOrAfter.fromJsonObject(jsonObject)
        "ValueSetDef" -> return ValueSetDef.fromJsonObject(jsonObject)
        "ValueSetRef" -> return ValueSetRef.fromJsonObject(jsonObject)
        "InValueSet" -> return InValueSet.fromJsonObject(jsonObject)
        "Distinct" -> return Distinct.fromJsonObject(jsonObject)
        "ByDirection" -> return ByDirection.fromJsonObject(jsonObject)
        "ToBoolean" -> return ToBoolean.fromJsonObject(jsonObject)
        "ReplaceMatches" -> return ReplaceMatches.fromJsonObject(jsonObject)
        "StartsWith" -> return StartsWith.fromJsonObject(jsonObject)
        "MaxValue" -> return MaxValue.fromJsonObject(jsonObject)
        "UnaryExpression" -> return UnaryExpression.fromJsonObject(jsonObject)
        "ToChars" -> return ToChars.fromJsonObject(jsonObject)
        "ToRatio" -> return ToRatio.fromJsonObject(jsonObject)
        "ReturnClause" -> return ReturnClause.fromJsonObject(jsonObject)
        "LastPositionOf" -> return LastPositionOf.fromJsonObject(jsonObject)
        "Overlaps" -> return Overlaps.fromJsonObject(jsonObject)
        "ParameterTypeSpecifier" -> return ParameterTypeSpecifier.fromJsonObject(jsonObject)
        "Instance" -> return Instance.fromJsonObject(jsonObject)
        "Precision" -> return Precision.fromJsonObject(jsonObject)
        "DurationBetween" -> return DurationBetween.fromJsonObject(jsonObject)
        "Interval" -> return Interval.fromJsonObject(jsonObject)
        "ToQuantity" -> return ToQuantity.fromJsonObject(jsonObject)
        "Multiply" -> return Multiply.fromJsonObject(jsonObject)
        "AliasedQuerySource" -> return AliasedQuerySource.fromJsonObject(jsonObject)
        "AllTrue" -> return AllTrue.fromJsonObject(jsonObject)
        "TupleElementDefinition" -> return TupleElementDefinition.fromJsonObject(jsonObject)
        "SortByItem" -> return SortByItem.fromJsonObject(jsonObject)
        "AggregateExpression" -> return AggregateExpression.fromJsonObject(jsonObject)
        "SortClause" -> return SortClause.fromJsonObject(jsonObject)
        "AnyTrue" -> return AnyTrue.fromJsonObject(jsonObject)
        "Flatten" -> return Flatten.fromJsonObject(jsonObject)
        "ConvertsToString" -> return ConvertsToString.fromJsonObject(jsonObject)
        "ForEach" -> return ForEach.fromJsonObject(jsonObject)
        "IncludeElement" -> return IncludeElement.fromJsonObject(jsonObject)
        "ByColumn" -> return ByColumn.fromJsonObject(jsonObject)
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
        "OperatorExpression" -> return OperatorExpression.fromJsonObject(jsonObject)
        "Product" -> return Product.fromJsonObject(jsonObject)
        "IdentifierRef" -> return IdentifierRef.fromJsonObject(jsonObject)
        "Descendants" -> return Descendants.fromJsonObject(jsonObject)
        "Descendents" -> return Descendents.fromJsonObject(jsonObject)
        "ConvertsToDateTime" -> return ConvertsToDateTime.fromJsonObject(jsonObject)
        "CanConvert" -> return CanConvert.fromJsonObject(jsonObject)
        "DateFilterElement" -> return DateFilterElement.fromJsonObject(jsonObject)
        "NotEqual" -> return NotEqual.fromJsonObject(jsonObject)
        "Children" -> return Children.fromJsonObject(jsonObject)
        "ByExpression" -> return ByExpression.fromJsonObject(jsonObject)
        "AliasRef" -> return AliasRef.fromJsonObject(jsonObject)
        "EndsWith" -> return EndsWith.fromJsonObject(jsonObject)
        "InCodeSystem" -> return InCodeSystem.fromJsonObject(jsonObject)
        "Library" -> return Library.fromJsonObject(jsonObject)
        "Literal" -> return Literal.fromJsonObject(jsonObject)
        "DateFrom" -> return DateFrom.fromJsonObject(jsonObject)
        "DateTime" -> return DateTime.fromJsonObject(jsonObject)
        "ToDecimal" -> return ToDecimal.fromJsonObject(jsonObject)
        "LetClause" -> return LetClause.fromJsonObject(jsonObject)
        "Truncate" -> return Truncate.fromJsonObject(jsonObject)
        "Greater" -> return Greater.fromJsonObject(jsonObject)
        "Before" -> return Before.fromJsonObject(jsonObject)
        "OperandDef" -> return OperandDef.fromJsonObject(jsonObject)
        "OperandRef" -> return OperandRef.fromJsonObject(jsonObject)
        "ConvertsToBoolean" -> return ConvertsToBoolean.fromJsonObject(jsonObject)
        "ExpressionDef" -> return ExpressionDef.fromJsonObject(jsonObject)
        "ExpressionRef" -> return ExpressionRef.fromJsonObject(jsonObject)
        "TimeOfDay" -> return TimeOfDay.fromJsonObject(jsonObject)
        "Divide" -> return Divide.fromJsonObject(jsonObject)
        "Except" -> return Except.fromJsonObject(jsonObject)
        "Exists" -> return Exists.fromJsonObject(jsonObject)
        "Expand" -> return Expand.fromJsonObject(jsonObject)
        "TypeSpecifier" -> return TypeSpecifier.fromJsonObject(jsonObject)
        "Filter" -> return Filter.fromJsonObject(jsonObject)
        "SameOrBefore" -> return SameOrBefore.fromJsonObject(jsonObject)
        "TimezoneOffsetFrom" -> return TimezoneOffsetFrom.fromJsonObject(jsonObject)
        else -> throw IllegalStateException("Cannot deserialize abstract class ${Element::class.qualifiedName}")
    }
}

/**
 * JSON writer built on the same is-dispatch and branch order as the XML writer, so the same rule
 * holds: a subtype must come before its supertype to reach its own branch. Each subtype is always
 * asked to include "type", so fromJsonObject can pick its class again. withType matters only in
 * the else branch, and the nested values there are written with false.
 */
fun Element.toJsonObject(withType: Boolean): JsonObject =
    when (this) {
        is AggregateClause -> toJsonObject(true)
        is OperandDef -> toJsonObject(true)
        is SortClause -> toJsonObject(true)
        is CodeSystemDef -> toJsonObject(true)
        is IncludeDef -> toJsonObject(true)
        is ContextDef -> toJsonObject(true)
        is SortByItem -> toJsonObject(true)
        is CodeFilterElement -> toJsonObject(true)
        is TypeSpecifier -> toJsonObject(true)
        is TupleElementDefinition -> toJsonObject(true)
        is DateFilterElement -> toJsonObject(true)
        is OtherFilterElement -> toJsonObject(true)
        is ExpressionDef -> toJsonObject(true)
        is ValueSetDef -> toJsonObject(true)
        is Expression -> toJsonObject(true)
        is ParameterDef -> toJsonObject(true)
        is ReturnClause -> toJsonObject(true)
        is CaseItem -> toJsonObject(true)
        is UsingDef -> toJsonObject(true)
        is LetClause -> toJsonObject(true)
        is IncludeElement -> toJsonObject(true)
        is Library -> toJsonObject(true)
        is CodeDef -> toJsonObject(true)
        is AliasedQuerySource -> toJsonObject(true)
        is ConceptDef -> toJsonObject(true)
        
        else -> JsonObject(
            buildMap {
                // Written first, since buildMap keeps insertion order. The value is the bare local
                // name with no namespace, which is how fromJsonObject expects to read it.
                if (withType) {
                    put("type", JsonPrimitive("Element"))
                }

                // Null fields are left out entirely, not written as JSON null, so a reader sees a
                // missing key rather than a null value.
                localId?.let {
                    put("localId", JsonPrimitive(it))
                }

                locator?.let {
                    put("locator", JsonPrimitive(it))
                }

                // QName.toString gives the {namespaceURI}localPart form, so
                // QName("urn:hl7-org:elm:r1", "Element") becomes "{urn:hl7-org:elm:r1}Element".
                // With an empty namespace it is just the local part. Unlike the XML writer, no
                // prefix map is involved, so the output does not depend on which prefixes are
                // declared.
                resultTypeName?.let {
                    put("resultTypeName", JsonPrimitive(it.toString()))
                }

                // Always present. A null _annotation becomes an empty array, so the output holds
                // "annotation": [] even when there are no annotations, unlike the XML writer,
                // which then writes no annotation children. Each entry is written with false.
                put("annotation", JsonArray(_annotation?.map { it.toJsonObject(false) } ?: emptyList()))

                // Nested as a JSON object rather than a string, and left out when null.
                resultTypeSpecifier?.let {
                    put("resultTypeSpecifier", it.toJsonObject(false))
                }
            }
        )
    }
