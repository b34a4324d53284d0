/*
 * Defines the ELM Precision node on top of a unary-expression base, adding only fluent setters and
 * type-specific equality. Each setter assigns one inherited field and returns this same instance
 * via apply, so calls can be chained while building the node.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Precision : UnaryExpression() {
    companion object {}

    override fun withLocalId(value: String?): Precision = apply { localId = value }

    override fun withLocator(value: String?): Precision = apply { locator = value }

    override fun withResultTypeName(value: QName?): Precision = apply { resultTypeName = value }

    override fun withAnnotation(values: List<CqlToElmBase>): Precision = apply { annotation = values.toMutableList() }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Precision = apply { resultTypeSpecifier = value }

    override fun withSignature(values: List<TypeSpecifier>): Precision = apply { signature = values.toMutableList() }

    /**
     * Unlike the list-valued operand of binary nodes, this stores a single nullable Expression.
     */
    override fun withOperand(value: Expression?): Precision = apply { operand = value }

    /**
     * Equality requires the other object to be a Precision and then relies entirely on the
     * inherited comparison, which hashCode mirrors by returning the base hash.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Precision) {
            if (!super.equals(other)) {
                return false
            }
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        return result
    }

}
