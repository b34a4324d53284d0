/*
 * Models an ELM As expression: one operand plus a target type and a strict flag. The target type
 * is held either as a qualified name in asType or as a structured asTypeSpecifier. Each
 * with-setter assigns one field and returns the same instance, so construction can be chained.
 * equals and hashCode extend the inherited comparison with the three As fields.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName
import kotlin.collections.List
import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase

/**
 * Unary operator with a target type, given as a name (asType) or a specifier (asTypeSpecifier),
 * and a strict flag.
 */
@JsOnlyExport
open class As : UnaryExpression() {

    var asType: QName? = null

    /**
     * Backing store for strict. It stays null until set, and the public getter maps null to false,
     * so writing null through strict or withStrict restores the default.
     */
    internal var _strict: Boolean? = null

    var strict: Boolean?
        get() = _strict ?: false
        set(value) { _strict = value }

    var asTypeSpecifier: TypeSpecifier? = null

    override fun withLocalId(value: String?): As {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): As {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): As {
        this.resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): As {
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): As {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): As {
        this.signature = values.toMutableList()
        return this
    }

    override fun withOperand(value: Expression?): As {
        this.operand = value
        return this
    }

    open fun withAsType(value: QName?): As {
        this.asType = value
        return this
    }

    open fun withStrict(value: Boolean?): As {
        this.strict = value
        return this
    }

    open fun withAsTypeSpecifier(value: TypeSpecifier?): As {
        this.asTypeSpecifier = value
        return this
    }

    override fun equals(other: Any?): Boolean {
        if (other !is As) return false
        if (!super.equals(other)) return false
        if (asType != other.asType) return false
        // The comparison goes through the getter, so an As whose strict was never set equals one
        // set to false, and both hash with false.hashCode().
        if (strict != other.strict) return false
        if (asTypeSpecifier != other.asTypeSpecifier) return false
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (asType?.hashCode() ?: 0)
        result = 31 * result + (strict?.hashCode() ?: 0)
        result = 31 * result + (asTypeSpecifier?.hashCode() ?: 0)
        return result
    }

    companion object {}
}
