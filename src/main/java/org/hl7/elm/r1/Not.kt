/*
 * Models the logical negation node as a UnaryExpression subclass whose fluent with-methods each
 * set one inherited property and return this typed as Not, so a chain of calls keeps the Not type.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

/**
 * The Not operator returns the logical negation of its argument,
 * as defined by the following truth table:
 *
 * argument	| result
 * ---------|--------
 * true   	| false
 * false  	| true
 * null   	| null
 */
@JsOnlyExport
open class Not : UnaryExpression() {
  override fun withLocalId(value: String?): Not {
    this.localId = value
    return this
  }

  override fun withLocator(value: String?): Not {
    this.locator = value
    return this
  }

  override fun withResultTypeName(value: QName?): Not {
    this.resultTypeName = value
    return this
  }

  override fun withAnnotation(values: List<CqlToElmBase>): Not {
    // toMutableList builds a new list, so later changes to the caller's list do not reach this
    // node.
    this.annotation = values.toMutableList()
    return this
  }

  override fun withResultTypeSpecifier(value: TypeSpecifier?): Not {
    this.resultTypeSpecifier = value
    return this
  }

  override fun withSignature(values: List<TypeSpecifier>): Not {
    this.signature = values.toMutableList()
    return this
  }

  override fun withOperand(value: Expression?): Not {
    this.operand = value
    return this
  }

  /**
   * Not adds no fields of its own, so equality needs only that other is a Not, including any
   * subclass, and that the inherited state matches.
   */
  override fun equals(other: Any?): Boolean {
    if (other is Not) {
      if (!super.equals(other)) {
        return false
      }

      return true
    }

    return false
  }

  override fun hashCode(): Int {
    var result = 0
    // The hash is the superclass hash, which keeps it consistent with equals.
    result = super.hashCode()
    return result
  }

  companion object {
  }
}
