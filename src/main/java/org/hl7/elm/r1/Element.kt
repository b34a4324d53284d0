/*
 * Element holds the properties shared by every ELM node: localId, locator, resultTypeName, the
 * annotation list and resultTypeSpecifier. Each with method sets one property on the same instance
 * and returns it, so calls chain, and subclasses override them to keep their own return type. The
 * annotation list is created lazily, and equality and hashing compare all five properties.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
// Abstract: true
abstract class Element  {
    var localId: String? = null
    var locator: String? = null
    var resultTypeName: QName? = null
    /**
     * Can stay null until the annotation getter is first read; serializers read this field
     * directly so that they do not create an empty list.
     */
    internal var _annotation: MutableList<CqlToElmBase>? = null

    var annotation: MutableList<CqlToElmBase>
        get() {
            // The first read stores an empty list, so items added through the getter persist and
            // the property never returns null.
            if (_annotation == null) {
                _annotation = mutableListOf()
            }
            @Suppress("UNCHECKED_CAST")
            return _annotation!!
        }
        set(value) { _annotation = value }
    var resultTypeSpecifier: TypeSpecifier? = null

    open fun withLocalId(value: String?): Element {
        this.localId = value
        return this
    }

    open fun withLocator(value: String?): Element {
        this.locator = value
        return this
    }

    open fun withResultTypeName(value: QName?): Element {
        this.resultTypeName = value
        return this
    }

    /**
     * Copies values into a new list, so later changes to the caller's list do not reach this
     * element.
     */
    open fun withAnnotation(values: List<CqlToElmBase>): Element {
        @Suppress("UNCHECKED_CAST")
        this.annotation = values.toMutableList()
        return this
    }

    open fun withResultTypeSpecifier(value: TypeSpecifier?): Element {
        this.resultTypeSpecifier = value
        return this
    }

    override fun equals(other: Any?): Boolean {
        if (other is Element) {
            if (this.localId != other.localId) {
                return false
            }
            if (this.locator != other.locator) {
                return false
            }
            if (this.resultTypeName != other.resultTypeName) {
                return false
            }
            // Reading through the getter makes a null list equal to an empty one, and it creates
            // the empty list on both objects.
            if (this.annotation != other.annotation) {
                return false
            }
            if (this.resultTypeSpecifier != other.resultTypeSpecifier) {
                return false
            }
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        var result = 0
        result = (31 * result) + (this.localId?.hashCode() ?: 0)
        result = (31 * result) + (this.locator?.hashCode() ?: 0)
        result = (31 * result) + (this.resultTypeName?.hashCode() ?: 0)
        // With every field null and no annotations, result goes 0, 0, 0, then 31*0+1=1 (an empty
        // list hashes to 1), then 31.
        result = (31 * result) + this.annotation.hashCode()
        result = (31 * result) + (this.resultTypeSpecifier?.hashCode() ?: 0)
        return result
    }

    companion object 
}
