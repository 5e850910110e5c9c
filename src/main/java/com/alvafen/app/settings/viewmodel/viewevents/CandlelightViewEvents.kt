/*
 * Callback for candlelight on or off changes; isDragging defaults to true.
 */
package com.alvafen.app.settings.viewmodel.viewevents

interface CandlelightViewEvents : ViewEvents {
    fun onCandlelightStatusChange(isOn: Boolean, isDragging: Boolean = true)
}
