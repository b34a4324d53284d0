/*
 * Defines an ELM expression node with one operand that adds no fields of its own. Its fluent
 * setters set an inherited field and return the same instance typed as ConvertsToQuantity, so
 * calls can be chained. Equality and hashing rely entirely on the superclass.
 */
package org.hl7.elm.r1

import org.cqframework.cql.shared.JsOnlyExport
import kotlin.collections.List

@JsOnlyExport
open class ConvertsToQuantity : UnaryExpression() {

    override fun withLocalId(value: String?): ConvertsToQuantity {
        this.localId = value
        return this
    }
    override fun withLocator(value: String?): ConvertsToQuantity {
        this.locator = value
        return this
    }
    override fun withResultTypeName(value: javax.xml.namespace.QName?): ConvertsToQuantity {
        this.resultTypeName = value
        return this
    }
    /**
     * Stores a mutable copy, so later changes to the caller's list do not reach this node.
     */
    override fun withAnnotation(values: List<org.hl7.cql_annotations.r1.CqlToElmBase>): ConvertsToQuantity {
        this.annotation = values.toMutableList()
        return this
    }
    override fun withResultTypeSpecifier(value: TypeSpecifier?): ConvertsToQuantity {
        this.resultTypeSpecifier = value
        return this
    }
    override fun withSignature(values: List<TypeSpecifier>): ConvertsToQuantity {
        this.signature = values.toMutableList()
        return this
    }
    override fun withOperand(value: Expression?): ConvertsToQuantity {
        this.operand = value
        return this
    }
    /**
     * Requires the other object to be a ConvertsToQuantity and defers every field comparison to
     * the superclass.
     */
    override fun equals(other: Any?): Boolean {
        if (other is ConvertsToQuantity) {
            if (!super.equals(other)) return false
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        var result = 0
        // With result starting at 0, this gives 31 * 0 + super.hashCode(), which is just the
        // superclass hash.
        result = 31 * result + super.hashCode()
        return result
    }
    companion object
}
