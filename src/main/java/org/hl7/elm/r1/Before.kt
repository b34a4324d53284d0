/*
 * Before is a binary expression node that adds an optional DateTimePrecision to the fields it
 * inherits. Its with-methods set one field and return this, typed as Before, so calls can be
 * chained. Equality and hashing extend the parent's versions with the precision.
 */
package org.hl7.elm.r1

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Before : BinaryExpression() {

    /**
     * Null means no precision was specified.
     */
    var precision: DateTimePrecision? = null

    open fun withPrecision(value: DateTimePrecision?): Before {
        this.precision = value
        return this
    }

    override fun withLocalId(value: String?): Before {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): Before {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: javax.xml.namespace.QName?): Before {
        this.resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): Before {
        // toMutableList makes a new list, so later changes to the caller's list do not reach this
        // node.
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Before {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): Before {
        this.signature = values.toMutableList()
        return this
    }

    override fun withOperand(values: List<Expression>): Before {
        this.operand = values.toMutableList()
        return this
    }

    /**
     * Another object is equal only if it is a Before, the parent's checks pass, and the precision
     * is equal, with null matching only null.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Before)
            return false
        if (!super.equals(other))
            return false
        if (this.precision != other.precision)
            return false

        return true
    }

    /**
     * Mixes precision into the parent's hash with the usual 31 multiplier, counting null as 0, so
     * equal objects hash alike.
     */
    override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        result = 31 * result + (precision?.hashCode() ?: 0)
        return result
    }

    companion object {
    }
}
