/*
 * Declares CanConvertQuantity as a BinaryExpression subclass that adds no fields of its own. Its
 * with-methods re-declare the inherited fluent setters so that a chain of calls keeps the
 * CanConvertQuantity type. Apart from an added type check, equality and hashing are left to the
 * superclass.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName
import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class CanConvertQuantity : BinaryExpression() {
    override fun withLocalId(value: kotlin.String?): CanConvertQuantity {
        localId = value
        return this;
    }
    override fun withLocator(value: kotlin.String?): CanConvertQuantity {
        locator = value
        return this;
    }
    override fun withResultTypeName(value: QName?): CanConvertQuantity {
        resultTypeName = value
        return this;
    }
    /**
     * The list setters copy the given list into a new mutable list, so later changes to the
     * caller's list do not reach this node.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): CanConvertQuantity {
        annotation = values.toMutableList()
        return this;
    }
    override fun withResultTypeSpecifier(value: TypeSpecifier?): CanConvertQuantity {
        resultTypeSpecifier = value
        return this;
    }
    override fun withSignature(values: List<TypeSpecifier>): CanConvertQuantity {
        signature = values.toMutableList()
        return this;
    }
    override fun withOperand(values: List<Expression>): CanConvertQuantity {
        operand = values.toMutableList()
        return this;
    }
    /**
     * Only another CanConvertQuantity can be equal, so a different BinaryExpression subclass is
     * rejected before super.equals compares the inherited state.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is CanConvertQuantity) {
    			return false;
    		}
        if (!super.equals(other)) {
    			return false;
    		}
        return true;
    }
    override fun hashCode(): Int {
        var result = 0;
        // Since result starts at 0, this equals super.hashCode(), which matches equals adding no
        // fields of its own.
        result = (31 * result) + super.hashCode();
        return result;
    }
    companion object {
    }
}
