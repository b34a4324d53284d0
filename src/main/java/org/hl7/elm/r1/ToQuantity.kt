/*
 * A conversion expression that adds no state to UnaryExpression. It overrides each fluent with*
 * setter only to return ToQuantity, so chained calls keep the concrete type. Equality and hashing
 * defer to the superclass after a type check.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

/**
 * Converts the operand to a Quantity value.
 */
@JsOnlyExport
open class ToQuantity : UnaryExpression() {
    override fun withLocalId(value: String?): ToQuantity {
        this.localId = value
        return this
    }
    override fun withLocator(value: String?): ToQuantity {
        this.locator = value
        return this
    }
    override fun withResultTypeName(value: QName?): ToQuantity {
        this.resultTypeName = value
        return this
    }
    override fun withAnnotation(values: List<CqlToElmBase>): ToQuantity {
        // toMutableList copies the argument, so later changes to the caller's list do not reach
        // this node.
        this.annotation = values.toMutableList()
        return this
    }
    override fun withResultTypeSpecifier(value: TypeSpecifier?): ToQuantity {
        this.resultTypeSpecifier = value
        return this
    }
    override fun withSignature(values: List<TypeSpecifier>): ToQuantity {
        // Copied for the same reason as annotation.
        this.signature = values.toMutableList()
        return this
    }
    override fun withOperand(value: Expression?): ToQuantity {
        this.operand = value
        return this
    }
    open override fun equals(other: Any?): Boolean {
        // The type check runs first, so a different UnaryExpression subclass with identical fields
        // is not equal from this side.
        if (other !is ToQuantity) {
            return false
        }
        if (!super.equals(other)) {
            return false
        }
        return true
    }
    open override fun hashCode(): Int {
        var result = 0;
        // Since no fields are added, equal ToQuantity instances share the superclass hash, keeping
        // hashCode consistent with equals.
        result = super<UnaryExpression>.hashCode();
        return result
    }

    /**
     * Empty companion that serves as the receiver for companion extension functions, as
     * ToLong.Companion does for its converters.
     */
    companion object
}
