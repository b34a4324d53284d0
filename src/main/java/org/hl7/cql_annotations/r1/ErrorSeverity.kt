package org.hl7.cql_annotations.r1

import org.cqframework.cql.shared.JsOnlyExport

@JsOnlyExport
enum class ErrorSeverity(private val value: String) {
    INFO("info"),
    WARNING("warning"),
    ERROR("error");

    fun value(): String {
        return value
    }

    companion object {
        /**
         * Matching is exact and case-sensitive: "info" works, but "INFO" throws with the input as
         * message.
         */
        fun fromValue(value: String): ErrorSeverity {
            for (c in entries) {
                if (c.value == value) {
                    return c
                }
            }
            throw IllegalArgumentException(value)
        }
    }
}
