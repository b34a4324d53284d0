/*
 * Divide is a BinaryExpression with no fields of its own. It overrides each fluent with-setter so
 * chained calls keep the Divide type, and it bases equality on a Divide type check plus the
 * superclass comparison.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName
import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Divide(
) : BinaryExpression() {
	override fun withLocalId(value: String?) = apply{ this.localId = value }
	override fun withLocator(value: String?) = apply{ this.locator = value }
	override fun withResultTypeName(value: QName?) = apply{ this.resultTypeName = value }
	/**
	 * toMutableList copies the caller's list, so later changes to that list do not reach this
	 * instance.
	 */
	override fun withAnnotation(values: List<CqlToElmBase>) = apply{ this.annotation = values.toMutableList() }
	override fun withResultTypeSpecifier(value: TypeSpecifier?) = apply{ this.resultTypeSpecifier = value }
	override fun withSignature(values: List<TypeSpecifier>) = apply{ this.signature = values.toMutableList() }
	override fun withOperand(values: List<Expression>) = apply{ this.operand = values.toMutableList() }

	override fun equals(other: Any?): Boolean {
		// This check makes a Divide unequal to other BinaryExpression subclasses with identical
		// operands, at least when Divide is the receiver.
		if (other !is Divide) {
			return false
		}
		if (!super.equals(other)) {
			return false
		}
		return true
	}

	override fun hashCode(): Int {
		// The hash is the superclass hash, since Divide adds no fields to mix in.
		var result: Int = super.hashCode()
		return result
	}

	companion object {
	}
}
