/*
 * Defines the Greater expression node with fluent setters for its inherited properties. Each uses
 * apply so it returns the same instance typed as Greater. Equality and hashing use only
 * BinaryExpression's fields plus a type check.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

/**
 * `Greater` is a comparison operator expression with two operands.
 */
@JsOnlyExport()
open class Greater : BinaryExpression() {
  override fun withLocalId(`value`: String?): Greater = apply {
    this.localId = value
  }

  override fun withLocator(`value`: String?): Greater = apply {
    this.locator = value
  }

  override fun withResultTypeName(`value`: QName?): Greater = apply {
    this.resultTypeName = value
  }

  override fun withAnnotation(`values`: List<CqlToElmBase>): Greater = apply {
    this.annotation = values.toMutableList()
  }

  override fun withResultTypeSpecifier(`value`: TypeSpecifier?): Greater = apply {
    this.resultTypeSpecifier = value
  }

  override fun withSignature(`values`: List<TypeSpecifier>): Greater = apply {
    this.signature = values.toMutableList()
  }

  override fun withOperand(`values`: List<Expression>): Greater = apply {
    // Copies into a new mutable list, so the caller's list stays separate from the node.
    this.operand = values.toMutableList()
  }

  /**
   * A BinaryExpression that is not a Greater never equals one here, even with the same operands.
   */
  override fun equals(other: Any?): Boolean {
    if (other is Greater) {
      if (!super.equals(other)) return false
      return true
    }
    return false
  }

  override fun hashCode(): Int {
    var result = 0
    result = super.hashCode()
    return result
  }

  companion object
}
