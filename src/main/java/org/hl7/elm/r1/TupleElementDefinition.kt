/*
 * Holds one named, typed member of a tuple definition as a mutable node. Its name and elementType
 * sit beside the localId, locator, result type and annotation fields it inherits from Element.
 * Each with-method sets one field and returns the same instance, so calls can be chained without
 * casts. Equality and hashing combine the inherited check with name and elementType.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class TupleElementDefinition : Element() {
    var name: String? = null

    var elementType: TypeSpecifier? = null

    override fun withLocalId(value: String?): TupleElementDefinition {
        localId = value
        return this
    }

    override fun withLocator(value: String?): TupleElementDefinition {
        locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): TupleElementDefinition {
        resultTypeName = value
        return this
    }

    open fun withName(value: String?): TupleElementDefinition {
        name = value
        return this
    }

    /**
     * Stores a new mutable copy of the given list, so later changes to the caller's list do not
     * reach this node.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): TupleElementDefinition {
        annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): TupleElementDefinition {
        resultTypeSpecifier = value
        return this
    }

    open fun withElementType(value: TypeSpecifier?): TupleElementDefinition {
        elementType = value
        return this
    }

    override fun equals(other: Any?): Boolean {
        if (other is TupleElementDefinition) {
            // The base comparison runs first, so the inherited fields must also match before name
            // and elementType are compared.
            if (!super.equals(other)) {
                return false
            }
            if (name != other.name) {
                return false
            }
            if (elementType != other.elementType) {
                return false
            }
            return true
        }
        return false
    }

    /**
     * Uses the multiply-by-31 fold, with 0 for null fields; for example, a base hash of 1, a name
     * hash of 2 and no elementType gives 31*(31*1+2)+0 = 1023.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (elementType?.hashCode() ?: 0)
        return result
    }

    companion object
}
