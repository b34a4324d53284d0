/*
 * Models an ELM filter over a source expression with an optional scope name and a condition, with
 * fluent setters and value-based equality. Each setter uses apply, so it returns this instance
 * typed as Filter and calls can be chained. Equality and hashing combine the Expression base
 * fields with scope, source and condition.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Filter : Expression() {
    companion object

    var scope: String? = null
    var source: Expression? = null
    var condition: Expression? = null

    /**
     * withScope, withSource and withCondition are not open, unlike the overridden base setters, so
     * subclasses cannot override them.
     */
    fun withScope(value: String?) = this.apply {
        scope = value
    }

    /**
     * apply infers Filter as the return type, which narrows the base setter's type for chaining.
     */
    override fun withLocalId(value: String?) = this.apply {
        localId = value
    }

    override fun withLocator(value: String?) = this.apply {
        locator = value
    }

    override fun withResultTypeName(value: QName?) = this.apply {
        resultTypeName = value
    }

    fun withSource(value: Expression?) = this.apply {
        source = value
    }

    fun withCondition(value: Expression?) = this.apply {
        condition = value
    }

    override fun withAnnotation(values: List<CqlToElmBase>) = this.apply {
        annotation = values.toMutableList()
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?) = this.apply {
        resultTypeSpecifier = value
    }

    /**
     * Source and condition are compared with their own equals, so two filters are equal only if
     * their whole expression trees are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Filter) {
            if (!super.equals(other)) return false
            if (other.scope != scope) return false
            if (other.source != source) return false
            if (other.condition != condition) return false
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // Same fields and order as equals, with null counted as 0, so equal filters hash alike.
        result = 31 * result + (scope?.hashCode() ?: 0)
        result = 31 * result + (source?.hashCode() ?: 0)
        result = 31 * result + (condition?.hashCode() ?: 0)
        return result
    }
}
