package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

/**
 * Base for operators that take a list of operands. The deserializers in NaryExpressionKt.kt only
 * produce one of the five subclasses listed there.
 */
@JsOnlyExport()
abstract class NaryExpression: OperatorExpression() {
    companion object {}

    internal var _operand: MutableList<Expression>? = null
    /**
     * The list is created on first read, so callers never see null. The backing field stays null
     * until the property is read or set.
     */
    var operand: MutableList<Expression>
        get() = run {
            if (this._operand == null) {
                this._operand = mutableListOf()
                this._operand!!
            } else {
                this._operand!!
            }
        }
        set(value) {
            this._operand = value
        }
    override fun withLocalId(value: String?): NaryExpression {
        this.localId = value; return this
    }

    override fun withLocator(value: String?): NaryExpression {
        this.locator = value; return this
    }

    override fun withResultTypeName(value: QName?): NaryExpression {
        this.resultTypeName = value; return this
    }

    open fun withOperand(values: List<Expression>): NaryExpression {
        // A new list is stored, so later changes to the caller's list do not affect this
        // expression.
        this.operand = values.toMutableList(); return this
    }

    /**
     * Replaces the whole operand list with one holding only value (empty for null), so any
     * operands set earlier are dropped rather than appended to.
     */
    open fun withOperand(value: Expression?): NaryExpression {
        this.operand = listOfNotNull(value).toMutableList(); return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): NaryExpression {
        this.annotation = values.toMutableList(); return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): NaryExpression {
        this.resultTypeSpecifier = value; return this
    }

    override fun withSignature(values: List<TypeSpecifier>): NaryExpression {
        this.signature = values.toMutableList(); return this
    }

    override fun equals(other: Any?): Boolean {
        when (other) {
            is NaryExpression -> {
                if (!super.equals(other)) return false
                // The comparison is element by element and depends on order. Going through the
                // getter makes a null list and an empty list compare equal.
                if (this.operand != other.operand) return false
                return true
            }
            else -> return false
        }
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // This uses the same getter as equals, so equal expressions get equal hash codes.
        result = 31 * result + this.operand.hashCode()
        return result
    }
}
