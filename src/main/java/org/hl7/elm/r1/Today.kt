/*
 * Today is an operator expression that carries no operand and no fields of its own. Its with*
 * methods set an inherited field and return this object typed as Today, so chained calls keep that
 * type. equals and hashCode defer to OperatorExpression once the type check passes.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class Today
    : OperatorExpression()
{
    public override fun withLocalId(value: String?): Today {
        localId = value
        return this
    }

    public override fun withLocator(value: String?): Today {
        locator = value
        return this
    }

    public override fun withResultTypeName(value: QName?): Today {
        resultTypeName = value
        return this
    }

    // @JvmSuppressWildcards makes Java callers see List<CqlToElmBase> instead of a wildcard type.
    // The given values are copied into a new mutable list.
    public override fun withAnnotation(values: List<@JvmSuppressWildcards CqlToElmBase>): Today {
        annotation = values.toMutableList()
        return this
    }

    public override fun withResultTypeSpecifier(value: TypeSpecifier?): Today {
        resultTypeSpecifier = value
        return this
    }

    public override fun withSignature(values: List<@JvmSuppressWildcards TypeSpecifier>): Today {
        signature = values.toMutableList()
        return this
    }

    // Only the runtime type is compared here, because all of the compared state lives in
    // OperatorExpression.
    override fun equals(other: Any?): Boolean {
        if (other !is Today) return false
        if (!super.equals(other)) return false
        return true
    }

    public override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        return result
    }

    public companion object {
    }
}
