/*
 * Models a function definition on top of ExpressionDef. It adds nullable external and fluent flags
 * and a list of operand definitions. The with* setters mutate and return this instance, typed as
 * FunctionDef, so calls can be chained. equals and hashCode extend the inherited ones with these
 * three fields.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
public open class FunctionDef: ExpressionDef() {
    public var external: Boolean? = null

    /**
     * Returns the stored value, so null stays distinct from false.
     */
    public fun isExternal(): Boolean? {
        return external
    }

    public open fun withExternal(value: Boolean?): FunctionDef {
        external = value
        return this
    }

    public var fluent: Boolean? = null

    public fun isFluent(): Boolean? {
        return fluent
    }

    public open fun withFluent(value: Boolean?): FunctionDef {
        fluent = value
        return this
    }

    /**
     * Stays null until the operand getter is first read or a list is assigned.
     */
    internal var _operand: MutableList<OperandDef>? = null

    /**
     * Reading creates and stores an empty list when none exists, so the result is never null and
     * callers can add to it. equals and hashCode also read it and so fill the backing field.
     */
    public var operand: MutableList<OperandDef>
        get() {
            _operand?.let { _operand ->
                return _operand
            }
            val __operand = mutableListOf<OperandDef>()
            _operand = __operand
            return __operand
        }
        set(values) {
            _operand = values
        }

    public override fun withLocalId(value: String?): FunctionDef {
        localId = value
        return this
    }

    public override fun withLocator(value: String?): FunctionDef {
        locator = value
        return this
    }

    public override fun withResultTypeName(value: QName?): FunctionDef {
        resultTypeName = value
        return this
    }

    public override fun withName(value: String?): FunctionDef {
        name = value
        return this
    }

    public override fun withContext(value: String?): FunctionDef {
        context = value
        return this
    }

    public override fun withAccessLevel(value: AccessModifier?): FunctionDef {
        accessLevel = value
        return this
    }

    /**
     * Copies values into a new list, so later changes to the caller's list do not reach this
     * object.
     */
    public open fun withOperand(values: List<OperandDef>): FunctionDef {
        operand = values.toMutableList()
        return this
    }

    public override fun withAnnotation(values: List<CqlToElmBase>): FunctionDef {
        annotation = values.toMutableList()
        return this
    }

    public override fun withResultTypeSpecifier(value: TypeSpecifier?): FunctionDef {
        resultTypeSpecifier = value
        return this
    }

    public override fun withExpression(value: Expression?): FunctionDef {
        expression = value
        return this
    }

    override fun equals(other: Any?): Boolean {
        if (other is FunctionDef) {
            if (!super.equals(other)) {
                return false
            }
            if (external != other.external) {
                return false
            }
            if (fluent != other.fluent) {
                return false
            }
            // Compared through the getter, so an operand list that was never set equals an empty
            // one.
            if (operand != other.operand) {
                return false
            }
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (external?.hashCode() ?: 0)
        result = 31 * result + (fluent?.hashCode() ?: 0)
        // An empty list hashes the same whether it was created lazily or assigned, which keeps
        // hashCode consistent with equals.
        result = 31 * result + operand.hashCode()
        return result
    }

    public companion object
}
