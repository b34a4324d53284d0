/*
 * Length is a unary expression node whose fluent with-methods each set one inherited field and
 * return this same instance typed as Length, so calls chain without casts. Equality and hashing
 * add no fields beyond the superclass, but equals also requires the other object to be a Length.
 */
package org.hl7.elm.r1

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase

import javax.xml.namespace.QName
import kotlin.collections.List

@JsOnlyExport
open class Length: UnaryExpression() {
    companion object {}

    override fun withLocalId(value: String?): Length {
        this.localId = value
        return this
    }
    override fun withLocator(value: String?): Length {
        this.locator = value
        return this
    }
    override fun withResultTypeName(value: QName?): Length {
        this.resultTypeName = value
        return this
    }
    override fun withAnnotation(values: List<CqlToElmBase>): Length {
        // toMutableList copies the given list, so later changes to the caller's list do not reach
        // this node.
        this.annotation = values.toMutableList()
        return this
    }
    override fun withResultTypeSpecifier(value: TypeSpecifier?): Length {
        this.resultTypeSpecifier = value
        return this
    }
    override fun withSignature(values: List<TypeSpecifier>): Length {
        this.signature = values.toMutableList()
        return this
    }
    override fun withOperand(value: Expression?): Length {
        this.operand = value
        return this
    }
    override fun equals(other: Any?): Boolean {
        if (other !is Length) return false
        // Field comparison is left entirely to the superclass, including the operand.
        if (!super.equals(other)) return false
        return true
    }

    override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        return result
    }
}
