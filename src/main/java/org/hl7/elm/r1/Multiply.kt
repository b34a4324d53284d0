/*
 * Multiply is a binary expression node. Its with* setters assign the field and return the same
 * instance typed as Multiply, so calls can be chained. Equality and hashing come entirely from the
 * superclass, with the added rule that the other object must be a Multiply.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
public open class Multiply() : BinaryExpression() {
  public companion object {}

  override fun withLocalId(`value`: String?): Multiply {
    this.localId = `value`
    return this
  }

  override fun withLocator(`value`: String?): Multiply {
    this.locator = `value`
    return this
  }

  override fun withResultTypeName(`value`: QName?): Multiply {
    this.resultTypeName = `value`
    return this
  }

  override fun withAnnotation(`values`: List<CqlToElmBase>): Multiply {
    // toMutableList builds a new list, so later changes to the caller's list do not reach this
    // node.
    this.annotation = `values`.toMutableList()
    return this
  }

  override fun withResultTypeSpecifier(`value`: TypeSpecifier?): Multiply {
    this.resultTypeSpecifier = `value`
    return this
  }

  override fun withSignature(`values`: List<TypeSpecifier>): Multiply {
    this.signature = `values`.toMutableList()
    return this
  }

  override fun withOperand(`values`: List<Expression>): Multiply {
    this.operand = `values`.toMutableList()
    return this
  }

  /**
   * Multiply adds no fields of its own. Two objects are equal only when the other is a Multiply
   * (or a subclass) and the superclass comparison succeeds.
   */
  public override fun equals(other: Any?): Boolean {
    if(other is Multiply) {
      if(!super.equals(other)) {
        return false
      }
      return true
    }
    return false
  }

  public override fun hashCode(): Int {
    var result = 0
    // Since result starts at 0, 31 * 0 adds nothing and this is just super.hashCode().
    result = 31 * result + super.hashCode()
    return result
  }
}
