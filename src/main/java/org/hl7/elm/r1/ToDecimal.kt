/*
 * `ToDecimal` is a unary ELM expression that adds no fields of its own. Its fluent `with*` setters
 * override the inherited ones so that they return `ToDecimal` and chained calls keep the concrete
 * type. Equality and hashing defer to the superclass, apart from a type check.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
public open class ToDecimal : UnaryExpression() {
  public override fun withLocalId(value: String?): ToDecimal {
    this.localId = value
    return this
  }

  public override fun withLocator(value: String?): ToDecimal {
    this.locator = value
    return this
  }

  public override fun withResultTypeName(value: QName?): ToDecimal {
    this.resultTypeName = value
    return this
  }

  public override fun withAnnotation(values: List<CqlToElmBase>): ToDecimal {
    // Stores a new mutable copy, so later changes to the caller's list do not reach this node.
    this.annotation = values.toMutableList()
    return this
  }

  public override fun withResultTypeSpecifier(value: TypeSpecifier?): ToDecimal {
    this.resultTypeSpecifier = value
    return this
  }

  public override fun withSignature(values: List<TypeSpecifier>): ToDecimal {
    this.signature = values.toMutableList()
    return this
  }

  public override fun withOperand(value: Expression?): ToDecimal {
    this.operand = value
    return this
  }

  public override fun equals(other: Any?): Boolean {
    // `other` must be a `ToDecimal`; a different `UnaryExpression` subclass with identical fields
    // compares unequal.
    if (other !is ToDecimal) return false
    if (!super.equals(other)) return false
    return true
  }

  public override fun hashCode(): Int {
    var result : Int = 0
    // The result is 31 * 0 + `super.hashCode()`, which is just the superclass hash. That matches
    // `equals`, since this class adds no state.
    result = 31 * result + super.hashCode()
    return result
  }

  public companion object
}
