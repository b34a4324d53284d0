/*
 * Predecessor is a unary ELM expression node that adds no state of its own to UnaryExpression.
 * Each with-method assigns one inherited field and returns this typed as Predecessor, so builder
 * chains keep the subclass type. Equality and hashing defer to the parent after a type check.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
public open class Predecessor : UnaryExpression() {
    public override fun withLocalId(value: String?): Predecessor {
        this.localId = value
        return this
    }
    public override fun withLocator(value: String?): Predecessor {
        this.locator = value
        return this
    }
    public override fun withResultTypeName(value: QName?): Predecessor {
        this.resultTypeName = value
        return this
    }
    /**
     * toMutableList copies the given list, so later changes to the caller's list do not reach this
     * node.
     */
    public override fun withAnnotation(values: List<CqlToElmBase>): Predecessor {
        this.annotation = values.toMutableList()
        return this
    }
    public override fun withResultTypeSpecifier(value: TypeSpecifier?): Predecessor {
        this.resultTypeSpecifier = value
        return this
    }
    public override fun withSignature(values: List<TypeSpecifier>): Predecessor {
        this.signature = values.toMutableList()
        return this
    }
    public override fun withOperand(value: Expression?): Predecessor {
        this.operand = value
        return this
    }
    override fun equals(other: Any?): Boolean {
        // Anything that is not a Predecessor fails here, even a parent-type instance with
        // identical fields.
        if (other !is Predecessor) {
            return false
        }
        if (!super.equals(other)) {
            return false
        }
        return true
    }

    /**
     * The hash comes wholly from the parent, which stays consistent with equals because this class
     * adds no fields.
     */
    override fun hashCode(): Int {
        var result: Int = 0
        result = super.hashCode()
        return result
    }
    /**
     * The empty companion gives companion-level extension functions, like those written for
     * Precision, a receiver to attach to.
     */
    public companion object
}
