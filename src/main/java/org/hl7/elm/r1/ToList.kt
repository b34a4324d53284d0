/*
 * ToList is a UnaryExpression whose with* overrides each assign one field and return this as
 * ToList, so calls can be chained without casts. Equality and hashing add no fields of their own
 * and defer to the superclass.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class ToList : UnaryExpression() {

	override fun withLocalId(value: String?): ToList {
		this.localId = value
		return this
	}

	override fun withLocator(value: String?): ToList {
		this.locator = value
		return this
	}

	override fun withResultTypeName(value: QName?): ToList {
		this.resultTypeName = value
		return this
	}

	override fun withAnnotation(values: List<CqlToElmBase>): ToList {
		// The given list is copied into a new mutable list, so later changes to the caller's list
		// do not reach this object.
		this.annotation = values.toMutableList()
		return this
	}

	override fun withResultTypeSpecifier(value: TypeSpecifier?): ToList {
		this.resultTypeSpecifier = value
		return this
	}

	override fun withSignature(values: List<TypeSpecifier>): ToList {
		this.signature = values.toMutableList()
		return this
	}

	override fun withOperand(value: Expression?): ToList {
		this.operand = value
		return this
	}

    /**
     * Two objects are equal only if both are ToList and the superclass comparison holds.
     */
    override fun equals(other: Any?): Boolean {
        if (other is ToList) {

            if (!super.equals(other)) {
                return false
            }

            return true
        } else {
            return false
        }
    }

    override fun hashCode(): Int {
        var result = 0

        result = super.hashCode()

        return result
    }

    companion object {
    }
}
