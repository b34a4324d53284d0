/*
 * Ends is a binary ELM expression node that adds an optional date-time precision to the operands
 * and metadata it inherits. Each with-method sets one field and returns the same instance, so
 * calls can be chained. Equality and hash combine the parent's result with precision.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
public open class Ends : BinaryExpression() {
  /**
   * Null means no precision was given, and the serializers then write no precision attribute or
   * key.
   */
  public var precision: DateTimePrecision? = null

  public open fun withPrecision(`value`: DateTimePrecision?): Ends {
    this.precision = value
    return this
  }

  public override fun withLocalId(`value`: String?): Ends {
    this.localId = value
    return this
  }

  public override fun withLocator(`value`: String?): Ends {
    this.locator = value
    return this
  }

  public override fun withResultTypeName(`value`: QName?): Ends {
    this.resultTypeName = value
    return this
  }

  public override fun withAnnotation(values: List<CqlToElmBase>): Ends {
    this.annotation = values.toMutableList()
    return this
  }

  public override fun withResultTypeSpecifier(`value`: TypeSpecifier?): Ends {
    this.resultTypeSpecifier = value
    return this
  }

  public override fun withSignature(values: List<TypeSpecifier>): Ends {
    this.signature = values.toMutableList()
    return this
  }

  public override fun withOperand(values: List<Expression>): Ends {
    this.operand = values.toMutableList()
    return this
  }

  /**
   * Any argument that is not an Ends gives false, and precision is compared only after the
   * parent's fields match.
   */
  public override fun equals(other: Any?): Boolean {
    if (other !is Ends) return false
    if (!super.equals(other)) return false
    if (this.precision != other.precision) return false
    return true
  }

  public override fun hashCode(): Int {
    var result = super.hashCode()
    result = 31 * result + (precision?.hashCode() ?: 0)
    return result
  }

  public companion object {}
}
