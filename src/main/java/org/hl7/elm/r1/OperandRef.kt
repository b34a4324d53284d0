/*
 * Models an expression that refers to a function operand by name. Its with-setters change and
 * return the same instance so they can be chained. Equality and hashing extend the inherited ones
 * with the name alone.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

/**
 * Reference to a function operand by name.
 */
@JsOnlyExport
public open class OperandRef : Expression() {
    /**
     * Operand name
     */
    public var name: String? = null

    public open fun withName(`value`: String?): OperandRef {
        this.name = `value`
        return this
    }

    public override fun withLocalId(`value`: String?): OperandRef {
        this.localId = `value`
        return this
    }

    public override fun withLocator(`value`: String?): OperandRef {
        this.locator = `value`
        return this
    }

    public override fun withResultTypeName(`value`: QName?): OperandRef {
        this.resultTypeName = `value`
        return this
    }

    /**
     * Stores a new mutable copy of the list, so later changes to the caller's list do not reach
     * this object, and it replaces any earlier annotations.
     */
    public override fun withAnnotation(values: List<CqlToElmBase>): OperandRef {
        this.annotation = values.toMutableList()
        return this
    }

    public override fun withResultTypeSpecifier(`value`: TypeSpecifier?): OperandRef {
        this.resultTypeSpecifier = `value`
        return this
    }

    /**
     * The superclass check runs first; name is then compared with ==, so two null names count as
     * equal.
     */
    public override fun equals(other: Any?): Boolean {
        if (other is OperandRef) {
            if (!super.equals(other)) {
                return false
            }
            if (this.name != other.name) {
                return false
            }
            return true
        }
        return false
    }

    /**
     * Superclass hash times 31 plus the name's hash, or 0 for a null name, matching the fields
     * used by equals.
     */
    public override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        result = 31*result + (this.name?.hashCode() ?: 0)
        return result
    }

    public companion object {}
}
