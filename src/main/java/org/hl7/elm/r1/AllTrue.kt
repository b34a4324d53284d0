/*
 * AllTrue is an aggregate expression that adds no state to AggregateExpression. Each with-method
 * sets an inherited property and returns this same instance typed as AllTrue, so builder chains
 * keep the subtype. Equality and hashing defer to the superclass once the type matches.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
public open class AllTrue : AggregateExpression() {
  override fun withLocalId(value: String?): AllTrue = apply { this.localId = value }

  override fun withLocator(value: String?): AllTrue = apply { this.locator = value }

  override fun withResultTypeName(value: QName?): AllTrue = apply { this.resultTypeName = value }

  override fun withPath(value: String?): AllTrue = apply { this.path = value }

  /**
   * Copies the given list into a new mutable list, so later changes to the caller's list do not
   * reach this node.
   */
  override fun withAnnotation(values: List<CqlToElmBase>): AllTrue = apply { this.annotation =
      values.toMutableList() }

  override fun withResultTypeSpecifier(`value`: TypeSpecifier?): AllTrue = apply { this.resultTypeSpecifier =
      value }

  override fun withSignature(values: List<TypeSpecifier>): AllTrue = apply { this.signature =
      values.toMutableList() }

  override fun withSource(`value`: Expression?): AllTrue = apply { this.source = value }

  /**
   * Requires the other object to be an AllTrue, a subclass included, and then relies on the
   * inherited field comparison.
   */
  override fun equals(other: Any?): Boolean {
    if (other !is AllTrue) {
      return false
    }
    if (!super.equals(other)) {
      return false
    }
    return true
  }

  /**
   * Returns the superclass hash unchanged, which stays consistent with equals because no fields
   * are added here.
   */
  override fun hashCode(): Int {
    var result = 0
    result = super.hashCode()
    return result
  }

  public companion object
}
