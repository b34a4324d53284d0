package org.hl7.cql_annotations.r1

import org.cqframework.cql.shared.JsOnlyExport

@JsOnlyExport
enum class ErrorType(private val value: String) {
    ENVIRONMENT("environment"),
    SYNTAX("syntax"),
    INCLUDE("include"),
    SEMANTIC("semantic"),
    INTERNAL("internal");

    fun value(): String {
        return value
    }

    companion object {
        /**
         * Matching is exact and case-sensitive: "environment" works, but "ENVIRONMENT" throws with the input as
         * message.
         */
        fun fromValue(value: String): ErrorType {
            for (c in entries) {
                if (c.value == value) {
                    return c
                }
            }
            throw IllegalArgumentException(value)
        }
    }
}
