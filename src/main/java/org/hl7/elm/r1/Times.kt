/*
 * Declares Times, a BinaryExpression subclass whose fluent with-methods each set one inherited
 * field and return the same object typed as Times, so chained calls keep the subtype. It declares
 * no state of its own, so equality and hashing defer to the superclass.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
public open class Times : BinaryExpression() {
    public override fun withLocalId(value: String?): Times {
        this.localId = value
        return this
    }

    public override fun withLocator(value: String?): Times {
        this.locator = value
        return this
    }

    public override fun withResultTypeName(value: QName?): Times {
        this.resultTypeName = value
        return this
    }

    /**
     * toMutableList copies the input, so later changes to the caller's list do not reach this
     * node.
     */
    public override fun withAnnotation(values: List<CqlToElmBase>): Times {
        this.annotation = values.toMutableList()
        return this
    }

    public override fun withResultTypeSpecifier(value: TypeSpecifier?): Times {
        this.resultTypeSpecifier = value
        return this
    }

    public override fun withSignature(values: List<TypeSpecifier>): Times {
        this.signature = values.toMutableList()
        return this
    }

    public override fun withOperand(values: List<Expression>): Times {
        this.operand = values.toMutableList()
        return this
    }

    public override fun equals(other: Any?): Boolean {
        // The other object must also be a Times, and then only inherited fields are compared,
        // since none are declared here.
        if (other is Times) {
            if (!super.equals(other)) return false
            return true
        }
        return false
    }

    public override fun hashCode(): Int {
        var result: Int = 0
        // 31 * 0 + super.hashCode() equals the superclass hash, which keeps hashing consistent
        // with equals.
        result = 31 * result + super.hashCode()
        return result
    }

    public companion object
}
