/*
 * Combined ALS and MS behavior modes, each tied to a label, with lookup by position or by label.
 */
package com.alvafen.domain

import com.google.common.collect.Iterables
import com.google.common.collect.Lists

enum class CombinedALSMSMode(override val mode: String) : BehaviorMode {
    ALS_OFF_MS_OFF("ALS OFF / MS OFF"),
    ALS_CLOSED_LOOP_MS_OCCUPANCY_MODE("ALS Closed Loop / MS Occupancy Mode"),
    ALS_CLOSED_LOOP_MS_VACANCY_MODE("ALS Closed Loop / MS Vacancy Mode"),
    ALS_OPEN_LOOP_MS_OCCUPANCY_MODE("ALS Open Loop / MS Occupancy Mode"),
    ALS_OPEN_LOOP_MS_VACANCY_MODE("ALS Open Loop / MS Vacancy Mode");

    companion object {
        fun fromCode(code: Int): CombinedALSMSMode {
            // Looks up by ordinal position, so 0 is ALS_OFF_MS_OFF and 4 is
            // ALS_OPEN_LOOP_MS_VACANCY_MODE. A code outside 0..4 throws
            // ArrayIndexOutOfBoundsException, and reordering the constants changes the mapping.
            return CombinedALSMSMode.values()[code]
        }

        fun fromMode(mode: String) : CombinedALSMSMode {
            // Needs the exact label, case included; any unmatched text falls back to
            // ALS_OFF_MS_OFF.
            return Iterables.tryFind(Lists.newArrayList(*CombinedALSMSMode.values())) { input -> mode == input?.mode }.or(CombinedALSMSMode.ALS_OFF_MS_OFF)
        }
    }
}
