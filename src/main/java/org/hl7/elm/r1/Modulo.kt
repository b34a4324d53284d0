/*
 * Models an ELM binary expression that adds no fields. Its fluent with* overrides set one
 * inherited field on this instance and return it typed as Modulo, and equality and hashing defer
 * entirely to the inherited fields.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Modulo: BinaryExpression() {
  override fun withLocalId(value: String?): Modulo {
    this.localId = value
    return this
  }

  override fun withLocator(value: String?): Modulo {
    this.locator = value
    return this
  }

  override fun withResultTypeName(value: QName?): Modulo {
    this.resultTypeName = value
    return this
  }

  override fun withAnnotation(values: List<CqlToElmBase>): Modulo {
    this.annotation = values.toMutableList()
    return this
  }

  override fun withResultTypeSpecifier(value: TypeSpecifier?): Modulo {
    this.resultTypeSpecifier = value
    return this
  }

  override fun withSignature(values: List<TypeSpecifier>): Modulo {
    this.signature = values.toMutableList()
    return this
  }

  /**
   * The operand list is copied into a new mutable list.
   */
  override fun withOperand(values: List<Expression>): Modulo {
    this.operand = values.toMutableList()
    return this
  }

  override fun equals(other: Any?): Boolean {
    if (other is Modulo) {
      if (!super.equals(other)) return false
        return true
    }

    return false
  }

  /**
   * 31 * 0 + super.hashCode() equals the inherited hash, so Modulos that are equal also hash
   * alike.
   */
  override fun hashCode(): Int {
    var result = 0
    result = 31 * result + super.hashCode()

    return result
  }

  companion object;
}
