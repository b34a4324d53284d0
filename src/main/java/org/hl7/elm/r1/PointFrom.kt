/*
 * Defines the PointFrom expression, a UnaryExpression that has no fields of its own. Each
 * with-method overrides the inherited builder so that a chain of calls keeps the PointFrom type
 * while it sets the inherited properties. Equality and hashing depend only on the superclass state
 * and on the runtime type.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
public open class PointFrom() : UnaryExpression() {
    public override fun withLocalId(`value`: String?): PointFrom {
        this.localId = value
        return this
    }

    public override fun withLocator(`value`: String?): PointFrom {
        this.locator = value
        return this
    }

    public override fun withResultTypeName(`value`: QName?): PointFrom {
        this.resultTypeName = value
        return this
    }

    public override fun withAnnotation(`values`: List<CqlToElmBase>): PointFrom {
        // toMutableList copies the argument, so later changes to the caller's list do not reach
        // this node.
        this.annotation = values.toMutableList()
        return this
    }

    public override fun withResultTypeSpecifier(`value`: TypeSpecifier?): PointFrom {
        this.resultTypeSpecifier = value
        return this
    }

    public override fun withSignature(`values`: List<TypeSpecifier>): PointFrom {
        this.signature = values.toMutableList()
        return this
    }

    public override fun withOperand(`value`: Expression?): PointFrom {
        this.operand = value
        return this
    }

    /**
     * Any PointFrom is equal to another PointFrom exactly when the inherited state is equal,
     * because the subclass adds nothing to compare.
     */
    public override fun equals(other: Any?): Boolean {
        if (other is PointFrom) {
            if (!super.equals(other)) {
                return false
            }
            return true
        }
        return false
    }

    /**
     * Returns the superclass hash unchanged, which matches equals.
     */
    public override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        return result
    }

    public companion object {
    }
}
