/*
 * Declares a UnaryExpression subtype whose equality and hash code rest entirely on inherited
 * state. The only addition is that equals requires the other object to be a DateFrom or a subclass
 * of it.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName
import kotlin.collections.List
import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase

/**
 * DateFrom adds no state of its own. The overrides only narrow the return type so that chained
 * with* calls keep the DateFrom type.
 */
@JsOnlyExport
open class DateFrom : UnaryExpression() {

    override fun withLocalId(value: String?): DateFrom {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): DateFrom {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): DateFrom {
        this.resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): DateFrom {
        // toMutableList makes a fresh copy, so the caller's list and this node's annotations stay
        // independent. withSignature below works the same way.
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): DateFrom {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): DateFrom {
        this.signature = values.toMutableList()
        return this
    }

    override fun withOperand(value: Expression?): DateFrom {
        this.operand = value
        return this
    }

    override fun equals(other: Any?): Boolean {
        // This check also makes equals return false for null.
        if (other !is DateFrom) return false
        if (!super.equals(other)) return false
        return true
    }

    override fun hashCode(): Int {
        // There are no extra fields, so the hash code is the superclass's value unchanged. That
        // keeps it consistent with an equals that adds only a type check.
        var result = super.hashCode()
        return result
    }

    companion object {}
}
