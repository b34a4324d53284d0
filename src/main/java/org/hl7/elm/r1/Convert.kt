/*
 * Defines Convert, an expression node with one operand that adds a target type given as a QName,
 * as a type specifier, or as both. Each with-method sets one field and returns this typed as
 * Convert, so calls can be chained without losing the subtype. equals and hashCode extend the
 * inherited versions with the two added fields.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import kotlin.collections.List

/*
Convert the argument expression to the given type.
*/
@JsOnlyExport
open class Convert : UnaryExpression() {
  var toType: QName? = null;

  var toTypeSpecifier: org.hl7.elm.r1.TypeSpecifier? = null;

  // ToType (QName)
  fun withToType(value: QName?): Convert {
    this.toType = value
    return this
  }

  // LocalId (string)
  // ------inherited------
  // Locator (string)
  // ------inherited------
  // ResultTypeName (QName: http://www.w3.org/2001/XMLSchema#QName)
  // ------inherited------
  // ToTypeSpecifier (org.hl7.elm.r1.TypeSpecifier)
  fun withToTypeSpecifier(value: org.hl7.elm.r1.TypeSpecifier?): Convert {
    this.toTypeSpecifier = value
    return this
  }

  // Annotation (org.hl7.cql_annotations.r1.CqlToElmBase)
  // ------inherited------
  // ResultTypeSpecifier (org.hl7.elm.r1.TypeSpecifier)
  // ------inherited------
  // Signature (org.hl7.elm.r1.TypeSpecifier)
  // ------inherited------
  // Operand (org.hl7.elm.r1.Expression)
  // ------inherited------
  override fun withLocalId(value: String?): Convert {
    this.localId = value
    return this
  }
  override fun withLocator(value: String?): Convert {
    this.locator = value
    return this
  }
  override fun withResultTypeName(value: QName?): Convert {
    this.resultTypeName = value
    return this
  }
  /**
   * toMutableList copies, so later changes to the caller's list do not reach this node.
   */
  override fun withAnnotation(values: List<org.hl7.cql_annotations.r1.CqlToElmBase>): Convert {
    this.annotation = values.toMutableList()
    return this
  }
  override fun withResultTypeSpecifier(value: org.hl7.elm.r1.TypeSpecifier?): Convert {
    this.resultTypeSpecifier = value
    return this
  }
  /**
   * Copies the list in the same way as withAnnotation.
   */
  override fun withSignature(values: List<org.hl7.elm.r1.TypeSpecifier>): Convert {
    this.signature = values.toMutableList()
    return this
  }
  override fun withOperand(value: org.hl7.elm.r1.Expression?): Convert {
    this.operand = value
    return this
  }

  /**
   * Inherited fields are compared first, then toType and toTypeSpecifier; any object that is not a
   * Convert is unequal.
   */
  override fun equals(other: Any?): Boolean {
    if (other is Convert) {
      if (!super.equals(other)) {
        return false
      }
      if (toType != other.toType) {
          return false
      }
      if (toTypeSpecifier != other.toTypeSpecifier) {
          return false
      }

      return true
    }

    return false
  }

  /**
   * Each field folds in with the factor 31 starting from the inherited hash; a null field adds 0.
   */
  override fun hashCode(): Int {
    var result = super.hashCode()
    result = 31 * result + (toType?.hashCode() ?: 0)
    result = 31 * result + (toTypeSpecifier?.hashCode() ?: 0)
    return result
  }

  /**
   * The empty companion gives extension functions a Convert.Companion receiver, as
   * ContextDef.Companion is used for fromXmlElement and fromJsonObject.
   */
  companion object
}
