/*
 * Expression node that carries a name and adds it to the base class's equality and hashing, with
 * fluent setters that each assign one property and return this, so chained calls keep the
 * QueryLetRef type.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class QueryLetRef : Expression() {
    var name: String? = null

    open fun withName(value: String?): QueryLetRef {
        this.name = value
        return this
    }

    override fun withLocalId(value: String?): QueryLetRef {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): QueryLetRef {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): QueryLetRef {
        this.resultTypeName = value
        return this
    }

    /**
     * Stores a new mutable copy of values, so later additions through annotation do not change the
     * caller's list.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): QueryLetRef {
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): QueryLetRef {
        this.resultTypeSpecifier = value
        return this
    }

    /**
     * Equal only to another QueryLetRef whose inherited fields pass the base check and whose name
     * matches, with two null names counting as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other is QueryLetRef) {
            if (!super.equals(other)) return false

            if (this.name != other.name) {
                return false
            }

            return true
        }
        return false
    }

    override fun hashCode(): Int {
        var result = 0
     
        result = super.hashCode()
    
        // A null name contributes 0, which keeps the hash consistent with equals, where two null
        // names are equal.
        result = 31 * result + (name?.hashCode() ?: 0)
    
        return result
    }

    @Suppress("UNCHECKED_CAST")
    companion object
}
