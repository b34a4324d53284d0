/*
 * `Aggregate` is an `AggregateExpression` node with two more optional expressions, `iteration` and
 * `initialValue`. Its `with*` methods assign a field and return `this`, typed as `Aggregate`, so
 * builder chains stay on the subtype. Equality and hashing extend the superclass's, with the two
 * new fields added.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Aggregate : AggregateExpression() {
  var iteration: Expression? = null
  var initialValue: Expression? = null

  override fun withLocalId(value: String?): Aggregate { this.localId = value; return this }
  override fun withLocator(value: String?): Aggregate { this.locator = value; return this }
  override fun withResultTypeName(value: QName?): Aggregate { this.resultTypeName = value; return this }
  override fun withPath(value: String?): Aggregate { this.path = value; return this }
  open fun withIteration(value: Expression?): Aggregate { this.iteration = value; return this }
  open fun withInitialValue(value: Expression?): Aggregate { this.initialValue = value; return this }
  /**
   * `toMutableList()` copies the list, so later changes to the caller's list do not reach this
   * node.
   */
  override fun withAnnotation(values: List<CqlToElmBase>): Aggregate { this.annotation = values.toMutableList(); return this }
  override fun withResultTypeSpecifier(value: TypeSpecifier?): Aggregate { this.resultTypeSpecifier = value; return this }
  override fun withSignature(values: List<TypeSpecifier>): Aggregate { this.signature = values.toMutableList(); return this }
  override fun withSource(value: Expression?): Aggregate { this.source = value; return this }
  /**
   * Both objects must be `Aggregate` instances (subclasses included) and equal under the
   * superclass, then match on both new fields.
   */
  override fun equals(other: Any?): Boolean =
    when (other) {
      is Aggregate -> {
        if (!super.equals(other)) false
        else if (iteration != other.iteration) false
        else if (initialValue != other.initialValue) false
        else true
      }
      else -> false
    }

  override fun hashCode(): Int {
    var result = 0
    result = super.hashCode()
    // With both fields null and a superclass hash `h`, the result is `31 * (31 * h)`, which is
    // `961h`.
    result = 31 * result + (iteration?.hashCode() ?: 0)
    result = 31 * result + (initialValue?.hashCode() ?: 0)
    return result
  }

  /**
   * The companion lets extension functions be declared on `Aggregate.Companion`, as `AfterKt.kt`
   * does for `After`.
   */
  companion object { }
}
