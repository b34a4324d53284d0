/*
 * Count is an aggregate expression node whose fluent with* setters assign one field and return the
 * same instance typed as Count, so chained calls keep the subclass type. The list setters copy the
 * given list into a new mutable list. Equality and hashing add no fields of their own: beyond
 * requiring the other object to be a Count, they defer entirely to AggregateExpression.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Count: AggregateExpression() {
    override fun withLocalId(value: String?): Count {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): Count {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Count {
        this.resultTypeName = value
        return this
    }

    override fun withPath(value: String?): Count {
        this.path = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): Count {
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Count {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): Count {
        this.signature = values.toMutableList()
        return this
    }

    override fun withSource(value: Expression?): Count {
        this.source = value
        return this
    }

    /**
     * Any Count, including a subclass instance, is equal whenever the inherited comparison agrees.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Count) {
            if (!super.equals(other)) {
                return false
            }
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        return result
    }

    companion object
}
