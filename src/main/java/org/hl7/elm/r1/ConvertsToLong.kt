/*
 * Defines the ConvertsToLong ELM expression, a UnaryExpression that adds no state of its own. Its
 * with methods each set one inherited property and return this typed as ConvertsToLong, so calls
 * can be chained without casts. Equality and hashing defer to the superclass after a type check.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase

@JsOnlyExport open class ConvertsToLong public constructor() : UnaryExpression() {
  public override fun withLocalId(value: String?): ConvertsToLong {
    this.localId = value
    return this
  }

  public override fun withLocator(value: String?): ConvertsToLong {
    this.locator = value
    return this
  }

  public override fun withResultTypeName(value: QName?): ConvertsToLong {
    this.resultTypeName = value
    return this
  }

  public override fun withAnnotation(values: kotlin.collections.List<CqlToElmBase>):
      ConvertsToLong {
    // Copies the given list, so later changes to the caller's list do not reach this node.
    this.annotation = values.toMutableList()
    return this
  }

  public override fun withResultTypeSpecifier(value: TypeSpecifier?): ConvertsToLong {
    this.resultTypeSpecifier = value
    return this
  }

  public override fun withSignature(values: kotlin.collections.List<TypeSpecifier>):
      ConvertsToLong {
    this.signature = values.toMutableList()
    return this
  }

  public override fun withOperand(value: Expression?): ConvertsToLong {
    this.operand = value
    return this
  }

  public override fun equals(other: Any?): kotlin.Boolean {
    // Only another ConvertsToLong can be equal, and the inherited fields decide the rest because
    // this class adds none.
    if (other is ConvertsToLong) {
      if (!super.equals(other)) return false
      return true
    }
    return false
  }

  public override fun hashCode(): kotlin.Int {
    var result = 0
    // Reuses the superclass hash unchanged, which stays consistent with equals since no fields are
    // added here.
    result = super.hashCode()
    return result
  }

  /**
   * Empty, but lets extension functions be declared on ConvertsToLong.Companion.
   */
  public companion object
}
