/*
 * Defines the ToString unary expression. Its with-setters assign a field and return the same
 * instance typed as ToString, so chained calls keep the subtype. Equality and hashing add no
 * fields of their own beyond the inherited ones.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
public open class ToString : UnaryExpression() {
    override fun withLocalId(value: String?): ToString {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): ToString {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): ToString {
        this.resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): ToString {
        // Copies the list, so later changes to the caller's list do not alter this node.
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): ToString {
        this.resultTypeSpecifier = value
        return this
    }

    /**
     * Stores a copy of the given list, like withAnnotation.
     */
    override fun withSignature(values: List<TypeSpecifier>): ToString {
        this.signature = values.toMutableList()
        return this
    }

    override fun withOperand(value: Expression?): ToString {
        this.operand = value
        return this
    }

    override fun equals(other: Any?): Boolean {
        // Only ToString instances can be equal, and then field comparison is left entirely to the
        // superclass.
        if (other is ToString) {
            if (!super.equals(other)) {
                return false
            }
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        var result = 0
        // Evaluates to super.hashCode(), since 31 * 0 is 0. This keeps it consistent with equals.
        result = 31 * result + super.hashCode()
        return result
    }

    /**
     * The empty companion gives extension functions a ToString.Companion receiver.
     */
    companion object {}
}
