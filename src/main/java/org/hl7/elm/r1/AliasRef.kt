/*
 * Models an expression that refers to a named alias: it extends Expression with one nullable name.
 * The with-methods set a field and return this, typed as AliasRef, so calls can be chained without
 * casts. Equality and hashing build on Expression's and add name.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class AliasRef: org.hl7.elm.r1.Expression()
{
    var name:String? = null
    open fun withName(value:String?): org.hl7.elm.r1.AliasRef {
        this.name = value
        return this
    }

    companion object {}

    override fun hashCode(): Int {
        var result = super.hashCode()
        // Calling hashCode on a null name gives 0 rather than throwing.
        result = 31 * result + name.hashCode()
        return result
    }

    override fun withLocalId(value: String?): org.hl7.elm.r1.AliasRef {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): org.hl7.elm.r1.AliasRef {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): org.hl7.elm.r1.AliasRef {
        this.resultTypeName = value
        return this
    }

    /**
     * The incoming list is copied, so later changes to the caller's list do not reach this object.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): org.hl7.elm.r1.AliasRef {
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: org.hl7.elm.r1.TypeSpecifier?): org.hl7.elm.r1.AliasRef {
        this.resultTypeSpecifier = value
        return this
    }

    override fun equals(other: Any?): Boolean {
        // Only AliasRef instances can be equal. The inherited fields are compared first, then
        // name.
        if (other is org.hl7.elm.r1.AliasRef) {
            if (!super.equals(other)) {
                return false
            }
            if (this.name != other.name) {
                return false
            }

            return true;
        }
        return false;
    }
}
