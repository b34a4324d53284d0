/*
 * Represents the EndsWith expression as a BinaryExpression that adds no fields. Each with* method
 * sets one inherited property and returns this node typed as EndsWith, so builder chains keep the
 * subtype.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
public open class EndsWith() : BinaryExpression() {
    override fun withLocalId(value: String?): EndsWith {
        localId = value
        return this
    }

    override fun withLocator(value: String?): EndsWith {
        locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): EndsWith {
        resultTypeName = value
        return this
    }

    /**
     * The list is copied with toMutableList, so later changes to the caller's list do not reach
     * this node, and vice versa.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): EndsWith {
        annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): EndsWith {
        resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): EndsWith {
        signature = values.toMutableList()
        return this
    }

    override fun withOperand(values: List<Expression>): EndsWith {
        operand = values.toMutableList()
        return this
    }

    /**
     * An object that is not an EndsWith is unequal even when its inherited fields match; otherwise
     * the inherited comparison decides.
     */
    override fun equals(other: Any?): Boolean {
        if (other is EndsWith) {
            if (!super.equals(other)) {
                return false
            }
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        var result: Int = 0
        result = 31 * result + super.hashCode()
        return result
    }

    public companion object
}
