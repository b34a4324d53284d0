/*
 * Defines the Substring expression node: three optional operand expressions sit on top of the
 * fields it inherits from OperatorExpression. Fluent `with` setters change the object in place and
 * return it as Substring, so calls can be chained without casts. Equality and hashing extend the
 * superclass results with the three operands.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Substring() : OperatorExpression() {
    var stringToSub: Expression? = null
    var startIndex: Expression? = null
    var length: Expression? = null
    /**
     * Each override narrows the return type to Substring, so a chain such as
     * `withLocalId(..).withStartIndex(..)` still type-checks.
     */
    override fun withLocalId(value: String?): Substring {
        localId = value
        return this
    }

    override fun withLocator(value: String?): Substring {
        locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Substring {
        resultTypeName = value
        return this
    }

    open fun withStringToSub(value: Expression?): Substring {
        this.stringToSub = value
        return this
    }

    open fun withStartIndex(value: Expression?): Substring {
        this.startIndex = value
        return this
    }

    open fun withLength(value: Expression?): Substring {
        this.length = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): Substring {
        // The list is copied, so later changes to the caller's list do not affect this node.
        annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Substring {
        resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): Substring {
        signature = values.toMutableList()
        return this
    }

    override fun equals(other: Any?): Boolean {
        return when {
            other is Substring -> {
                // The superclass comparison runs first, and the operands are compared only when
                // the inherited fields already match.
                if (!super.equals(other)) return false
                if (this.stringToSub != other.stringToSub) {
                    return false
                }

                if (this.startIndex != other.startIndex) {
                    return false
                }

                if (this.length != other.length) {
                    return false
                }

                true
            }

            else -> false
        }
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // The nullable `hashCode()` extension returns 0 for null. So with all three operands null
        // and a super hash of `h`, the result is `31*(31*(31*h))`.
        result = 31 * result + (this.stringToSub.hashCode())

        result = 31 * result + (this.startIndex.hashCode())

        result = 31 * result + (this.length.hashCode())

        return result
    }

    companion object {}
}
