/*
 * Defines the ELM operator that builds a time of day from up to four optional sub-expressions:
 * hour, minute, second and millisecond. Each with* setter assigns one field on this instance and
 * returns it, so calls can be chained. Equality and hashing extend the parent's with these four
 * fields.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Time() : OperatorExpression() {
    /**
     * Each component may be null, meaning it is not given.
     */
    var hour: Expression? = null

    var minute: Expression? = null

    var second: Expression? = null

    var millisecond: Expression? = null

    override fun withLocalId(value: String?): Time {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): Time {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Time {
        this.resultTypeName = value
        return this
    }

    /**
     * The component setters are final, unlike the overridden ones, and return Time for chaining.
     */
    fun withHour(value: Expression?): Time {
        this.hour = value
        return this
    }

    fun withMinute(value: Expression?): Time {
        this.minute = value
        return this
    }

    fun withSecond(value: Expression?): Time {
        this.second = value
        return this
    }

    fun withMillisecond(value: Expression?): Time {
        this.millisecond = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): Time {
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Time {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): Time {
        this.signature = values.toMutableList()
        return this
    }

    /**
     * Only another Time, or a subclass instance, can be equal. It must match the parent fields and
     * all four components, where two nulls count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Time) {
            if (!super.equals(other)) {
                return false
            }
            if (hour != other.hour) return false
            if (minute != other.minute) return false
            if (second != other.second) return false
            if (millisecond != other.millisecond) return false
            return true
        }
        return false
    }

    /**
     * A null component adds 0, so with all four null the result is the parent hash times 31 four
     * times.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (hour?.hashCode() ?: 0)
        result = 31 * result + (minute?.hashCode() ?: 0)
        result = 31 * result + (second?.hashCode() ?: 0)
        result = 31 * result + (millisecond?.hashCode() ?: 0)
        return result
    }

    companion object
}
