/*
 * SubsumedBy is a binary expression node that adds no fields of its own. Each with method sets the
 * inherited property and returns this as SubsumedBy so calls can be chained. Equality and hashing
 * rely entirely on the inherited fields, with the added condition that the other object is a
 * SubsumedBy.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
@Suppress("unused")
open class SubsumedBy : BinaryExpression() {
    companion object {}

    override fun withLocalId(value: String?): SubsumedBy {
        localId = value
        return this
    }

    override fun withLocator(value: String?): SubsumedBy {
        locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): SubsumedBy {
        resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): SubsumedBy {
        // toMutableList copies the argument, so later changes to the caller's list do not reach
        // this node.
        annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): SubsumedBy {
        resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): SubsumedBy {
        this.signature = values.toMutableList()
        return this
    }

    override fun withOperand(values: List<Expression>): SubsumedBy {
        this.operand = values.toMutableList()
        return this
    }

    override fun equals(other: Any?): Boolean {
        // A plain BinaryExpression with identical fields is not equal to this node, because of
        // this type check.
        if (other !is SubsumedBy) return false
        if (!super.equals(other)) return false

        return true
    }

    override fun hashCode(): Int {
        // The result reduces to super.hashCode(), since 31 times 0 adds nothing.
        var result = 0
        result = 31 * result + super.hashCode()
        return result
    }
}
