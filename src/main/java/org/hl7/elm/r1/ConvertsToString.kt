/*
 * Defines ConvertsToString as a UnaryExpression subclass that adds no fields of its own. Its
 * with-methods assign the inherited property and return this typed as ConvertsToString, so chained
 * calls keep the concrete type. Equality and hashing defer to the superclass, with a type check in
 * equals.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class ConvertsToString : UnaryExpression() {
    /**
     * Empty, but it gives a Companion receiver for extension functions, as used with
     * ConvertsToRatio.Companion.
     */
    companion object {}
    override fun withLocalId(value: String?): ConvertsToString {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): ConvertsToString {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): ConvertsToString {
        this.resultTypeName = value
        return this
    }

    /**
     * toMutableList copies the list, so later changes to the caller's list do not reach this node.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): ConvertsToString {
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): ConvertsToString {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): ConvertsToString {
        this.signature = values.toMutableList()
        return this
    }

    override fun withOperand(value: Expression?): ConvertsToString {
        this.operand = value
        return this
    }

    override fun equals(other: Any?): Boolean = when {
        other !is ConvertsToString -> false
        // With no extra fields, equality reduces to the type check plus the inherited comparison.
        !super.equals(other) -> false
        else -> true
    }

    override fun hashCode(): Int {
        var hc = 0
        // Returning the superclass hash keeps hashCode consistent with equals, which compares only
        // inherited state.
        hc = super.hashCode()
        return hc
    }
}
