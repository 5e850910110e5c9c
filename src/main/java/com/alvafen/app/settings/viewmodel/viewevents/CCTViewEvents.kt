/*
 * Callback for CCT value changes; isDragging defaults to true.
 */
package com.alvafen.app.settings.viewmodel.viewevents

interface CCTViewEvents : ViewEvents {
    fun onCCTChange(value: Int, isDragging: Boolean = true)
}
