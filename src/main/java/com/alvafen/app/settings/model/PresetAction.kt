/*
 * Immutable pairing of an Int color with a CompletePresetsView.COLOR_MODE.
 */
package com.alvafen.app.settings.model

import com.alvafen.app.device.details.CompletePresetsView

data class PresetAction (
    val color: Int,
    val mode: CompletePresetsView.COLOR_MODE
)
