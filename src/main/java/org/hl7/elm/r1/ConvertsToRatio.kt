/*
 * Defines the ConvertsToRatio expression node. It is a unary expression that adds no fields of its
 * own and only narrows the return type of the inherited fluent setters.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
public open class ConvertsToRatio : UnaryExpression() {
  /**
   * Each with method sets one inherited field and returns this, so calls can be chained while
   * keeping the ConvertsToRatio type.
   */
  override fun withLocalId(value: String?): ConvertsToRatio {
    this.localId = value
    return this
  }

  override fun withLocator(value: String?): ConvertsToRatio {
    this.locator = value
    return this
  }

  override fun withResultTypeName(value: QName?): ConvertsToRatio {
    this.resultTypeName = value
    return this
  }

  override fun withAnnotation(values: List<CqlToElmBase>): ConvertsToRatio {
    // The list is copied, so later changes to the caller's list do not reach this node.
    this.annotation = values.toMutableList()
    return this
  }

  override fun withResultTypeSpecifier(value: TypeSpecifier?): ConvertsToRatio {
    this.resultTypeSpecifier = value
    return this
  }

  override fun withSignature(values: List<TypeSpecifier>): ConvertsToRatio {
    this.signature = values.toMutableList()
    return this
  }

  override fun withOperand(value: Expression?): ConvertsToRatio {
    this.operand = value
    return this
  }

  /**
   * Equality rests on the superclass fields alone, but only against another ConvertsToRatio.
   */
  public override fun equals(other: Any?): Boolean {
    if (other is ConvertsToRatio) {
      if (!super.equals(other)) return false
      return true
    }
    return false
  }

  public override fun hashCode(): Int {
    var result = 0
    // Starting from 0, this yields 31 times super.hashCode().
    result = 31 * result + super.hashCode()
    return result
  }

  public companion object {}
}
