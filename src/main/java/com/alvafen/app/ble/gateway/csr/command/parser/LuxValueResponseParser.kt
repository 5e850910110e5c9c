/*
 * Reads one unsigned lux byte from payload index 3 into a LuxValueResponse, with the code set to
 * SUCCESS at construction.
 */
package com.alvafen.app.ble.gateway.csr.command.parser

import com.alvafen.app.ble.gateway.csr.command.Noun
import com.alvafen.app.ble.gateway.csr.command.Verb
import com.alvafen.app.ble.response.LuxValueResponse
import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCode

class LuxValueResponseParser(deviceId: Long, verb: Verb, noun: Noun, payload: ByteArray) : ResponseParser(deviceId, verb, noun, payload) {


    override fun createResponse(): MessageResponse {
        return LuxValueResponse(luxValue)
    }

    private var luxValue: Int = 0

    init {
        this.code = MessageResponseCode.SUCCESS
    }

    override fun parse() {
        // Masking gives a value from 0 to 255 (0xC8 reads as 200); a payload of 3 bytes or fewer
        // yields 0.
        luxValue = if (this.payload?.size!! >= 4) this.payload[3].toInt() and 0xFF else 0
    }
}
