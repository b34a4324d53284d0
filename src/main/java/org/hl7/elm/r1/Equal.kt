/*
 * Defines Equal as a BinaryExpression subclass with no fields of its own. Its with* setters return
 * the node as Equal, and equality and hashing use only inherited state.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
public open class Equal() : BinaryExpression() {
    override fun withLocalId(value: String?): Equal {
        localId = value
        return this
    }

    override fun withLocator(value: String?): Equal {
        locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Equal {
        resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): Equal {
        annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Equal {
        resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): Equal {
        signature = values.toMutableList()
        return this
    }

    /**
     * Replaces the operand list with a fresh mutable copy, so later appends through operand.add do
     * not alter the list passed in.
     */
    override fun withOperand(values: List<Expression>): Equal {
        operand = values.toMutableList()
        return this
    }

    override fun equals(other: Any?): Boolean {
        if (other is Equal) {
            if (!super.equals(other)) {
                return false
            }
            return true
        }
        return false
    }

    /**
     * Starting from 0, the result is 31 * 0 + super.hashCode(), which is exactly the inherited
     * hash; for an inherited hash of 7 it returns 7.
     */
    override fun hashCode(): Int {
        var result: Int = 0
        result = 31 * result + super.hashCode()
        return result
    }

    public companion object
}
