/*
 * Holds a narrative node with an r value, nested s children and a free-form content list. Both
 * lists are created empty on first read, and content is kept out of equality and hashing.
 */
package org.hl7.cql_annotations.r1

import org.cqframework.cql.shared.JsOnlyExport

@JsOnlyExport
open class Narrative {
    internal var _content: MutableList<Any>? = null

    /**
     * Reading content or s never returns null: the getter creates and stores an empty list the
     * first time, so callers can add to it directly.
     */
    var content: MutableList<Any>
        get() {
            if (_content == null) {
                _content = mutableListOf()
            }
            return _content!!
        }
        set(value) {
            _content = value
        }

    var r: String? = null

    internal var _s: MutableList<Narrative>? = null

    var s: MutableList<Narrative>
        get() {
            if (_s == null) {
                _s = mutableListOf()
            }
            return _s!!
        }
        set(value) {
            _s = value
        }

    companion object {}

    open fun withR(value: String?): Narrative {
        this.r = value
        return this
    }

    open fun withS(values: List<Narrative>): Narrative {
        // Stores a copy, so later changes to the argument list do not reach this node.
        this.s = values.toMutableList()
        return this
    }

    // Content is not part of equality
    override fun equals(other: Any?): Boolean {
        if (other is Narrative) {
            if (r != other.r) {
                return false
            }
            // Goes through the s getter, so a node whose list was never set equals one with an
            // empty list, and the comparison allocates that list.
            if (s != other.s) {
                return false
            }
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        var result = 0
        result = 31 * result + (r?.hashCode() ?: 0)
        result = 31 * result + s.hashCode()
        return result
    }
}
