/*
 * Iteration is an Expression that adds an optional scope string. Each with-method sets one field
 * and returns the same instance so calls can be chained, and the overrides narrow the return type
 * to Iteration. Equality and hashing extend the Expression versions with scope.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Iteration : Expression()
{
    var scope: String? = null

    override fun withLocalId(value: String?): Iteration
    {
        localId = value
        return this
    }

    override fun withLocator(value: String?): Iteration
    {
        locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Iteration
    {
        resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): Iteration
    {
        annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Iteration
    {
        resultTypeSpecifier = value
        return this
    }
    open fun withScope(value: String?): Iteration
    {
        scope = value
        return this
    }

    /**
     * The inherited fields are checked through super first, so equal scopes still give false when
     * base fields differ.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Iteration) {
            if (!super.equals(other)) return false
            if (scope != other.scope) return false
            return true
        }
        return false
    }

    /**
     * Folds scope into the base hash with the 31 multiplier. A null scope adds 0, which is
     * consistent with equals treating two null scopes as equal.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = (31 * result) + (scope?.hashCode() ?: 0)
        return result
    }

    companion object

}
