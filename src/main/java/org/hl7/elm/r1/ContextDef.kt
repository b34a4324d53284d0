/*
 * Models an ELM context definition: an Element that carries an optional name, with chainable
 * setters that return ContextDef and value equality that includes the name.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName
import kotlin.collections.List

@org.cqframework.cql.shared.JsOnlyExport
open class ContextDef : Element() {
    /**
     * Null is allowed. Equality and hashing compare it directly, so two unnamed definitions can
     * still be equal.
     */
    var name: String? = null
    open fun withName(value: String?): org.hl7.elm.r1.ContextDef {
        this.name = value
        return this
    }

    override fun withLocalId(value: String?): org.hl7.elm.r1.ContextDef {
        this.localId = value
        return this
    }

    override fun withLocator(value: String?): org.hl7.elm.r1.ContextDef {
        this.locator = value
        return this
    }

    override fun withResultTypeName(value: QName?): org.hl7.elm.r1.ContextDef {
        this.resultTypeName = value
        return this
    }

    override fun withAnnotation(values: List<org.hl7.cql_annotations.r1.CqlToElmBase>): org.hl7.elm.r1.ContextDef {
        this.annotation = values.toMutableList()
        return this
    }

    override fun withResultTypeSpecifier(value: org.hl7.elm.r1.TypeSpecifier?): org.hl7.elm.r1.ContextDef {
        this.resultTypeSpecifier = value
        return this
    }

    companion object {}

    /**
     * Two definitions are equal only if both are ContextDef, the inherited Element fields match
     * through super, and the names are equal.
     */
    override fun equals(other: kotlin.Any?): kotlin.Boolean {
        if (other is org.hl7.elm.r1.ContextDef) {
            if (!super.equals(other)) return false
            if (this.name != other.name) return false
            return true
        }
        return false
    }

    /**
     * Combines the parent's hash with the name's hash, counting null as 0, which keeps it
     * consistent with equals.
     */
    override fun hashCode(): kotlin.Int {
        var result = 0
        result = super.hashCode()
        result = 31 * result + (this.name?.hashCode() ?: 0)
        return result
    }
}
