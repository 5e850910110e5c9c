/*
 * Callback for white value changes; isDragging defaults to true.
 */
package com.alvafen.app.settings.viewmodel.viewevents

interface WhiteViewEvents : ViewEvents {
    fun onWhiteChange(value: Int, isDragging: Boolean = true)
}
