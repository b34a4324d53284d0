/*
 * Represents a unary ELM expression whose conversion target can be given as a qualified type name,
 * as a type specifier, or as both. Fluent with* methods set one field and return the same
 * instance. equals and hashCode extend the inherited ones with both target fields.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

/**
 * ELM definition for the [CanConvert] operator.
 */
@JsOnlyExport()
public open class CanConvert : UnaryExpression() {
  /**
   * Target as a qualified name. It is independent of toTypeSpecifier, and neither setter clears
   * the other.
   */
  public var toType: QName? = null

  public var toTypeSpecifier: TypeSpecifier? = null

  public fun withToType(value: QName?): CanConvert {
    this.toType = value
    return this
  }

  public override fun withLocalId(value: String?): CanConvert {
    this.localId = value
    return this
  }

  public override fun withLocator(value: String?): CanConvert {
    this.locator = value
    return this
  }

  public override fun withResultTypeName(value: QName?): CanConvert {
    this.resultTypeName = value
    return this
  }

  public fun withToTypeSpecifier(value: TypeSpecifier?): CanConvert {
    this.toTypeSpecifier = value
    return this
  }

  /**
   * Stores a fresh mutable copy of the given list.
   */
  public override fun withAnnotation(values: List<CqlToElmBase>): CanConvert {
    this.annotation = values.toMutableList()
    return this
  }

  public override fun withResultTypeSpecifier(value: TypeSpecifier?): CanConvert {
    this.resultTypeSpecifier = value
    return this
  }

  public override fun withSignature(values: List<TypeSpecifier>): CanConvert {
    this.signature = values.toMutableList()
    return this
  }

  public override fun withOperand(value: Expression?): CanConvert {
    this.operand = value
    return this
  }

  /**
   * Only another CanConvert can be equal. Inherited fields are checked first, then both targets,
   * and either may be null on either side.
   */
  override fun equals(other: Any?): Boolean {
    if (other is CanConvert) {
      if (!super.equals(other))
      return false
      if (this.toType != other.toType)
      return false
      if (this.toTypeSpecifier != other.toTypeSpecifier)
      return false
      return true
    }
    return false
  }

  override fun hashCode(): Int {
    var result: Int = 0
    result = super.hashCode()
    // Kotlin's hashCode() on a nullable value returns 0 for null, so an unset target adds nothing;
    // an inherited hash of 5 with both targets null gives 5 * 31 * 31 = 4805.
    result = result * 31 + this.toType.hashCode()
    result = result * 31 + this.toTypeSpecifier.hashCode()
    return result
  }

  public companion object {

  }
}
