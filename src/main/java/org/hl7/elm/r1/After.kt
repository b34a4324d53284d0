/*
 * Represents the ELM After comparison as a binary expression that also carries an optional
 * date-time precision. Its chainable setters return the node itself, and precision takes part in
 * both equality and hashing.
 */
package org.hl7.elm.r1

import org.cqframework.cql.shared.JsOnlyExport
import kotlin.collections.List

@JsOnlyExport
open class After : org.hl7.elm.r1.BinaryExpression {

  constructor() : super()

  /**
   * Precision at which the two operands are compared.
   */
  var precision: org.hl7.elm.r1.DateTimePrecision? = null

  /**
   * Sets the comparison precision, where null leaves it unspecified, and returns this node for
   * chaining.
   */
  open fun withPrecision(value: org.hl7.elm.r1.DateTimePrecision?) = apply { this.precision = value }

  /**
   * Sets the local identifier of the element.
   */
  override fun withLocalId(value: String?) = apply { this.localId = value }

  override fun withLocator(value: String?) = apply { this.locator = value }

  override fun withResultTypeName(value: javax.xml.namespace.QName?) = apply { this.resultTypeName = value }

  override fun withAnnotation(values: List<org.hl7.cql_annotations.r1.CqlToElmBase>) = apply { this.annotation = values.toMutableList() }

  override fun withResultTypeSpecifier(value: org.hl7.elm.r1.TypeSpecifier?) = apply { this.resultTypeSpecifier = value }

  override fun withSignature(values: List<org.hl7.elm.r1.TypeSpecifier>) = apply { this.signature = values.toMutableList() }

  override fun withOperand(values: List<org.hl7.elm.r1.Expression>) = apply { this.operand = values.toMutableList() }

  /**
   * Two After nodes are equal only when the inherited fields match and their precisions are equal,
   * with both null counting as equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other !is After) return false
    return super.equals(other) &&
        this.precision == other.precision
  }

  /**
   * Mixes precision into the inherited hash with the usual 31 multiplier, and a null precision
   * adds 0, so the result is then 31 times the inherited hash.
   */
  override fun hashCode(): Int {
    var result = super.hashCode()
    result = 31 * result + (this.precision?.hashCode() ?: 0)
    return result
  }

  companion object
}
