/*
 * Models a query's return clause as a mutable node holding the returned expression and a distinct
 * flag, with with* methods that assign a field and return this for chaining. The flag is stored as
 * nullable but read back as true when unset, and equals and hashCode use that read value, so an
 * unset flag and an explicit true are treated alike.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class ReturnClause : Element() {
    /**
     * null here means the flag was never set or was set to null; the distinct property maps that
     * case to true.
     */
    internal var _distinct: Boolean? = null
    var expression: Expression? = null

    // Unset means distinct
    var distinct: Boolean?
        get() {
            val value = _distinct
            // Example: after withDistinct(null), distinct reads true; it reads false only after an
            // explicit false, so despite its Boolean? type this getter does not return null.
            return value ?: true
        }
        set(value) {
            this._distinct = value
        }

    /**
     * Returns the same defaulted value as the distinct property, so an unset flag also reports
     * true here.
     */
    fun isDistinct(): Boolean? {
        return this.distinct
    }

    open fun withDistinct(value: Boolean?): ReturnClause {
        this.distinct = value
        return this
    }

    override fun withLocalId(value: String?): ReturnClause {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): ReturnClause {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): ReturnClause {
        this.resultTypeName = value
        return this
    }

    open fun withExpression(value: Expression?): ReturnClause {
        this.expression = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): ReturnClause {
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): ReturnClause {
        this.resultTypeSpecifier = value
        return this
    }

    override fun equals(other: Any?): Boolean {
        if (other is ReturnClause) {
            if (!super.equals(other)) {
                return false
            }
            // Compared through the getter, so a clause with the flag unset equals one with
            // distinct set to true.
            if (this.distinct != other.distinct) {
                return false
            }
            return this.expression == other.expression
        }
        return false
    }

    override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        val distinct = this.distinct
        // distinct is read through the getter here too, so it is always true or false and hashes
        // the same way equals compares it.
        result = 31 * result + if (distinct != null) distinct.hashCode() else 0
        val expression = this.expression
        result = 31 * result + if (expression != null) expression.hashCode() else 0
        return result
    }

    companion object {
    }
}
