/*
 * Declares Distinct as a UnaryExpression that adds no state of its own. Its fluent setters assign
 * inherited properties and return the same instance typed as Distinct, so chained calls keep the
 * subtype.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Distinct : UnaryExpression() {
    override fun withLocalId(value: String?): Distinct {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): Distinct {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Distinct {
        this.resultTypeName = value
        return this
    }

    /**
     * toMutableList makes a new list, so later changes to the caller's list do not reach this
     * object.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): Distinct {
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Distinct {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): Distinct {
        this.signature = values.toMutableList()
        return this
    }

    override fun withOperand(value: Expression?): Distinct {
        this.operand = value
        return this
    }

    override fun equals(other: Any?): Boolean {
        // Any object that is not a Distinct, even a plain UnaryExpression with equal fields,
        // compares unequal; otherwise equality rests wholly on inherited fields.
        if (other is Distinct) {
            if (!super.equals(other)) return false
            return true
        }

        return false
    }

    override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        return result
    }

    /**
     * The empty companion gives extension functions declared on Distinct.Companion a receiver.
     */
    companion object
}
