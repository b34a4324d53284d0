/*
 * A BinaryExpression node that adds an optional date-time precision, with fluent setters and value
 * equality. Each with method assigns its field and returns the same instance for chaining; the
 * list setters copy the given list with toMutableList, so later changes to the caller's list do
 * not reach the node.
 */
package org.hl7.elm.r1

import org.cqframework.cql.shared.JsOnlyExport
import kotlin.collections.List

@JsOnlyExport
open class DifferenceBetween: BinaryExpression() {
    var precision: DateTimePrecision? = null

    open fun withPrecision(value: DateTimePrecision?) = apply {
        this.precision = value
    }

    override fun withLocalId(value: String?) = apply {
        this.localId = value
    }

    override fun withLocator(value: String?) = apply {
        this.locator = value
    }

    override fun withResultTypeName(value: javax.xml.namespace.QName?) = apply {
        this.resultTypeName = value
    }

    override fun withAnnotation(values: List<org.hl7.cql_annotations.r1.CqlToElmBase>) = apply {
        this.annotation = values.toMutableList()
    }

    override fun withResultTypeSpecifier(value: org.hl7.elm.r1.TypeSpecifier?) = apply {
        this.resultTypeSpecifier = value
    }

    override fun withSignature(values: List<org.hl7.elm.r1.TypeSpecifier>) = apply {
        this.signature = values.toMutableList()
    }

    override fun withOperand(values: List<org.hl7.elm.r1.Expression>) = apply {
        this.operand = values.toMutableList()
    }

    /**
     * Two nodes are equal only when both are DifferenceBetween, the inherited fields compare equal
     * through the superclass check, and their precision values match.
     */
    override fun equals(other: kotlin.Any?): Boolean {
        if (other !is DifferenceBetween)
            return false
        if (!super.equals(other))
            return false
        if (precision != other.precision)
            return false
        return true
    }

    override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        // A null precision hashes to 0 through Kotlin's nullable hashCode, giving 31 times the
        // inherited hash.
        result = 31 * result + precision.hashCode()
        return result
    }

    companion object {
    }
}
