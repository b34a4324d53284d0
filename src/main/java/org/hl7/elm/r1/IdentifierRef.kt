/*
 * IdentifierRef is an expression node that carries a name and an optional libraryName. Its
 * with-methods set one field and return this, so calls can be chained with the IdentifierRef type
 * kept. Equality and hashing extend the superclass's with these two fields.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName
import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
public open class IdentifierRef : Expression() {
  public var name: String? = null

  public var libraryName: String? = null

  public open fun withName(`value`: String?): IdentifierRef {
    this.name = value
    return this
  }

  public open fun withLibraryName(`value`: String?): IdentifierRef {
    this.libraryName = value
    return this
  }

  override fun withLocalId(`value`: String?): IdentifierRef {
    localId = value
    return this
  }

  override fun withLocator(`value`: String?): IdentifierRef {
    locator = value
    return this
  }

  override fun withResultTypeName(`value`: QName?): IdentifierRef {
    resultTypeName = value
    return this
  }

  /**
   * toMutableList copies the argument, so later changes to the caller's list do not reach this
   * node.
   */
  override fun withAnnotation(values: List<CqlToElmBase>): IdentifierRef {
    annotation = values.toMutableList()
    return this
  }

  override fun withResultTypeSpecifier(`value`: TypeSpecifier?): IdentifierRef {
    resultTypeSpecifier = value
    return this
  }

  /**
   * The superclass comparison runs first, then name and libraryName, where two nulls count as
   * equal.
   */
  override fun equals(other: Any?): Boolean = when {
    other !is IdentifierRef -> false
    !super.equals(other) -> false
    name != other.name -> false
    libraryName != other.libraryName -> false
    else -> true
  }

  /**
   * This hashes the same fields that equals compares, with null counting as 0 and each step
   * multiplying by 31, so equal objects get equal hashes.
   */
  override fun hashCode(): Int {
    var result = super.hashCode()
    result = 31 * result + (name?.hashCode() ?: 0)
    result = 31 * result + (libraryName?.hashCode() ?: 0)
    return result
  }

  public companion object
}
