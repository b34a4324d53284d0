package org.hl7.elm.r1

import org.cqframework.cql.shared.JsOnlyExport

@JsOnlyExport
enum class AccessModifier(private val value: String) {
    /**
     * Each constant holds the exact text used in serialized ELM. value() returns that text, and
     * fromValue turns it back into the constant.
     */
    PUBLIC("Public"),
    PRIVATE("Private");

    fun value(): String {
        return value
    }

    companion object {
        /**
         * Matching is exact and case-sensitive: "Public" works, but "PUBLIC" throws with the input as
         * message.
         */
        fun fromValue(value: String): AccessModifier {
            for (c in entries) {
                if (c.value == value) {
                    return c
                }
            }
            throw IllegalArgumentException(value)
        }
    }
}
