/*
 * Extends UnaryExpression without adding fields: its with* setters only narrow the return type to
 * Ln so calls chain, and equality and hashing defer to the inherited versions.
 */
package org.hl7.elm.r1

import org.cqframework.cql.shared.JsOnlyExport
import kotlin.collections.List

@JsOnlyExport
open class Ln: UnaryExpression() {
    
    open override fun withLocalId(value: String?): Ln {
        this.localId = value
        return this
    }
    
    open override fun withLocator(value: String?): Ln {
        this.locator = value
        return this
    }
    
    open override fun withResultTypeName(value: javax.xml.namespace.QName?): Ln {
        this.resultTypeName = value
        return this
    }
    
    open override fun withAnnotation(values: List<org.hl7.cql_annotations.r1.CqlToElmBase>): Ln {
        // Replaces the annotation list with a new mutable copy of the argument, and signature
        // below does the same.
        this.annotation = values.toMutableList()
        return this
    }
    
    open override fun withResultTypeSpecifier(value: org.hl7.elm.r1.TypeSpecifier?): Ln {
        this.resultTypeSpecifier = value
        return this
    }
    
    open override fun withSignature(values: List<org.hl7.elm.r1.TypeSpecifier>): Ln {
        this.signature = values.toMutableList()
        return this
    }
    
    open override fun withOperand(value: org.hl7.elm.r1.Expression?): Ln {
        this.operand = value
        return this
    }

    override fun equals(other: Any?): Boolean {
        return when {
            // Only another Ln can be equal, and only when the inherited comparison also holds.
            other is Ln -> {
                super.equals(other) &&
                        true
            }
            else -> false
        }
    }

    override fun hashCode(): Int {
        var result: Int = 0
        // Because result starts at 0, 31*0 + super.hashCode() is just the inherited hash, so an
        // inherited 42 stays 42.
        result = 31 * result + super.hashCode()
        return result
    }
    
    companion object
}
