/*
 * The configuration value picks the speaker mode: 0 means MASTER and 1 means SATELLITE. Any other
 * value throws during construction.
 */
package com.alvafen.app.ble.response

class SpeakerModeMessageResponse(configValue: Int) : ConfigurationMessageResponse(configValue) {
    enum class SpeakerMode { MASTER, SATELLITE }
    val mode: SpeakerMode = SpeakerMode.values()[configValue]
}
