/*
 * Models a comparison node that adds an optional date-time precision to the binary expression it
 * extends. Its with-setters assign one field and return the same SameAs so calls can be chained.
 * Equality and hashing extend the inherited versions with precision.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
public open class SameAs() : BinaryExpression() {
    /**
     * Null means no precision was set, and it then contributes 0 to the hash.
     */
    public var precision: DateTimePrecision? = null

    public open fun withPrecision(value: DateTimePrecision?): SameAs {
        this.precision = value
        return this
    }

    override fun withLocalId(`value`: String?): SameAs {
        localId = `value`
        return this
    }

    override fun withLocator(`value`: String?): SameAs {
        locator = `value`
        return this
    }

    override fun withResultTypeName(`value`: QName?): SameAs {
        resultTypeName = `value`
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): SameAs {
        annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(`value`: TypeSpecifier?): SameAs {
        resultTypeSpecifier = `value`
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): SameAs {
        signature = values.toMutableList()
        return this
    }

    /**
     * Replaces the operand list with a new mutable copy of the given values, so later changes to
     * the caller's list do not affect this node.
     */
    override fun withOperand(values: List<Expression>): SameAs {
        operand = values.toMutableList()
        return this
    }

    /**
     * Any object that is not a SameAs is unequal. Otherwise the inherited fields are checked
     * through super.equals first, and then precision is compared.
     */
    override fun equals(other: Any?): Boolean {
        if (other is SameAs) {
            if (!super.equals(other)) {
                return false
            }
            if (this.precision != other.precision) {
                return false
            }
            return true
        }
        return false
    }

    /**
     * Starts from the inherited hash and folds in precision with multiplier 31. For example, an
     * inherited hash of 1 with null precision gives 31 * 1 + 0 = 31.
     */
    override fun hashCode(): Int {
        var digest: Int = 0
        digest = super.hashCode()
        digest = 31 * digest + (precision?.hashCode() ?: 0)
        return digest
    }

    public companion object
}
