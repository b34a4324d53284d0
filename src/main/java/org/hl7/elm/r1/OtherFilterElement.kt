/*
 * Holds one filter entry of an ELM element: three optional strings for property, search and
 * comparator, plus an optional value expression, layered on the fields inherited from Element.
 * Each with method assigns one field and returns this, so calls can be chained. The overrides
 * narrow the inherited builders' return type to OtherFilterElement. Equality and hashing cover the
 * inherited state plus the four fields declared here.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class OtherFilterElement : Element () {
    var property: String? = null
    var search: String? = null
    var comparator: String? = null
    var value: Expression? = null

    open fun withProperty(value: String?): OtherFilterElement {
        this.property = value
        return this
    }

    open fun withSearch(value: String?): OtherFilterElement {
        this.search = value
        return this
    }

    open fun withComparator(value: String?): OtherFilterElement {
        this.comparator = value
        return this
    }

    override fun withLocalId(value: String?): OtherFilterElement {
        this.localId = value
        return this
    }
    override fun withLocator(value: String?): OtherFilterElement {
        this.locator = value
        return this
    }
    override fun withResultTypeName(value: QName?): OtherFilterElement {
        this.resultTypeName = value
        return this
    }

    open fun withValue(value: Expression?): OtherFilterElement {
        this.value = value
        return this
    }

    /**
     * toMutableList copies the argument, so later changes to the caller's list do not reach this
     * object.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): OtherFilterElement {
        this.annotation = values.toMutableList()
        return this
    }
    override fun withResultTypeSpecifier(value: TypeSpecifier?): OtherFilterElement {
        this.resultTypeSpecifier = value
        return this
    }

    /**
     * Only instances of OtherFilterElement, including subclasses, can be equal. Inherited fields
     * are compared first through super.equals.
     */
    override fun equals(other: Any?): Boolean {
        if (!(other is OtherFilterElement)) {
            return false
        }
        if (!super.equals(other)) {
            return false
        }
        if (this.property != other.property) {
            return false
        }
        if (this.search != other.search) {
            return false
        }
        if (this.comparator != other.comparator) {
            return false
        }
        if (this.value != other.value) {
            return false
        }

        return true
    }

    /**
     * Starts from the inherited hash and folds in each field as 31 times the running result plus
     * the field's hash, using 0 for null. For example, a null property turns a base hash h into
     * 31h. Fields are folded in the same order that equals compares them.
     */
    override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        run {
            val property = this.property
            if (property == null) {
                result = 31 * result + 0
            } else {
                result = 31 * result + property.hashCode()
            }
        }
        run {
            val search = this.search
            if (search == null) {
                result = 31 * result + 0
            } else {
                result = 31 * result + search.hashCode()
            }
        }
        run {
            val comparator = this.comparator
            if (comparator == null) {
                result = 31 * result + 0
            } else {
                result = 31 * result + comparator.hashCode()
            }
        }
        run {
            val value = this.value
            if (value == null) {
                result = 31 * result + 0
            } else {
                result = 31 * result + value.hashCode()
            }
        }

        return result
    }

    /**
     * Empty companion that serves as the receiver for extension functions declared on
     * OtherFilterElement.Companion.
     */
    companion object
}
