/*
 * A binary ELM expression node that adds no fields of its own to BinaryExpression. Each fluent
 * with-method sets an inherited field and returns this typed as ConvertQuantity, so a chain of
 * calls keeps the subclass type. Equality and hashing add only a class check on top of the
 * superclass versions.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
public open class ConvertQuantity : BinaryExpression() {
  public override fun withLocalId(value: String?): ConvertQuantity {
    this.localId = value
    return this
  }
  
  public override fun withLocator(value: String?): ConvertQuantity {
    this.locator = value
    return this
  }
  
  public override fun withResultTypeName(value: QName?): ConvertQuantity {
    this.resultTypeName = value
    return this
  }
  
  /**
   * The list is copied with toMutableList, so later changes to the caller's list do not reach this
   * node.
   */
  public override fun withAnnotation(values: List<CqlToElmBase>): ConvertQuantity {
    this.annotation = values.toMutableList()
    return this
  }
  
  public override fun withResultTypeSpecifier(value: TypeSpecifier?): ConvertQuantity {
    this.resultTypeSpecifier = value
    return this
  }
  
  public override fun withSignature(values: List<TypeSpecifier>): ConvertQuantity {
    this.signature = values.toMutableList()
    return this
  }
  
  public override fun withOperand(values: List<Expression>): ConvertQuantity {
    this.operand = values.toMutableList()
    return this
  }
  
  /**
   * An object that is not a ConvertQuantity is never equal, even when its inherited fields match.
   */
  public override fun equals(other: Any?): Boolean {
    when {
      other !is ConvertQuantity -> return false
      !super.equals(other) -> return false
    }
    return true
  }
  
  /**
   * With no fields of its own, the hash is the superclass hash, which stays consistent with
   * equals.
   */
  public override fun hashCode(): Int {
    var result: Int = 0
    result = super.hashCode()
    return result
  }
  
  public companion object
}
