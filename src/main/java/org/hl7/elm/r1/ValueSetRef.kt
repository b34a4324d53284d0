/*
 * Holds a reference to a value set by name, with an optional library name and a nullable preserve
 * flag, as an Expression subtype. Its with-methods set one field each and return the same instance
 * for chaining, and equals and hashCode extend the inherited comparison with the three fields.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class ValueSetRef : org.hl7.elm.r1.Expression() {

    var name: kotlin.String? = null

    var libraryName: kotlin.String? = null

    /**
     * The flag is three-state: null, true and false are all distinct values, and equals treats an
     * unset flag as different from false.
     */
    var preserve: kotlin.Boolean? = null
        get() {
            return field
        }

    open fun withName(value: kotlin.String?): ValueSetRef {
        this.name = value
        return this
    }

    open fun withLibraryName(value: kotlin.String?): ValueSetRef {
        this.libraryName = value
        return this
    }

    /**
     * Gives the flag a Java-style accessor; it returns the same nullable value as the property, so
     * callers must still handle null.
     */
    fun isPreserve(): kotlin.Boolean? {
        return preserve
    }

    open fun withPreserve(value: kotlin.Boolean?): ValueSetRef {
        this.preserve = value
        return this
    }

    override fun withLocalId(value: kotlin.String?): ValueSetRef {
        this.localId = value
        return this
    }

    override fun withLocator(value: kotlin.String?): ValueSetRef {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): ValueSetRef {
        this.resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): ValueSetRef {
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: org.hl7.elm.r1.TypeSpecifier?): ValueSetRef {
        this.resultTypeSpecifier = value
        return this
    }

    /**
     * The inherited Expression state is compared first through super.equals, and then name,
     * libraryName and preserve by plain equality, with null matching only null.
     */
    override fun equals(other: kotlin.Any?): Boolean {
        if (other !is org.hl7.elm.r1.ValueSetRef) { return false }
        if (!super.equals(other)) {
            return false
        }
        if (name != other.name) {
            return false
        }
        if (libraryName != other.libraryName) {
            return false
        }
        if (preserve != other.preserve) {
            return false
        }
        return true
    }

    /**
     * Mixes the same three fields into the inherited hash as equals compares, with 0 for each null
     * field.
     */
    override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (libraryName?.hashCode() ?: 0)
        result = 31 * result + (preserve?.hashCode() ?: 0)
        return result
    }

    internal companion object {

    }
}
