/*
 * Models the Overlaps node: a BinaryExpression with an optional DateTimePrecision. Its fluent
 * with* setters return this typed as Overlaps, so chained calls keep the subclass type. Equality
 * and hashing extend the base class versions with the precision field.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Overlaps : BinaryExpression() {

    var precision: DateTimePrecision? = null

    open fun withPrecision(value: DateTimePrecision?) : Overlaps {
        this.precision = value
        return this
    }

    override fun withLocalId(value: String?) : Overlaps {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?) : Overlaps {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?) : Overlaps {
        this.resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>) : Overlaps {
        // toMutableList makes a new list, so later changes to the caller's list do not reach this
        // node; withSignature and withOperand do the same.
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?) : Overlaps {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>) : Overlaps {
        this.signature = values.toMutableList()
        return this
    }

    override fun withOperand(values: List<Expression>) : Overlaps {
        this.operand = values.toMutableList()
        return this
    }

    /**
     * Only Overlaps instances, subclasses included, can be equal. OverlapsAfter is a sibling under
     * BinaryExpression, so it never equals an Overlaps here.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Overlaps) {
                if (!super.equals(other)) {
                    return false
                }
            if (this.precision != other.precision) {
                return false
            }
        return true
        }
        return false
    }

    override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        // A null precision adds 0, so the result is 31 times the base hash.
        result = 31 * result + (this.precision?.hashCode() ?: 0)
        return result
    }

    companion object
}
