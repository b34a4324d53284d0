/*
 * Defines the Median aggregate expression node, which adds no state of its own to
 * AggregateExpression. Each with method sets one inherited property and returns this same object
 * typed as Median, so calls can be chained. Equality and hashing rely on the superclass after a
 * type check.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Median(): AggregateExpression() {
    override fun withLocalId(value: String?): Median {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): Median {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Median {
        this.resultTypeName = value
        return this
    }

    override fun withPath(value: String?): Median {
        this.path = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): Median {
        // toMutableList copies the given list, so later edits to the caller's list do not reach
        // this node.
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Median {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): Median {
        this.signature = values.toMutableList()
        return this
    }

    override fun withSource(value: Expression?): Median {
        this.source = value
        return this
    }

    override fun equals(other: Any?): Boolean {
        // other must be a Median before the inherited field comparison runs, so an object that is
        // not a Median never compares equal here.
        return other is Median &&
        super.equals(other)
    }

    override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        return result
    }

    companion object
}
