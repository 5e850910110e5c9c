/*
 * Motion sensor behavior modes, each carrying the mode string that BehaviorMode requires, with
 * lookups from ordinal codes, mode strings and sync values.
 */
package com.alvafen.domain

import com.google.common.collect.Iterables
import com.google.common.collect.Lists

enum class MotionSensorMode(override val mode: String) : BehaviorMode {
    OCCUPANCY("Occupancy"), DISABLED_ON("Disabled"), DISABLED_OFF("Disabled"), TEST("TEST"), FLOOD("Flood"), VACANCY("Vacancy"), NOT_SET(
        "NOT_SET"
    );

    companion object {
        /**
         * Indexes by declaration order, from 0 for OCCUPANCY to 6 for NOT_SET, and any other code
         * throws ArrayIndexOutOfBoundsException.
         */
        fun fromCode(code: Int): MotionSensorMode {
            return values()[code]
        }

        /**
         * Returns the first constant whose mode equals the text exactly, so "Disabled" yields
         * DISABLED_ON and never DISABLED_OFF; unmatched text yields OCCUPANCY.
         */
        fun fromMode(mode: String): MotionSensorMode {
            return Iterables.tryFind(
                Lists.newArrayList<MotionSensorMode>(*values()))
               { m -> mode == m?.mode }.or(OCCUPANCY)
        }

        /**
         * Null or unlisted values fall back to OCCUPANCY.
         */
        fun fromSyncValue(syncValue: String?): MotionSensorMode {
            if (syncValue != null) {
                when (syncValue) {
                    "als_close_ms_occupancy" -> return OCCUPANCY
                    "als_open_ms_occupancy" -> return OCCUPANCY
                    "als_open_ms_vacancy" -> return VACANCY
                    "als_close_ms_vacancy" -> return VACANCY
                    "als_off_ms_off" -> return DISABLED_ON
                }
            }
            return OCCUPANCY
        }
    }
}
