/*
 * Holds the id, system and version strings of an identifier. They can be set directly or through
 * chained with methods, and the class compares and hashes by all three fields.
 */
package org.hl7.elm.r1

import org.cqframework.cql.shared.JsOnlyExport

@JsOnlyExport
open class VersionedIdentifier {
    var id: String? = null
    var system: String? = null
    var version: String? = null

    companion object {
    }

    open fun withId(value: String?): VersionedIdentifier {
        this.id = value
        return this
    }
    open fun withSystem(value: String?): VersionedIdentifier {
        this.system = value
        return this
    }
    open fun withVersion(value: String?): VersionedIdentifier {
        this.version = value
        return this
    }
    
    override fun equals(other: Any?): Boolean {
        if (other is VersionedIdentifier) {
            // The comparison is field by field and by value, and any subclass instance passes the
            // type check.
            if (this.id != other.id) {
                return false
            }
            if (this.system != other.system) {
                return false
            }
            if (this.version != other.version) {
                return false
            }
            return true
        }
        return false
    }
    
    override fun hashCode(): Int {
        var result = 0
        // Folds the fields with multiplier 31, with null counting as 0, so equal identifiers hash
        // alike. An identifier with all fields null hashes to 0.
        result = 31 * result + (this.id?.hashCode() ?: 0)
        result = 31 * result + (this.system?.hashCode() ?: 0)
        result = 31 * result + (this.version?.hashCode() ?: 0)
        return result
    }
}
