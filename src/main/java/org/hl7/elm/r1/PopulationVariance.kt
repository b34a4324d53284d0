/*
 * PopulationVariance is an aggregate expression that adds no fields of its own. Its with-methods
 * set an inherited field and return this instance, typed as PopulationVariance, so calls can be
 * chained. Equality and hashing rest on the superclass and on a type check.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
public open class PopulationVariance() : AggregateExpression() {
  public override fun withLocalId(`value`: String?): PopulationVariance {
    localId = value
    return this
  }

  public override fun withLocator(`value`: String?): PopulationVariance {
    locator = value
    return this
  }

  public override fun withResultTypeName(`value`: QName?): PopulationVariance {
    resultTypeName = value
    return this
  }

  public override fun withPath(`value`: String?): PopulationVariance {
    path = value
    return this
  }

  public override fun withAnnotation(`values`: List<CqlToElmBase>): PopulationVariance {
    // toMutableList copies the caller's list, so changing that list afterwards does not change
    // this expression.
    annotation = values.toMutableList()
    return this
  }

  public override fun withResultTypeSpecifier(`value`: TypeSpecifier?): PopulationVariance {
    resultTypeSpecifier = value
    return this
  }

  public override fun withSignature(`values`: List<TypeSpecifier>): PopulationVariance {
    signature = values.toMutableList()
    return this
  }

  public override fun withSource(`value`: Expression?): PopulationVariance {
    source = value
    return this
  }

  public override fun equals(other: Any?): Boolean {
    // A different AggregateExpression subtype is never equal here, even when every inherited field
    // matches. Subclasses of PopulationVariance pass this check.
    if (other is PopulationVariance) {
      if (!super.equals(other))
        return false
    }
    else {
      return false
    }
    return true
  }

  public override fun hashCode(): Int {
    var result = 0
    // With result starting at 0, this equals super.hashCode(). That matches equals, which compares
    // no fields of its own.
    result = 31 * result + super.hashCode()
    return result
  }

  /**
   * The empty companion gives a receiver for extension functions declared on
   * PopulationVariance.Companion.
   */
  public companion object {
  }
}
