/*
 * Exp is a UnaryExpression subtype that adds no fields of its own. Its with-methods set the
 * inherited property and return this typed as Exp, so calls can be chained. Equality and hashing
 * defer to the superclass after a type check.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
public open class Exp: UnaryExpression() {
    public override fun withLocalId(value: String?): Exp {
        localId = value
        return this
    }
    public override fun withLocator(value: String?): Exp {
        locator = value
        return this
    }
    public override fun withResultTypeName(value: QName?): Exp {
        resultTypeName = value
        return this
    }
    public override fun withAnnotation(values: List<CqlToElmBase>): Exp {
        // toMutableList makes a new list, so later changes to the caller's list do not reach this
        // node. The same holds for withSignature.
        annotation = values.toMutableList()
        return this
    }
    public override fun withResultTypeSpecifier(value: TypeSpecifier?): Exp {
        resultTypeSpecifier = value
        return this
    }
    public override fun withSignature(values: List<TypeSpecifier>): Exp {
        signature = values.toMutableList()
        return this
    }
    public override fun withOperand(value: Expression?): Exp {
        operand = value
        return this
    }
    /**
     * An object that is not an Exp is never equal, even if its inherited fields match. Otherwise
     * the result is whatever super.equals decides.
     */
    public override fun equals(other: Any?): Boolean {
        if (other is Exp) {
            if (!super.equals(other))
                return false
            return true
        }
        return false
    }
    /**
     * Returning the superclass hash keeps hashing consistent with equals, which compares no extra
     * fields.
     */
    public override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        return result
    }
    public companion object
}
