/*
 * Declares ExpandValueSet as a UnaryExpression subclass that adds no state of its own. It
 * re-declares each inherited with* setter so that it returns ExpandValueSet, which keeps chained
 * calls typed as the subclass. Equality and hashing add only a type check on top of the superclass
 * logic.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
public open class ExpandValueSet() : UnaryExpression() {

  override fun withLocalId(`value`: String?): ExpandValueSet {
    this.localId = `value`
    return this
  }

  override fun withLocator(`value`: String?): ExpandValueSet {
    this.locator = `value`
    return this
  }

  override fun withResultTypeName(`value`: QName?): ExpandValueSet {
    this.resultTypeName = `value`
    return this
  }

  /**
   * The list is copied with toMutableList, so later changes to the caller's list do not reach this
   * node.
   */
  override fun withAnnotation(`values`: List<CqlToElmBase>): ExpandValueSet {
    this.annotation = values.toMutableList()
    return this
  }

  override fun withResultTypeSpecifier(`value`: TypeSpecifier?): ExpandValueSet {
    this.resultTypeSpecifier = `value`
    return this
  }

  override fun withSignature(`values`: List<TypeSpecifier>): ExpandValueSet {
    this.signature = values.toMutableList()
    return this
  }

  override fun withOperand(`value`: Expression?): ExpandValueSet {
    this.operand = `value`
    return this
  }

  /**
   * The type check makes a plain UnaryExpression unequal to this, even when all inherited fields
   * match.
   */
  public override fun equals(other: Any?): Boolean {
    if (other is ExpandValueSet) {
      if (!super.equals(other)) {
        return false
      }
      return true
    } else {
      return false
    }
  }

  public override fun hashCode(): Int {
    var result: Int = 0
    // Starting from 0, this reduces to super.hashCode(), which stays consistent with equals since
    // no fields are added.
    result = 31 * result + super.hashCode()
    return result
  }

  public companion object
}
