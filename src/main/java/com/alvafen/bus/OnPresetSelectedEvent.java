/*
 * Announces a preset choice that holds just one of a color, a Preset or a CustomSeekBar, depending
 * on which constructor built it.
 */
package com.alvafen.bus;

import com.alvafen.domain.Preset;
import com.alvafen.event.Event;
import com.alvafen.util.CustomSeekBar;

public final class OnPresetSelectedEvent implements Event {

    /**
     * Stays 0 unless the int constructor is used, just as seekbar and preset stay null unless
     * their own constructors are used.
     */
    private int color;
    private CustomSeekBar seekbar;
    private Preset preset;

    public int getColor() {
        return this.color;
    }

    public CustomSeekBar getCustomSeekbar() {
        return this.seekbar;
    }

    public Preset getPreset() {
        return this.preset;
    }

    public OnPresetSelectedEvent(int color) {
        this.color = color;
    }

    public OnPresetSelectedEvent(Preset preset) {
        this.preset = preset;
    }

    public OnPresetSelectedEvent() {
    }

    public OnPresetSelectedEvent(CustomSeekBar seekbar) {
        this.seekbar = seekbar;
    }
}
