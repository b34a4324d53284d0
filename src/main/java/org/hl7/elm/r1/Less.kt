/*
 * Less is a binary expression node with no fields of its own, and it overrides the parent's
 * with-methods only to narrow their return type to Less, so builder chains keep the subclass type.
 */
package org.hl7.elm.r1

import org.cqframework.cql.shared.JsOnlyExport

@JsOnlyExport   
open class Less: org.hl7.elm.r1.BinaryExpression() {
    /**
     * Each with-method mutates this instance and returns it, rather than producing a copy.
     */
    override fun withLocalId(value: String?): org.hl7.elm.r1.Less {
        this.localId = value
        return this
    }
    
    override fun withLocator(value: String?): org.hl7.elm.r1.Less {
        this.locator = value
        return this
    }
    
    override fun withResultTypeName(value: javax.xml.namespace.QName?): org.hl7.elm.r1.Less {
        this.resultTypeName = value
        return this
    }
    
    override fun withAnnotation(values: kotlin.collections.List<org.hl7.cql_annotations.r1.CqlToElmBase>):
            org.hl7.elm.r1.Less {
        // toMutableList copies the argument, so later changes to the caller's list do not reach
        // this node.
        this.annotation = values.toMutableList()
        return this
    }
    
    override fun withResultTypeSpecifier(value: org.hl7.elm.r1.TypeSpecifier?): org.hl7.elm.r1.Less {
        this.resultTypeSpecifier = value
        return this
    }
    
    override fun withSignature(values: kotlin.collections.List<org.hl7.elm.r1.TypeSpecifier>): org.hl7.elm.r1.Less {
        this.signature = values.toMutableList()
        return this
    }
    
    override fun withOperand(values: kotlin.collections.List<org.hl7.elm.r1.Expression>): org.hl7.elm.r1.Less {
        this.operand = values.toMutableList()
        return this
    }
    
    /**
     * Equality requires the other object to be a Less and then defers to BinaryExpression for the
     * inherited fields.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is org.hl7.elm.r1.Less) {
            return false
        }
        if (!super.equals(other)) {
            return false
        }
        return true
    }
    
    override fun hashCode(): Int {
        var result: Int = 0
        // Since there are no own fields, the hash is the parent's, and the initial zero is
        // overwritten.
        result = super.hashCode()
        return result
    }
    
    
    companion object {
        
    
    }
}
