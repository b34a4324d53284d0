/*
 * Expression node that holds an optional numerator and denominator Quantity. Its fluent setters
 * each assign one property and return this as a Ratio, so chained calls keep the concrete type.
 * Equality and hashing extend the base class's checks with both quantities.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Ratio : Expression() {
    
    var numerator: Quantity? = null
    
    var denominator: Quantity? = null

    override fun withLocalId(value: String?): Ratio {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): Ratio {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Ratio {
        this.resultTypeName = value
        return this
    }

    open fun withNumerator(value: Quantity?): Ratio {
        this.numerator = value
        return this
    }

    open fun withDenominator(value: Quantity?): Ratio {
        this.denominator = value
        return this
    }

    /**
     * Stores a new mutable copy of values, so later additions through annotation do not change the
     * caller's list.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): Ratio {
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Ratio {
        this.resultTypeSpecifier = value
        return this
    }

    /**
     * Equal only when the base fields match and numerator and denominator are each equal by
     * Quantity's own equals, with null matching null.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Ratio) {
            if (!super.equals(other)) return false

            if (this.numerator != other.numerator) {
                return false
            }
            if (this.denominator != other.denominator) {
                return false
            }

            return true
        }
        return false
    }

    /**
     * Folds the base hash with numerator and then denominator using the 31 multiplier, so swapping
     * the two quantities usually changes the hash; a null quantity contributes 0.
     */
    override fun hashCode(): Int {
        var result = 0
     
        result = super.hashCode()
    
        result = 31 * result + (numerator?.hashCode() ?: 0)
    
        result = 31 * result + (denominator?.hashCode() ?: 0)
    
        return result
    }

    @Suppress("UNCHECKED_CAST")
    companion object
}
