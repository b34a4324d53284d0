/*
 * Declares the Subsumes expression node, a BinaryExpression subclass whose fluent with-setters
 * assign one field and return this typed as Subsumes, so chained calls keep the subtype. It adds
 * no fields, so equality and hashing defer to the superclass apart from a type check.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Subsumes : org.hl7.elm.r1.BinaryExpression() {
    /**
     * Empty, so that extension functions can be declared on Subsumes.Companion.
     */
    companion object {}

    override fun withLocalId(value: String?): Subsumes {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): Subsumes {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Subsumes {
        this.resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): Subsumes {
        // toMutableList makes a new list, so later changes to the caller's list do not reach the
        // node.
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Subsumes {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): Subsumes {
        this.signature = values.toMutableList()
        return this
    }

    override fun withOperand(values: List<org.hl7.elm.r1.Expression>): Subsumes {
        this.operand = values.toMutableList()
        return this
    }

    override fun equals(other: Any?): Boolean {
        // Only another Subsumes, or a subclass of it, can be equal, and then only if the inherited
        // state compares equal.
        if (other !is Subsumes) return false

        if (!super.equals(other)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = 0
        // Uses the superclass hash unchanged, which matches equals comparing no extra fields.
        result = super.hashCode()
        return result
    }
}
