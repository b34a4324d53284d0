/*
 * Defines MaxValue, an expression node that adds an optional valueType QName to the inherited
 * Expression fields. Its with* setters mutate and return the same instance for chaining; the
 * inherited ones are overridden so that chains keep the MaxValue type. Equality and hashing extend
 * the superclass versions with valueType.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class MaxValue() : Expression() {
    var valueType: QName? = null

    fun withValueType(value: QName?): MaxValue = this.also { this.valueType = value }

    override fun withLocalId(value: String?): MaxValue = this.also { this.localId = value }

    override fun withLocator(value: String?): MaxValue = this.also { this.locator = value }

    override fun withResultTypeName(value: QName?): MaxValue = this.also { this.resultTypeName = value }

    /**
     * toMutableList makes a fresh list, so later changes to the caller's list do not reach this
     * node.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): MaxValue = this.also { this.annotation = values.toMutableList() }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): MaxValue = this.also { this.resultTypeSpecifier = value }

    /**
     * Accepts any MaxValue, subclasses included, only if the superclass fields match and valueType
     * is equal.
     */
    override fun equals(other: Any?): kotlin.Boolean {
        when (other) {
            is MaxValue -> {
                if (!super.equals(other)) return false
                if (this.valueType != other.valueType) return false
            }

            else -> return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // A null valueType contributes 0, which keeps the hash consistent with equals treating two
        // nulls as equal.
        result = 31 * result + (this.valueType?.hashCode() ?: 0)
        return result
    }

    companion object {
    }
}
