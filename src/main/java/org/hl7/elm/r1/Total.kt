/*
 * Defines the ELM Total expression, which adds an optional scope string to Expression and includes
 * it in equality and hashing.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Total : Expression() {

    var scope: String? = null

    /**
     * Each with* setter mutates this instance and returns it so calls chain; the overrides keep
     * the chain typed as Total.
     */
    open fun withScope(value: String?): Total {
        scope = value
        return this
    }

    override fun withLocalId(value: String?): Total {
        localId = value
        return this
    }

    override fun withLocator(value: String?): Total {
        locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Total {
        resultTypeName = value
        return this
    }

    /**
     * Stores a copy of the given list, so later edits to the caller's list leave this node
     * unchanged.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): Total {
        annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Total {
        resultTypeSpecifier = value
        return this
    }

    override fun equals(other: Any?): Boolean {
        if (other !is Total) {
            return false
        }
        if (!super.equals(other)) {
            return false
        }
        // Two Totals with equal inherited fields still differ if one scope is null and the other
        // is set.
        if (scope != other.scope) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // A null scope contributes 0, so with a super hash h the result is 31 * h.
        result = 31 * result + (scope?.hashCode() ?: 0)
        return result
    }

    companion object
}
