/*
 * Callback for G value changes; isDragging defaults to true.
 */
package com.alvafen.app.settings.viewmodel.viewevents

interface GViewEvents : ViewEvents {
    fun onGValueChange(value: Int, isDragging: Boolean = true)
}
