/*
 * Models an ELM expression that refers to a parameter by name, optionally qualified by a library
 * name, with chained with-setters and value-based equals and hashCode.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class ParameterRef: Expression()    {
    var name: String? = null
    var libraryName: String? = null

    /**
     * Each with-setter returns this via also, so chaining keeps the ParameterRef type without a
     * declared return type.
     */
    open fun withName(value: String?) = this.also{name = value}

    open fun withLibraryName(value: String?) = this.also{libraryName = value}

    override fun withLocalId(value: String?) = this.also{ localId = value}

    override fun withLocator(value: String?) = this.also{ locator = value}

    override fun withResultTypeName(value: QName?) = this.also{ resultTypeName = value}

    override fun withAnnotation(values: List<CqlToElmBase>) = this.also{ annotation = values.toMutableList()}

    override fun withResultTypeSpecifier(value: TypeSpecifier?) = this.also{ resultTypeSpecifier = value}

    /**
     * Equal only to another ParameterRef whose inherited Expression fields, name and libraryName
     * all match. hashCode folds in the same two fields, so equal refs hash alike.
     */
    override fun equals(other: Any?): Boolean {
        return when(other) {
            is ParameterRef -> {
                if (!super.equals(other)) {
                    return false
                }
                if (name != other.name) {
                    return false
                }
                if (libraryName != other.libraryName) {
                    return false
                }
                return true
            }
            else -> false
        }
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (libraryName?.hashCode() ?: 0)
        return result
    }

    companion object
}
