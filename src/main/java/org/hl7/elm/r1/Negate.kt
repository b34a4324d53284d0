/*
 * Models a unary negation expression. Its fluent setters assign one field and return the same
 * instance, typed as Negate so that chained calls keep the subtype.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Negate : UnaryExpression() {
  open override fun withLocalId(value: String?): Negate {
    this.localId = value
    return this
  }

  open override fun withLocator(value: String?): Negate {
    this.locator = value
    return this
  }

  open override fun withResultTypeName(value: QName?): Negate {
    this.resultTypeName = value
    return this
  }

  open override fun withAnnotation(values: List<CqlToElmBase>): Negate {
    // Copies the given list into a new mutable list, so later changes to the caller's list do not
    // reach this node.
    this.annotation = values.toMutableList()
    return this
  }

  open override fun withResultTypeSpecifier(value: TypeSpecifier?): Negate {
    this.resultTypeSpecifier = value
    return this
  }

  open override fun withSignature(values: List<TypeSpecifier>): Negate {
    this.signature = values.toMutableList()
    return this
  }

  open override fun withOperand(value: Expression?): Negate {
    this.operand = value
    return this
  }

  /**
   * Negate adds no fields of its own, so equality is this type check plus the inherited
   * comparison. A Negate never equals an object that is not a Negate.
   */
  override fun equals(other: Any?): Boolean {
    if (other !is Negate) return false

    if (!super.equals(other)) return false

    return true
  }

  override fun hashCode(): Int {
    // Starting from 0, the result equals super.hashCode(), which matches equals relying only on
    // inherited fields.
    var result = 0
    result = 31 * result + super.hashCode()
    return result
  }

  companion object
}
