/*
 * A named preset carrying a highDim integer that defaults to 0; the name stays mutable.
 */
package com.alvafen.domain

data class LumenPreset(
    var name: String,
    val highDim: Int = 0
)
