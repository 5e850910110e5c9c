/*
 * Callback for hue value changes; isDragging defaults to true.
 */
package com.alvafen.app.settings.viewmodel.viewevents

interface HueViewEvents : ViewEvents {
    fun onHueChange(value: Int, isDragging: Boolean = true)
}
