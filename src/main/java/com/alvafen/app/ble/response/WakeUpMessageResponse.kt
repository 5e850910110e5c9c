package com.alvafen.app.ble.response

import com.alvafen.app.ble.response.event.WakeUpPushEvent

/**
 * Sent by a battery device when it wakes: its firmware version, battery level and whether the
 * battery allows an OTA update.
 */
class WakeUpMessageResponse(val major: Int, val minor: Int, val patch: Int, val batteryLevel: Int, private val batteryAllowOTA: Int) : MessageResponse(), PushMessage<WakeUpPushEvent> {

    val isBatteryAllowOTA: Boolean
        get() = batteryAllowOTA != 0

    override fun createEvent(deviceId: Long): WakeUpPushEvent {
        return WakeUpPushEvent(deviceId, this)
    }

    override fun toString(): String {
        return String.format("%d.%d.%d", major, minor, patch)
    }
}
