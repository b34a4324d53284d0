/*
 * Expand is a BinaryExpression subtype that adds no state of its own: each with method assigns the
 * inherited field and returns this typed as Expand, so chained calls keep the subtype.
 */
package org.hl7.elm.r1

import org.cqframework.cql.shared.JsOnlyExport

@JsOnlyExport
open class Expand: org.hl7.elm.r1.BinaryExpression() {
    override fun withLocalId(value: kotlin.String?): Expand {
        this.localId = value
        return this
    }


    override fun withLocator(value: kotlin.String?): Expand {
        this.locator = value
        return this
    }


    override fun withResultTypeName(value: javax.xml.namespace.QName?): Expand {
        this.resultTypeName = value
        return this
    }


    override fun withAnnotation(values: kotlin.collections.List<org.hl7.cql_annotations.r1.CqlToElmBase>): Expand {
        // toMutableList builds a new list, so later changes to the caller's list do not reach this
        // object.
        this.annotation = values.toMutableList()
        return this
    }


    override fun withResultTypeSpecifier(value: org.hl7.elm.r1.TypeSpecifier?): Expand {
        this.resultTypeSpecifier = value
        return this
    }


    override fun withSignature(values: kotlin.collections.List<org.hl7.elm.r1.TypeSpecifier>): Expand {
        this.signature = values.toMutableList()
        return this
    }


    override fun withOperand(values: kotlin.collections.List<org.hl7.elm.r1.Expression>): Expand {
        this.operand = values.toMutableList()
        return this
    }


    override fun equals(other: kotlin.Any?): kotlin.Boolean {
        // An object of any other class is never equal, even with matching inherited fields;
        // comparing those fields is left to super.equals.
        if (other is Expand) {
            if (!super.equals(other)) {
                return false
            }
            return true
        }
        return false
    }


    override fun hashCode(): kotlin.Int {
        var result = 0
        result = super.hashCode()
        return result
    }

    companion object
}
