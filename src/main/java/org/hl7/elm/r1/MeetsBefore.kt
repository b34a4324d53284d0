/*
 * Models MeetsBefore as a BinaryExpression with an optional precision. Its with* setters return
 * this, typed as MeetsBefore, so chained calls keep the concrete type.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
public open class MeetsBefore : BinaryExpression() {
    public var precision: DateTimePrecision? = null

    public companion object {}

    public fun withPrecision(`value`: DateTimePrecision?): MeetsBefore {
        this.precision = value
        return this
    }

    public override fun withLocalId(`value`: String?): MeetsBefore {
        this.localId = value
        return this
    }

    public override fun withLocator(`value`: String?): MeetsBefore {
        this.locator = value
        return this
    }

    public override fun withResultTypeName(`value`: QName?): MeetsBefore {
        this.resultTypeName = value
        return this
    }

    /**
     * toMutableList stores a new list, so later changes to the caller's list do not reach this
     * node.
     */
    public override fun withAnnotation(values: List<CqlToElmBase>): MeetsBefore {
        this.annotation = values.toMutableList()
        return this
    }

    public override fun withResultTypeSpecifier(`value`: TypeSpecifier?): MeetsBefore {
        this.resultTypeSpecifier = value
        return this
    }

    public override fun withSignature(values: List<TypeSpecifier>): MeetsBefore {
        this.signature = values.toMutableList()
        return this
    }

    public override fun withOperand(values: List<Expression>): MeetsBefore {
        this.operand = values.toMutableList()
        return this
    }

    /**
     * A subclass instance passes the type check. Inherited fields are compared by super.equals
     * before precision.
     */
    public override fun equals(other: Any?): Boolean {
        if (other !is MeetsBefore) {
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

    override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        // Precision is folded onto the inherited hash with the usual factor of 31, and a null
        // precision counts as 0, which keeps the hash consistent with equals.
        result = 31 *  result + (this.precision?.hashCode() ?: 0)
        return result
    }
}
