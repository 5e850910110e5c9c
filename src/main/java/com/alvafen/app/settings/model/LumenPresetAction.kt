/*
 * Immutable value carrying a single highDim integer for a preset.
 */
package com.alvafen.app.settings.model

data class LumenPresetAction(
    val highDim: Int
)
