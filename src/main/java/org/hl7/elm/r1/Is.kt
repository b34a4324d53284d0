/*
 * Models the ELM Is operator, which adds the tested type to the single operand inherited from
 * UnaryExpression. Its with-setters chain on the same instance and narrow the return type to Is.
 * equals and hashCode extend the inherited ones with both type fields.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName
import kotlin.collections.List
import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase

/**
 * Unary operator with a tested type, given as a name (isType) or a specifier (isTypeSpecifier).
 */
@JsOnlyExport
open class Is : UnaryExpression() {

    /**
     * isType and isTypeSpecifier are independent fields, and nothing here keeps only one of them
     * set.
     */
    var isType: QName? = null

    var isTypeSpecifier: TypeSpecifier? = null

    override fun withLocalId(value: String?): Is {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): Is {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): Is {
        this.resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<CqlToElmBase>): Is {
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: TypeSpecifier?): Is {
        this.resultTypeSpecifier = value
        return this
    }

    override fun withSignature(values: List<TypeSpecifier>): Is {
        // The signature list is copied, so later edits to the argument do not change this
        // instance.
        this.signature = values.toMutableList()
        return this
    }

    override fun withOperand(value: Expression?): Is {
        this.operand = value
        return this
    }

    open fun withIsType(value: QName?): Is {
        this.isType = value
        return this
    }

    open fun withIsTypeSpecifier(value: TypeSpecifier?): Is {
        this.isTypeSpecifier = value
        return this
    }

    override fun equals(other: Any?): Boolean {
        if (other !is Is) return false
        if (!super.equals(other)) return false
        if (isType != other.isType) return false
        if (isTypeSpecifier != other.isTypeSpecifier) return false
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        // Nulls hash as 0. Instances that equals accepts have the same two type fields, so their
        // hashes match whenever the inherited hashes do.
        result = 31 * result + (isType?.hashCode() ?: 0)
        result = 31 * result + (isTypeSpecifier?.hashCode() ?: 0)
        return result
    }

    companion object {}
}
