/*
 * Floor is a unary ELM expression that declares no fields of its own. Its overrides narrow the
 * return type of the inherited fluent setters to Floor and route equality and hashing to the
 * superclass.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Floor : UnaryExpression() {
    /**
     * Each with method sets one inherited property and returns this, so calls can be chained
     * without losing the Floor type.
     */
    override fun withLocalId(value: String?): Floor {
        this.localId = value
        return this
    }
    override fun withLocator(value: String?): Floor {
        this.locator = value
        return this
    }
    override fun withResultTypeName(value: QName?): Floor {
        this.resultTypeName = value
        return this
    }
    override fun withAnnotation(values: List<CqlToElmBase>): Floor {
        // The incoming list is copied, so later changes to the caller's list do not reach this
        // node.
        this.annotation = values.toMutableList()
        return this
    }
    override fun withResultTypeSpecifier(value: TypeSpecifier?): Floor {
        this.resultTypeSpecifier = value
        return this
    }
    override fun withSignature(values: List<TypeSpecifier>): Floor {
        this.signature = values.toMutableList()
        return this
    }
    override fun withOperand(value: Expression?): Floor {
        this.operand = value
        return this
    }
    override fun equals(other: Any?): Boolean {
        // Rejects objects that are not Floor, then defers to the superclass comparison for the
        // inherited state.
        if (other !is Floor) {
            return false
        }
        if (!super.equals(other)) {
            return false
        }
        return true
    }
    /**
     * Adds nothing to the superclass hash, matching equals, which compares no extra fields.
     */
    override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        return result
    }

    companion object {
    }
}
