/*
 * Callback for choosing a lumen preset by index; isEnabled defaults to true.
 */
package com.alvafen.app.settings.viewmodel.viewevents

interface LumenPresetViewEvents : ViewEvents {
    fun onLumenPresetSelected(index: Int, isEnabled: Boolean = true)
}
