/*
 * Descendents is an OperatorExpression with one extra operand, source. Its fluent with-setters
 * assign a property and return this, so calls can be chained. Equality and hashing extend the
 * superclass's versions with source.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName
import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
public open class Descendents : OperatorExpression() {
    /**
     * The expression whose descendant elements are returned.
     */
    public var source: Expression? = null

    override public fun withLocalId(value: String?): Descendents {
        this.localId = value
        return this
    }

    override public fun withLocator(value: String?): Descendents {
        this.locator = value
        return this
    }

    override public fun withResultTypeName(value: QName?): Descendents {
        this.resultTypeName = value
        return this
    }

    public fun withSource(value: Expression?): Descendents {
        this.source = value
        return this
    }

    override public fun withAnnotation(values: List<CqlToElmBase>): Descendents {
        // toMutableList makes a new list, so later changes to the caller's list do not reach this
        // object; withSignature does the same.
        this.annotation = values.toMutableList()
        return this
    }

    override public fun withResultTypeSpecifier(value: TypeSpecifier?): Descendents {
        this.resultTypeSpecifier = value
        return this
    }

    override public fun withSignature(values: List<TypeSpecifier>): Descendents {
        this.signature = values.toMutableList()
        return this
    }

    public override fun equals(other: Any?): Boolean {
        if (other is Descendents) {
            // Only another Descendents, or a subclass of it, can be equal, and only if the
            // inherited fields already match.
            if (!super.equals(other)) {
                return false
            }

            if (this.source != other.source) {
                return false
            }

            return true
        }
        return false
    }

    public override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        // For example, a superclass hash of 7 with a null source gives 31 * 7 + 0 = 217.
        result = 31 * result + (this.source?.hashCode() ?: 0)
        return result
    }

    public companion object
}
