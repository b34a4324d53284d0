/*
 * Declares TimezoneFrom as a UnaryExpression subtype with no fields of its own. Its overridden
 * with* setters assign the inherited field and return this as TimezoneFrom, so a chain of calls
 * keeps the subtype. Equality and hashing defer to the superclass, adding only a type check.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class TimezoneFrom : UnaryExpression() {
    override fun withLocalId(value: String?): TimezoneFrom {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): TimezoneFrom {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): TimezoneFrom {
        this.resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): TimezoneFrom {
        // The incoming list is copied into a new mutable list rather than stored directly.
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): TimezoneFrom {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): TimezoneFrom {
        this.signature = values.toMutableList()
        return this
    }

    override fun withOperand(value: Expression?): TimezoneFrom {
        this.operand = value
        return this
    }


    override fun equals(other: Any?): Boolean {
        // An object of a different class never equals this one, even when super.equals would
        // accept it.
        if (other is TimezoneFrom) {
            if (!super.equals(other)) {
                return false
            }
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        var result: Int = 0
        // Starting from 0, the result is 31*0 + super.hashCode(), which is just the superclass
        // hash.
        result = 31 * result + super.hashCode()
        return result
    }
    companion object {
    }
}
