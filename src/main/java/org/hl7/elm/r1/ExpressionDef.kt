/*
 * Models a named definition that holds a name, a context string, an access level and one
 * Expression on top of the inherited Element fields. Fluent with* setters return this for
 * chaining. equals and hashCode are value-based over the inherited state plus these four fields.
 */
package org.hl7.elm.r1

import org.cqframework.cql.shared.JsOnlyExport
import kotlin.collections.List

@JsOnlyExport
open class ExpressionDef : org.hl7.elm.r1.Element() {
    companion object
    var name: String? = null
    var context: String? = null
    internal var _accessLevel: org.hl7.elm.r1.AccessModifier? = null
    /**
     * Reads fall back to PUBLIC when nothing is stored, so the getter never returns null even
     * though its type is nullable. Setting null clears _accessLevel and restores that default.
     */
    var accessLevel: org.hl7.elm.r1.AccessModifier?
        get() {
            if (_accessLevel != null) {
                return _accessLevel
            } else return org.hl7.elm.r1.AccessModifier.PUBLIC
        }
        set(value) {
            _accessLevel = value
        }
    var expression: org.hl7.elm.r1.Expression? = null

    open fun withName(value: String?): ExpressionDef {
        this.name = value
        return this
    }
    open fun withContext(value: String?): ExpressionDef {
        this.context = value
        return this
    }
    open fun withAccessLevel(value: org.hl7.elm.r1.AccessModifier?): ExpressionDef {
        this.accessLevel = value
        return this
    }
    override fun withLocalId(value: String?): ExpressionDef {
        this.localId = value
        return this
    }
    override fun withLocator(value: String?): ExpressionDef {
        this.locator = value
        return this
    }
    override fun withResultTypeName(value: javax.xml.namespace.QName?): ExpressionDef {
        this.resultTypeName = value
        return this
    }
    open fun withExpression(value: org.hl7.elm.r1.Expression?): ExpressionDef {
        this.expression = value
        return this
    }
    override fun withAnnotation(values: List<out org.hl7.cql_annotations.r1.CqlToElmBase>): ExpressionDef {
        this.annotation = values.toMutableList()
        return this
    }
    override fun withResultTypeSpecifier(value: org.hl7.elm.r1.TypeSpecifier?): ExpressionDef {
        this.resultTypeSpecifier = value
        return this
    }
    override fun equals(other: Any?): Boolean {
        if (other !is org.hl7.elm.r1.ExpressionDef) return false
        if (!super.equals(other)) return false
        if (name != other.name) return false
        if (context != other.context) return false
        // Compares through the getter, so an unset access level and an explicit PUBLIC count as
        // equal. hashCode also reads the getter, which keeps the two consistent.
        if (accessLevel != other.accessLevel) return false
        if (expression != other.expression) return false
        return true
    }
    override fun hashCode(): Int {
        var result = 0
        result = super.hashCode()
        // Folds each field into Element's hash with a multiplier of 31; a null field contributes
        // 0.
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (context?.hashCode() ?: 0)
        result = 31 * result + (accessLevel?.hashCode() ?: 0)
        result = 31 * result + (expression?.hashCode() ?: 0)
        return result
    }
}
