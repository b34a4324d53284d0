/*
 * Declares ConvertsToBoolean, a unary expression whose fluent with-methods set one field and
 * return the same instance typed as this class, so chained calls keep the subtype.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName
import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class ConvertsToBoolean : UnaryExpression() {

    override fun withLocalId(value: String?): ConvertsToBoolean = this.also { localId = value }

    override fun withLocator(value: String?): ConvertsToBoolean = this.also { locator = value }

    override fun withResultTypeName(value: QName?): ConvertsToBoolean = this.also { resultTypeName = value }

    override fun withAnnotation(values: List<CqlToElmBase>): ConvertsToBoolean = this.also { annotation = values.toMutableList() }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): ConvertsToBoolean = this.also { resultTypeSpecifier = value }

    override fun withSignature(values: List<TypeSpecifier>): ConvertsToBoolean = this.also { signature = values.toMutableList() }

    override fun withOperand(value: Expression?): ConvertsToBoolean = this.also { operand = value }

    /**
     * Any object that is not a ConvertsToBoolean is unequal, even another UnaryExpression with
     * equal fields. Everything else is decided by the parent class.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            other !is ConvertsToBoolean -> false
            else -> super.equals(other)
        }
    }

    /**
     * This class adds no fields, so the parent's hash stays consistent with equals.
     */
    override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        return result
    }

    /**
     * Gives extension functions such as fromXmlElement a receiver to attach to.
     */
    companion object
}
