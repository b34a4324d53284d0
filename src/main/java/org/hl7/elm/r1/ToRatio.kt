/*
 * Represents the ELM operator that converts its operand to a Ratio, adding no fields of its own to
 * UnaryExpression. Each fluent with* setter is overridden to return ToRatio so that chained calls
 * keep the concrete type. Equality and hashing defer to the inherited state, with an extra class
 * check.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

/**
 * Converts the operand to a Ratio value.
 */
@JsOnlyExport
open class ToRatio : UnaryExpression() {
  /**
   * The empty companion gives a receiver for companion extension functions such as fromXmlElement
   * and fromJsonObject.
   */
  companion object;

  override fun withLocalId(value: String?): ToRatio {
      this.localId = value
      return this
  }

  override fun withLocator(value: String?): ToRatio {
      this.locator = value
      return this
  }

  override fun withResultTypeName(value: QName?): ToRatio {
      this.resultTypeName = value
      return this
  }

  override fun withAnnotation(values: List<CqlToElmBase>): ToRatio {
      // toMutableList builds a new list, so later changes to the caller's list do not reach this
      // node.
      this.annotation = values.toMutableList()
      return this
  }

  override fun withResultTypeSpecifier(value: TypeSpecifier?): ToRatio {
      this.resultTypeSpecifier = value
      return this
  }

  override fun withSignature(values: List<TypeSpecifier>): ToRatio {
      this.signature = values.toMutableList()
      return this
  }

  override fun withOperand(value: Expression?): ToRatio {
      this.operand = value
      return this
  }

  /**
   * Equal only to another ToRatio whose inherited fields are equal, so an instance of a different
   * UnaryExpression subclass with the same operand is not equal.
   */
  override fun equals(other: Any?): Boolean {
      if (other is ToRatio) {
          if (!super.equals(other)) {
              return false
          }

          return true
      }
      return false
  }

  override fun hashCode(): Int {
      var result = 0
      // With result starting at 0 this is just super.hashCode(), which keeps it consistent with
      // equals.
      result = 31 * result + super.hashCode()
      return result
  }
}
