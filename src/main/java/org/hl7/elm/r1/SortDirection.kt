/*
 * Lists the four accepted sort direction words, each tied to its serialized lowercase text, with a
 * lookup from text back to the constant.
 */
package org.hl7.elm.r1

import org.cqframework.cql.shared.JsOnlyExport

@JsOnlyExport
enum class SortDirection(private val value: String) {
    ASC("asc"),
    ASCENDING("ascending"),
    DESC("desc"),
    DESCENDING("descending");

    fun value(): String {
        return value
    }

    companion object {
        /**
         * Matches the text exactly and case-sensitively. For example, "desc" gives DESC, while
         * "DESC" throws IllegalArgumentException with the input as its message.
         */
        fun fromValue(value: String): SortDirection {
            for (c in entries) {
                if (c.value == value) {
                    return c
                }
            }
            throw IllegalArgumentException(value)
        }
    }
}
