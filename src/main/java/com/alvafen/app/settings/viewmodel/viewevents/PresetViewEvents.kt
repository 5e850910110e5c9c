/*
 * Two overloads select a preset, either by index with toggle defaulting to true, or by nullable
 * Preset with an explicit isEnabled.
 */
package com.alvafen.app.settings.viewmodel.viewevents

import com.alvafen.app.device.details.CompletePresetsView
import com.alvafen.domain.Preset

interface PresetViewEvents : ViewEvents {
    fun onPresetSelected(
        index: Int,
        mode: CompletePresetsView.COLOR_MODE,
        toggle: Boolean = true
    )

    fun onPresetSelected(preset: Preset?, mode: CompletePresetsView.COLOR_MODE, isEnabled: Boolean)
}
