/*
 * Callback for speaker mode changes; unlike its siblings, it does not extend ViewEvents.
 */
package com.alvafen.app.settings.viewmodel.viewevents

import com.alvafen.app.ble.response.SpeakerModeMessageResponse

interface SpeakerViewEvents {
    fun onSpeakerSettingsChange(mode: SpeakerModeMessageResponse.SpeakerMode, isDragging: Boolean)
}
