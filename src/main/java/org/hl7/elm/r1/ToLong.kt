/*
 * ToLong is a unary expression that adds no fields of its own. Each with* setter is overridden
 * only so that chained calls keep the ToLong type. Equality and hashing fall through to the
 * superclass once the type check passes.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class ToLong(
): UnaryExpression() {

    /**
     * Each setter changes this instance and returns it. The list setters copy their input with
     * toMutableList, so later changes to the caller's list do not reach this node.
     */
    override fun withLocalId(value: String?): ToLong = apply { localId = value }
    override fun withLocator(value: String?): ToLong = apply { locator = value }
    override fun withResultTypeName(value: QName?): ToLong = apply { resultTypeName = value }
    override fun withAnnotation(values: List<CqlToElmBase>): ToLong = apply { annotation = values.toMutableList() }
    override fun withResultTypeSpecifier(value: TypeSpecifier?): ToLong = apply { resultTypeSpecifier = value }
    override fun withSignature(values: List<TypeSpecifier>): ToLong = apply { signature = values.toMutableList() }
    override fun withOperand(value: Expression?): ToLong = apply { operand = value }

    override fun equals(other: Any?): Boolean {
        // Any other type compares unequal. For a ToLong, the result depends entirely on the
        // inherited fields.
        return if (other is ToLong) super.equals(other)
        else false
    }

    /**
     * With no extra fields, the superclass hash stays consistent with equals.
     */
    override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        return result
    }
    companion object {}
}
