/*
 * Models a duration-between binary expression, which adds an optional date-time precision to the
 * inherited fields, with fluent setters for chaining and value-based equality.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
public open class DurationBetween : BinaryExpression() {
    /**
     * Null means no precision was set. The field takes part in equals and hashCode.
     */
    public var precision: DateTimePrecision? = null

    public open fun withPrecision(value: DateTimePrecision?): DurationBetween {
        this.precision = value
        return this
    }

    /**
     * Each inherited with-setter is overridden only to narrow the return type, so a chain of calls
     * stays typed as DurationBetween and can still end in withPrecision.
     */
    override fun withLocalId(value: String?): DurationBetween {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): DurationBetween {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): DurationBetween {
        this.resultTypeName = value
        return this
    }

    /**
     * Copies the given list into a new mutable list, so later changes to the caller's list do not
     * reach this node.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): DurationBetween {
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): DurationBetween {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): DurationBetween {
        this.signature = values.toMutableList()
        return this
    }

    override fun withOperand(values: List<Expression>): DurationBetween {
        this.operand = values.toMutableList()
        return this
    }

    override fun equals(other: Any?): Boolean {
        if (other !is DurationBetween) return false
        // The inherited fields are compared first, then the precision.
        if (!super.equals(other)) return false
        if (precision != other.precision) return false
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // hashCode on a nullable value returns 0 for null, which matches equals treating two null
        // precisions as equal.
        result = 31 * result + precision.hashCode()
        return result
    }

    /**
     * The empty companion gives a receiver for extension functions, as the converters in the
     * Divide file use with Divide.Companion.
     */
    public companion object
}
