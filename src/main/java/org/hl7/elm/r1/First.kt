/*
 * Holds the state of a First expression node, an OperatorExpression with an optional orderBy
 * string and source expression, and offers chainable with* setters that return the same instance
 * typed as First. Equality and hashing add these two fields to the inherited comparison.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
public open class First : OperatorExpression() {
    public var orderBy: String? = null

    public var source: Expression? = null

    public open fun withOrderBy(value: String?): First {
        this.orderBy = value
        return this
    }

    override fun withLocalId(value: String?): First {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): First {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): First {
        this.resultTypeName = value
        return this
    }

    open fun withSource(value: Expression?): First {
      this.source = value
      return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): First {
      // toMutableList makes a new list, so later changes to the caller's list do not reach this
      // node.
      this.annotation = values.toMutableList()
      return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): First {
      this.resultTypeSpecifier = value
      return this
    }

    override fun withSignature(values: List<TypeSpecifier>): First {
      this.signature = values.toMutableList()
      return this
    }

    override fun equals(other: Any?): Boolean {
        if (other !is First) return false
        // Inherited fields are compared first, then orderBy and source; a null field equals only
        // null.
        if (!super.equals(other)) return false
        if (this.orderBy != other.orderBy) return false
        if (this.source != other.source) return false
        return true
    }

    override fun hashCode(): Int {
        var result = 0
        result = super<OperatorExpression>.hashCode()
        // On a null orderBy or source, Kotlin's nullable hashCode returns 0, so unset fields still
        // hash consistently.
        result = 31 * result + this.orderBy.hashCode()
        result = 31 * result + this.source.hashCode()
        return result
    }

    public companion object
}
