/*
 * Models an Element that also carries an alias and an expression. Each with* setter assigns its
 * field and returns this as AliasedQuerySource, so chained calls keep the subtype. Equality and
 * hashing combine the superclass result with alias and expression.
 */
package org.hl7.elm.r1

import org.cqframework.cql.shared.JsOnlyExport
import kotlin.collections.List

@JsOnlyExport
open class AliasedQuerySource() : org.hl7.elm.r1.Element() {
    open fun withAlias(value: String?): AliasedQuerySource { this.alias = value; return this }
    override fun withLocalId(value: String?): AliasedQuerySource { this.localId = value; return this }
    override fun withLocator(value: String?): AliasedQuerySource { this.locator = value; return this }
    override fun withResultTypeName(value: javax.xml.namespace.QName?): AliasedQuerySource { this.resultTypeName = value; return this }
    open fun withExpression(value: org.hl7.elm.r1.Expression?): AliasedQuerySource { this.expression = value; return this }
    /**
     * toMutableList makes a new list, so later changes to the caller's list do not reach this
     * object.
     */
    override fun withAnnotation(values: List<org.hl7.cql_annotations.r1.CqlToElmBase>): AliasedQuerySource { this.annotation = values.toMutableList(); return this }
    override fun withResultTypeSpecifier(value: org.hl7.elm.r1.TypeSpecifier?): AliasedQuerySource { this.resultTypeSpecifier = value; return this }
    /**
     * Fields are compared with ==, so two nulls are equal and nested expressions use their own
     * equals.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other !is AliasedQuerySource) return false
        if (!super.equals(other)) return false
        if (alias != other.alias) return false
        if (expression != other.expression) return false
        return true
    }

    /**
     * Folds with multiplier 31, and null fields add 0. For example, a super hash of 7 with both
     * fields null gives 7·31·31 = 6727.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (alias?.hashCode() ?: 0)
        result = 31 * result + (expression?.hashCode() ?: 0)
        return result
    }

    var alias: String? = null
    var expression: org.hl7.elm.r1.Expression? = null

    /**
     * An empty companion gives a receiver for extension functions declared on
     * AliasedQuerySource.Companion, the same pattern the AliasRef converters use.
     */
    companion object
}
