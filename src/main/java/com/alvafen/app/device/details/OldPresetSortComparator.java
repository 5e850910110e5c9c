package com.alvafen.app.device.details;

import com.alvafen.domain.Preset;

import java.util.Comparator;

/**
 * Holds no state, so the single shared INSTANCE serves every sort.
 */
public final class OldPresetSortComparator implements Comparator {
    public static final OldPresetSortComparator INSTANCE = new OldPresetSortComparator();
    private OldPresetSortComparator() {
    }

    /**
     * Both arguments are cast to Preset, so any other type throws ClassCastException. The ordering
     * comes entirely from the OldOperableItemSettingsActivity method it calls.
     */
    @Override
    public final int compare(Object preset1, Object preset2) {
        return OldOperableItemSettingsActivity.comparePresetOrder((Preset) preset1, (Preset) preset2);
    }
}
