/*
 * Holds the parameters of a data retrieve as a mutable model node: a data type and template, named
 * properties and search names for id, context, code and date matching, expression operands for id,
 * codes, date range and context, and four lists of include and filter elements. Each with* method
 * assigns one field and returns the same instance, so calls can be chained while building a node.
 * The four lists sit in nullable internal fields and are created on first read through their
 * public properties, so those properties never hand out null. equals and hashCode both begin with
 * the superclass result and then cover every field declared in this class, in the same order.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Retrieve : Expression() {
    var dataType: QName? = null
    var templateId: String? = null
    var idProperty: String? = null
    var idSearch: String? = null
    var contextProperty: String? = null
    var contextSearch: String? = null
    var codeProperty: String? = null
    var codeSearch: String? = null
    var codeComparator: String? = null
    var valueSetProperty: String? = null
    var dateProperty: String? = null
    var dateLowProperty: String? = null
    var dateHighProperty: String? = null
    var dateSearch: String? = null
    var includedIn: String? = null
    var id: Expression? = null
    var codes: Expression? = null
    var dateRange: Expression? = null
    var context: Expression? = null
    /**
     * These backing fields stay null until a list is read or assigned; code that must tell "never
     * set" from "empty" has to look here, because the public properties below turn null into a new
     * empty list.
     */
    internal var _include: MutableList<IncludeElement>? = null
    internal var _codeFilter: MutableList<CodeFilterElement>? = null
    internal var _dateFilter: MutableList<DateFilterElement>? = null
    internal var _otherFilter: MutableList<OtherFilterElement>? = null

    /**
     * Reading allocates and stores an ArrayList when none exists, so a read has a side effect and
     * elements added to the returned list stay in this object; the same pattern is repeated for
     * codeFilter, dateFilter and otherFilter.
     */
    var include: MutableList<IncludeElement>
        get() {
            if (_include == null) {
                _include = ArrayList()
            }
            val list = _include
            return list!!
        }
        set(value) {
            // Stores the caller's list reference itself, so later changes the caller makes to that
            // list show up in this node; the withInclude style methods below copy instead.
            this._include = value
        }

    var codeFilter: MutableList<CodeFilterElement>
        get() {
            if (_codeFilter == null) {
                _codeFilter = ArrayList()
            }
            val list = _codeFilter
            return list!!
        }
        set(value) {
            this._codeFilter = value
        }

    var dateFilter: MutableList<DateFilterElement>
        get() {
            if (_dateFilter == null) {
                _dateFilter = ArrayList()
            }
            val list = _dateFilter
            return list!!
        }
        set(value) {
            this._dateFilter = value
        }

    var otherFilter: MutableList<OtherFilterElement>
        get() {
            if (_otherFilter == null) {
                _otherFilter = ArrayList()
            }
            val list = _otherFilter
            return list!!
        }
        set(value) {
            this._otherFilter = value
        }

    /**
     * Like every with* method here, this only assigns the field and returns this, so a chain such
     * as withDataType(t).withCodeProperty(p) builds one node step by step.
     */
    open fun withDataType(value: QName?): Retrieve {
        this.dataType = value
        return this
    }

    open fun withTemplateId(value: String?): Retrieve {
        this.templateId = value
        return this
    }

    open fun withIdProperty(value: String?): Retrieve {
        this.idProperty = value
        return this
    }

    open fun withIdSearch(value: String?): Retrieve {
        this.idSearch = value
        return this
    }

    open fun withContextProperty(value: String?): Retrieve {
        this.contextProperty = value
        return this
    }

    open fun withContextSearch(value: String?): Retrieve {
        this.contextSearch = value
        return this
    }

    open fun withCodeProperty(value: String?): Retrieve {
        this.codeProperty = value
        return this
    }

    open fun withCodeSearch(value: String?): Retrieve {
        this.codeSearch = value
        return this
    }

    open fun withCodeComparator(value: String?): Retrieve {
        this.codeComparator = value
        return this
    }

    open fun withValueSetProperty(value: String?): Retrieve {
        this.valueSetProperty = value
        return this
    }

    open fun withDateProperty(value: String?): Retrieve {
        this.dateProperty = value
        return this
    }

    open fun withDateLowProperty(value: String?): Retrieve {
        this.dateLowProperty = value
        return this
    }

    open fun withDateHighProperty(value: String?): Retrieve {
        this.dateHighProperty = value
        return this
    }

    open fun withDateSearch(value: String?): Retrieve {
        this.dateSearch = value
        return this
    }

    open fun withIncludedIn(value: String?): Retrieve {
        this.includedIn = value
        return this
    }

    /**
     * Overrides of inherited builder methods assign inherited fields but narrow the return type to
     * Retrieve, so a chain can keep calling Retrieve-specific with* methods afterward.
     */
    override fun withLocalId(value: String?): Retrieve {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): Retrieve {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Retrieve {
        this.resultTypeName = value
        return this
    }

    open fun withId(value: Expression?): Retrieve {
        this.id = value
        return this
    }

    open fun withCodes(value: Expression?): Retrieve {
        this.codes = value
        return this
    }

    open fun withDateRange(value: Expression?): Retrieve {
        this.dateRange = value
        return this
    }

    open fun withContext(value: Expression?): Retrieve {
        this.context = value
        return this
    }

    /**
     * toMutableList makes a new list, so changes to the argument after this call do not reach this
     * node; this differs from assigning the include property directly.
     */
    open fun withInclude(values: List<IncludeElement>): Retrieve {
        include = values.toMutableList()
        return this
    }

    open fun withCodeFilter(values: List<CodeFilterElement>): Retrieve {
        codeFilter = values.toMutableList()
        return this
    }

    open fun withDateFilter(values: List<DateFilterElement>): Retrieve {
        dateFilter = values.toMutableList()
        return this
    }

    open fun withOtherFilter(values: List<OtherFilterElement>): Retrieve {
        otherFilter = values.toMutableList()
        return this
    }

    /**
     * The annotation list is copied the same way as the filter lists.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): Retrieve {
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Retrieve {
        this.resultTypeSpecifier = value
        return this
    }

    /**
     * Only another Retrieve, including a subclass instance, can be equal; inherited state is
     * compared first and the method stops at the first field that differs. Each field uses
     * Kotlin's null-aware ==, so two nulls match and nested Expression operands and element lists
     * are compared through their own equals.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Retrieve) {
            if (!super.equals(other)) {
                return false
            }
            if (this.dataType != other.dataType) {
                return false
            }
            if (this.templateId != other.templateId) {
                return false
            }
            if (this.idProperty != other.idProperty) {
                return false
            }
            if (this.idSearch != other.idSearch) {
                return false
            }
            if (this.contextProperty != other.contextProperty) {
                return false
            }
            if (this.contextSearch != other.contextSearch) {
                return false
            }
            if (this.codeProperty != other.codeProperty) {
                return false
            }
            if (this.codeSearch != other.codeSearch) {
                return false
            }
            if (this.codeComparator != other.codeComparator) {
                return false
            }
            if (this.valueSetProperty != other.valueSetProperty) {
                return false
            }
            if (this.dateProperty != other.dateProperty) {
                return false
            }
            if (this.dateLowProperty != other.dateLowProperty) {
                return false
            }
            if (this.dateHighProperty != other.dateHighProperty) {
                return false
            }
            if (this.dateSearch != other.dateSearch) {
                return false
            }
            if (this.includedIn != other.includedIn) {
                return false
            }
            if (this.id != other.id) {
                return false
            }
            if (this.codes != other.codes) {
                return false
            }
            if (this.dateRange != other.dateRange) {
                return false
            }
            if (this.context != other.context) {
                return false
            }
            // The lists are read through their getters, so a node whose list was never touched
            // equals one holding an empty list; this comparison also allocates those lists as a
            // side effect.
            if (this.include != other.include) {
                return false
            }
            if (this.codeFilter != other.codeFilter) {
                return false
            }
            if (this.dateFilter != other.dateFilter) {
                return false
            }
            return this.otherFilter == other.otherFilter
        }
        return false
    }

    /**
     * Folds each field into the result with the usual multiply-by-31 step, with a null field
     * adding 0, in the same field order as equals. Example: if the superclass returned 0 and every
     * nullable field were null, the four empty lists (each hashing to 1) would give 1, then
     * 31*1+1=32, then 31*32+1=993, then 31*993+1=30784.
     */
    override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        val dataType = this.dataType
        result = 31 * result + if (dataType != null) dataType.hashCode() else 0
        val templateId = this.templateId
        result = 31 * result + if (templateId != null) templateId.hashCode() else 0
        val idProperty = this.idProperty
        result = 31 * result + if (idProperty != null) idProperty.hashCode() else 0
        val idSearch = this.idSearch
        result = 31 * result + if (idSearch != null) idSearch.hashCode() else 0
        val contextProperty = this.contextProperty
        result = 31 * result + if (contextProperty != null) contextProperty.hashCode() else 0
        val contextSearch = this.contextSearch
        result = 31 * result + if (contextSearch != null) contextSearch.hashCode() else 0
        val codeProperty = this.codeProperty
        result = 31 * result + if (codeProperty != null) codeProperty.hashCode() else 0
        val codeSearch = this.codeSearch
        result = 31 * result + if (codeSearch != null) codeSearch.hashCode() else 0
        val codeComparator = this.codeComparator
        result = 31 * result + if (codeComparator != null) codeComparator.hashCode() else 0
        val valueSetProperty = this.valueSetProperty
        result = 31 * result + if (valueSetProperty != null) valueSetProperty.hashCode() else 0
        val dateProperty = this.dateProperty
        result = 31 * result + if (dateProperty != null) dateProperty.hashCode() else 0
        val dateLowProperty = this.dateLowProperty
        result = 31 * result + if (dateLowProperty != null) dateLowProperty.hashCode() else 0
        val dateHighProperty = this.dateHighProperty
        result = 31 * result + if (dateHighProperty != null) dateHighProperty.hashCode() else 0
        val dateSearch = this.dateSearch
        result = 31 * result + if (dateSearch != null) dateSearch.hashCode() else 0
        val includedIn = this.includedIn
        result = 31 * result + if (includedIn != null) includedIn.hashCode() else 0
        val id = this.id
        result = 31 * result + if (id != null) id.hashCode() else 0
        val codes = this.codes
        result = 31 * result + if (codes != null) codes.hashCode() else 0
        val dateRange = this.dateRange
        result = 31 * result + if (dateRange != null) dateRange.hashCode() else 0
        val context = this.context
        result = 31 * result + if (context != null) context.hashCode() else 0

        // The lists are read through their getters, as in equals, so a never-set list and an empty
        // one hash the same; this keeps hashCode consistent with equals.
        result = 31 * result + this.include.hashCode()
        result = 31 * result + this.codeFilter.hashCode()
        result = 31 * result + this.dateFilter.hashCode()
        result = 31 * result + this.otherFilter.hashCode()
        return result
    }

    companion object {
    }
}
