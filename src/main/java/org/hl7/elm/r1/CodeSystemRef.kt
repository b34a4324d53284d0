/*
 * Models an expression that refers to a code system by name, with an optional library name. Each
 * with-method sets one field and returns the same instance, so calls can be chained. Equality and
 * hashing extend the Expression base comparison with the two name fields.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
public open class CodeSystemRef() : Expression() {
  public var name: String? = null

  public var libraryName: String? = null

  public fun withName(`value`: String?): CodeSystemRef {
    this.name = `value`
    return this
  }

  public fun withLibraryName(`value`: String?): CodeSystemRef {
    this.libraryName = `value`
    return this
  }

  public override fun withLocalId(`value`: String?): CodeSystemRef {
    this.localId = `value`
    return this
  }

  public override fun withLocator(`value`: String?): CodeSystemRef {
    this.locator = `value`
    return this
  }

  public override fun withResultTypeName(`value`: QName?): CodeSystemRef {
    this.resultTypeName = `value`
    return this
  }

  /**
   * toMutableList makes a new list, so later changes to the caller's list do not reach this
   * instance.
   */
  public override fun withAnnotation(`value`: List<out CqlToElmBase>): CodeSystemRef {
    this.annotation = `value`.toMutableList()
    return this
  }

  public override fun withResultTypeSpecifier(`value`: TypeSpecifier?): CodeSystemRef {
    this.resultTypeSpecifier = `value`
    return this
  }

  public override fun equals(other: Any?): Boolean {
    if (other !is CodeSystemRef) return false
    // The base comparison covers the inherited fields; only the two names are checked here.
    if (!super.equals(other)) return false
    if (name != other.name) return false
    if (libraryName != other.libraryName) return false
    return true
  }

  /**
   * Each null name contributes 0, and equal objects produce equal results because both methods use
   * the same fields.
   */
  public override fun hashCode(): Int {
    var result = super.hashCode()
    result = 31 * result + (name?.hashCode() ?: 0)
    result = 31 * result + (libraryName?.hashCode() ?: 0)
    return result
  }

  /**
   * The empty companion lets functions be declared as extensions on CodeSystemRef itself.
   */
  public companion object
}
