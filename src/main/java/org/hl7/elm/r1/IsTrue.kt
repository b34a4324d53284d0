/*
 * IsTrue is a unary expression node. Its with-methods each set one inherited property and return
 * the same instance typed as IsTrue, so calls chain without casts, and equality defers wholly to
 * the superclass.
 */
package org.hl7.elm.r1

import org.cqframework.cql.shared.JsOnlyExport
import kotlin.collections.List

@JsOnlyExport
open class IsTrue : UnaryExpression()
{
    public companion object;

    override fun withLocalId(value: String?): IsTrue  {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): IsTrue  {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: javax.xml.namespace.QName?): IsTrue  {
        this.resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<org.hl7.cql_annotations.r1.CqlToElmBase>): IsTrue  {
        // Copies values into a new mutable list, so later changes to the caller's list do not
        // reach this node.
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): IsTrue  {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): IsTrue  {
        this.signature = values.toMutableList()
        return this
    }

    override fun withOperand(value: Expression?): IsTrue  {
        this.operand = value
        return this
    }

    /**
     * Two objects are equal when other is an IsTrue and the superclass comparison holds; IsTrue
     * declares no fields of its own.
     */
    override fun equals(other: kotlin.Any?): kotlin.Boolean  {
        return if (other is IsTrue) {
            if (!super.equals(other))
                return false
            return true
        }
        else {
            false
        }
    }

    override fun hashCode(): kotlin.Int  {
        // The result is 31 * 0 + super.hashCode(), which is just the superclass hash, keeping
        // hashCode consistent with equals.
        var result = 0
        result = 31 * result + super.hashCode()
        return result
    }
}
