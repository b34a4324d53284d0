/*
 * Models the Max aggregate expression, which adds no fields of its own to AggregateExpression.
 * Each with* override sets the inherited property and returns this typed as Max, so chained
 * builder calls keep the Max type. Equality and hashing defer to the superclass, and equals also
 * requires the other object to be a Max.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

// !!! ---- WARNING: THIS IS A GENERATED FILE ---- !!!

@JsOnlyExport
open class Max : AggregateExpression() {
    override fun withLocalId(value: String?): Max {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): Max {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Max {
        this.resultTypeName = value
        return this
    }

    override fun withPath(value: String?): Max {
        this.path = value
        return this
    }

    /**
     * toMutableList copies the caller's list, so later changes to that list do not reach this
     * node.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): Max {
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Max {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): Max {
        this.signature = values.toMutableList()
        return this
    }

    override fun withSource(value: Expression?): Max {
        this.source = value
        return this
    }

    /**
     * An object of another AggregateExpression subclass is never equal to a Max here, even when
     * every inherited field matches.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Max) {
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

    companion object // receiver for extension functions
}
