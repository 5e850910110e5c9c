/*
 * Holds one lighting preset with its order, name, custom flag and color values that default to 0,
 * all marked @Expose for Gson.
 */
package com.alvafen.domain

import com.google.gson.annotations.Expose

data class Preset(
    @Expose
    val isCustomPreset: Boolean,
    @Expose
    val order: Int,
    @Expose
    var name: String,
    @Expose
    val color: Int = 0,
    @Expose
    val kelvins: Int = 0,
    @Expose
    val white: Int = 0,
    @Expose
    val saturation: Int = 0,
    @Expose
    val dimming: Int = 0,
    @Expose
    val hue: Int = 0
)
