/*
 * Now is an operator-expression node with no fields of its own, so all of its state is inherited.
 * Its with-methods set an inherited property and return this, so chained calls keep the Now type.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Now : OperatorExpression() {

    override fun withLocalId(value: String?): Now {
        localId = value
        return this
    }

    override fun withLocator(value: String?): Now {
        locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Now {
        resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): Now {
        // toMutableList copies the caller's list, so later changes to that list do not reach this
        // node.
        annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Now {
        resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): Now {
        signature = values.toMutableList()
        return this
    }

    /**
     * Equality needs the other object to be a Now and then rests wholly on the superclass
     * comparison.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Now) {
            if (!super.equals(other)) {
                return false
            }
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        var result: Int = 0
        // The hash is the superclass hash, which stays consistent with equals because Now compares
        // no extra fields.
        result = super.hashCode()
        return result
    }

    public companion object {}
}
