/*
 * Callback reporting that RGBW values changed, with source and send flags.
 */
package com.alvafen.app.settings.viewmodel.viewevents

interface RGBWViewEvents: ViewEvents {
    fun onAnyRGBWValuesChange(isFromUser: Boolean, sendRGBW: Boolean)
}
