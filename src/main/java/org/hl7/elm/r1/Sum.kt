/*
 * Declares Sum, an aggregate expression node that adds no fields to AggregateExpression. Its with*
 * overrides set the inherited property and return this through apply, so chained calls keep the
 * Sum type.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Sum : AggregateExpression() {
    override fun withLocalId(value: String?): Sum = apply {
        this.localId = value
    }
    override fun withLocator(value: String?): Sum = apply {
        this.locator = value
    }
    override fun withResultTypeName(value: QName?): Sum = apply {
        this.resultTypeName = value
    }
    override fun withPath(value: String?): Sum = apply {
        this.path = value
    }
    /**
     * Accepts a list of any CqlToElmBase subtype and copies it into a new mutable list owned by
     * this node.
     */
    override fun withAnnotation(values: List< out CqlToElmBase>): Sum = apply {
        this.annotation = values.toMutableList()
    }
    override fun withResultTypeSpecifier(value: TypeSpecifier?): Sum = apply {
        this.resultTypeSpecifier = value
    }
    override fun withSignature(values: List< out TypeSpecifier>): Sum = apply {
        this.signature = values.toMutableList()
    }
    override fun withSource(value: Expression?): Sum = apply {
        this.source = value
    }
    /**
     * Any Sum, including a subclass instance, passes the type check; the field comparison is left
     * to the superclass.
     */
    override fun equals(other: Any?): Boolean {
        return when (other) {
            is Sum -> {
                when {
                    !super.equals(other) -> false
                    else -> true
                }
            }
            else -> false
        }
    }
    /**
     * Since 31 * 0 + h is h, the result is the superclass hash unchanged, consistent with equals.
     */
    override fun hashCode(): Int {
        var result = 0
        result = 31 * result + super.hashCode()
        return result
    }
    companion object
}
