package com.alvafen.app.device.details;

import com.alvafen.domain.Preset;

import j$.util.Comparator$_CC;
import j$.util.function.Function;
import j$.util.function.ToDoubleFunction;
import j$.util.function.ToIntFunction;
import j$.util.function.ToLongFunction;

import java.util.Comparator;

/**
 * Holds no state, so the single shared INSTANCE serves every sort. It implements both comparator
 * interfaces so it fits wherever either type is expected.
 */
public final class OldPresetSortComparator implements Comparator, j$.util.Comparator {
    public static final OldPresetSortComparator INSTANCE = new OldPresetSortComparator();
    private OldPresetSortComparator() {
    }

    /**
     * Both arguments are cast to Preset, so any other type throws ClassCastException. The ordering
     * comes entirely from the OldOperableItemSettingsActivity method it calls.
     */
    @Override
    public final int compare(Object preset1, Object preset2) {
        return OldOperableItemSettingsActivity._lambda$sortPresets$1((Preset) preset1, (Preset) preset2);
    }

    /**
     * The chaining methods hand off to Comparator$_CC. This comparator stays the primary key and
     * the argument only breaks ties.
     */
    @Override
    public Comparator thenComparing(final Comparator comparator) {
        return Comparator$_CC.$default$thenComparing(this, comparator);
    }

    @Override
    public Comparator reversed() {
        return Comparator$_CC.$default$reversed(this);
    }

    @Override
    public Comparator thenComparing(final Function function) {
        return Comparator$_CC.$default$thenComparing(this, function);
    }

    @Override
    public Comparator thenComparing(final Function function, final Comparator comparator) {
        return Comparator$_CC.$default$thenComparing(this, function, comparator);
    }

    @Override
    public Comparator thenComparingDouble(final ToDoubleFunction toDoubleFunction) {
        return Comparator$_CC.$default$thenComparingDouble(this, toDoubleFunction);
    }

    @Override
    public Comparator thenComparingInt(final ToIntFunction toIntFunction) {
        return Comparator$_CC.$default$thenComparingInt(this, toIntFunction);
    }

    @Override
    public Comparator thenComparingLong(final ToLongFunction toLongFunction) {
        return Comparator$_CC.$default$thenComparingLong(this, toLongFunction);
    }
}
