/*
 * Callback for B value changes; isDragging defaults to true.
 */
package com.alvafen.app.settings.viewmodel.viewevents

interface BViewEvents : ViewEvents {
    fun onBValueChange(value: Int, isDragging: Boolean = true)
}
