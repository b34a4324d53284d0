/*
 * Models a unary expression that adds no fields of its own. Each with* setter assigns one
 * inherited property and returns this typed as Start, so chained calls keep the subtype. Equality
 * and hashing defer entirely to the superclass.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Start : UnaryExpression() {
    override fun withLocalId(value: String?): Start {
        localId = value
        return this
    }

    override fun withLocator(value: String?): Start {
        locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Start {
        resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): Start {
        annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Start {
        resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): Start {
        signature = values.toMutableList()
        return this
    }

    override fun withOperand(value: Expression?): Start {
        operand = value
        return this
    }

    override fun equals(other: Any?): Boolean {
        // The is-check also accepts subclass instances; all field comparison happens in
        // super.equals.
        return other is Start && super.equals(other)
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        return result
    }

    companion object
}
