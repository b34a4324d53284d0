/*
 * ToConcept is a unary expression node that declares no fields of its own. Each with-method sets
 * the inherited property and returns this typed as ToConcept, so fluent chains keep the concrete
 * type. Equality and hashing depend only on the superclass state.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
public open class ToConcept : UnaryExpression() {
    override fun withLocalId(value: String?): ToConcept {
        localId = value
        return this
    }

    override fun withLocator(value: String?): ToConcept {
        locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): ToConcept {
        resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): ToConcept {
        // toMutableList creates a new list, so later changes to the caller's list do not reach
        // this node.
        annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): ToConcept {
        resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): ToConcept {
        signature = values.toMutableList()
        return this
    }

    override fun withOperand(value: Expression?): ToConcept {
        operand = value
        return this
    }

    public companion object {}

    public override fun equals(other: Any?): Boolean {
        // Any ToConcept, including a subclass, is accepted, and the result is then decided only by
        // superclass equality.
        return if (other is ToConcept) {
            if (!super.equals(other)) {
                return false
            }
            true
        } else {
            false
        }
    }

    public override fun hashCode(): Int {
        var result = 0
        // Starting from 0, this gives 31 * 0 + super.hashCode(), which equals the superclass hash,
        // so it stays consistent with equals.
        result = 31 * result + super.hashCode()
        return result
    }
}
