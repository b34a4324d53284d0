/*
 * Tuple is an Expression node holding an ordered list of TupleElement entries, with fluent setters
 * that return Tuple so chained calls keep the subtype. Equality and hashing extend the Expression
 * ones with the element list.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@Suppress("RedundantVisibilityModifier")
@JsOnlyExport
public open class Tuple : Expression() {
    public companion object {}

    /**
     * The backing field stays null until the list is first read or assigned, which lets
     * serializers check whether it was ever set.
     */
    internal var _element: MutableList<TupleElement>? = null
    @Suppress("RedundantVisibilityModifier", "CanBePrimaryConstructorProperty")
    public var element: MutableList<TupleElement>
        get() {
            if (_element == null) {
                _element = mutableListOf()
            }
            // Reading the property creates the empty list, so callers never see null, but reading
            // it does change _element.
            return _element!!
        }
        set(value) {
            _element = value
        }
    override fun withLocalId(value: String?): Tuple {
    this.localId = value
    return this
}
override fun withLocator(value: String?): Tuple {
    this.locator = value
    return this
}
override fun withResultTypeName(value: QName?): Tuple {
    this.resultTypeName = value
    return this
}
public fun withElement(values: List<TupleElement>): Tuple {
    // toMutableList makes a new list, so later changes to the caller's list do not reach this
    // Tuple.
    this.element = values.toMutableList()
    return this
}
override fun withAnnotation(values: List<CqlToElmBase>): Tuple {
    this.annotation = values.toMutableList()
    return this
}
override fun withResultTypeSpecifier(value: TypeSpecifier?): Tuple {
    this.resultTypeSpecifier = value
    return this
}

    override fun equals(other: Any?): Boolean {
        if (other is Tuple) {
            if (!super.equals(other)) {
                return false
            }
            // This goes through the getter, so an unset list equals an empty one, and comparing
            // creates the list on both sides.
            if (element != other.element) {
                return false
            }
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        result = (result * 31) + element.hashCode()
        return result
    }
}
