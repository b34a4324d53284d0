/*
 * Defines ConceptRef, an expression node that refers to a concept by name and, optionally, by
 * library name. Each with* setter assigns one property and returns this with the ConceptRef type
 * so calls can be chained. Equality and hashing build on Expression's and add the two name fields.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName
import kotlin.collections.List

/**
 * The companion object is empty here, which leaves room for the fromXmlElement and fromJsonObject
 * style extensions.
 */
@org.cqframework.cql.shared.JsOnlyExport()
open class ConceptRef() : org.hl7.elm.r1.Expression() {
    var name: String? = null

    fun withName(value: String?) : ConceptRef {
        this.name = value
        return this
    }

    var libraryName: String? = null

    fun withLibraryName(value: String?) : ConceptRef {
        this.libraryName = value
        return this
    }
    /**
     * The inherited setters are overridden only to narrow the return type, so a chain started on a
     * ConceptRef stays a ConceptRef.
     */
    override fun withLocalId(value: String?) : ConceptRef {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?) : ConceptRef {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?) : ConceptRef {
        this.resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<org.hl7.cql_annotations.r1.CqlToElmBase>) : ConceptRef  {
        // toMutableList copies the argument, so later changes to the caller's list do not reach
        // this node.
        this.annotation = values.toMutableList()
        return this
    }
    override fun withResultTypeSpecifier(value: org.hl7.elm.r1.TypeSpecifier?) : ConceptRef  {
        this.resultTypeSpecifier  = value
        return this
    }


    companion object { }

    /**
     * Both name fields must match and the inherited Expression fields must be equal; two null
     * names count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is ConceptRef) {
            return false
        }
        if (!super.equals(other)) {
            return false
        }
        if (this.name != other.name) {
            return false
        }
        if (this.libraryName != other.libraryName) {
            return false
        }
        return true
    }

    /**
     * Mixes the same fields that equals compares, with null contributing 0, so equal objects
     * always hash alike.
     */
    override fun hashCode(): Int {
        var result: Int = super.hashCode()
        result = (31 * result) + (name?.hashCode() ?: 0)
        result = (31 * result) + (libraryName?.hashCode() ?: 0)
        return result
    }
}
