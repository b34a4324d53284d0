/*
 * Describes a type specifier that refers to a type parameter by its nullable parameterName, as a
 * subclass of TypeSpecifier. Each with* method sets one field and returns this typed as
 * ParameterTypeSpecifier, so builder chains keep the subclass type. equals and hashCode extend the
 * base versions with parameterName.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class ParameterTypeSpecifier : TypeSpecifier() {
    var parameterName: String? = null

    fun withParameterName(value: String?): ParameterTypeSpecifier {
        this.parameterName = value
        return this
    }

    override fun withLocalId(value: String?): ParameterTypeSpecifier {
        localId = value
        return this
    }

    override fun withLocator(value: String?): ParameterTypeSpecifier {
        locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): ParameterTypeSpecifier {
        resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): ParameterTypeSpecifier {
        // Copies the values into a new mutable list, so later changes to the caller's list do not
        // reach this object.
        annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): ParameterTypeSpecifier {
        resultTypeSpecifier = value
        return this
    }

    override fun equals(other: Any?): Boolean {
        if (other !is ParameterTypeSpecifier) {
            return false
        }
        // The fields inherited from the base class are compared first, and only then
        // parameterName.
        if (!super.equals(other)) {
            return false
        }

        if (parameterName != other.parameterName) {
            return false
        }

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // A null parameterName contributes 0. For example, a base hash of 7 with a null name gives
        // 31 * 7 + 0 = 217.
        result = 31 * result + (parameterName?.hashCode() ?: 0)
        return result
    }

    companion object {
    }
}
