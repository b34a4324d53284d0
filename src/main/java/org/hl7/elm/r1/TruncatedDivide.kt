/*
 * Declares TruncatedDivide as a BinaryExpression subtype that adds no fields of its own. Each
 * with-method sets an inherited property and returns this typed as TruncatedDivide, so chained
 * calls keep the subtype. Equality and hashing defer to the parent after a type check.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class TruncatedDivide: BinaryExpression() {

    override fun withLocalId(value : String?): TruncatedDivide {
        this.localId = value;
        return this
    }

    override fun withLocator(value : String?): TruncatedDivide {
        this.locator = value;
        return this
    }

    override fun withResultTypeName(value : QName?): TruncatedDivide {
        this.resultTypeName = value;
        return this
    }

    override fun withAnnotation(values : List<CqlToElmBase>): TruncatedDivide {
        // Copies the argument into a new mutable list, so later changes to the caller's list do
        // not reach this node.
        this.annotation = values.toMutableList();
        return this
    }

    override fun withResultTypeSpecifier(value : TypeSpecifier?): TruncatedDivide {
        this.resultTypeSpecifier = value;
        return this
    }

    override fun withSignature(values : List<TypeSpecifier>): TruncatedDivide {
        this.signature = values.toMutableList();
        return this
    }

    override fun withOperand(values : List<Expression>): TruncatedDivide {
        this.operand = values.toMutableList();
        return this
    }

    companion object {

    }

    override fun equals(other: Any?): Boolean {
        // An object that is not a TruncatedDivide never compares equal, even if its inherited
        // fields match.
        if (other !is TruncatedDivide) {
            return false
        }
        if (!super.equals(other)) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result: Int = 0
        // This works out to 31 * 0 + super.hashCode(), the parent's hash, which stays consistent
        // with equals adding no fields.
        result = (31 * result) + super.hashCode()
        return result
    }
}
