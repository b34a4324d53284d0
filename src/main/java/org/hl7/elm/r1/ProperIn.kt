/*
 * Declares the ProperIn expression node, a binary expression that adds an optional date-time
 * precision to its inherited fields. Each with-method sets one field and returns the same instance
 * typed as ProperIn, so calls can be chained without casts. Equality and hashing extend the
 * superclass results with precision.
 */
package org.hl7.elm.r1

import org.cqframework.cql.shared.JsOnlyExport

@JsOnlyExport
open class ProperIn : org.hl7.elm.r1.BinaryExpression() {

    /**
     * the precision of the proper in
     */
    var precision: org.hl7.elm.r1.DateTimePrecision? = null
    open fun withPrecision(value: org.hl7.elm.r1.DateTimePrecision?): ProperIn {
        this.precision = value
        return this
    }


    override fun withLocalId(value: kotlin.String?): ProperIn {
        this.localId = value
        return this
    }

    override fun withLocator(value: kotlin.String?): ProperIn {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: javax.xml.namespace.QName?): ProperIn {
        this.resultTypeName = value
        return this
    }

    /**
     * toMutableList copies the values, so later changes to the caller's list do not affect this
     * node.
     */
    override fun withAnnotation(values: kotlin.collections.List<org.hl7.cql_annotations.r1.CqlToElmBase>): ProperIn {
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: org.hl7.elm.r1.TypeSpecifier?): ProperIn {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: kotlin.collections.List<org.hl7.elm.r1.TypeSpecifier>): ProperIn {
        this.signature = values.toMutableList()
        return this
    }

    override fun withOperand(values: kotlin.collections.List<org.hl7.elm.r1.Expression>): ProperIn {
        this.operand = values.toMutableList()
        return this
    }

        /**
         * The other object must be a ProperIn and equal under the superclass rules before
         * precision is compared.
         */
        override fun equals(other: kotlin.Any?): kotlin.Boolean {
            if (other !is org.hl7.elm.r1.ProperIn) return false
            if (!super.equals(other)) return false
            if (precision != other.precision) return false
            return true
        }

        /**
         * Folds precision into the superclass hash, with 0 for null, so objects that are equal
         * under equals hash alike.
         */
        override fun hashCode(): kotlin.Int {
            var result = super.hashCode()
            result = 31 * result + (precision?.hashCode() ?: 0)
            return result
        }

    /**
     * The empty companion object gives extension functions a ProperIn.Companion receiver.
     */
    companion object
}
