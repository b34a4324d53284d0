/*
 * Models the ELM Starts binary operator by adding an optional date/time precision to the
 * BinaryExpression fields. The with methods set one field and return this, so calls can be
 * chained, and equality and hashing extend the parent's to cover the precision.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

/**
 * The ELM "Starts" operator, with an optional date/time precision.
 */
@JsOnlyExport
open class Starts: BinaryExpression() {
    var precision: DateTimePrecision? = null

    /**
     * Returns the same instance, so a chain like Starts().withPrecision(p).withLocalId(id)
     * configures one object.
     */
    open fun withPrecision(value: DateTimePrecision?): Starts {
        this.precision = value
        return this
    }

    override fun withLocalId(value: String?): Starts {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): Starts {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Starts {
        this.resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): Starts {
        // Stores a new mutable copy, so later changes to the caller's list do not reach this node.
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Starts {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): Starts {
        this.signature = values.toMutableList()
        return this
    }

    override fun withOperand(values: List<Expression>): Starts {
        this.operand = values.toMutableList()
        return this
    }

    override fun equals(other: Any?): Boolean {
        // Requires both objects to be Starts, then compares the inherited fields and the
        // precision.
        return other is Starts && super.equals(other) && this.precision == other.precision
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // Folds precision into the parent hash; for example, a parent hash of 7 with null
        // precision gives 31 * 7 + 0 = 217.
        result = 31 * result + (precision?.hashCode() ?: 0)
        return result
    }

    companion object
}
