/*
 * Defines the ELM ToDateTime expression node as a UnaryExpression, with fluent setters that assign
 * inherited fields and return the same instance, and equality and hashing left to the superclass
 * apart from the type check.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName
import kotlin.collections.List
import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase

/**
 * ToDateTime adds no state of its own. The overrides only narrow the return type so that chained
 * with* calls keep the ToDateTime type.
 */
@JsOnlyExport
open class ToDateTime : UnaryExpression() {

    override fun withLocalId(value: String?): ToDateTime {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): ToDateTime {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): ToDateTime {
        this.resultTypeName = value
        return this
    }

    /**
     * The list is copied with toMutableList, so later changes to the caller's list do not reach
     * this node.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): ToDateTime {
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): ToDateTime {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): ToDateTime {
        this.signature = values.toMutableList()
        return this
    }

    override fun withOperand(value: Expression?): ToDateTime {
        this.operand = value
        return this
    }

    /**
     * Adds no fields of its own, so two ToDateTime nodes are equal exactly when the superclass
     * comparison holds.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is ToDateTime) return false
        if (!super.equals(other)) return false
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        return result
    }

    companion object {}
}
