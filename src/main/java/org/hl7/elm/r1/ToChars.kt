/*
 * ToChars is a UnaryExpression node that adds no fields of its own. Its overrides narrow the
 * fluent setters' return type to ToChars, and its equality and hash come entirely from the
 * superclass.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class ToChars : UnaryExpression() {
    companion object {}

    /**
     * Each with-method changes this instance and returns it, so calls can be chained without
     * casting back from the supertype.
     */
    override fun withLocalId(value: String?): ToChars {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): ToChars {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): ToChars {
        this.resultTypeName = value
        return this
    }

    /**
     * toMutableList stores a new list, so later changes to the caller's list are not seen here.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): ToChars {
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): ToChars {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): ToChars {
        this.signature = values.toMutableList()
        return this
    }

    override fun withOperand(value: Expression?): ToChars {
        this.operand = value
        return this
    }

    /**
     * Any ToChars, including a subclass instance, passes the type check. Beyond that, equality
     * depends only on the inherited state compared by super.equals.
     */
    open override fun equals(other: Any?): Boolean {
        if (other is ToChars) {
            if (!super.equals(other)) {
                return false
            }
            return true
        } else return false
    }

    open override fun hashCode(): Int {
        var result = 0
        // The hash is exactly the superclass hash, which matches equals comparing only inherited
        // state.
        result = super.hashCode()
        return result
    }
}
