/*
 * Declares ConvertsToInteger, a unary expression node that adds no fields of its own. Each
 * with-method sets an inherited property and returns this, so chained calls keep the
 * ConvertsToInteger type. Equality and hashing add a type check and otherwise defer to the
 * superclass.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class ConvertsToInteger : UnaryExpression() {
    public override fun withLocalId(value: String?): ConvertsToInteger {
        this.localId = value
        return this
    }

    public override fun withLocator(value: String?): ConvertsToInteger {
        this.locator = value
        return this
    }

    public override fun withResultTypeName(value: QName?): ConvertsToInteger {
        this.resultTypeName = value
        return this
    }

    public override fun withAnnotation(values: List<CqlToElmBase>): ConvertsToInteger {
        // toMutableList makes a new list, so later changes to the caller's list do not reach this
        // node.
        this.annotation = values.toMutableList()
        return this
    }

    public override fun withResultTypeSpecifier(`value`: TypeSpecifier?): ConvertsToInteger {
        this.resultTypeSpecifier = value
        return this
    }

    public override fun withSignature(values: List<TypeSpecifier>): ConvertsToInteger {
        this.signature = values.toMutableList()
        return this
    }

    public override fun withOperand(`value`: Expression?): ConvertsToInteger {
        this.operand = value
        return this
    }

    public override fun equals(other: Any?): Boolean {
        // The type check makes an instance of another UnaryExpression subclass unequal even when
        // all inherited fields match.
        if (other !is ConvertsToInteger) return false
        if (!super.equals(other)) return false
        return true
    }

    public override fun hashCode(): Int {
        var result = 0
        // With result starting at 0, the hash works out to exactly super.hashCode().
        result = 31 * result + super.hashCode()
        return result
    }

    public companion object
}
