/*
 * Mutable, Gson-exposed holder pairing a nullable Preset with a color mode, defaulting to null and
 * NOTHING.
 */
package com.alvafen.app.settings.model

import com.alvafen.app.device.details.CompletePresetsView
import com.alvafen.domain.Preset
import com.google.gson.annotations.Expose

data class PresetViewDataItem (
    @Expose  var preset: Preset? = null,
    @Expose var mode: CompletePresetsView.COLOR_MODE = CompletePresetsView.COLOR_MODE.NOTHING) {

    /**
     * Mutates in place and returns this, not a copy.
     */
    fun updateValue(preset: Preset, mode: CompletePresetsView.COLOR_MODE): PresetViewDataItem {
        this.preset = preset
        this.mode = mode
        return this
    }
}
