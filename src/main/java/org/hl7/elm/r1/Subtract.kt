/*
 * Subtract adds no fields of its own to BinaryExpression. Its fluent with-methods set inherited
 * properties and return Subtract so chained calls keep the subtype, and equality and hashing rely
 * on the base class after a type check.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

/**
 * The Subtract operator, a binary expression over its two operands.
 */
@JsOnlyExport
public open class Subtract : BinaryExpression() {
    public override fun withLocalId(value: String?): Subtract {
        localId = value
        return this
    }

    public override fun withLocator(value: String?): Subtract {
        locator = value
        return this
    }

    public override fun withResultTypeName(value: QName?): Subtract {
        resultTypeName = value
        return this
    }

    public override fun withAnnotation(values: List<CqlToElmBase>): Subtract {
        // toMutableList makes a new list, so later changes to the caller's list do not reach this
        // node.
        annotation = values.toMutableList()
        return this
    }

    public override fun withResultTypeSpecifier(value: TypeSpecifier?): Subtract {
        resultTypeSpecifier = value
        return this
    }

    public override fun withSignature(values: List<TypeSpecifier>): Subtract {
        signature = values.toMutableList()
        return this
    }

    public override fun withOperand(values: List<Expression>): Subtract {
        operand = values.toMutableList()
        return this
    }

    public override fun equals(other: Any?): Boolean {
        // Requires the other object to be a Subtract (or a subclass), so this returns false for a
        // different BinaryExpression subtype with identical operands.
        if (other !is Subtract) {
            return false
        }
        if (!super.equals(other)) {
            return false
        }
        return true
    }

    public override fun hashCode(): Int {
        // Hashes only through BinaryExpression, which matches equals adding no extra fields here.
        var result = super<BinaryExpression>.hashCode()
        return result
    }

    public companion object
}
