/*
 * Defines the ELM unary operator that takes the time part of its single operand. It adds no fields
 * of its own. Each override only assigns the inherited field and narrows the return type to
 * TimeFrom for chaining.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class TimeFrom() : UnaryExpression() {
    override fun withLocalId(value: String?): TimeFrom {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): TimeFrom {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): TimeFrom {
        this.resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): TimeFrom {
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): TimeFrom {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): TimeFrom {
        this.signature = values.toMutableList()
        return this
    }

    override fun withOperand(value: Expression?): TimeFrom {
        this.operand = value
        return this
    }

    /**
     * The type check keeps other unary operators with the same operand from comparing equal.
     * Beyond that, equality rests entirely on the parent.
     */
    override fun equals(other: Any?): Boolean {
        if (other is TimeFrom) {
            if (!super.equals(other)) {
                return false
            }
            return true
        }
        return false
    }

    /**
     * No fields are added, so the parent hash is returned unchanged, which stays consistent with
     * equals.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        return result
    }

    companion object
}
