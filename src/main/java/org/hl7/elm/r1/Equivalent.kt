/*
 * Defines the Equivalent binary expression node: fluent setters that return the node as
 * Equivalent, plus equality and hashing delegated to the base class.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName
import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Equivalent : BinaryExpression() {

  /**
   * Every with-method sets the property and returns this as Equivalent, so chained calls keep the
   * subtype. The list setters store a new mutable copy of the given list.
   */
  override fun withLocalId(value: String?): Equivalent = this.apply {
    localId = value
  }

  override fun withLocator(value: String?): Equivalent = this.apply {
    locator = value
  }

  override fun withResultTypeName(value: QName?): Equivalent = this.apply {
    resultTypeName = value
  }

  override fun withAnnotation(values: List<CqlToElmBase>): Equivalent = this.apply {
    annotation = values.toMutableList()
  }

  override fun withResultTypeSpecifier(value: TypeSpecifier?): Equivalent = this.apply {
    resultTypeSpecifier = value
  }

  override fun withSignature(values: List<TypeSpecifier>): Equivalent = this.apply {
    signature = values.toMutableList()
  }

  override fun withOperand(values: List<Expression>): Equivalent = this.apply {
    operand = values.toMutableList()
  }

  /**
   * Requires other to be an Equivalent, then defers to the base comparison, since this class adds
   * no fields.
   */
  override fun equals(other: Any?): Boolean {
    if (other is Equivalent) {
      if (!super.equals(other)) {
        return false
      }
      return true
    }
    return false
  }

  /**
   * Reuses the base hash, which stays consistent with equals.
   */
  override fun hashCode(): Int {
    return super.hashCode()
  }

  companion object
}
