/*
 * Represents a SameOrAfter binary expression that adds an optional DateTimePrecision to the fields
 * it inherits. Each with method sets one field and returns this same instance, typed as
 * SameOrAfter, so calls can be chained. The list setters copy the given list into a new mutable
 * list. Equality and hashing extend the superclass results with precision.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
public open class SameOrAfter() : BinaryExpression() {
    public var precision: DateTimePrecision? = null

    public open fun withPrecision(value: DateTimePrecision?): SameOrAfter = apply {
        this.precision = value
    }

    public override fun withLocalId(value: String?): SameOrAfter = apply {
        this.localId = value
    }

    public override fun withLocator(value: String?): SameOrAfter = apply {
        this.locator = value
    }

    public override fun withResultTypeName(value: QName?): SameOrAfter = apply {
        this.resultTypeName = value
    }

    public override fun withAnnotation(values: List<CqlToElmBase>): SameOrAfter = apply {
        this.annotation = values.toMutableList()
    }

    public override fun withResultTypeSpecifier(value: TypeSpecifier?): SameOrAfter = apply {
        this.resultTypeSpecifier = value
    }

    public override fun withSignature(values: List<TypeSpecifier>): SameOrAfter = apply {
        this.signature = values.toMutableList()
    }

    public override fun withOperand(values: List<Expression>): SameOrAfter = apply {
        this.operand = values.toMutableList()
    }

    /**
     * Two objects are equal only when the other is a SameOrAfter, superclass equality holds and
     * the precisions match. Two null precisions count as equal.
     */
    public override fun equals(other: kotlin.Any?): Boolean {
        if (other !is SameOrAfter) {
            return false
        }
        if (!super.equals(other)) {
            return false
        }
        if (this.precision != other.precision) {
            return false
        }
        return true
    }

    public override fun hashCode(): Int {
        var result = super.hashCode()
        // A null precision contributes 0, which keeps the hash consistent with equals, where two
        // null precisions are equal.
        result = 31 * result + (this.precision?.hashCode() ?: 0)
        return result
    }

    public companion object {
    }
}
