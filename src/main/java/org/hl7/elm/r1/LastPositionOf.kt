/*
 * Models the ELM LastPositionOf node: two operand expressions, pattern and string, added to the
 * inherited operator-expression fields. Each with-setter assigns its field and returns the same
 * instance for chaining. equals and hashCode extend the inherited versions with the two operands.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class LastPositionOf: OperatorExpression() {

    var pattern: Expression? = null
    var string: Expression? = null

    override fun withLocalId(value: String?): LastPositionOf {
        this.localId = value
        return this
    }
    
    override fun withLocator(value: String?): LastPositionOf {
        this.locator = value
        return this
    }
    
    override fun withResultTypeName(value: QName?): LastPositionOf {
        this.resultTypeName = value
        return this
    }
    
    /**
     * The values are copied into a new mutable list, so the caller's list stays separate from this
     * node.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): LastPositionOf {
        this.annotation = values.toMutableList()
        return this
    }
    
    override fun withResultTypeSpecifier(value: TypeSpecifier?): LastPositionOf {
        this.resultTypeSpecifier = value
        return this
    }
    
    override fun withSignature(values: List<TypeSpecifier>): LastPositionOf {
        this.signature = values.toMutableList()
        return this
    }

    fun withPattern(value: Expression?): LastPositionOf {
        this.pattern = value
        return this
    }
    
    fun withString(value: Expression?): LastPositionOf {
        this.string = value
        return this
    }
    
    /**
     * Anything that is not a LastPositionOf is unequal. Otherwise the inherited fields are checked
     * first, then pattern and string, each through its own equals.
     */
    override fun equals(other: Any?): Boolean {

        if (other is LastPositionOf) {
            
            if (!super.equals(other)) {
                return false
            }

            // properties from 'LastPositionOf'
            if (this.pattern != other.pattern) return false
            if (this.string != other.string) return false

            return true
        }

        return false
    }
    
    /**
     * Uses the same fields as equals, and a null operand contributes 0. With both operands null,
     * the result is 961 times the inherited hash.
     */
    override fun hashCode(): Int {

        // properties from 'LastPositionOf'
        var result = super.hashCode()
        result = 31 * result + (this.pattern?.hashCode() ?: 0)
        result = 31 * result + (this.string?.hashCode() ?: 0)
        return result
    }

    companion object
}
