/*
 * Quantity is an ELM expression that holds a decimal value and a unit string. Its fluent with-
 * setters return the same instance typed as Quantity, so a chain keeps the subtype. Equality and
 * hashing add value and unit to the inherited comparison.
 */
package org.hl7.elm.r1

import java.math.BigDecimal
import javax.xml.namespace.QName
import org.cqframework.cql.shared.JsOnlyExport
import kotlin.collections.List

@JsOnlyExport
open class Quantity : Expression() {
    companion object

    var value: BigDecimal? = null

    var unit: String? = null

    fun withValue(value: BigDecimal?): Quantity {
        this.value = value
        return this
    }

    fun withUnit(value: String?): Quantity {
        this.unit = value
        return this
    }

    override fun withLocalId(value: String?): Quantity {
        localId = value
        return this
    }

    override fun withLocator(value: String?): Quantity {
        locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Quantity {
        resultTypeName = value
        return this
    }

    /**
     * toMutableList copies the given list, so later changes to the caller's list do not reach this
     * node.
     */
    override fun withAnnotation(values: List<org.hl7.cql_annotations.r1.CqlToElmBase>): Quantity {
        annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: org.hl7.elm.r1.TypeSpecifier?): Quantity {
        resultTypeSpecifier = value
        return this
    }

    override fun equals(other: Any?): Boolean {
        if (other !is Quantity) return false
        if (!super.equals(other)) return false
        // BigDecimal equality includes scale, so values of 1.0 and 1.00 make two Quantities
        // unequal even when the units match.
        if (this.value != other.value) return false
        if (this.unit != other.unit) return false
        return true
    }
    override fun hashCode(): Int {
        var result = super.hashCode()
        // A null field contributes 0, which agrees with equals treating two nulls as equal.
        result = 31 * result + (value?.hashCode() ?: 0)
        result = 31 * result + (unit?.hashCode() ?: 0)
        return result
    }
}
