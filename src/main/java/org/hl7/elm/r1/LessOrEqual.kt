/*
 * LessOrEqual is a BinaryExpression subclass that adds no state of its own. Its with* setters
 * mutate this object and return it typed as LessOrEqual, so fluent chains keep the concrete type.
 * Equality and hashing rest on the inherited fields.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class LessOrEqual : BinaryExpression() {
    companion object {}

    override fun withLocalId(value: String?): LessOrEqual {
        localId = value
        return this
    }

    override fun withLocator(value: String?): LessOrEqual {
        locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): LessOrEqual {
        resultTypeName = value
        return this
    }

    /**
     * toMutableList copies the values, so later changes to the caller's list do not affect this
     * node.
     */
    override fun withAnnotation(values: List<out CqlToElmBase>): LessOrEqual {
        annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): LessOrEqual {
        resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<out TypeSpecifier>): LessOrEqual {
        signature = values.toMutableList()
        return this
    }

    override fun withOperand(values: List<out Expression>): LessOrEqual {
        operand = values.toMutableList()
        return this
    }

    override fun equals(other: Any?): Boolean {
        when {
            // The type check comes first, so super.equals only compares inherited fields between
            // two LessOrEqual instances.
            other !is LessOrEqual -> return false
            !super.equals(other) -> return false
            else -> return true
        }
    }

    override fun hashCode(): Int {
        var result: Int = 0
        // Starting from 0, the result is 31 * 0 + super.hashCode(), so it equals the superclass
        // hash, which keeps it consistent with equals.
        result = 31 * result + super.hashCode()
        return result
    }
}
