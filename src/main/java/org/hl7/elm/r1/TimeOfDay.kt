/*
 * Defines TimeOfDay, an operator expression that adds no fields of its own. It overrides the
 * inherited fluent with-setters so that chained calls keep the TimeOfDay type. It bases equality
 * and hashing on the superclass state alone.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class TimeOfDay : OperatorExpression() {

    companion object {
    }

    override fun withLocalId(value: String?): TimeOfDay {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): TimeOfDay {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): TimeOfDay {
        this.resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): TimeOfDay {
        // toMutableList builds a new list, so later changes to the caller's list do not reach this
        // node.
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): TimeOfDay {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): TimeOfDay {
        this.signature = values.toMutableList()
        return this
    }

    override fun equals(other: Any?): Boolean {
        if (other !is TimeOfDay) return false
        if (!super.equals(other)) return false
        return true
    }

    override fun hashCode(): Int {
        // Starting from 0, the result is 31 * 0 + super.hashCode(), which is just the superclass
        // hash.
        var result = 0
        result = 31 * result + super.hashCode()
        return result
    }

}
