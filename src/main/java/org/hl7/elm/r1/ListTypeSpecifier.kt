/*
 * Models an ELM list type: a type specifier whose only added state is the type of its elements,
 * which may itself be another list type. The with-methods set one field and return the same
 * instance for chaining. Equality and hashing extend the inherited ones with the element type.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase

@JsOnlyExport
open class ListTypeSpecifier : TypeSpecifier() {
    companion object

    /**
     * A null element type is allowed and compares equal only to another null.
     */
    var elementType: TypeSpecifier? = null

    override fun withLocalId(value: String?): ListTypeSpecifier {
        return apply {
            localId = value
        }
    }

    override fun withLocator(value: String?): ListTypeSpecifier {
        return apply {
            locator = value
        }
    }

    override fun withResultTypeName(value: QName?): ListTypeSpecifier {
        return apply {
            resultTypeName = value
        }
    }

    open fun withElementType(value: TypeSpecifier?): ListTypeSpecifier {
        return apply {
            elementType = value
        }
    }

    override fun withAnnotation(values: kotlin.collections.List<CqlToElmBase>): ListTypeSpecifier {
        return apply {
            annotation = values.toMutableList()
        }
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): ListTypeSpecifier {
        return apply {
            resultTypeSpecifier = value
        }
    }

    override fun equals(other: Any?): Boolean {
        when (other) {
            is ListTypeSpecifier -> {
                if (!super.equals(other)) return false
                if (elementType != other.elementType) return false
                return true
            }
            else -> return false
        }
    }

    override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        // A null element type contributes zero, keeping the hash consistent with equals.
        result = 31 * result + (elementType?.hashCode() ?: 0)
        return result
    }
}
