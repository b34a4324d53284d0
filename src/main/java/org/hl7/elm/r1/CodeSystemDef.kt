/*
 * Models an ELM code system definition, adding name, id, version and access level to the Element
 * base. The with-prefixed setters assign and return this for chaining, and the overrides narrow
 * the return type to CodeSystemDef so chains keep the subclass. Equality and hashing first defer
 * to Element and then compare the four added fields, with access level read through its defaulting
 * getter.
 */
package org.hl7.elm.r1

import javax.xml.namespace.QName

import org.cqframework.cql.shared.JsOnlyExport
import org.hl7.cql_annotations.r1.CqlToElmBase
import kotlin.collections.List

@JsOnlyExport
open class CodeSystemDef: Element() {
    companion object {

    }
    var name: String? = null
    var id: String? = null
    var version: String? = null
    internal var _accessLevel: AccessModifier? = null
    /**
     * Reads back PUBLIC when nothing or null was set, so an unset level and an explicit PUBLIC
     * compare equal and hash alike.
     */
    var accessLevel: AccessModifier?
        get() = _accessLevel?.let { it } ?: AccessModifier.PUBLIC
        set(value) {_accessLevel = value}
    open fun withName(value: String?): CodeSystemDef {this.name = value; return this}
    open fun withId(value: String?): CodeSystemDef {this.id = value; return this}
    open fun withVersion(value: String?): CodeSystemDef {this.version = value; return this}
    open fun withAccessLevel(value: AccessModifier?): CodeSystemDef {this.accessLevel = value; return this}
    override fun withLocalId(value: String?): CodeSystemDef {this.localId = value; return this}
    override fun withLocator(value: String?): CodeSystemDef {this.locator = value; return this}
    override fun withResultTypeName(value: QName?): CodeSystemDef {this.resultTypeName = value; return this}
    /**
     * Stores a fresh mutable copy, so later changes to the caller's list are not seen here.
     */
    override fun withAnnotation(values: List<CqlToElmBase>): CodeSystemDef {this.annotation = values.toMutableList(); return this}
    override fun withResultTypeSpecifier(value: TypeSpecifier?): CodeSystemDef {this.resultTypeSpecifier = value; return this}
    override fun equals(other: Any?): Boolean {
        return if (other == null || other !is CodeSystemDef) {
            false
        } else {
            if (!super.equals(other)) {
                return false
            }
            if (!(name == other.name)) {
                return false
            }
            if (!(id == other.id)) {
                return false
            }
            if (!(version == other.version)) {
                return false
            }
            if (!(accessLevel == other.accessLevel)) {
                return false
            }
            true
        }
    }
    override fun hashCode(): Int {
        var result: Int = 0
        // Starts from the base hash and folds in each field with the usual multiply-by-31 step,
        // using 0 for a null field.
        result = super.hashCode()
        result = (result * 31) + (name?.hashCode() ?: 0)
        result = (result * 31) + (id?.hashCode() ?: 0)
        result = (result * 31) + (version?.hashCode() ?: 0)
        result = (result * 31) + (accessLevel?.hashCode() ?: 0)
        return result
    }
}
