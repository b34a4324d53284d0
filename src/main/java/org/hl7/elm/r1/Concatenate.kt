/*
 * Declares Concatenate as an n-ary ELM expression that adds no fields of its own. It overrides the
 * fluent setters only to narrow their return type to Concatenate, and it narrows equality to its
 * own type.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
public open class Concatenate : NaryExpression() {
    override fun withLocalId(value: String?): Concatenate {
        localId = value
        return this
    }

    override fun withLocator(value: String?): Concatenate {
        locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Concatenate {
        resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): Concatenate {
        // Stores a copy of values, so later changes to the caller's list do not reach this node.
        // withSignature and withOperand behave the same way.
        annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Concatenate {
        resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): Concatenate {
        signature = values.toMutableList()
        return this
    }

    override fun withOperand(values: List<Expression>): Concatenate {
        operand = values.toMutableList()
        return this
    }

    /**
     * Equal only to another Concatenate whose inherited state the superclass judges equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Concatenate) {
            if (!super.equals(other)) {
                return false
            }
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        var result: Int = 0
        // Starting from 0, this yields exactly super.hashCode(), which stays consistent with
        // equals since no fields are added.
        result = 31 * result + super.hashCode()
        return result
    }

    public companion object
}
