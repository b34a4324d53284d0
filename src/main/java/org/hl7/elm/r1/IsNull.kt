/*
 * An expression node with one operand and no fields of its own. The overridden with-methods set
 * inherited properties and return this, so chained calls keep the IsNull type. Equality and
 * hashing add an IsNull type check on top of the superclass behaviour.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class IsNull : UnaryExpression() {
    companion object {}

    override fun withLocalId(value: String?): IsNull {
        localId = value
        return this
    }
    override fun withLocator(value: String?): IsNull {
        locator = value
        return this
    }
    override fun withResultTypeName(value: QName?): IsNull {
        resultTypeName = value
        return this
    }
    override fun withAnnotation(values: List<CqlToElmBase>): IsNull {
        // toMutableList makes a new list, so later changes to the caller's list do not reach this
        // node.
        annotation = values.toMutableList()
        return this
    }
    override fun withResultTypeSpecifier(value: TypeSpecifier?): IsNull {
        resultTypeSpecifier = value
        return this
    }
    override fun withSignature(values: List<TypeSpecifier>): IsNull {
        signature = values.toMutableList()
        return this
    }
    override fun withOperand(value: Expression?): IsNull {
        operand = value
        return this
    }

    override fun equals(other: Any?): Boolean {
        when {
            // Any object that is not an IsNull or a subclass of it is unequal, whatever
            // super.equals would report.
            other !is IsNull -> return false
            !super.equals(other) -> return false
            else -> return true
        }
    }

    override fun hashCode(): Int {
        // Reuses the superclass hash, which matches equals because this class adds no fields.
        var result = 0
        result = super.hashCode()
        return result
    }
}
