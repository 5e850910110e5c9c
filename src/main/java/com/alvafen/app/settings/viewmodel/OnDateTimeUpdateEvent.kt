/*
 * Listener contract that reports loaded date and time text, or that updating failed.
 */
package com.alvafen.app.settings.viewmodel

interface OnDateTimeUpdateEvent {
    fun onDateAndTimeNotUpdated()
    fun onDateInfoLoaded(dateInfo: String)
    fun onTimeInfoLoaded(timeInfo: String)
}
