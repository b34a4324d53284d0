/*
 * Defines ToInteger as a UnaryExpression whose fluent setters assign a field and return this typed
 * as ToInteger, so chained calls keep the subclass type. Equality and hashing defer to the
 * superclass, with the extra rule that only ToInteger instances can be equal.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class ToInteger : UnaryExpression() {
    /**
     * The empty companion gives extension functions a receiver, as
     * ToDecimal.Companion.fromXmlElement uses for its class.
     */
    companion object {}

    override fun withLocalId(value: String?): ToInteger {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): ToInteger {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): ToInteger {
        this.resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): ToInteger {
        // The list is copied, so later changes to the caller's list do not reach this node.
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): ToInteger {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): ToInteger {
        this.signature = values.toMutableList()
        return this
    }

    override fun withOperand(value: Expression?): ToInteger {
        this.operand = value
        return this
    }

    override fun equals(other: Any?): Boolean {
        // The is-check admits subclasses of ToInteger, but a ToDecimal with the same operand is
        // never equal.
        if (other is ToInteger) {
            return super.equals(other)
        }
        return false
    }

    override fun hashCode(): Int {
        var result = 0
        // With result starting at 0, this equals super.hashCode(), which keeps it consistent with
        // equals.
        result = 31 * result + super.hashCode()
        return result
    }
}
