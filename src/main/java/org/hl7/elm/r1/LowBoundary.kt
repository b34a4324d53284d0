/*
 * Defines the ELM LowBoundary operator node as a BinaryExpression subclass whose chainable setters
 * assign the inherited fields and return the same instance typed as LowBoundary. It declares no
 * fields of its own, so equality and hashing defer to the superclass after a type check.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class LowBoundary : BinaryExpression() {
    override fun withLocalId(value: String?): LowBoundary {
        this.localId = value
        return this
    }
    
    override fun withLocator(value: String?): LowBoundary {
        this.locator = value
        return this
    }
    
    override fun withResultTypeName(value: QName?): LowBoundary {
        this.resultTypeName = value
        return this
    }
    
    /**
     * Copies the given list into a new mutable list, so the caller's list and this node's list
     * change independently; withSignature and withOperand do the same.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): LowBoundary {
        this.annotation = values.toMutableList()
        return this
    }
    
    override fun withResultTypeSpecifier(value: TypeSpecifier?): LowBoundary {
        this.resultTypeSpecifier = value
        return this
    }
    
    override fun withSignature(values: List<TypeSpecifier>): LowBoundary {
        this.signature = values.toMutableList()
        return this
    }
    
    override fun withOperand(values: List<Expression>): LowBoundary {
        this.operand = values.toMutableList()
        return this
    }
    
    /**
     * Any object that is not a LowBoundary, including a Log with identical fields, is unequal;
     * otherwise the superclass comparison decides.
     */
    override fun equals(other: Any?): Boolean {
        return when (other) {
            is LowBoundary -> {
                if (!super.equals(other)) {
                    return false
                }
                true
            }
            else -> false
        }
    }
    
    /**
     * Returns the superclass hash because the zero start is discarded, which matches equals adding
     * no fields.
     */
    override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        return result
    }
    
    companion object {
    }
}
