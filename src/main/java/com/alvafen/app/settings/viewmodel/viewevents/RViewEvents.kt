/*
 * Callback for R value changes; isDragging defaults to true.
 */
package com.alvafen.app.settings.viewmodel.viewevents

interface RViewEvents: ViewEvents {
    fun onRValueChange(value: Int, isDragging: Boolean = true)
}
