/*
 * Xor is a binary expression node with no fields of its own. Its with* methods override the base
 * fluent setters so that chained calls keep the Xor type. The setters that take lists copy the
 * input into a new mutable list, so later changes to the caller's list do not reach the node.
 * Equality requires the other object to be an Xor and then uses the inherited comparison, and the
 * hash is the inherited one unchanged.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Xor() : BinaryExpression() {

    override fun withLocalId(value: String?): Xor {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): Xor {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Xor {
        this.resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): Xor {
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Xor {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): Xor {
        this.signature = values.toMutableList()
        return this
    }

    override fun withOperand(values: List<Expression>): Xor {
        this.operand = values.toMutableList()
        return this
    }

    override fun equals(other: Any?): Boolean {
        // Another BinaryExpression subclass with the same operands is not equal, because of this
        // type check.
        if (other !is Xor) return false
        return super.equals(other)
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        return result
    }

    companion object {}
}
