/*
 * Defines a binary expression node that adds an optional date-time precision. Each with* setter
 * assigns its field and returns this typed as ProperContains, so chained calls keep the subtype.
 * Equality and hashing extend the superclass results with precision.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
public open class ProperContains : BinaryExpression() {
    public var precision: DateTimePrecision? = null

    public open fun withPrecision(value: DateTimePrecision?): ProperContains {
        this.precision = value
        return this
    }

    override fun withLocalId(value: String?): ProperContains {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): ProperContains {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): ProperContains {
        this.resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): ProperContains {
        // toMutableList builds a new list, so later changes to the caller's list do not reach this
        // node.
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): ProperContains {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): ProperContains {
        this.signature = values.toMutableList()
        return this
    }

    override fun withOperand(values: List<Expression>): ProperContains {
        this.operand = values.toMutableList()
        return this
    }

    override fun equals(other: Any?): Boolean {
        // The other object must be a ProperContains, or a subclass of it, and must pass the
        // superclass comparison before precision is checked.
        if (other !is ProperContains) return false
        if (!super.equals(other)) return false

        if (precision != other.precision) {
            return false
        }

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // A null precision contributes 0; for example, a superclass hash of 7 with no precision
        // gives 217.
        result = 31 * result + (precision?.hashCode() ?: 0)
        return result
    }

    public companion object {}
}
