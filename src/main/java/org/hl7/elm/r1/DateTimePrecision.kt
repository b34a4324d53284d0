/*
 * Lists the ELM date/time precisions, each mapped to its text form through value() and back
 * through fromValue.
 */
package org.hl7.elm.r1

import org.cqframework.cql.shared.JsOnlyExport

// org.hl7.elm.r1.DateTimePrecision
@JsOnlyExport
public enum class DateTimePrecision(private val value: String) {
    YEAR("Year"),
    MONTH("Month"),
    WEEK("Week"),
    DAY("Day"),
    HOUR("Hour"),
    MINUTE("Minute"),
    SECOND("Second"),
    MILLISECOND("Millisecond");

    public fun value(): String {
        return value
    }

    public companion object {
        /**
         * Linear, case-sensitive search over the entries; text such as "day" or "Days" matches
         * nothing and throws IllegalArgumentException carrying the input.
         */
        public fun fromValue(value: String): DateTimePrecision {
            for (c in DateTimePrecision.entries) if (c.value == value) {
                    return c
                }
            throw IllegalArgumentException(value)
        }
    }
}
