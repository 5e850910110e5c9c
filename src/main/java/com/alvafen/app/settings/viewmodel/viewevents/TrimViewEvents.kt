/*
 * Callback for trim value changes; isDragging defaults to true.
 */
package com.alvafen.app.settings.viewmodel.viewevents

interface TrimViewEvents : ViewEvents {
    fun onTrimChange(value: Int, isDragging: Boolean = true)
}
