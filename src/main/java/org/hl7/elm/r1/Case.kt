/*
 * Models a case expression with an optional comparand, a list of case items and an optional else
 * result. Fluent with* setters mutate the instance and return it for chaining, and equality and
 * hashing extend Expression's with the three case-specific fields.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Case : Expression() {
    /**
     * The override narrows the return type to Case so that chained calls keep access to Case's own
     * setters.
     */
    override fun withLocalId(value: String?): Case {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): Case {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Case {
        this.resultTypeName = value
        return this
    }

    var comparand: Expression? = null
    open fun withComparand(value: Expression?): Case {
        this.comparand = value
        return this
    }

    /**
     * This backing field stays null until the getter is first used, which lets the serializers
     * tell a list that was never set from one that was.
     */
    internal var _caseItem: MutableList<CaseItem>? = null
    var caseItem: MutableList<CaseItem>
        get() {
            if (_caseItem == null) {
                _caseItem = mutableListOf()
            }
            return _caseItem!!
        }
        set(value) {
            this._caseItem = value
        }
    open fun withCaseItem(values: List<CaseItem>): Case {
        // toMutableList copies the caller's list, so later changes to the argument do not reach
        // this node.
        this.caseItem = values.toMutableList()
        return this
    }


    /**
     * Backticks are needed because else is a Kotlin keyword.
     */
    var `else`: Expression? = null
    open fun withElse(value: Expression?): Case {
        this.`else` = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): Case {
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Case {
        this.resultTypeSpecifier = value
        return this
    }

    override fun equals(other: Any?): Boolean {
        return when {
            other !is Case -> false
            !super.equals(other) -> false
            comparand != other.comparand -> false
            // This goes through the getter, which creates empty lists on both sides, so a missing
            // list and an empty list compare equal.
            caseItem != other.caseItem -> false
            `else` != other.`else` -> false
            else -> true
        }
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (comparand?.hashCode() ?: 0)
        // Also uses the getter, which keeps the hash consistent with equals: an absent list hashes
        // like an empty one.
        result = 31 * result + caseItem.hashCode()
        result = 31 * result + (`else`?.hashCode() ?: 0)
        return result
    }

    companion object
}
