/*
 * Converts day selections to and from display text, a positional code and short sync tokens; the
 * text and sync lookups fall back to EVERY_DAY on unmatched input.
 */
package com.alvafen.domain

enum class Week(val description: String) {
    MONDAY("Monday"),
    TUESDAY("Tuesday"),
    WEDNESDAY("Wednesday"),
    THURSDAY("Thursday"),
    FRIDAY("Friday"),
    SATURDAY("Saturday"),
    SUNDAY("Sunday"),
    WEEKDAYS("Weekdays"),
    WEEKEND("Weekends"),
    EVERY_DAY("Everyday");

    companion object {
        /**
         * Exact, case-sensitive match on description, so "Weekend" yields EVERY_DAY, because
         * WEEKEND's description is "Weekends".
         */
        @JvmStatic
        fun fromText(txt: String): Week{
            return Week.values().find {
                txt == it.description
            } ?: EVERY_DAY
        }

        /**
         * Indexes by declaration order: 7 gives WEEKDAYS, and codes outside 0..9 throw
         * ArrayIndexOutOfBoundsException.
         */
        fun fromCode(code: Int) = values()[code]

        /**
         * Null and unknown tokens become EVERY_DAY.
         */
        public fun fromSyncValue(value: String?): Week {
            return when (value) {
                "MON" -> MONDAY
                "Weekdays" -> WEEKDAYS
                "TUE" -> TUESDAY
                "WED" -> WEDNESDAY
                "THU" -> THURSDAY
                "FRI" -> FRIDAY
                "SAT" -> SATURDAY
                "SUN" -> SUNDAY
                "Weekend" -> WEEKEND
                "Everyday" -> EVERY_DAY
                else -> EVERY_DAY
            }
        }

        /**
         * Each list holds one token, which fromSyncValue maps back to the same constant.
         */
        public fun toSyncValue(week: Week): List<String> {
            return when (week) {
                MONDAY -> listOf("MON")
                WEEKDAYS -> listOf("Weekdays")
                TUESDAY -> listOf("TUE")
                WEDNESDAY -> listOf("WED")
                THURSDAY -> listOf("THU")
                FRIDAY -> listOf("FRI")
                SATURDAY -> listOf("SAT")
                SUNDAY -> listOf("SUN")
                WEEKEND -> listOf("Weekend")
                EVERY_DAY -> listOf("Everyday")
            }
        }
    }
}
