/*
 * Models an Exists node as a unary expression holding at most one operand. The with* overrides
 * assign inherited properties and return this, so chained calls keep the Exists type. Equality and
 * hashing add only a type check on top of the superclass.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Exists() : UnaryExpression() {

    override fun withLocalId(value: String?): Exists {
        localId = value
        return this
    }

    override fun withLocator(value: String?): Exists {
        locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Exists {
        resultTypeName = value
        return this
    }

    /**
     * Copies the given list into a new mutable list, so the caller's list and this node's list
     * stay independent.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): Exists {
        annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Exists {
        resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): Exists {
        signature = values.toMutableList()
        return this
    }

    /**
     * The single operand is replaced outright, and passing null clears it.
     */
    override fun withOperand(value: Expression?): Exists {
        operand = value
        return this
    }

    /**
     * Requires other to be an Exists before delegating, since the superclass comparison alone
     * would accept a different unary expression type with equal fields.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Exists) {
            return false
        }
        if (!super.equals(other)) {
            return false
        }
    
        return true
    }

    /**
     * Returns the superclass hash, because Exists holds no state of its own.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()

        return result
    }
    companion object {
    }
}
