package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

/**
 * The NotEqual operator returns true if the arguments are not equal;
 * false if the arguments are equal, and null otherwise.
 * Note as well that if either argument is null, the result will be null.
 */
@JsOnlyExport
open class NotEqual : BinaryExpression() {
  override fun withLocalId(value: String?): NotEqual {
    this.localId = value
    return this
  }

  override fun withLocator(value: String?): NotEqual {
    this.locator = value
    return this
  }

  override fun withResultTypeName(value: QName?): NotEqual {
    this.resultTypeName = value
    return this
  }

  override fun withAnnotation(values: List<CqlToElmBase>): NotEqual {
    // The list is copied, so later changes to the caller's list do not reach this node.
    this.annotation = values.toMutableList()
    return this
  }

  override fun withResultTypeSpecifier(value: TypeSpecifier?): NotEqual {
    this.resultTypeSpecifier = value
    return this
  }

  override fun withSignature(values: List<TypeSpecifier>): NotEqual {
    this.signature = values.toMutableList()
    return this
  }

  override fun withOperand(values: List<Expression>): NotEqual {
    // The operands are copied into a new mutable list. Their order is kept as given.
    this.operand = values.toMutableList()
    return this
  }

  /**
   * NotEqual adds no fields of its own, so equality rests entirely on BinaryExpression's state and
   * the type check.
   */
  override fun equals(other: Any?): Boolean {
    if (other is NotEqual) {
      if (!super.equals(other)) {
        return false
      }

      return true
    }

    return false
  }

  /**
   * This matches super.hashCode so equal nodes keep equal hashes.
   */
  override fun hashCode(): Int {
    var result = 0
    result = super.hashCode()
    return result
  }

  companion object {
  }
}
