/*
 * Defines the ConvertsToDecimal expression node, which adds no fields to UnaryExpression. Each
 * with-method sets one inherited property and returns this through apply, so calls chain. The list
 * setters copy the given list into a new mutable list.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName
import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class ConvertsToDecimal : UnaryExpression() {
    override fun withLocalId(value: String?) = apply { localId = value }

    override fun withLocator(value: String?) = apply { locator = value }

    override fun withResultTypeName(value: QName?) = apply { resultTypeName = value }

    override fun withAnnotation(values: List<CqlToElmBase>) = apply { annotation = values.toMutableList() }

    override fun withResultTypeSpecifier(value: TypeSpecifier?) = apply { resultTypeSpecifier = value }

    override fun withSignature(values: List<TypeSpecifier>) = apply { signature = values.toMutableList() }

    override fun withOperand(value: Expression?) = apply { operand = value }

    /**
     * A UnaryExpression of another subclass is never equal, even with identical fields; the
     * remaining comparison is left to the superclass.
     */
    override fun equals(other: Any?): Boolean {
        return other is ConvertsToDecimal &&
                super.equals(other) &&
                true
    }

    override fun hashCode(): Int {
        var hash = super.hashCode()
        return hash
    }

    companion object {

    }
}
