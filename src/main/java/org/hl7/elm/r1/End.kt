/*
 * End is a concrete unary expression that adds no fields of its own. Its overrides narrow the
 * inherited fluent setters to return End, so chained calls keep the type, and equality defers to
 * the inherited property comparison.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
// Abstract: false
open class End : UnaryExpression {
    constructor() : super()

    override fun withLocalId(value: String?): End {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): End {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): End {
        this.resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): End {
        @Suppress("UNCHECKED_CAST")
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): End {
        this.resultTypeSpecifier = value
        return this
    }

    /**
     * Copies the given list, so the caller's list and this node's signature stay independent.
     */
    override fun withSignature(values: List<TypeSpecifier>): End {
        @Suppress("UNCHECKED_CAST")
        this.signature = values.toMutableList()
        return this
    }

    override fun withOperand(value: Expression?): End {
        this.operand = value
        return this
    }

    override fun equals(other: Any?): Boolean {
        // Returns false for any object that is not an End, even one whose inherited properties
        // match.
        if (other is End) {
            if (!super.equals(other)) {
                return false
            }
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        var result = 0
        // The result equals super.hashCode(), which keeps it consistent with equals.
        result = (31 * result) + super.hashCode()
        return result
    }

    companion object 
}
