/*
 * Declares StartsWith, a binary expression that adds no fields of its own. Its fluent with methods
 * narrow the return type so chained calls stay typed as StartsWith, and equality defers to the
 * superclass after a type check.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class StartsWith(): BinaryExpression() {
    override fun withLocalId(value: String?): StartsWith {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): StartsWith {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): StartsWith {
        this.resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): StartsWith {
        // Copies the given list into a new mutable one, so later changes to the caller's list do
        // not reach this node.
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): StartsWith {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): StartsWith {
        this.signature = values.toMutableList()
        return this
    }

    override fun withOperand(values: List<Expression>): StartsWith {
        this.operand = values.toMutableList()
        return this
    }

    override fun equals(other: Any?): Boolean {
        when (other) {
            is StartsWith -> {
                if (!super.equals(other)) return false
                return true
            }
            else -> return false
        }
    }

    override fun hashCode(): Int  {
        var result = 0
        // Because result starts at 0, this equals super.hashCode(), which matches equals adding no
        // fields of its own.
        result = 31 * result + super.hashCode()
        return result
    }

    companion object {
    }
}
