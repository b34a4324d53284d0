/*
 * Abstract base for ELM expression nodes. It adds no fields to Element and only narrows the return
 * type of the inherited fluent setters, so chained calls keep the Expression type.
 */
package org.hl7.elm.r1

import org.cqframework.cql.shared.JsOnlyExport
import kotlin.collections.List

@JsOnlyExport
abstract class Expression : org.hl7.elm.r1.Element() {
    companion object {}
    override fun withLocalId(value: String?): Expression {
        this.localId = value
        return this
    }
    override fun withLocator(value: String?): Expression {
        this.locator = value
        return this
    }
    override fun withResultTypeName(value: javax.xml.namespace.QName?): Expression {
        this.resultTypeName = value
        return this
    }
    override fun withAnnotation(values: List<out org.hl7.cql_annotations.r1.CqlToElmBase>): Expression {
        // toMutableList copies the given values, so later changes to the caller's list do not
        // reach this node.
        this.annotation = values.toMutableList()
        return this
    }
    override fun withResultTypeSpecifier(value: org.hl7.elm.r1.TypeSpecifier?): Expression {
        this.resultTypeSpecifier = value
        return this
    }
    override fun equals(other: Any?): Boolean {
        if (other !is org.hl7.elm.r1.Expression) return false
        // Equality and hashing reduce to Element's, with the extra rule that the other object must
        // also be an Expression.
        if (!super.equals(other)) return false
        return true
    }
    override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        return result
    }
}
