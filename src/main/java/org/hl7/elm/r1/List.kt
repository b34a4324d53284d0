/*
 * Models an ELM list expression: an optional type specifier plus an ordered list of element
 * expressions, on top of the state inherited from Expression. The element list is created on first
 * read, so callers can add to it without a null check. The with-methods set one field and return
 * the same instance for chaining. Equality and hashing combine the inherited state with these two
 * fields.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase

@JsOnlyExport
open class List : Expression() {
    companion object

    var typeSpecifier: TypeSpecifier? = null
    /**
     * Stays null until the getter or setter runs; internal so the serializer functions can tell an
     * untouched list from an empty one without allocating.
     */
    internal var _element: MutableList<Expression>? = null
    var element: MutableList<Expression>
        get() {
            if (_element == null) {
                _element = ArrayList()
            }
            return _element!!
        }
        set(value) {
            _element = value
        }

    override fun withLocalId(value: String?): List {
        return apply {
            localId = value
        }
    }

    override fun withLocator(value: String?): List {
        return apply {
            locator = value
        }
    }

    override fun withResultTypeName(value: QName?): List {
        return apply {
            resultTypeName = value
        }
    }

    open fun withTypeSpecifier(value: TypeSpecifier?): List {
        return apply {
            typeSpecifier = value
        }
    }

    open fun withElement(values: kotlin.collections.List<Expression>): List {
        return apply {
            // Copies the values into a new mutable list, so later changes to the caller's list do
            // not reach this node.
            element = values.toMutableList()
        }
    }

    override fun withAnnotation(values: kotlin.collections.List<CqlToElmBase>): List {
        return apply {
            annotation = values.toMutableList()
        }
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): List {
        return apply {
            resultTypeSpecifier = value
        }
    }

    override fun equals(other: Any?): Boolean {
        when (other) {
            is List -> {
                if (!super.equals(other)) return false
                if (typeSpecifier != other.typeSpecifier) return false
                // Both sides are read through the getter, which turns a null backing list into an
                // empty one, so an untouched list equals an explicitly empty one.
                if (element != other.element) return false
                return true
            }
            else -> return false
        }
    }

    override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        result = 31 * result + (typeSpecifier?.hashCode() ?: 0)
        // Hashes through the getter too, so null and empty element lists hash alike, matching
        // equals.
        result = 31 * result + element.hashCode()
        return result
    }
}
