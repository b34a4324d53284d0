/*
 * Ceiling is a UnaryExpression node with no fields of its own. Its with-setters assign the
 * inherited property and return this, narrowed to Ceiling, so fluent chains keep the subclass
 * type. Equality and hashing combine a type check with the superclass result. The empty companion
 * gives extension functions a Ceiling.Companion receiver, as Case.Companion serves CaseKt.kt.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List


@org.cqframework.cql.shared.JsOnlyExport
open class Ceiling : UnaryExpression() {

    
    override fun withLocalId(value: String?): Ceiling {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): Ceiling {
        this.locator = value
        return this
    }
    
    override fun withResultTypeName(value: QName?): Ceiling {
        this.resultTypeName = value
        return this
    }
    
    override fun withAnnotation(values: List<CqlToElmBase>): Ceiling {
        // toMutableList builds a new list, so later changes to the caller's list do not reach this
        // node.
        this.annotation = values.toMutableList()
        
        return this
    }
    
    override fun withResultTypeSpecifier(value: TypeSpecifier?): Ceiling {
        this.resultTypeSpecifier = value
        
        return this
    }
    
    override fun withSignature(values: List<TypeSpecifier>): Ceiling {
        this.signature = values.toMutableList()
        
        return this
    }

    override fun withOperand(value: Expression?): Ceiling {
        this.operand = value
        
        return this
    }

    
    override fun equals(other: Any?): Boolean {
        // A value is equal only if it is a Ceiling or a subclass and the superclass comparison of
        // the inherited fields passes.
        if (other is Ceiling) {
            if (!super.equals(other)) {
                return false
            }
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        // This reuses the superclass hash because Ceiling adds no fields, which keeps hashCode
        // consistent with equals.
        var result: Int = super.hashCode()
        return result
    }

    companion object {}
}
