/*
 * Defines Matches as a BinaryExpression that adds no state of its own. Each with-method overrides
 * the parent's to assign the field and return this typed as Matches, so fluent chains keep the
 * subtype.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
public class Matches : BinaryExpression() {
  public override fun withLocalId(value: String?): Matches {
    this.localId = value
    return this
  }

  public override fun withLocator(value: String?): Matches {
    this.locator = value
    return this
  }

  public override fun withResultTypeName(value: QName?): Matches {
    this.resultTypeName = value
    return this
  }

  /**
   * The incoming list is copied with toMutableList, so later changes to the caller's list do not
   * reach this node.
   */
  public override fun withAnnotation(values: List<CqlToElmBase>): Matches {
    this.annotation = values.toMutableList()
    return this
  }

  public override fun withResultTypeSpecifier(value: TypeSpecifier?): Matches {
    this.resultTypeSpecifier = value
    return this
  }

  public override fun withSignature(values: List<TypeSpecifier>): Matches {
    this.signature = values.toMutableList()
    return this
  }

  public override fun withOperand(values: List<Expression>): Matches {
    this.operand = values.toMutableList()
    return this
  }

  /**
   * Only the type check is added here; all field comparison is left to BinaryExpression.equals.
   */
  public override fun equals(other: Any?): Boolean {
    return if (other is Matches) {
      if (!super.equals(other))
        return false
      true
    }
    else false
  }

  /**
   * 31 * 0 + h equals h, so the result is the superclass hash, which stays consistent with equals.
   */
  public override fun hashCode(): Int {
    var result = 0
    result = 31 * result + super.hashCode()
    return result
  }

  public companion object
}
