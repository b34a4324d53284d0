/*
 * Defines a sort-by item whose ordering key is an Expression, adding that one field to what
 * SortByItem holds. Each with* method sets one field and returns the same instance, so calls can
 * be chained while keeping the ByExpression type. equals and hashCode extend the inherited ones
 * with expression, so two items match only when both their base fields and their expressions are
 * equal.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class ByExpression: SortByItem() {
    companion object {}

    var expression: Expression? = null

    override fun withLocalId(value: String?): ByExpression {
        localId = value
        return this
    }

    override fun withLocator(value: String?): ByExpression {
        locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): ByExpression {
        resultTypeName = value
        return this
    }

    override fun withDirection(value: SortDirection?): ByExpression {
        direction = value
        return this
    }

    fun withExpression(value: Expression?): ByExpression {
        expression = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): ByExpression {
        // Stores a fresh mutable copy of the list, not the caller's list itself.
        annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): ByExpression {
        resultTypeSpecifier = value
        return this
    }

    override fun equals(other: Any?): Boolean {
        if (other is ByExpression) {
            if (!super.equals(other)) {
                return false
            }
            if (expression != other.expression) {
                return false
            }
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // A null expression contributes 0, consistent with equals, where two null expressions
        // compare equal.
        result = 31 * result + (expression?.hashCode() ?: 0)
        return result
    }
}
