/*
 * GreaterOrEqual is a BinaryExpression that adds no state of its own. Its fluent setters are
 * overridden only so that chained calls keep the GreaterOrEqual type. Equality and hashing defer
 * to the base class once the runtime type check has passed.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class GreaterOrEqual : BinaryExpression() {
    override fun withLocalId(value: String?): GreaterOrEqual {
        localId = value
        return this
    }

    override fun withLocator(value: String?): GreaterOrEqual {
        locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): GreaterOrEqual {
        resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): GreaterOrEqual {
        // A fresh mutable copy is stored, so later changes to the caller's list do not reach this
        // node.
        annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): GreaterOrEqual {
        resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): GreaterOrEqual {
        signature = values.toMutableList()
        return this
    }

    override fun withOperand(values: List<Expression>): GreaterOrEqual {
        operand = values.toMutableList()
        return this
    }

    override fun equals(other: Any?): Boolean {
        // A subclass of GreaterOrEqual also passes this check; super.equals decides the rest.
        if (other !is GreaterOrEqual) {
            return false
        }
        if(!super.equals(other)) {
            return false
        }
        return true
    }
    
    override fun hashCode(): Int {
        var result = 0;
        // This class declares no fields, so reusing the base hash keeps hashCode consistent with
        // equals.
        result = super.hashCode()
        return result;
    }

    /**
     * The empty companion lets functions be declared as extensions on GreaterOrEqual.Companion.
     */
    companion object {}
}
