/*
 * StdDev is an aggregate expression node whose fluent with* setters return StdDev, so chained
 * calls keep the subtype. Equality and hashing add nothing beyond AggregateExpression.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

/**
 * The StdDev operator returns the statistical standard deviation of the set of numeric values in its source argument.
 */
@JsOnlyExport
open class StdDev() : AggregateExpression() {
  override fun withLocalId(value: String?): StdDev = apply { this.localId  = value }

  override fun withLocator(value: String?): StdDev = apply { this.locator  = value }

  override fun withResultTypeName(value: QName?): StdDev = apply { this.resultTypeName  = value }

  override fun withPath(value: String?): StdDev = apply { this.path  = value }

  /**
   * toMutableList creates a new list, so later changes to the caller's list do not reach this
   * node.
   */
  override fun withAnnotation(values: List<CqlToElmBase>): StdDev = apply { this.annotation = values.toMutableList() }

  override fun withResultTypeSpecifier(value: TypeSpecifier?): StdDev = apply { this.resultTypeSpecifier  = value }

  override fun withSignature(values: List<TypeSpecifier>): StdDev = apply { this.signature = values.toMutableList() }

  override fun withSource(value: Expression?): StdDev = apply { this.source  = value }

  /**
   * Another object is equal only if it is a StdDev and the superclass comparison holds. StdDev
   * declares no fields of its own to compare.
   */
  override fun equals(other: Any?): Boolean {
    if (other is StdDev) {
      if (!super.equals(other)) return false
      return true
    }
    return false
  }
  override fun hashCode(): Int {
    var result = 0
    // The hash is exactly the superclass hash, which stays consistent with equals because no
    // fields are added.
    result = super.hashCode()
    return result
  }
/**
 * The empty companion object allows functions to be declared as extensions on StdDev.Companion.
 */
companion object
}
