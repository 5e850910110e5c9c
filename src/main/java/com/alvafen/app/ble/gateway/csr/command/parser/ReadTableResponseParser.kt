/*
 * Reads a table-entry reply into a ReadTableMessageResponse: byte 3 is the key and bytes 4 to 7
 * supply up to four values. The code is set to SUCCESS at construction.
 */
package com.alvafen.app.ble.gateway.csr.command.parser

import com.alvafen.app.ble.gateway.csr.command.Noun
import com.alvafen.app.ble.gateway.csr.command.Verb
import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.ble.response.ReadTableMessageResponse

class ReadTableResponseParser(deviceId: Long, verb: Verb, noun: Noun, payload: ByteArray) : ResponseParser(deviceId, verb, noun, payload) {

    override fun createResponse(): MessageResponse {
        return ReadTableMessageResponse(key, value1, value2, value3, value4)
    }

    private var key: Int = 0
    private var value1: Int = 0
    private var value2: Int = 0
    private var value3: Int = 0
    private var value4: Int = 0

    init {
        this.code = MessageResponseCode.SUCCESS
    }

    override fun parse() {
        // The key read has no length check, so a payload shorter than 4 bytes throws. Each value
        // below is 0 when its byte is missing; for example, a 6-byte payload fills value1 and
        // value2 and leaves value3 and value4 at zero.
        key = this.payload[3].toInt()
        value1 = if (this.payload?.size!! >= 5) this.payload[4].toInt() else 0
        value2 = if (this.payload?.size!! >= 6) this.payload[5].toInt() else 0
        value3 = if (this.payload?.size!! >= 7) this.payload[6].toInt() else 0
        value4 = if (this.payload?.size!! >= 8) this.payload[7].toInt() else 0
    }
}
