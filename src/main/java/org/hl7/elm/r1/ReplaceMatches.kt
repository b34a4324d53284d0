/*
 * Declares the ternary ELM expression ReplaceMatches, which adds no state of its own. It narrows
 * the inherited fluent setters to return ReplaceMatches, and defers equality and hashing to its
 * parent.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
public open class ReplaceMatches : TernaryExpression() {
  /**
   * Each with-method sets the inherited property and returns this, so calls chain without a cast.
   */
  override fun withLocalId(value: String?): ReplaceMatches {
    this.localId = value
    return this
  }

  override fun withLocator(value: String?): ReplaceMatches {
    this.locator = value
    return this
  }

  override fun withResultTypeName(value: QName?): ReplaceMatches {
    this.resultTypeName = value
    return this
  }

  /**
   * List setters copy the given values into a new mutable list, so later changes to the caller's
   * list are not seen here.
   */
  override fun withAnnotation(values: List<CqlToElmBase>): ReplaceMatches {
    this.annotation = values.toMutableList()
    return this
  }

  override fun withResultTypeSpecifier(value: TypeSpecifier?): ReplaceMatches {
    this.resultTypeSpecifier = value
    return this
  }

  override fun withSignature(values: List<TypeSpecifier>): ReplaceMatches {
    this.signature = values.toMutableList()
    return this
  }

  override fun withOperand(values: List<Expression>): ReplaceMatches {
    this.operand = values.toMutableList()
    return this
  }

  /**
   * Equal only to another ReplaceMatches whose inherited state is equal; hashCode stays consistent
   * with this because no fields are added.
   */
  override fun equals(other: Any?): Boolean {
    return when {
      other !is ReplaceMatches -> false
      !super.equals(other) -> false
      else -> true
    }
  }

  override fun hashCode(): Int {
    return super.hashCode()
  }

  public companion object
}
