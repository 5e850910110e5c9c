/*
 * Immutable speaker state: reachability, an Int operation code, an optional SpeakerMode, and
 * validChange defaulting to true.
 */
package com.alvafen.app.settings.model

import com.alvafen.app.ble.response.SpeakerModeMessageResponse

data class SpeakerViewDataItem(
    val reachable: Boolean,
    val operation: Int,
    val mode: SpeakerModeMessageResponse.SpeakerMode? = null,
    val validChange: Boolean = true)
{
    /**
     * Named values for the operation field.
     */
    companion object {
        const val OPERATION_READ = 1
        const val OPERATION_PAIR = 2
        const val OPERATION_MODE = 3
    }
}
