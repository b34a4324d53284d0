/*
 * Abstract base for operators whose arguments are a list of expressions. It adds a lazily created
 * operand list to OperatorExpression and overrides the fluent with-methods to return
 * BinaryExpression so call chains keep this type. Equality and hashing extend the superclass
 * results with the operand list.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
abstract class BinaryExpression : OperatorExpression() {
    
    internal var _operand: MutableList<Expression>? = null
    /**
     * The getter creates an empty list on first read, so it never returns null; serializers read
     * _operand directly to tell unset from empty.
     */
    var operand: MutableList<Expression>
        get() { if (_operand == null) { _operand = mutableListOf() }; return _operand!! }
        set(value) { _operand = value }
    
    override fun withLocalId(value: String?): BinaryExpression {
        localId = value
        return this
    }
    override fun withLocator(value: String?): BinaryExpression {
        locator = value
        return this
    }
    override fun withResultTypeName(value: QName?): BinaryExpression {
        resultTypeName = value
        return this
    }
    open fun withOperand(values: List<Expression>): BinaryExpression {
        // Stores a copy, so later changes to the caller's list do not reach this node.
        operand = values.toMutableList()
        return this
    }
    override fun withAnnotation(values: List<CqlToElmBase>): BinaryExpression {
        annotation = values.toMutableList()
        return this
    }
    override fun withResultTypeSpecifier(value: TypeSpecifier?): BinaryExpression {
        resultTypeSpecifier = value
        return this
    }
    override fun withSignature(values: List<TypeSpecifier>): BinaryExpression {
        signature = values.toMutableList()
        return this
    }
    override fun equals(other: Any?): Boolean {
        return when (other) {
            is BinaryExpression -> {
                if (!super.equals(other)) return false
                // List equality is element-wise and order-sensitive. A null backing list compares
                // equal to an empty one because the getter fills it in.
                if (operand != other.operand) return false
                
                true
            }
            else -> false
        }
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + operand.hashCode()
        
        return result
    }
    
    companion object
}
