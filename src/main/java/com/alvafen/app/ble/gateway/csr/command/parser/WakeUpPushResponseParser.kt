/*
 * Decodes a pushed wake-up notification into a WakeUpMessageResponse through the PushParser base.
 * Firmware major, minor and patch, the battery level and batteryAllowOTA come from payload bytes 2
 * to 6, each masked to 0–255.
 */
package com.alvafen.app.ble.gateway.csr.command.parser

import com.alvafen.app.ble.gateway.csr.command.Noun
import com.alvafen.app.ble.gateway.csr.command.Verb
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.ble.response.WakeUpMessageResponse

class WakeUpPushResponseParser(deviceId: Long,
                               verb: Verb?,
                               noun: Noun?, payload: ByteArray?) : PushParser<WakeUpMessageResponse>(deviceId, verb, noun, payload) {
    private var major: Int = 0
    private var minor: Int = 0
    private var patch: Int = 0
    private var batteryLevel: Int = 0
    private var batteryAllowOTA: Int = 0

    init {
        this.code = MessageResponseCode.SUCCESS
    }

    /**
     * Reads start at index 2, one earlier than in the other parsers here. The payload needs at
     * least 7 bytes or indexing throws.
     */
    override fun parse() {
        major = payload[2].toInt() and 0xFF
        minor = payload[3].toInt() and 0xFF
        patch = payload[4].toInt() and 0xFF
        batteryLevel = payload[5].toInt() and 0xFF
        batteryAllowOTA = payload[6].toInt() and 0xFF
    }

    override fun createNotificationResponse(): WakeUpMessageResponse {
        return WakeUpMessageResponse(major, minor, patch, batteryLevel, batteryAllowOTA)
    }
}
