/*
 * Models the ELM IndexOf operator: a source list expression and an element expression to look for
 * in it. The with* setters assign one field and return the same instance for chaining. The
 * inherited setters are overridden only to narrow their return type to IndexOf. Equality and
 * hashing extend the OperatorExpression fields with source and element.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import kotlin.collections.List

@JsOnlyExport
open class IndexOf : OperatorExpression {
    constructor()

    override fun withLocalId(value: String?): org.hl7.elm.r1.IndexOf {
        localId = value
        return this
    }

    override fun withLocator(value: String?): org.hl7.elm.r1.IndexOf {
        locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): org.hl7.elm.r1.IndexOf {
        resultTypeName = value
        return this
    }

    /**
     * A list of items in which to find the element.
     */
    var source: Expression? = null

    fun withSource(value: Expression?): org.hl7.elm.r1.IndexOf {
        source = value
        return this
    }

    /**
     * The element to find.
     */
    var element: Expression? = null

    fun withElement(value: Expression?): org.hl7.elm.r1.IndexOf {
        element = value
        return this
    }

    /* inherited annotation property from CqlToElmBase */

    override fun withAnnotation(values: List<org.hl7.cql_annotations.r1.CqlToElmBase>): org.hl7.elm.r1.IndexOf {
        // The caller's list is copied into a new mutable list rather than kept by reference.
        this.annotation = values.toMutableList()
        return this
    }

    /* inherited resultTypeSpecifier property from Expression */

    override fun withResultTypeSpecifier(value: TypeSpecifier?): org.hl7.elm.r1.IndexOf {
        resultTypeSpecifier = value
        return this
    }

    /* inherited signature property from OperatorExpression */

    override fun withSignature(values: List<org.hl7.elm.r1.TypeSpecifier>): org.hl7.elm.r1.IndexOf {
        this.signature = values.toMutableList()
        return this
    }

    /**
     * Checks type, then inherited fields, then source and element. Each field is compared with
     * Expression.equals, so whole subtrees must match.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is org.hl7.elm.r1.IndexOf) return false
        if (!super.equals(other)) return false
        if (this.source != other.source) return false
        if (this.element != other.element) return false
        return true
    }

    override fun hashCode(): Int {
        var ret = super.hashCode()
        // Null fields add 0, and the 31 multiplier makes the order of source and element matter in
        // the result.
        ret = 31 * ret + (source?.hashCode() ?: 0)
        ret = 31 * ret + (element?.hashCode() ?: 0)
        return ret
    }

    /**
     * The empty companion gives companion-level extension functions a receiver to attach to, as
     * Includes.Companion.fromXmlElement uses for Includes.
     */
    companion object
}
