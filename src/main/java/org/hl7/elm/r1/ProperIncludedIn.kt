/*
 * Models the ELM ProperIncludedIn binary operator: the inherited BinaryExpression fields plus an
 * optional DateTimePrecision. The with* methods set a field and return this with the narrower
 * type, so calls can be chained fluently. Equality and hashing extend the inherited versions with
 * precision.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@org.cqframework.cql.shared.JsOnlyExport
open class ProperIncludedIn : BinaryExpression() {

	var precision : DateTimePrecision? = null
		set(value) { field = value }

	/**
	 * Null clears the precision.
	 */
	fun withPrecision(value: DateTimePrecision?): ProperIncludedIn {
	this.precision = value
	return this
	}
	override fun withLocalId(value: String?): ProperIncludedIn {
	this.localId = value
	return this
	}
	override fun withLocator(value: String?): ProperIncludedIn {
	this.locator = value
	return this
	}
	override fun withResultTypeName(value: QName?): ProperIncludedIn {
	this.resultTypeName = value
	return this
	}
	override fun withAnnotation(values: List<CqlToElmBase>): ProperIncludedIn {
	this.annotation = values.toMutableList()
	return this
	}
	override fun withResultTypeSpecifier(value: TypeSpecifier?):
			ProperIncludedIn {
	this.resultTypeSpecifier = value
	return this
	}
	override fun withSignature(values: List<TypeSpecifier>): ProperIncludedIn {
	this.signature = values.toMutableList()
	return this
	}
	override fun withOperand(values: List<Expression>): ProperIncludedIn {
	this.operand = values.toMutableList()
	return this
	}

	override fun equals(other: Any?): Boolean {
		// Instances of subclasses also pass this check. The inherited fields are compared by
		// super.equals, then precision.
		if (other is ProperIncludedIn) {
			if (!super.equals(other)) {
				return false
			}
			if (precision != other.precision) {
				return false
			}
			return true
		}
		return false
	}

	override fun hashCode(): Int {
		var result = 0
		result = super.hashCode()
		// Combines the values as 31 times the inherited hash plus the precision's hash, with 0 for
		// a null precision. For example, an inherited hash of 7 with a null precision gives 217.
		result = 31 * result + (precision?.hashCode() ?: 0)
		return result
	}
	companion object {
	}
}
