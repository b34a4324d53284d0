/*
 * Models an aggregate clause as an Element that adds an identifier, a distinct flag, an expression
 * and a starting expression. The with* methods set one field and return the same instance, so
 * calls can be chained on a freshly built clause. Equality and hashing cover these fields plus
 * whatever the superclass compares.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class AggregateClause: Element() {
    var identifier: String? = null

    /**
     * Null here means the flag was never set. The public getter reports false in that case, and
     * the serializers read this field directly, so they can leave an unset flag out.
     */
    internal var _distinct: Boolean? = null
    var distinct: Boolean?
        get() = _distinct ?: false
        set(value) { _distinct = value }
    var expression: Expression? = null
    var starting: Expression? = null
    open fun withIdentifier(value: String?) = this.apply { identifier = value  }
    /**
     * Goes through the getter, so it returns false rather than null when the flag is unset.
     */
    fun isDistinct() = distinct
    open fun withDistinct(value: Boolean?) = this.apply { distinct = value  }
    open fun withExpression(value: Expression?) = this.apply { expression = value  }
    open fun withStarting(value: Expression?) = this.apply { starting = value  }
    override fun withLocalId(value: String?) = this.apply { localId = value  }
    override fun withLocator(value: String?) = this.apply { locator = value  }
    override fun withResultTypeName(value: QName?) = this.apply { resultTypeName = value  }
    override fun withResultTypeSpecifier(value: TypeSpecifier?) = this.apply { resultTypeSpecifier = value  }
    /**
     * Copies the given list into a new mutable list, so later changes to the caller's list do not
     * reach this clause.
     */
    override fun withAnnotation(values: List<CqlToElmBase>) = this.apply { annotation = values.toMutableList()  }

    override fun equals(other: Any?): Boolean {
        if (other is AggregateClause) { 
            if (!super.equals(other)) return false 
            if (identifier != other.identifier) return false 
            // Compares through the defaulting getter, so an unset flag equals an explicit false.
            if (distinct != other.distinct) return false 
            if (expression != other.expression) return false 
            if (starting != other.starting) return false 

            return true
        }
        return false
    }

    override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        result = 31 * result + (identifier?.hashCode() ?: 0)
        // Uses the defaulted getter like equals does, which keeps the hash consistent when one
        // clause has the flag unset and another has it set to false.
        result = 31 * result + (distinct?.hashCode() ?: 0)
        result = 31 * result + (expression?.hashCode() ?: 0)
        result = 31 * result + (starting?.hashCode() ?: 0)
        return result
    }

    companion object
}
