/*
 * Abstract base for ELM operator expressions. It adds a list of TypeSpecifier signatures to
 * Expression and provides fluent setters that return OperatorExpression so chained calls keep this
 * type. Equality and hashing add the signature to the inherited comparison.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
abstract class OperatorExpression : Expression() {
    companion object {}

    /**
     * Stays null until the signature getter is first read; internal visibility lets code in the
     * same module check it without creating a list.
     */
    internal var _signature: MutableList<TypeSpecifier>? = null

    var signature: MutableList<TypeSpecifier>
        get() {
            // The list is created on first access, so the getter never returns null.
            if (_signature == null) {
                _signature = mutableListOf()
            }
            return _signature!!
        }
        set(value: MutableList<TypeSpecifier>) {
            _signature = value
        }

    override fun withLocalId(value: String?): OperatorExpression {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): OperatorExpression {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): OperatorExpression {
        this.resultTypeName = value
        return this
    }

    open fun withSignature(values: List<TypeSpecifier>): OperatorExpression {
        // Stores a mutable copy, so later changes to the caller's list do not reach this object.
        this.signature = values.toMutableList()
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): OperatorExpression {
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): OperatorExpression {
        this.resultTypeSpecifier = value
        return this
    }

    override fun equals(other: Any?): Boolean {
        if (other is OperatorExpression) {
            if (! super.equals(other)) return false
            // Both sides go through the getter, so a null backing list and an empty list compare
            // equal.
            if (this.signature != other.signature) return false
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        // Uses the getter as equals does, so objects that are equal also hash the same.
        result = 31 * result + this.signature.hashCode()
        return result
    }
}
