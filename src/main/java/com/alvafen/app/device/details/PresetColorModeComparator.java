package com.alvafen.app.device.details;

import com.alvafen.domain.Preset;

import java.util.Comparator;

/**
 * Holds no state, so the single shared INSTANCE serves every sort.
 */
public final class PresetColorModeComparator implements Comparator {
    public static final PresetColorModeComparator INSTANCE = new PresetColorModeComparator();
    private PresetColorModeComparator() {
    }

    /**
     * Both arguments are cast to Preset, so any other type throws ClassCastException. Higher getOrder
     * comes first, as in the CompletePresetsView sorts.
     */
    @Override
    public final int compare(Object presetOne, Object presetTwo) {
        return ((Preset) presetTwo).getOrder() - ((Preset) presetOne).getOrder();
    }
}
