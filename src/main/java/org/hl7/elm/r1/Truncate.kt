/*
 * Defines the Truncate ELM node, a UnaryExpression that adds no fields of its own. Each
 * with-method sets one inherited field and returns this, so calls can be chained without losing
 * the Truncate type.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Truncate() : UnaryExpression() {
  companion object {}
  open override fun withLocalId(value: String?) : Truncate {
    this.localId = value
    return this
  }

  open override fun withLocator(value: String?) : Truncate {
    this.locator = value
    return this
  }

  open override fun withResultTypeName(value: QName?) : Truncate {
    this.resultTypeName = value
    return this
  }

  open override fun withAnnotation(values: List<CqlToElmBase>) : Truncate {
    // toMutableList copies the given list, so later changes to the caller's list don't reach this
    // node.
    this.annotation = values.toMutableList()
    return this
  }

  open override fun withResultTypeSpecifier(value: TypeSpecifier?) : Truncate {
    this.resultTypeSpecifier = value
    return this
  }

  open override fun withSignature(values: List<TypeSpecifier>) : Truncate {
    this.signature = values.toMutableList()
    return this
  }

  open override fun withOperand(value: Expression?) : Truncate {
    this.operand = value
    return this
  }

  /**
   * Since no fields are added here, equality reduces to the type check plus the inherited
   * comparison.
   */
  override fun equals(other: Any?) : Boolean {
    if (other is Truncate) {
      if (!super.equals(other)) {
        return false
      }
      return true
    }
    return false
  }

  override fun hashCode() : Int {
    var result = 0
    // With result starting at 0, this equals 31 * 0 + super.hashCode(), which is just the
    // inherited hash, so it stays consistent with equals.
    result = (31 * result) + super.hashCode()
    return result
  }
}
