/*
 * Models the ELM Meets node, a binary expression with an optional DateTimePrecision. The with
 * setters assign a field and return this typed as Meets, so chained calls keep the concrete type.
 * Equality and hashing defer to BinaryExpression first and then add precision.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import kotlin.collections.List

@JsOnlyExport
open class Meets: BinaryExpression() {
    var precision: DateTimePrecision? = null
        open fun withPrecision(value: DateTimePrecision?): Meets { this.precision = value; return this }
    override fun withLocalId(value: String?): Meets { this.localId = value; return this }
    override fun withLocator(value: String?): Meets { this.locator = value; return this }
    override fun withResultTypeName(value: QName?): Meets { this.resultTypeName = value; return this }
    /**
     * toMutableList copies the given list, so later changes to the caller's list do not reach this
     * node.
     */
    override fun withAnnotation(values: List<org.hl7.cql_annotations.r1.CqlToElmBase>): Meets { this.annotation = values.toMutableList(); return this }
    override fun withResultTypeSpecifier(value: TypeSpecifier?): Meets { this.resultTypeSpecifier = value; return this }
    override fun withSignature(values: List<TypeSpecifier>): Meets { this.signature = values.toMutableList(); return this}
    override fun withOperand(values: List<Expression>): Meets { this.operand = values.toMutableList(); return this}

    /**
     * The is check also admits subclasses of Meets; super.equals compares the inherited fields,
     * and two null precisions count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Meets) {
            if (!super.equals(other)) return false
            if (!(precision == other.precision)) return false
            return true
        }
        return false
    }
    /**
     * The superclass hash is folded with precision's hash, using 0 for null. For example, a super
     * hash of 7 with null precision gives 31*7+0 = 217.
     */
    override fun hashCode(): Int {
        var result: Int = 0
        result = 31 * result + super.hashCode()
        result = 31 * result + (precision?.hashCode() ?: 0)
        return result
    }
/**
 * The empty companion gives Meets.Companion as a receiver for companion extension functions.
 */
companion object
}
