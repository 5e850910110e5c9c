/*
 * Maps ambient light sensor modes from an ordinal code, a display label or a sync string;
 * unmatched labels and strings fall back to OFF.
 */
package com.alvafen.domain

import com.google.common.collect.Iterables
import com.google.common.collect.Lists

/**
 * This is the Ambient Light Sensor (ALS, also known as Daylight Harvesting)
 * in conjunction with Motion Sensor operation modes.
 */
enum class ALSMode(override val mode : String) :BehaviorMode {
    OFF("Disabled"),
    CLOSED_LOOP("Closed Loop"),
    OPEN_LOOP("Open Loop"),
    NOT_SET("NOT_SET");



    companion object {
        /**
         * Indexes by declaration order, so 2 gives OPEN_LOOP; codes outside 0..3 throw.
         */
        fun fromCode(code: Int): ALSMode {
            return ALSMode.values()[code]
        }

        fun fromMode(mode: String): ALSMode {
            val modes = ALSMode.values()
            return Iterables.tryFind(Lists.newArrayList(*modes)) { m: ALSMode? -> m?.mode == mode }.or(OFF)
        }

        fun fromSyncValue(s: String?): ALSMode {
            // Occupancy and vacancy variants map to the same loop mode; NOT_SET is never returned,
            // and null yields OFF.
            return when(s){
                "als_off_ms_off"-> OFF
                "als_close_ms_occupancy" -> CLOSED_LOOP
                "als_open_ms_occupancy" -> OPEN_LOOP
                "als_open_ms_vacancy" -> OPEN_LOOP
                "als_close_ms_vacancy" -> CLOSED_LOOP
                else-> OFF
            }
        }
    }
}
