/*
 * Callback for saturation value changes; isDragging defaults to true.
 */
package com.alvafen.app.settings.viewmodel.viewevents

interface SaturationViewEvents : ViewEvents {
    fun onSaturationChange(value: Int, isDragging: Boolean = true)
}
