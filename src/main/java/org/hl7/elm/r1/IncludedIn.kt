/*
 * Models the ELM IncludedIn binary operator, adding an optional precision to the inherited
 * expression fields. Its with-setters return IncludedIn so chained calls keep the concrete type,
 * and equals and hashCode extend the superclass versions with precision.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class IncludedIn : `BinaryExpression`() {
    companion object {
    }

    /**
     * Null means no precision was given.
     */
    var precision: `DateTimePrecision`? = null

    open fun withPrecision(value: `DateTimePrecision`?): IncludedIn {
        this.precision = value
        return this
    }

    override fun withLocalId(value: String?): IncludedIn {
        localId = value
        return this
    }

    override fun withLocator(value: String?): IncludedIn {
        locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): IncludedIn {
        resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<`CqlToElmBase`>): IncludedIn {
        annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: `TypeSpecifier`?): IncludedIn {
        resultTypeSpecifier = value
        return this
    }

    /**
     * Both list setters copy their input with toMutableList, so the caller's list stays separate.
     */
    override fun withSignature(values: List<`TypeSpecifier`>): IncludedIn {
        signature = values.toMutableList()
        return this
    }

    override fun withOperand(values: List<`Expression`>): IncludedIn {
        operand = values.toMutableList()
        return this
    }

    /**
     * Requires the superclass fields to match before comparing precision.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is IncludedIn) {
            return false
        }
        if (!super.equals(other)) {
            return false
        }
        if (precision != other.precision) {
            return false
        }
        return true
    }

    /**
     * Mixes precision into the superclass hash as 31*result + hash, with null counting as 0,
     * matching the fields equals uses.
     */
    override fun hashCode(): Int {
        var result: Int = 0
        result = super.hashCode()
        result = 31 * result + (precision?.hashCode() ?: 0)
        return result
    }
}
