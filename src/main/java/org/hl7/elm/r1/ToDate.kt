/*
 * ToDate adds no fields of its own. It overrides the inherited fluent setters so they return
 * ToDate, and it defines equality and hashing on top of the superclass versions. The empty
 * companion lets extension functions be declared on ToDate.Companion.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class ToDate : UnaryExpression() {

    /**
     * Each with method sets one property and returns this, so chained calls keep the ToDate type.
     */
    override fun withLocalId(value: String?): ToDate {
        localId = value
        return this
    }

    override fun withLocator(value: String?): ToDate {
        locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): ToDate {
        resultTypeName = value
        return this
    }

    /**
     * toMutableList copies the list, so later changes to values do not affect this node.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): ToDate {
        annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): ToDate {
        resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): ToDate {
        signature = values.toMutableList()
        return this
    }

    override fun withOperand(value: Expression?): ToDate {
        operand = value
        return this
    }

    // Generated concrete class implementations

    @Suppress("USELESS_IS_CHECK")
    override fun equals(other: Any?): Boolean {
        // Since there are no extra fields, equality is the type check plus the superclass
        // comparison.
        if (other is ToDate) {
            // Superclass properties
            if (!super.equals(other)) return false

            // Equal
            return true
        }

        // Not equal
        return false
    }

    /**
     * With result starting at 0, the value is 31 * 0 + super.hashCode(), which is the superclass
     * hash unchanged.
     */
    override fun hashCode(): Int {
        var result = 0

        // Superclass properties
        result = 31 * result + super.hashCode()

        return result
    }

    // Generated companion object
    companion object
}
