/*
 * Serializable data class holding nullable dim, white and delay values plus a fullNightActive
 * flag.
 */
package com.alvafen.domain

import java.io.Serializable

data class MotionEventSettingsData(
    var dim: Int?,
    var white: Int?,
    var delay: Int?,
    var fullNightActive: Boolean,
) : Serializable
