/*
 * ToBoolean is a unary expression that adds no fields of its own. Its with* overrides set the
 * inherited property and return this typed as ToBoolean, so chained builder calls keep the
 * subtype. Equality and hashing defer to the superclass once the other object is a ToBoolean.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
public open class ToBoolean : UnaryExpression() {
  public companion object {}
  public override fun withLocalId(`value`: String?): ToBoolean {
    this.localId = value
    return this
  }

  public override fun withLocator(`value`: String?): ToBoolean {
    this.locator = value
    return this
  }

  public override fun withResultTypeName(`value`: QName?): ToBoolean {
    this.resultTypeName = value
    return this
  }

  public override fun withAnnotation(values: List<CqlToElmBase>): ToBoolean {
    // toMutableList makes a new list, so later changes to the caller's list do not reach this
    // node.
    this.annotation = values.toMutableList()
    return this
  }

  public override fun withResultTypeSpecifier(`value`: TypeSpecifier?): ToBoolean {
    this.resultTypeSpecifier = value
    return this
  }

  public override fun withSignature(values: List<TypeSpecifier>): ToBoolean {
    this.signature = values.toMutableList()
    return this
  }

  public override fun withOperand(`value`: Expression?): ToBoolean {
    this.operand = value
    return this
  }

  public override fun equals(other: Any?): Boolean {
    // Only objects that are ToBoolean or one of its subclasses can compare equal, and the
    // superclass comparison then decides.
    if (other is ToBoolean) {
      if (!super.equals(other)) {
        return false
      }
      return true
    }
    return false
  }

  public override fun hashCode(): Int {
    var result = 0
    // The hash is the superclass hash unchanged, which matches equals adding no extra fields.
    result = super.hashCode()
    return result
  }
}
