/*
 * Descendants is an operator expression that adds one optional source expression. Its with*
 * setters overwrite a field and return the same instance, typed as Descendants, so calls can be
 * chained without casts. Equality and hashing extend the superclass checks with source.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName
import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

// org.hl7.elm.r1.Descendants
@JsOnlyExport
public open class Descendants() : OperatorExpression() {
    public var source: Expression? = null

    public override fun withLocalId(value: String?): Descendants {
        this.localId = value
        return this
    }

    public override fun withLocator(value: String?): Descendants {
        this.locator = value
        return this
    }

    public override fun withResultTypeName(value: QName?): Descendants {
        this.resultTypeName = value
        return this
    }

    public open fun withSource(value: Expression?): Descendants {
        this.source = value
        return this
    }

    /**
     * toMutableList copies into a new list, so later changes to the caller's list do not reach
     * this node.
     */
    public override fun withAnnotation(values: List<CqlToElmBase>): Descendants {
        this.annotation = values.toMutableList()
        return this
    }

    public override fun withResultTypeSpecifier(value: TypeSpecifier?): Descendants {
        this.resultTypeSpecifier = value
        return this
    }

    public override fun withSignature(values: List<TypeSpecifier>): Descendants {
        this.signature = values.toMutableList()
        return this
    }

    /**
     * Requires an instance of Descendants, the superclass's equality, and equal sources, where two
     * null sources count as equal.
     */
    public override fun equals(other: Any?): Boolean {
        if (other is Descendants) {
            if (super.equals(other)) {
                if (this.source != other.source) {
                    return false
                }

                return true
            }

            return false
        }
        return false
    }

    /**
     * Combines super.hashCode with the source's hash (0 when null), covering the same fields that
     * equals compares, so equal objects hash alike.
     */
    public override fun hashCode(): Int {
        var result = 0
        result = 31 * result + super.hashCode()
        result = 31 * result + (this.source?.hashCode() ?: 0)
        return result
    }

    public companion object
}
