/*
 * Defines Avg, an aggregate expression with no fields of its own. Its overrides only narrow the
 * fluent setters' return type to Avg, and its equality is a type check plus the inherited
 * comparison.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName
import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Avg() : AggregateExpression() {
    /**
     * Each with- setter mutates this instance and returns it, so calls chain without a cast.
     */
    override fun withLocalId(value: String?): Avg {
        localId = value
        return this
    }

    override fun withLocator(value: String?): Avg {
        locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Avg {
        resultTypeName = value
        return this
    }

    override fun withPath(value: String?): Avg {
        path = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): Avg {
        // Copies the values into a new mutable list, so later changes to the caller's list do not
        // reach this node.
        annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Avg {
        resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): Avg {
        signature = values.toMutableList()
        return this
    }

    override fun withSource(value: Expression?): Avg {
        source = value
        return this
    }

    override fun equals(other: Any?): Boolean {
        if (other !is Avg) {
            return false
        }
        if (!super.equals(other)) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = 0
        // Uses the superclass hash, which stays consistent with equals because Avg adds no fields.
        result = super.hashCode()
        return result
    }

    companion object
}
