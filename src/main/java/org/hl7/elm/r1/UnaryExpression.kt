/*
 * Models an expression node with one operand and converts it to and from XML and JSON trees. The
 * abstract class keeps the nullable `operand`, fluent setters that return the same instance, and
 * equality that adds the operand to the parent's comparison. The two readers look at a type tag
 * and hand the whole node to the matching concrete reader: the `xsi:type` QName for XML, the
 * `"type"` string for JSON. They throw if no tag matches. The two writers test the runtime class
 * against the same set of subtypes and delegate to the first match. Only when nothing matches do
 * they write the shared fields themselves, with `UnaryExpression` as the type.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.cqframework.cql.shared.serializing.qNameToXmlAttributeValue
import org.cqframework.cql.shared.serializing.xmlAttributeValueToQName
import org.cqframework.cql.shared.serializing.XmlNode
import org.hl7.cql_annotations.r1.toJsonObject
import org.hl7.cql_annotations.r1.toXmlElement
import kotlin.collections.List
import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase

/**
 * An operator over a single operand.
 */
@JsOnlyExport
abstract class UnaryExpression : OperatorExpression() {

    /**
     * The single argument of the operator, null until set. When null, both writers leave it out,
     * `equals` treats two nulls as a match, and `hashCode` counts it as 0.
     */
    var operand: Expression? = null

    /**
     * Each `with*` setter assigns one property and returns the same object, so calls can be
     * chained. Overriding with the return type narrowed to `UnaryExpression` keeps that type
     * through a chain, so `withOperand` can still be called afterwards without a cast.
     */
    override fun withLocalId(value: String?): UnaryExpression {
        localId = value
        return this
    }
    override fun withLocator(value: String?): UnaryExpression {
        locator = value
        return this
    }
    override fun withResultTypeName(value: QName?): UnaryExpression {
        resultTypeName = value
        return this
    }
    /**
     * Declared `open` so subclasses can narrow the return type again. It stores the reference it
     * is given; no copy of the expression is made.
     */
    open fun withOperand(value: Expression?): UnaryExpression {
        operand = value
        return this
    }
    /**
     * `toMutableList()` always builds a new list. Later changes to the caller's list are therefore
     * not seen in `annotation`, and the reverse also holds.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): UnaryExpression {
        annotation = values.toMutableList()
        return this
    }
    override fun withResultTypeSpecifier(value: TypeSpecifier?): UnaryExpression {
        resultTypeSpecifier = value
        return this
    }
    /**
     * Copies the signature types into a new mutable list, in the same way and for the same reason
     * as `withAnnotation`.
     */
    override fun withSignature(values: List<TypeSpecifier>): UnaryExpression {
        signature = values.toMutableList()
        return this
    }
    /**
     * Two objects are equal only if the other is also a `UnaryExpression`, the inherited fields
     * compare equal, and the operands compare equal.
     */
    override fun equals(other: Any?): Boolean {
        return when (other) {
            is UnaryExpression -> {
                // The parent comparison runs first, so a mismatch in any inherited field returns
                // false before the operand is looked at.
                if (!super.equals(other)) return false
                // Kotlin's `!=` is null-safe here. Two null operands count as equal, and a null
                // operand against a non-null one counts as different.
                if (operand != other.operand) return false
                true
            }
            else -> false
        }
    }

    /**
     * Extends the parent hash with the same field that `equals` adds. Objects that are equal under
     * `equals` therefore also get equal hashes.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        // For example, a parent hash of 7 and a null operand gives 31 * 7 + 0 = 217. A non-null
        // operand adds its own hash instead of 0.
        result = 31 * result + (operand?.hashCode() ?: 0)
        return result
    }

    /**
     * The companion is empty. It exists so that the top-level `fromXmlElement` and
     * `fromJsonObject` extensions can be called as `UnaryExpression.fromXmlElement(...)` and
     * `UnaryExpression.fromJsonObject(...)`.
     */
    companion object
}

/**
 * Reads an XML element whose concrete type is given by its `xsi:type` attribute and returns an
 * instance of that subtype. The abstract class itself is never built from XML here. Every path
 * either delegates to a subtype reader or throws.
 */
fun UnaryExpression.Companion.fromXmlElement(xmlElement: XmlNode.Element, namespacesFromParent: Map<String, String>): UnaryExpression {
    // Merges the namespace declarations on this element into those inherited from the parent,
    // keyed by prefix. A plain `xmlns` has no colon, so `substringAfter` gives the empty key for
    // the default namespace. For `xmlns:xsi` it gives `xsi`. When the same prefix appears in both
    // maps, the map on the right side of `+` wins, so the element's own declaration overrides the
    // parent's. For example, parent `{"": "a"}` plus `xmlns="b"` yields `{"": "b"}`.
    val namespaces = namespacesFromParent + xmlElement.attributes
        .filterKeys { it == "xmlns" || it.startsWith("xmlns:") }
        .mapKeys { (key, _) -> key.substringAfter(":", "") }
    // The type attribute is found by namespace URI, not by a fixed prefix. Documents that bind the
    // schema-instance namespace to any prefix are therefore read the same way.
    val instanceNamespaceUri = "http://www.w3.org/2001/XMLSchema-instance"
    // Takes the first prefix in the merged map whose URI is the schema-instance namespace. It is
    // null when no such binding is in scope, and then no type can be read.
    val instanceNamespacePrefix = namespaces.toList().find { (_, uri) -> uri == instanceNamespaceUri }?.first
    // Builds the attribute name from that prefix. For example, with prefix `xsi` the lookup key is
    // `xsi:type`. A missing prefix or a missing attribute both leave the value null.
    val typeAttribute = instanceNamespacePrefix?.let { xmlElement.attributes["${it}:type"] }
    // Converts the attribute text into a QName using the merged namespace map, so the value's own
    // prefix is read against the declarations in scope at this element.
    val typeAttributeQName = typeAttribute?.let { xmlAttributeValueToQName(it, namespaces) }
    // `QName` equality compares only the namespace URI and the local part, not the prefix. A value
    // written as `elm:Size` or as plain `Size` under the matching default namespace both select
    // this branch. Each branch tests a different name, so at most one can match and their order
    // does not change the result. The merged `namespaces` map, not `namespacesFromParent`, is
    // passed on so the subtype reader sees declarations made on this element.
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "Size")) {
        return Size.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "Ceiling")) {
        return Ceiling.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "ToDecimal")) {
        return ToDecimal.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "Distinct")) {
        return Distinct.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "IsFalse")) {
        return IsFalse.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "ToLong")) {
        return ToLong.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "ConvertsToDecimal")) {
        return ConvertsToDecimal.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "ConvertsToString")) {
        return ConvertsToString.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "TimeFrom")) {
        return TimeFrom.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "DateFrom")) {
        return DateFrom.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "CanConvert")) {
        return CanConvert.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "ConvertsToDate")) {
        return ConvertsToDate.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "Predecessor")) {
        return Predecessor.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "ToList")) {
        return ToList.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "As")) {
        return As.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "Abs")) {
        return Abs.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "Upper")) {
        return Upper.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "Convert")) {
        return Convert.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "Length")) {
        return Length.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "Lower")) {
        return Lower.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "Start")) {
        return Start.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "ExpandValueSet")) {
        return ExpandValueSet.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "ConvertsToDateTime")) {
        return ConvertsToDateTime.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "Not")) {
        return Not.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "End")) {
        return End.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "DateTimeComponentFrom")) {
        return DateTimeComponentFrom.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "Successor")) {
        return Successor.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "ToChars")) {
        return ToChars.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "ConvertsToLong")) {
        return ConvertsToLong.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "TimezoneOffsetFrom")) {
        return TimezoneOffsetFrom.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "IsTrue")) {
        return IsTrue.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "Exists")) {
        return Exists.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "IsNull")) {
        return IsNull.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "SingletonFrom")) {
        return SingletonFrom.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "ConvertsToBoolean")) {
        return ConvertsToBoolean.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "ToBoolean")) {
        return ToBoolean.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "ToInteger")) {
        return ToInteger.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "Flatten")) {
        return Flatten.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "ToDateTime")) {
        return ToDateTime.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "Precision")) {
        return Precision.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "ConvertsToInteger")) {
        return ConvertsToInteger.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "ConvertsToQuantity")) {
        return ConvertsToQuantity.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "Is")) {
        return Is.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "ToQuantity")) {
        return ToQuantity.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "ConvertsToTime")) {
        return ConvertsToTime.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "Width")) {
        return Width.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "CalculateAge")) {
        return CalculateAge.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "ConvertsToRatio")) {
        return ConvertsToRatio.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "ToDate")) {
        return ToDate.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "ToString")) {
        return ToString.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "TimezoneFrom")) {
        return TimezoneFrom.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "ToTime")) {
        return ToTime.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "ToRatio")) {
        return ToRatio.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "PointFrom")) {
        return PointFrom.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "Ln")) {
        return Ln.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "ToConcept")) {
        return ToConcept.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "Truncate")) {
        return Truncate.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "Floor")) {
        return Floor.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "Negate")) {
        return Negate.fromXmlElement(xmlElement, namespaces)
    }
    if (typeAttributeQName == QName("urn:hl7-org:elm:r1", "Exp")) {
        return Exp.fromXmlElement(xmlElement, namespaces)
    }
    // Reached when there is no schema-instance prefix in scope, no `type` attribute, or a type
    // that names none of the subtypes above, including `UnaryExpression` itself. `error` throws
    // `IllegalStateException` with the class's qualified name.
    error("Cannot deserialize abstract class ${UnaryExpression::class.qualifiedName}")
}

/**
 * Writes this node as an XML element named `tagName`. Known subtypes are delegated to their own
 * writers, and only other runtime classes use the generic body at the end. The `namespaces` and
 * `defaultNamespaces` maps are passed unchanged to every prefix conversion and child writer.
 */
fun UnaryExpression.toXmlElement(
    tagName: QName,
    withXsiType: Boolean,
    namespaces: Map<String, String>,
    defaultNamespaces: Map<String, String>
): XmlNode.Element {
    // Captures `this` in a local so that each `is` check smart-casts it. This lets the subtype's
    // own `toXmlElement` overload be called rather than this one.
    val expression = this
    // The checks run top to bottom and the first match returns. If one listed type extended
    // another, its position in this list would decide which writer runs. Every branch passes
    // `true` for `withXsiType` whatever the caller asked. Each subtype writer is therefore always
    // asked to record the concrete type, which `fromXmlElement` needs to pick the right reader
    // again.
    if (expression is Size) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is Ceiling) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is ToDecimal) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is Distinct) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is IsFalse) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is ToLong) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is ConvertsToDecimal) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is ConvertsToString) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is TimeFrom) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is DateFrom) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is CanConvert) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is ConvertsToDate) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is Predecessor) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is ToList) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is As) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is Abs) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is Upper) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is Convert) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is Length) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is Lower) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is Start) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is ExpandValueSet) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is ConvertsToDateTime) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is Not) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is End) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is DateTimeComponentFrom) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is Successor) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is ToChars) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is ConvertsToLong) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is TimezoneOffsetFrom) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is IsTrue) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is Exists) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is IsNull) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is SingletonFrom) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is ConvertsToBoolean) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is ToBoolean) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is ToInteger) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is Flatten) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is ToDateTime) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is Precision) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is ConvertsToInteger) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is ConvertsToQuantity) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is Is) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is ToQuantity) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is ConvertsToTime) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is Width) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is CalculateAge) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is ConvertsToRatio) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is ToDate) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is ToString) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is TimezoneFrom) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is ToTime) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is ToRatio) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is PointFrom) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is Ln) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is ToConcept) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is Truncate) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is Floor) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is Negate) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    if (expression is Exp) {
        return expression.toXmlElement(tagName, true, namespaces, defaultNamespaces)
    }
    // Generic output used only when the runtime class matches none of the types above. Attributes
    // and children are taken from the current property values, and null values are skipped.
    return XmlNode.Element(
        qNameToXmlAttributeValue(tagName, namespaces, defaultNamespaces),
        buildMap {
            // The caller's `withXsiType` flag is honoured only on this path. Both the attribute
            // name and the value go through `qNameToXmlAttributeValue`, so the prefixes come from
            // the supplied namespace maps. The recorded type is the abstract `UnaryExpression`,
            // which `fromXmlElement` rejects with its error.
            if (withXsiType) {
                put(
                    key = qNameToXmlAttributeValue(
                        qName = QName("http://www.w3.org/2001/XMLSchema-instance", "type"),
                        namespaces = namespaces,
                        defaultNamespaces = defaultNamespaces
                    ),
                    value = qNameToXmlAttributeValue(
                        qName = QName("urn:hl7-org:elm:r1", "UnaryExpression"),
                        namespaces = namespaces,
                        defaultNamespaces = defaultNamespaces
                    ),
                )
            }
            // `localId` and `locator` are plain strings and are written as-is. A null value leaves
            // the attribute out entirely rather than writing an empty one.
            localId?.let { put("localId", it) }
            locator?.let { put("locator", it) }
            // A QName cannot be written as raw text. It is turned into prefixed attribute text
            // with the same namespace maps used for the element name.
            resultTypeName?.let {
                put(
                    key = "resultTypeName",
                    value = qNameToXmlAttributeValue(it, namespaces, defaultNamespaces)
                )
            }
        },
        buildList {
            // Each annotation becomes its own `annotation` child element, in list order. `false`
            // is passed for the type flag on every child, and a null backing list adds nothing.
            _annotation?.forEach {
                add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "annotation"), false, namespaces, defaultNamespaces))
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
            // Signature entries are written after `resultTypeSpecifier`, one `signature` child
            // each, in list order. The children therefore always come in the order annotation,
            // result type specifier, signature, operand.
            _signature?.forEach {
                add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "signature"), false, namespaces, defaultNamespaces))
            }
            // The operand is written last as an `operand` child element. A null operand produces
            // no element.
            operand?.let {
                add(it.toXmlElement(QName("urn:hl7-org:elm:r1", "operand"), false, namespaces, defaultNamespaces))
            }
        },
    )
}

/**
 * Reads a JSON object, choosing the concrete subtype from its `type` member, and returns an
 * instance of that subtype. Like the XML reader, it never builds the abstract class itself and
 * throws for any tag it does not list.
 */
fun UnaryExpression.Companion.fromJsonObject(jsonObject: JsonObject): UnaryExpression {
    // Accepts `type` only when it is a JSON string. A missing member, a number such as `5`, or a
    // nested object all give null. A null tag matches none of the names below and ends in the
    // error.
    val typeName = (jsonObject["type"] as? JsonPrimitive)?.takeIf { it.isString }?.content
    // Matching is exact and case-sensitive, with no namespace involved. `{"type": "IsNull"}` is
    // handled by `IsNull.fromJsonObject`, while `"isnull"` falls through to the error. Each test
    // uses a different string, so the order of the branches does not affect the result.
    if (typeName == "IsNull") {
        return IsNull.fromJsonObject(jsonObject)
    }
    if (typeName == "IsTrue") {
        return IsTrue.fromJsonObject(jsonObject)
    }
    if (typeName == "Length") {
        return Length.fromJsonObject(jsonObject)
    }
    if (typeName == "TimeFrom") {
        return TimeFrom.fromJsonObject(jsonObject)
    }
    if (typeName == "ToInteger") {
        return ToInteger.fromJsonObject(jsonObject)
    }
    if (typeName == "Ceiling") {
        return Ceiling.fromJsonObject(jsonObject)
    }
    if (typeName == "Negate") {
        return Negate.fromJsonObject(jsonObject)
    }
    if (typeName == "ToDate") {
        return ToDate.fromJsonObject(jsonObject)
    }
    if (typeName == "ToList") {
        return ToList.fromJsonObject(jsonObject)
    }
    if (typeName == "ToLong") {
        return ToLong.fromJsonObject(jsonObject)
    }
    if (typeName == "ToTime") {
        return ToTime.fromJsonObject(jsonObject)
    }
    if (typeName == "ToString") {
        return ToString.fromJsonObject(jsonObject)
    }
    if (typeName == "Convert") {
        return Convert.fromJsonObject(jsonObject)
    }
    if (typeName == "ConvertsToQuantity") {
        return ConvertsToQuantity.fromJsonObject(jsonObject)
    }
    if (typeName == "Successor") {
        return Successor.fromJsonObject(jsonObject)
    }
    if (typeName == "DateTimeComponentFrom") {
        return DateTimeComponentFrom.fromJsonObject(jsonObject)
    }
    if (typeName == "ConvertsToDecimal") {
        return ConvertsToDecimal.fromJsonObject(jsonObject)
    }
    if (typeName == "PointFrom") {
        return PointFrom.fromJsonObject(jsonObject)
    }
    if (typeName == "IsFalse") {
        return IsFalse.fromJsonObject(jsonObject)
    }
    if (typeName == "ToDateTime") {
        return ToDateTime.fromJsonObject(jsonObject)
    }
    if (typeName == "ConvertsToInteger") {
        return ConvertsToInteger.fromJsonObject(jsonObject)
    }
    if (typeName == "Predecessor") {
        return Predecessor.fromJsonObject(jsonObject)
    }
    if (typeName == "ConvertsToRatio") {
        return ConvertsToRatio.fromJsonObject(jsonObject)
    }
    if (typeName == "As") {
        return As.fromJsonObject(jsonObject)
    }
    if (typeName == "Is") {
        return Is.fromJsonObject(jsonObject)
    }
    if (typeName == "Ln") {
        return Ln.fromJsonObject(jsonObject)
    }
    if (typeName == "Abs") {
        return Abs.fromJsonObject(jsonObject)
    }
    if (typeName == "End") {
        return End.fromJsonObject(jsonObject)
    }
    if (typeName == "Exp") {
        return Exp.fromJsonObject(jsonObject)
    }
    if (typeName == "Not") {
        return Not.fromJsonObject(jsonObject)
    }
    if (typeName == "Size") {
        return Size.fromJsonObject(jsonObject)
    }
    if (typeName == "Floor") {
        return Floor.fromJsonObject(jsonObject)
    }
    if (typeName == "Lower") {
        return Lower.fromJsonObject(jsonObject)
    }
    if (typeName == "Start") {
        return Start.fromJsonObject(jsonObject)
    }
    if (typeName == "SingletonFrom") {
        return SingletonFrom.fromJsonObject(jsonObject)
    }
    if (typeName == "Upper") {
        return Upper.fromJsonObject(jsonObject)
    }
    if (typeName == "Width") {
        return Width.fromJsonObject(jsonObject)
    }
    if (typeName == "ExpandValueSet") {
        return ExpandValueSet.fromJsonObject(jsonObject)
    }
    if (typeName == "Distinct") {
        return Distinct.fromJsonObject(jsonObject)
    }
    if (typeName == "ToBoolean") {
        return ToBoolean.fromJsonObject(jsonObject)
    }
    if (typeName == "ToChars") {
        return ToChars.fromJsonObject(jsonObject)
    }
    if (typeName == "ToRatio") {
        return ToRatio.fromJsonObject(jsonObject)
    }
    if (typeName == "Precision") {
        return Precision.fromJsonObject(jsonObject)
    }
    if (typeName == "ToQuantity") {
        return ToQuantity.fromJsonObject(jsonObject)
    }
    if (typeName == "Flatten") {
        return Flatten.fromJsonObject(jsonObject)
    }
    if (typeName == "ConvertsToString") {
        return ConvertsToString.fromJsonObject(jsonObject)
    }
    if (typeName == "ConvertsToDate") {
        return ConvertsToDate.fromJsonObject(jsonObject)
    }
    if (typeName == "ConvertsToLong") {
        return ConvertsToLong.fromJsonObject(jsonObject)
    }
    if (typeName == "ConvertsToTime") {
        return ConvertsToTime.fromJsonObject(jsonObject)
    }
    if (typeName == "CalculateAge") {
        return CalculateAge.fromJsonObject(jsonObject)
    }
    if (typeName == "TimezoneFrom") {
        return TimezoneFrom.fromJsonObject(jsonObject)
    }
    if (typeName == "ToConcept") {
        return ToConcept.fromJsonObject(jsonObject)
    }
    if (typeName == "ConvertsToDateTime") {
        return ConvertsToDateTime.fromJsonObject(jsonObject)
    }
    if (typeName == "CanConvert") {
        return CanConvert.fromJsonObject(jsonObject)
    }
    if (typeName == "DateFrom") {
        return DateFrom.fromJsonObject(jsonObject)
    }
    if (typeName == "ToDecimal") {
        return ToDecimal.fromJsonObject(jsonObject)
    }
    if (typeName == "Truncate") {
        return Truncate.fromJsonObject(jsonObject)
    }
    if (typeName == "ConvertsToBoolean") {
        return ConvertsToBoolean.fromJsonObject(jsonObject)
    }
    if (typeName == "Exists") {
        return Exists.fromJsonObject(jsonObject)
    }
    if (typeName == "TimezoneOffsetFrom") {
        return TimezoneOffsetFrom.fromJsonObject(jsonObject)
    }
    // Thrown as `IllegalStateException` when `type` is absent, is not a string, names
    // `UnaryExpression` itself, or names any type not listed above.
    error("Cannot deserialize abstract class ${UnaryExpression::class.qualifiedName}")
}

/**
 * Writes this node as a JSON object. Known subtypes are delegated first, and the generic body runs
 * only for other runtime classes. As in the XML writer, the first matching `is` check wins.
 */
fun UnaryExpression.toJsonObject(withType: Boolean): JsonObject {
    val expression = this
    // Every delegation passes `true`, so the subtype output always carries its `type` tag whatever
    // `withType` was. `fromJsonObject` depends on that tag to pick the reader again.
    if (expression is Size) {
        return expression.toJsonObject(true)
    }
    if (expression is Ceiling) {
        return expression.toJsonObject(true)
    }
    if (expression is ToDecimal) {
        return expression.toJsonObject(true)
    }
    if (expression is Distinct) {
        return expression.toJsonObject(true)
    }
    if (expression is IsFalse) {
        return expression.toJsonObject(true)
    }
    if (expression is ToLong) {
        return expression.toJsonObject(true)
    }
    if (expression is ConvertsToDecimal) {
        return expression.toJsonObject(true)
    }
    if (expression is ConvertsToString) {
        return expression.toJsonObject(true)
    }
    if (expression is TimeFrom) {
        return expression.toJsonObject(true)
    }
    if (expression is DateFrom) {
        return expression.toJsonObject(true)
    }
    if (expression is CanConvert) {
        return expression.toJsonObject(true)
    }
    if (expression is ConvertsToDate) {
        return expression.toJsonObject(true)
    }
    if (expression is Predecessor) {
        return expression.toJsonObject(true)
    }
    if (expression is ToList) {
        return expression.toJsonObject(true)
    }
    if (expression is As) {
        return expression.toJsonObject(true)
    }
    if (expression is Abs) {
        return expression.toJsonObject(true)
    }
    if (expression is Upper) {
        return expression.toJsonObject(true)
    }
    if (expression is Convert) {
        return expression.toJsonObject(true)
    }
    if (expression is Length) {
        return expression.toJsonObject(true)
    }
    if (expression is Lower) {
        return expression.toJsonObject(true)
    }
    if (expression is Start) {
        return expression.toJsonObject(true)
    }
    if (expression is ExpandValueSet) {
        return expression.toJsonObject(true)
    }
    if (expression is ConvertsToDateTime) {
        return expression.toJsonObject(true)
    }
    if (expression is Not) {
        return expression.toJsonObject(true)
    }
    if (expression is End) {
        return expression.toJsonObject(true)
    }
    if (expression is DateTimeComponentFrom) {
        return expression.toJsonObject(true)
    }
    if (expression is Successor) {
        return expression.toJsonObject(true)
    }
    if (expression is ToChars) {
        return expression.toJsonObject(true)
    }
    if (expression is ConvertsToLong) {
        return expression.toJsonObject(true)
    }
    if (expression is TimezoneOffsetFrom) {
        return expression.toJsonObject(true)
    }
    if (expression is IsTrue) {
        return expression.toJsonObject(true)
    }
    if (expression is Exists) {
        return expression.toJsonObject(true)
    }
    if (expression is IsNull) {
        return expression.toJsonObject(true)
    }
    if (expression is SingletonFrom) {
        return expression.toJsonObject(true)
    }
    if (expression is ConvertsToBoolean) {
        return expression.toJsonObject(true)
    }
    if (expression is ToBoolean) {
        return expression.toJsonObject(true)
    }
    if (expression is ToInteger) {
        return expression.toJsonObject(true)
    }
    if (expression is Flatten) {
        return expression.toJsonObject(true)
    }
    if (expression is ToDateTime) {
        return expression.toJsonObject(true)
    }
    if (expression is Precision) {
        return expression.toJsonObject(true)
    }
    if (expression is ConvertsToInteger) {
        return expression.toJsonObject(true)
    }
    if (expression is ConvertsToQuantity) {
        return expression.toJsonObject(true)
    }
    if (expression is Is) {
        return expression.toJsonObject(true)
    }
    if (expression is ToQuantity) {
        return expression.toJsonObject(true)
    }
    if (expression is ConvertsToTime) {
        return expression.toJsonObject(true)
    }
    if (expression is Width) {
        return expression.toJsonObject(true)
    }
    if (expression is CalculateAge) {
        return expression.toJsonObject(true)
    }
    if (expression is ConvertsToRatio) {
        return expression.toJsonObject(true)
    }
    if (expression is ToDate) {
        return expression.toJsonObject(true)
    }
    if (expression is ToString) {
        return expression.toJsonObject(true)
    }
    if (expression is TimezoneFrom) {
        return expression.toJsonObject(true)
    }
    if (expression is ToTime) {
        return expression.toJsonObject(true)
    }
    if (expression is ToRatio) {
        return expression.toJsonObject(true)
    }
    if (expression is PointFrom) {
        return expression.toJsonObject(true)
    }
    if (expression is Ln) {
        return expression.toJsonObject(true)
    }
    if (expression is ToConcept) {
        return expression.toJsonObject(true)
    }
    if (expression is Truncate) {
        return expression.toJsonObject(true)
    }
    if (expression is Floor) {
        return expression.toJsonObject(true)
    }
    if (expression is Negate) {
        return expression.toJsonObject(true)
    }
    if (expression is Exp) {
        return expression.toJsonObject(true)
    }
    // Generic output for runtime classes not listed above. Scalar members are left out when null,
    // but the two list members are always present.
    return JsonObject(buildMap {
        // Only this path honours `withType`. The tag it writes, `UnaryExpression`, is not among
        // the names accepted by `fromJsonObject`.
        if (withType) {
            put("type", JsonPrimitive("UnaryExpression"))
        }
        // String properties are written as JSON string primitives. A null value omits the key
        // rather than writing JSON null.
        localId?.let { put("localId", JsonPrimitive(it)) }
        locator?.let { put("locator", JsonPrimitive(it)) }
        // Uses `QName.toString()`, which gives `{namespaceURI}localPart`. For example,
        // `QName("urn:hl7-org:elm:r1", "Integer")` becomes `"{urn:hl7-org:elm:r1}Integer"`. A name
        // with an empty namespace gives just the local part. This differs from the prefixed form
        // the XML writer produces.
        resultTypeName?.let { put("resultTypeName", JsonPrimitive(it.toString())) }
        // `annotation` is always written. A null backing list yields an empty array `[]`, and
        // entries are written without a type tag.
        put(
            key = "annotation",
            value = JsonArray(_annotation?.map { it.toJsonObject(false) } ?: emptyList()),
        )
        // The result type specifier is nested as an untagged object, and the key is omitted when
        // the specifier is null.
        resultTypeSpecifier?.let { put("resultTypeSpecifier", it.toJsonObject(false)) }
        // Like `annotation`, `signature` is always present, as an array of untagged objects or as
        // `[]` when the backing list is null.
        put(
            key = "signature",
            value = JsonArray(_signature?.map { it.toJsonObject(false) } ?: emptyList()),
        )
        // The operand is written as a nested object with `false` passed for its type flag. A null
        // operand leaves out the `operand` key.
        operand?.let { put("operand", it.toJsonObject(false)) }
    })
}
