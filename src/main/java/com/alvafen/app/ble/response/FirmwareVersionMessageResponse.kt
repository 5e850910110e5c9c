/*
 * Holds one microcontroller's major, minor and patch numbers and wraps itself in a push event for
 * a given device id.
 */
package com.alvafen.app.ble.response

import com.alvafen.app.ble.response.event.FirmwareVersionPushEvent

/**
 * Firmware version of one microcontroller of a device.
 */
class FirmwareVersionMessageResponse(val major: Int, val minor: Int, val patch: Int, val microcontrollerId: Int) : MessageResponse(), PushMessage<FirmwareVersionPushEvent> {

    override fun createEvent(deviceId: Long): FirmwareVersionPushEvent {
        return FirmwareVersionPushEvent(deviceId, this)
    }

    /**
     * Gives major.minor.patch without the microcontroller id, e.g. 2, 10 and 3 give "2.10.3".
     */
    fun versionToString(): String {
        return String.format("%d.%d.%d", major, minor, patch)
    }
}
