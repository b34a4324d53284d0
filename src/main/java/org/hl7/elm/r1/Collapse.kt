/*
 * Collapse is a BinaryExpression type that only narrows the fluent setters to return Collapse and
 * adds a type check to equality. Its state, hashing and operand handling all come from the
 * superclass.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Collapse : BinaryExpression() {
    /**
     * Each with-method mutates this instance and returns it for chaining; list variants store a
     * fresh mutable copy of the given values.
     */
    override fun withLocalId(value: String?): Collapse = this.apply { this.localId = value }
    override fun withLocator(value: String?): Collapse = this.apply { this.locator = value }
    override fun withResultTypeName(value: QName?): Collapse = this.apply { this.resultTypeName = value }
    override fun withAnnotation(values: List<CqlToElmBase>): Collapse = this.apply { this.annotation = values.toMutableList() }
    override fun withResultTypeSpecifier(value: TypeSpecifier?): Collapse = this.apply { this.resultTypeSpecifier = value }
    override fun withSignature(values: List<TypeSpecifier>): Collapse = this.apply { this.signature = values.toMutableList() }
    override fun withOperand(values: List<Expression>): Collapse = this.apply { this.operand = values.toMutableList() }

    override fun equals(other: Any?): Boolean {
        // Instances of Collapse subclasses also pass this check; field comparison is left to the
        // superclass.
        if (other is Collapse) {
            if (!super.equals(other)) {
                return false
            }
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        return super.hashCode()
    }

    /**
     * An empty companion gives extension functions a Collapse.Companion receiver to attach to.
     */
    companion object
}
