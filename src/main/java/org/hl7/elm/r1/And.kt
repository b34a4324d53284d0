/*
 * And adds no fields to BinaryExpression. It overrides each fluent with-setter to return And, so
 * chained calls keep the subtype. Equality and hashing come from the parent, plus a check that the
 * other object is an And.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class And : org.hl7.elm.r1.BinaryExpression() {
  override fun withLocalId(value: String?): And {
    this.localId = value
    return this
  }
  override fun withLocator(value: String?): And {
    this.locator = value
    return this
  }
  override fun withResultTypeName(value: QName?): And {
    this.resultTypeName = value
    return this
  }
  override fun withAnnotation(values: List<CqlToElmBase>): And {
    // toMutableList builds a new list, so later changes to the caller's list do not reach this
    // node.
    this.annotation = values.toMutableList()
    return this
  }
  override fun withResultTypeSpecifier(value: TypeSpecifier?): And {
    this.resultTypeSpecifier = value
    return this
  }
  override fun withSignature(values: List<TypeSpecifier>): And {
    this.signature = values.toMutableList()
    return this
  }
  override fun withOperand(values: List<Expression>): And {
    this.operand = values.toMutableList()
    return this
  }
  override fun equals(other: Any?): Boolean {
    // Any And subclass passes this check, and the fields are then compared by
    // BinaryExpression.equals.
    if (other is And) {
      if (!super.equals(other)) {
        return false
      }
      return true
    }
    return false
  }
  override fun hashCode(): Int {
    var result = 0
    result = super.hashCode()
    return result
  }
  /**
   * This gives extension functions such as fromXmlElement a receiver like And.Companion.
   */
  companion object
}
