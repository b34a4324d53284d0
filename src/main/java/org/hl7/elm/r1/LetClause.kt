/*
 * Models a let clause that binds an identifier to an expression, extending Element with fluent
 * setters and value-based equality.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName
import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class LetClause : org.hl7.elm.r1.Element() {
    var identifier : String? = null
    var expression : Expression? = null
    /**
     * Each with method sets one field and returns this so calls can chain, and the overrides
     * narrow the return type to LetClause.
     */
    open fun withIdentifier(value:String?) : LetClause { this.identifier = value; return this; }
    public override fun withLocalId(value:String?) : LetClause { this.localId = value; return this; }
    public override fun withLocator(value:String?) : LetClause { this.locator = value; return this; }
    public override fun withResultTypeName(value:QName?) : LetClause { this.resultTypeName = value; return this; }
    open fun withExpression(value:Expression?) : LetClause { this.expression = value; return this; }
    /**
     * toMutableList copies the given list, so later changes to the argument do not reach this
     * clause.
     */
    public override fun withAnnotation(values:List<CqlToElmBase>) : LetClause { this.annotation = values.toMutableList(); return this; }
    public override fun withResultTypeSpecifier(value:TypeSpecifier?) : LetClause { this.resultTypeSpecifier = value; return this; }

    /**
     * Two clauses are equal only when the Element fields compared by super.equals and both own
     * fields match.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is LetClause) return false

        if (!super.equals(other)) return false
        if (this.identifier != other.identifier) return false
        if (this.expression != other.expression) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines the same fields as equals, counting each null as 0, so equal clauses hash
        // equally.
        var result = super.hashCode()
        result = 31 * result + (this.identifier?.hashCode() ?: 0)
        result = 31 * result + (this.expression?.hashCode() ?: 0)
        return result
    }

    companion object
}
