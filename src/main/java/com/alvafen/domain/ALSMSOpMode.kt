package com.alvafen.domain

import com.google.common.collect.Iterables
import com.google.common.collect.Lists

/**
 * This is the Ambient Light Sensor (ALS, also known as Daylight Harvesting)
 * in conjunction with Motion Sensor operation modes.
 */
enum class ALSMSOpMode(override val mode : String) :BehaviorMode {
    ALS("ALS only"),
    MS("MS only"),
    ALS_MS("ALS & MS");

    companion object {
        /**
         * The code is the ordinal, so reordering entries changes the mapping; a code outside 0..2
         * throws.
         */
        fun fromCode(code: Int): ALSMSOpMode {
            return ALSMSOpMode.values()[code]
        }

        /**
         * An unknown label falls back to MS.
         */
        fun fromMode(mode: String): ALSMSOpMode {
            val modes = ALSMSOpMode.values()
            return Iterables.tryFind(Lists.newArrayList(*modes))  { m: ALSMSOpMode? -> m?.mode == mode }.or(MS)
        }

        /**
         * Null or unrecognised sync values also fall back to MS.
         */
        fun fromSyncValue(s: String?): ALSMSOpMode {
            return when(s){
                "als"-> ALS
                "ms"-> MS
                "als_ms"->ALS_MS
                else-> MS
            }
        }
    }
}
