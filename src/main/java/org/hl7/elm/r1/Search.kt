/*
 * Search is a Property node that adds no fields of its own. Each with* override sets an inherited
 * field and returns this instance typed as Search, so chained calls keep that type. Equality
 * additionally requires the other object to be a Search, and hashing is the inherited one.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName
import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Search() : Property() {
    override fun withLocalId(value: String?): Search {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): Search {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Search {
        this.resultTypeName = value
        return this
    }

    override fun withPath(value: String?): Search {
        this.path = value
        return this
    }

    override fun withScope(value: String?): Search {
        this.scope = value
        return this
    }

    /**
     * The list is copied into a new mutable list, so later changes on either side do not affect
     * the other.
     */
    override fun withAnnotation(values: List<out CqlToElmBase>): Search {
        this.`annotation` = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Search {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withSource(value: Expression?): Search {
        this.source = value
        return this
    }

    /**
     * Beyond the type check, all comparison is done by Property's equals.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Search) return false

        if (!super.equals(other)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        return result
    }

    companion object
}
