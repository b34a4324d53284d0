/*
 * ELM Or node built on BinaryExpression. It only overrides the fluent setters so that they return
 * Or, and it adds no fields of its own. Equality requires another Or whose inherited fields match.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Or : BinaryExpression() {
    companion object {}

    override fun withLocalId(value: String?): Or {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): Or {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Or {
        this.resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): Or {
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Or {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): Or {
        this.signature = values.toMutableList()
        return this
    }

    override fun withOperand(values: List<Expression>): Or {
        // Replaces the operand list with a mutable copy of the given values.
        this.operand = values.toMutableList()
        return this
    }

    override fun equals(other: Any?): Boolean {
        // An Or never equals a different subclass, even when every inherited field matches.
        if (other is Or) {
            if (! super.equals(other)) return false
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        var result = 0
        // No fields are added, so the hash is the superclass value unchanged.
        result = super.hashCode()
        return result
    }
}
