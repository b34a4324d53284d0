package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

/**
 * Determines if any codes in an incoming list are present in the code system.
Evaluates as true if the result of evaluating the argument is a list that contains any of the
codes in a code system. Evaluates as false otherwise.
Equivalent to exists( [codeSystem id] ).
If the specified code system cannot be resolved to a valid code system reference, a run-time
error is thrown.
 */
@JsOnlyExport
open class AnyInCodeSystem : OperatorExpression() {
    /**
     * Nothing here requires any of these three fields. equals compares null like any other value.
     */
    var codes: Expression? = null
    var codesystem: CodeSystemRef? = null
    var codesystemExpression: Expression? = null
    /**
     * Each with method returns the narrower type, so chained calls stay typed as AnyInCodeSystem.
     */
    override fun withLocalId(value: String?): AnyInCodeSystem {
        localId = value
        return this
    }
    override fun withLocator(value: String?): AnyInCodeSystem {
        locator = value
        return this
    }
    override fun withResultTypeName(value: QName?): AnyInCodeSystem {
        resultTypeName = value
        return this
    }
    fun withCodes(value: Expression?): AnyInCodeSystem {
        codes = value
        return this
    }
    fun withCodesystem(value: CodeSystemRef?): AnyInCodeSystem {
        codesystem = value
        return this
    }
    fun withCodesystemExpression(value: Expression?): AnyInCodeSystem {
        codesystemExpression = value
        return this
    }
    override fun withAnnotation(values: List<CqlToElmBase>): AnyInCodeSystem {
        // toMutableList makes a copy, so later changes to the caller's list do not reach this
        // node.
        annotation = values.toMutableList()
        return this
    }
    override fun withResultTypeSpecifier(value: TypeSpecifier?): AnyInCodeSystem {
        resultTypeSpecifier = value
        return this
    }
    override fun withSignature(values: List<TypeSpecifier>): AnyInCodeSystem {
        signature = values.toMutableList()
        return this
    }
    override fun equals(other: Any?): Boolean {
        if (other !is AnyInCodeSystem) {
            return false
        }
        if (!super.equals(other)) {
            return false
        }
        if (this.codes != other.codes) {
            return false
        }
        if (this.codesystem != other.codesystem) {
            return false
        }
        if (this.codesystemExpression != other.codesystemExpression) {
            return false
        }
        return true
    }
    /**
     * This uses the same fields as equals. A null field counts as 0, and each step multiplies by
     * 31.
     */
    override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        result = 31 * result + (this.codes?.hashCode() ?: 0)
        result = 31 * result + (this.codesystem?.hashCode() ?: 0)
        result = 31 * result + (this.codesystemExpression?.hashCode() ?: 0)
        return result
    }
    /**
     * The empty companion exists so that extension functions can be declared on
     * AnyInCodeSystem.Companion, as the serializers are declared on And.Companion.
     */
    companion object {  }
}
