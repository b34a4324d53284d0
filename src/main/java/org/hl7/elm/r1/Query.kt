/*
 * Models a query expression with three clause lists (source, let, relationship) and four optional
 * single clauses (where, return, aggregate, sort). Each list property keeps a nullable backing
 * field and allocates and stores an ArrayList on first read, so its getter never returns null and
 * edits through it persist. The single clauses are internal fields with explicit get and set
 * methods. The with methods assign and return the same instance so calls can be chained. Equality
 * and hashing combine every field with the superclass result.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Query : Expression() {
    companion object {}
    internal var _source: MutableList<AliasedQuerySource>? = null
    var source: MutableList<AliasedQuerySource>
        get() = _source ?: java.util.ArrayList<AliasedQuerySource>().let {
            _source = it
            it
        }
        set(value) {
            _source = value
        }
    internal var _let: MutableList<LetClause>? = null
    var let: MutableList<LetClause>
        get() = _let ?: java.util.ArrayList<LetClause>().let {
            _let = it
            it
        }
        set(value) {
            _let = value
        }
    internal var _relationship: MutableList<RelationshipClause>? = null
    var relationship: MutableList<RelationshipClause>
        get() = _relationship ?: java.util.ArrayList<RelationshipClause>().let {
            _relationship = it
            it
        }
        set(value) {
            _relationship = value
        }
    /**
     * The field is internal, and outside code reaches it through the explicit getWhere and
     * setWhere pair.
     */
    internal var where: org.hl7.elm.r1.Expression? = null
    fun getWhere(): org.hl7.elm.r1.Expression? = where
    fun setWhere(value: org.hl7.elm.r1.Expression?) {
        where = value
    }
    /**
     * The trailing underscore is needed because return is a hard keyword in Kotlin.
     */
    internal var return_: ReturnClause? = null
    fun getReturn(): ReturnClause? = return_
    fun setReturn(value: ReturnClause?) {
        return_ = value
    }
    internal var aggregate: AggregateClause? = null
    fun getAggregate(): AggregateClause? = aggregate
    fun setAggregate(value: AggregateClause?) {
        aggregate = value
    }
    internal var sort: SortClause? = null
    fun getSort(): SortClause? = sort
    fun setSort(value: SortClause?) {
        sort = value
    }
    open override fun withLocalId(value: String?): org.hl7.elm.r1.Query = this.also { localId = value }
    open override fun withLocator(value: String?): org.hl7.elm.r1.Query = this.also { locator = value }
    open override fun withResultTypeName(value: QName?): org.hl7.elm.r1.Query = this.also { resultTypeName = value }
    /**
     * toMutableList copies the argument, so later changes to the caller's list do not reach this
     * query.
     */
    open fun withSource(values: List<AliasedQuerySource>): org.hl7.elm.r1.Query = this.also {
        this.source = values.toMutableList()
    }
    open fun withLet(values: List<LetClause>): org.hl7.elm.r1.Query = this.also {
        this.let = values.toMutableList()
    }
    open fun withRelationship(values: List<RelationshipClause>): org.hl7.elm.r1.Query = this.also {
        this.relationship = values.toMutableList()
    }
    open fun withWhere(value: org.hl7.elm.r1.Expression?): org.hl7.elm.r1.Query = this.also {
        where = value
    }
    open fun withReturn(value: ReturnClause?): org.hl7.elm.r1.Query = this.also {
        return_ = value
    }
    open fun withAggregate(value: AggregateClause?): org.hl7.elm.r1.Query = this.also {
        aggregate = value
    }
    open fun withSort(value: SortClause?): org.hl7.elm.r1.Query = this.also {
        sort = value
    }
    /**
     * The annotation list is replaced, not appended to.
     */
    open override fun withAnnotation(values: List<CqlToElmBase>): org.hl7.elm.r1.Query = this.also { annotation = values.toMutableList() }
    open override fun withResultTypeSpecifier(value: TypeSpecifier?): org.hl7.elm.r1.Query = this.also { resultTypeSpecifier = value }
    open override fun equals(other: Any?): Boolean {
        // The list comparisons go through the lazy getters, so an unset list and an empty one
        // compare equal, and calling equals allocates the missing lists on both objects.
        return (other is org.hl7.elm.r1.Query) && super.equals(other) && (source == other.source) && (let == other.let) && (relationship == other.relationship) && (where == other.where) && (return_ == other.return_) && (aggregate == other.aggregate) && (sort == other.sort)
    }
    open override fun hashCode(): Int {
        var _result: Int = super.hashCode()
        // hashCode also reads through the getters, keeping it consistent with equals for unset and
        // empty lists, while null single clauses contribute 0.
        _result = 31 * _result + source.hashCode()
        _result = 31 * _result + let.hashCode()
        _result = 31 * _result + relationship.hashCode()
        _result = 31 * _result + (where?.hashCode() ?: 0)
        _result = 31 * _result + (return_?.hashCode() ?: 0)
        _result = 31 * _result + (aggregate?.hashCode() ?: 0)
        _result = 31 * _result + (sort?.hashCode() ?: 0)
        return _result
    }
}
