/*
 * Defines the ConvertsToDateTime expression node, which adds no fields to UnaryExpression. Each
 * with* setter assigns the inherited property and returns this, typed as ConvertsToDateTime so
 * chained calls keep the subtype. Equality and hashing come from the superclass, plus a type
 * check.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class ConvertsToDateTime : UnaryExpression() {

    /**
     * The empty companion gives extension functions such as fromXmlElement a receiver on the class
     * itself.
     */
    companion object {}

    override fun withLocalId(value: String?): ConvertsToDateTime {
        localId = value
        return this
    }

    override fun withLocator(value: String?): ConvertsToDateTime {
        locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): ConvertsToDateTime {
        resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): ConvertsToDateTime {
        // toMutableList copies the argument, so later changes to the caller's list do not reach
        // this node.
        annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): ConvertsToDateTime {
        resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): ConvertsToDateTime {
        signature = values.toMutableList()
        return this
    }

    override fun withOperand(value: Expression?): ConvertsToDateTime {
        operand = value
        return this
    }

    override fun equals(other: Any?): Boolean {
        // The node has no fields of its own, so once the type matches, the result depends only on
        // the inherited state.
        if (other !is ConvertsToDateTime) {
            return false
        }
        if (!super.equals(other)) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        return result
    }
}
