/*
 * Represents a single-operand ELM expression node with no fields of its own. Its fluent setters
 * assign an inherited property and return this typed as Size, so chained calls keep the subtype.
 */
package org.hl7.elm.r1

import org.cqframework.cql.shared.JsOnlyExport
import kotlin.collections.List

@JsOnlyExport
open class Size : UnaryExpression() {
    override fun withLocalId(value: kotlin.String?): Size {
        this.localId = value
        return this;
    }

    override fun withLocator(value: kotlin.String?): Size {
        this.locator = value
        return this;
    }

    override fun withResultTypeName(value: javax.xml.namespace.QName?): Size {
        this.resultTypeName = value
        return this;
    }

    override fun withAnnotation(values: List<org.hl7.cql_annotations.r1.CqlToElmBase>): Size {
        this.annotation = values.toMutableList()
        return this;
    }

    override fun withResultTypeSpecifier(value: org.hl7.elm.r1.TypeSpecifier?): Size {
        this.resultTypeSpecifier = value
        return this;
    }

    /**
     * toMutableList stores a new list, so later changes to the argument do not affect this node.
     */
    override fun withSignature(values: List<org.hl7.elm.r1.TypeSpecifier>): Size {
        this.signature = values.toMutableList()
        return this;
    }

    override fun withOperand(value: org.hl7.elm.r1.Expression?): Size {
        this.operand = value
        return this;
    }

    /**
     * Equal only to another Size whose inherited fields also compare equal.
     */
    override
    fun equals(other: Any?): Boolean {
        if (other !is Size)
            return false

        if (!super.equals(other))
            return false

        return true
    }

    override
    /**
     * Uses the superclass hash unchanged, which stays consistent with equals since Size adds no
     * fields.
     */
    fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        return result
    }

    companion object {        
    }

}
