/*
 * TupleElement is a name and value pair inside a Tuple, with fluent setters and value-based
 * equality over both fields.
 */
package org.hl7.elm.r1

import org.cqframework.cql.shared.JsOnlyExport

@Suppress("RedundantVisibilityModifier")
@JsOnlyExport
public open class TupleElement {
    public companion object {}

    public var name: String? = null
    public var value: Expression? = null
    public fun withName(value: String?): TupleElement {
    this.name = value
    return this
}
public fun withValue(value: Expression?): TupleElement {
    this.value = value
    return this
}

    override fun equals(other: Any?): Boolean {
        if (other is TupleElement) {
            if (name != other.name) {
                return false
            }
            if (value != other.value) {
                return false
            }
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        var result = 0
        // Each field is folded in with the 31 multiplier, and null counts as 0, so an element with
        // both fields null hashes to 0.
        result = (result * 31) + (name?.hashCode() ?: 0)
        result = (result * 31) + (value?.hashCode() ?: 0)
        return result
    }
}
