/*
 * Represents an ELM Intersect as an n-ary expression with no fields of its own. Its with*
 * overrides set the inherited property and return this typed as Intersect so chained calls keep
 * the subclass type.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Intersect : NaryExpression() {
    companion object {}
    override fun withLocalId(value: String?): Intersect {
        this.localId = value
        return this
    }
    override fun withLocator(value: String?): Intersect {
        this.locator = value
        return this
    }
    override fun withResultTypeName(value: QName?): Intersect {
        this.resultTypeName = value
        return this
    }
    override fun withAnnotation(values: List<CqlToElmBase>): Intersect {
        this.annotation = values.toMutableList()
        return this
    }
    override fun withResultTypeSpecifier(value: TypeSpecifier?): Intersect {
        this.resultTypeSpecifier = value
        return this
    }
    /**
     * Both list setters copy the given list, so the caller's list stays independent.
     */
    override fun withSignature(values: List<TypeSpecifier>): Intersect {
        this.signature = values.toMutableList()
        return this
    }
    override fun withOperand(values: List<Expression>): Intersect {
        this.operand = values.toMutableList()
        return this
    }
    /**
     * Requires an Intersect on the other side, so from this side it is never equal to another
     * n-ary expression with the same operands.
     */
    override fun equals(other: Any?): Boolean {
        return other is Intersect &&
            super.equals(other)
    }
    /**
     * Adds nothing to the parent hash, which stays consistent with equals since no fields are
     * added.
     */
    override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        return result
    }
}
