/*
 * Defines an operator expression node that carries a source and a separator expression on top of
 * the inherited expression fields, with fluent setters and value equality.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Combine : OperatorExpression() {
    /**
     * The empty companion gives Combine.Companion as a receiver for extension functions.
     */
    companion object

    var source: Expression? = null
    var separator: Expression? = null

    /**
     * Each with method sets one property and returns this typed as Combine, so calls can chain
     * without casts.
     */
    override fun withLocalId(value: String?): Combine {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): Combine {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Combine {
        this.resultTypeName = value
        return this
    }

    fun withSource(value: Expression?): Combine {
        this.source = value
        return this
    }

    fun withSeparator(value: Expression?): Combine {
        this.separator = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): Combine {
        // toMutableList copies the given list, so later changes to the caller's list do not reach
        // this node.
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Combine {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): Combine {
        this.signature = values.toMutableList()
        return this
    }

    /**
     * Two objects are equal only if the other is a Combine, the inherited fields match through
     * super.equals, and source and separator are equal, where two nulls count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Combine) {
            return false
        }
        if (!super.equals(other)) {
            return false
        }
        if (source != other.source) {
            return false
        }
        if (separator != other.separator) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        // Each field is folded in as 31 times the running value plus its hash, with null counted
        // as 0, over the same fields that equals compares.
        result = 31 * result + (source?.hashCode() ?: 0)
        result = 31 * result + (separator?.hashCode() ?: 0)
        return result
    }
}
