/*
 * Defines Min as an aggregate expression that adds no state of its own. Each with method sets one
 * inherited property and returns this typed as Min, so calls can be chained, while equality and
 * hashing defer entirely to AggregateExpression.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Min : AggregateExpression() {
    override fun withLocalId(value: String?): Min {
        this.localId = value
        return this
    }
    override fun withLocator(value: String?): Min {
        this.locator = value
        return this
    }
    override fun withResultTypeName(value: QName?): Min {
        this.resultTypeName = value
        return this
    }
    override fun withPath(value: String?): Min {
        this.path = value
        return this
    }
    override fun withAnnotation(values: List<CqlToElmBase>): Min {
        // The list is copied, so later changes to the caller's list do not reach this node.
        this.annotation = values.toMutableList()
        return this
    }
    override fun withResultTypeSpecifier(value: TypeSpecifier?): Min {
        this.resultTypeSpecifier = value
        return this
    }
    override fun withSignature(values: List<TypeSpecifier>): Min {
        this.signature = values.toMutableList()
        return this
    }
    override fun withSource(value: Expression?): Min {
        this.source = value
        return this
    }
    override fun equals(other: Any?): Boolean {
        // Instances of Min subclasses also pass this check, and comparing the fields is left to
        // the parent.
        if (other is Min) {
            if (!super.equals(other))
                return false
            return true
        }
        return false
    }
    override fun hashCode(): Int {
        var result = 0
        // Returns the parent's hash unchanged, matching equals, which adds no checks of its own.
        result = super.hashCode()
        return result
    }
    companion object
}
