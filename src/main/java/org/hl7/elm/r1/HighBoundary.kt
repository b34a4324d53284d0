/*
 * Defines a binary ELM expression whose fluent with-setters override the inherited ones to return
 * HighBoundary, so chained builder calls keep the concrete type. Equality adds only a type check
 * on top of the superclass comparison.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class HighBoundary: BinaryExpression() {
    /**
     * The empty companion gives companion extension functions a receiver to attach to.
     */
    companion object {}

    override fun withLocalId(`value`: String?): HighBoundary {
        this.localId = value
        return this
    }

    override fun withLocator(`value`: String?): HighBoundary {
        this.locator = value
        return this
    }

    override fun withResultTypeName(`value`: QName?): HighBoundary {
        this.resultTypeName = value
        return this
    }

    /**
     * toMutableList copies the argument, so later changes to the caller's list do not reach this
     * node; signature and operand are copied the same way.
     */
    override fun withAnnotation(`values`: List<CqlToElmBase>): HighBoundary {
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(`value`: TypeSpecifier?): HighBoundary {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withSignature(`values`: List<TypeSpecifier>): HighBoundary {
        this.signature = values.toMutableList()
        return this
    }

    override fun withOperand(`values`: List<Expression>): HighBoundary {
        this.operand = values.toMutableList()
        return this
    }

    /**
     * other must be a HighBoundary, after which the superclass decides; hashCode likewise uses
     * only the superclass hash, so equal objects keep equal hashes.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is HighBoundary) return false
        return super.equals(other)
    }

    override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        return result
    }
}
