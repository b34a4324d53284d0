/*
 * Declares the ConvertsToTime expression node, which adds no fields to UnaryExpression. Its
 * with-setter overrides only narrow the return type so chained calls keep ConvertsToTime, and
 * equality defers to the inherited fields.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName
import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class ConvertsToTime : UnaryExpression() {
    public override fun withLocalId(value: String?): ConvertsToTime {
        this.localId = value
        return this
    }

    public override fun withLocator(value: String?): ConvertsToTime {
        this.locator = value
        return this
    }

    public override fun withResultTypeName(value: QName?): ConvertsToTime {
        this.resultTypeName = value
        return this
    }

    /**
     * Stores a fresh mutable copy of values, so later changes to the caller's list do not reach
     * this node.
     */
    public override fun withAnnotation(values: List<CqlToElmBase>): ConvertsToTime {
        this.annotation = values.toMutableList()
        return this
    }

    public override fun withResultTypeSpecifier(value: TypeSpecifier?): ConvertsToTime {
        this.resultTypeSpecifier = value
        return this
    }

    public override fun withSignature(values: List<TypeSpecifier>): ConvertsToTime {
        this.signature = values.toMutableList()
        return this
    }

    public override fun withOperand(value: Expression?): ConvertsToTime {
        this.operand = value
        return this
    }

    /**
     * Requires the other object to be a ConvertsToTime too, then compares only what the superclass
     * compares; hashCode below matches this by returning the superclass hash unchanged.
     */
    override fun equals(other: Any?): Boolean {
        if (other is ConvertsToTime) {
            if (!super.equals(other)) {
                return false
            }
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        return result
    }

    public companion object
}
