/*
 * Decodes a pushed firmware-version notification into a FirmwareVersionMessageResponse through the
 * PushParser base. parse reads the microcontroller id from byte 3 and major, minor and patch from
 * bytes 5 to 7, each masked to 0–255, and createNotificationResponse packs them.
 */
package com.alvafen.app.ble.gateway.csr.command.parser

import com.alvafen.app.ble.gateway.csr.command.Noun
import com.alvafen.app.ble.gateway.csr.command.Verb
import com.alvafen.app.ble.response.FirmwareVersionMessageResponse
import com.alvafen.app.ble.response.MessageResponseCode

class FirmwareVersionResponseParser(deviceId: Long,
                                    verb: Verb,
                                    noun: Noun,
                                    payload: ByteArray) : PushParser<FirmwareVersionMessageResponse>(deviceId, verb, noun, payload) {
    private var microcontrollerId: Int = 0
    private var major: Int = 0
    private var minor: Int = 0
    private var patch: Int = 0


    init {
        this.code = MessageResponseCode.SUCCESS
    }

    /**
     * No length checks: the payload needs at least 8 bytes or indexing throws. Byte 4 is skipped.
     */
    override fun parse() {
        microcontrollerId = payload[3].toInt() and 0xFF
        major = payload[5].toInt() and 0xFF
        minor = payload[6].toInt() and 0xFF
        patch = payload[7].toInt() and 0xFF
    }

    override fun createNotificationResponse(): FirmwareVersionMessageResponse {
        return FirmwareVersionMessageResponse(major, minor, patch, microcontrollerId)
    }
}
