/*
 * Lists occupancy behaviors, each with a display label and a bit-flag integer code, and maps
 * codes, labels and synced strings back to entries, falling back to FULL_DIM_RANGE_FIX_DIM when
 * nothing matches.
 */
package com.alvafen.domain

enum class OccupancyMode(override val mode: String, val code: Int) : BehaviorMode {
    DAY_TO_NIGHT("Day to Night", 0b1),
    NIGHT_TO_DAY("Night to Day", 0b10),
    /**
     * Its code 0b11 is the bitwise OR of the two single-direction codes 0b1 and 0b10.
     */
    DAY_TO_NIGHT_NIGHT_TO_DAY("Day to night - Night to day", 0b11),
    LAST_DIMMING_ON("Last Dimming On", 0b1000),
    FULL_DIM_RANGE_FIX_DIM("Standard", 0b10000),
    EMERGENCY_NIGHT("Emergency Night", 0b100000),
    TD2_ENDLESS("Endless", 0b1000000),
    NOT_SET("NOT_SET", 0b000000),
    ;

    companion object {
        val values = values()

        /**
         * Matches the whole code rather than testing bits, so a combined value such as 0b1001
         * finds no entry and returns FULL_DIM_RANGE_FIX_DIM.
         */
        @JvmStatic
        fun fromCode(code: Int) = values.firstOrNull { it.code == code } ?: OccupancyMode.FULL_DIM_RANGE_FIX_DIM

        fun fromMode(mode: String) = values.firstOrNull { it.mode == mode } ?: OccupancyMode.FULL_DIM_RANGE_FIX_DIM

        // Unknown synced values fall back to FULL_DIM_RANGE_FIX_DIM
        fun fromSyncValue(list: List<String>?): Set<OccupancyMode> {
            val set = HashSet<OccupancyMode>()
            // A null list gives an empty set, and repeated strings collapse into one entry; plain
            // day_to_night has no case here.
            list?.forEach {
                when (it) {
                    "day_to_night_night_to_day" -> set.add(DAY_TO_NIGHT_NIGHT_TO_DAY)
                    "last_dim" -> set.add(LAST_DIMMING_ON)
                    "td2_endless" -> set.add(TD2_ENDLESS)
                    "full_dim" -> set.add(FULL_DIM_RANGE_FIX_DIM)
                    "emergency" -> set.add(EMERGENCY_NIGHT)
                    "not_set" -> set.add(NOT_SET)
                    else -> set.add(FULL_DIM_RANGE_FIX_DIM)
                }
            }
            return set
        }
    }
}
