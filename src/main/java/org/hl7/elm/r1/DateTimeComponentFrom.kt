/*
 * Adds a nullable DateTimePrecision to the inherited unary operand. Equality and hash code extend
 * the superclass's versions with that one field, and every setter returns this for chaining.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName
import kotlin.collections.List
import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase

/**
 * Unary operator with a precision. The overrides narrow the return type so that chained with*
 * calls keep the DateTimeComponentFrom type.
 */
@JsOnlyExport
open class DateTimeComponentFrom : UnaryExpression() {

    /**
     * Stays null until set. Two nodes that both have a null precision and equal inherited state
     * compare equal.
     */
    var precision: DateTimePrecision? = null

    override fun withLocalId(value: String?): DateTimeComponentFrom {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): DateTimeComponentFrom {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): DateTimeComponentFrom {
        this.resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): DateTimeComponentFrom {
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): DateTimeComponentFrom {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): DateTimeComponentFrom {
        this.signature = values.toMutableList()
        return this
    }

    override fun withOperand(value: Expression?): DateTimeComponentFrom {
        this.operand = value
        return this
    }

    open fun withPrecision(value: DateTimePrecision?): DateTimeComponentFrom {
        this.precision = value
        return this
    }

    override fun equals(other: Any?): Boolean {
        if (other !is DateTimeComponentFrom) return false
        if (!super.equals(other)) return false
        // The precision values are compared with equals, so a null precision equals only another
        // null precision.
        if (precision != other.precision) return false
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // With a null precision this becomes 31 * super.hashCode(). For example, a superclass hash
        // of 2 gives 62.
        result = 31 * result + (precision?.hashCode() ?: 0)
        return result
    }

    companion object {}
}
