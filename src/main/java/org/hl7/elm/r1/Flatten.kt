/*
 * Defines a unary expression node that adds no fields. It narrows the return type of the fluent
 * setters and reuses its superclass's equality and hashing.
 */
package org.hl7.elm.r1

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import javax.xml.namespace.QName
import kotlin.collections.List

@JsOnlyExport
public open class Flatten : UnaryExpression() {
    /**
     * Each with method sets one inherited property and returns this same instance, so chained
     * calls keep the Flatten type.
     */
    override fun withLocalId(value: String?): Flatten {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): Flatten {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Flatten {
        this.resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): Flatten {
        // The list is copied, so later changes to the caller's list do not reach this node.
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Flatten {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): Flatten {
        this.signature = values.toMutableList()
        return this
    }

    override fun withOperand(value: Expression?): Flatten {
        this.operand = value
        return this
    }

    /**
     * Only Flatten instances can be equal, and only when the superclass comparison agrees.
     */
    override fun equals(other: Any?): Boolean {
        when (other) {
            
            is Flatten -> {
                if (!super.equals(other)) { 
                    return false
                }
                return true
            }
            
            else -> return false
        }
    }

    override fun hashCode(): Int {
        var result = 0
        // Returning the superclass hash keeps hashCode consistent with equals.
        result = super.hashCode()
        return result
    }

    /**
     * This empty companion is a receiver for functions declared on Flatten.Companion.
     */
    public companion object 
}
