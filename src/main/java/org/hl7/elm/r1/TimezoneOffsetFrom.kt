/*
 * Declares the ELM TimezoneOffsetFrom node as a UnaryExpression that adds no fields of its own,
 * only fluent setters and type-aware equality.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class TimezoneOffsetFrom() : UnaryExpression() {
    /**
     * Each setter assigns the inherited property and returns this object typed as
     * TimezoneOffsetFrom, so calls chain without casts. The list setters copy their input into a
     * new mutable list.
     */
    override fun withLocalId(value: String?) = apply { this.localId = value }
    override fun withLocator(value: String?) = apply { this.locator = value }
    override fun withResultTypeName(value: QName?) = apply { this.resultTypeName = value }
    override fun withAnnotation(values: List<CqlToElmBase>) = apply { this.annotation = values.toMutableList() }
    override fun withResultTypeSpecifier(value: TypeSpecifier?) = apply { this.resultTypeSpecifier = value }
    override fun withSignature(values: List<TypeSpecifier>) = apply { this.signature = values.toMutableList() }
    override fun withOperand(value: Expression?) = apply { this.operand = value }

    override fun equals(other: Any?): Boolean {
        // A different UnaryExpression subtype with identical fields is not equal to this one.
        // hashCode keeps the inherited value.
        return other is TimezoneOffsetFrom && super.equals(other)
    }

    override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        return result
    }

    companion object
}
