/*
 * Represents the ConvertsToDate expression, which adds no fields to UnaryExpression. It overrides
 * each fluent setter to return ConvertsToDate so chained calls keep the subclass type, and it
 * narrows equality to this class.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class ConvertsToDate : UnaryExpression() {
    override fun withLocalId(value: String?): ConvertsToDate {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): ConvertsToDate {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): ConvertsToDate {
        this.resultTypeName = value
        return this
    }

    /**
     * The values are copied into a new mutable list, so later changes to the caller's list do not
     * reach this node.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): ConvertsToDate {
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): ConvertsToDate {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): ConvertsToDate {
        this.signature = values.toMutableList()
        return this
    }

    override fun withOperand(value: Expression?): ConvertsToDate {
        this.operand = value
        return this
    }

    /**
     * The other object must be a ConvertsToDate, so a plain UnaryExpression with identical fields
     * is unequal. Field comparison is left to the superclass.
     */
    override fun equals(other: Any?): Boolean {
        if (other is ConvertsToDate) {
            if (!super.equals(other)) return false
            return true
        }
        return false
    }

    /**
     * Reuses the superclass hash unchanged, which stays consistent with equals because this class
     * adds no fields.
     */
    override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        return result
    }

    companion object
}
