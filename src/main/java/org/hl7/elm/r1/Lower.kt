/*
 * Lower is a unary expression node whose with-methods set inherited properties and return the same
 * instance typed as Lower, so calls can be chained. Equality and hashing add no state of their
 * own.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
class Lower: UnaryExpression()
{
companion object {}

    override fun withLocalId(value: String?): Lower
    {
        this.localId = value
        return this
    }
    override fun withLocator(value: String?): Lower
    {
        this.locator = value
        return this
    }
    override fun withResultTypeName(value: QName?): Lower
    {
        this.resultTypeName = value
        return this
    }
    override fun withAnnotation(values: List<CqlToElmBase>): Lower
    {
        // toMutableList copies the list, so later changes to the caller's list do not reach this
        // node.
        this.annotation = values.toMutableList()
        return this
    }
    override fun withResultTypeSpecifier(value: TypeSpecifier?): Lower
    {
        this.resultTypeSpecifier = value
        return this
    }
    override fun withSignature(values: List<TypeSpecifier>): Lower
    {
        this.signature = values.toMutableList()
        return this
    }
    override fun withOperand(value: Expression?): Lower
    {
        this.operand = value
        return this
    }
    override fun equals(other: Any?): Boolean {
        // Only another Lower can be equal; a different UnaryExpression subclass with identical
        // fields is not.
        if (other is Lower) {
            if (!super.equals(other)) return false
            return true
        }
        return false
    }
    override fun hashCode(): Int {
        var result = 0
        // With result starting at 0, this gives 31 * 0 + h = h, the superclass hash unchanged.
        result = 31 * result + super.hashCode()
        return result
    }
}
