/*
 * Callback for dimming value changes; isDragging defaults to true.
 */
package com.alvafen.app.settings.viewmodel.viewevents

interface DimmingViewEvents : ViewEvents {
    fun onDimmingChange(value: Int, isDragging: Boolean = true)
}
