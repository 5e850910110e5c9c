/*
 * Reads a count and a maximum from payload bytes 3 and 4 into a CountMessageResponse, with each
 * set to 0 when the payload is too short. The code is set to SUCCESS at construction.
 */
package com.alvafen.app.ble.gateway.csr.command.parser

import com.alvafen.app.ble.gateway.csr.command.Noun
import com.alvafen.app.ble.gateway.csr.command.Verb
import com.alvafen.app.ble.response.CountMessageResponse
import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCode

class CountResponseParser(deviceId: Long, verb: Verb, noun: Noun, payload: ByteArray) : ResponseParser(deviceId, verb, noun, payload) {

    override fun createResponse(): MessageResponse {
        return CountMessageResponse(count, max)
    }

    private var count: Int = 0
    private var max: Int = 0

    init {
        this.code = MessageResponseCode.SUCCESS
    }

    override fun parse() {
        count = if (this.payload?.size!! >= 4) this.payload[3].toInt() else 0
        // max needs a payload of at least 5 bytes; with exactly 4 bytes, only count is read.
        max = if (this.payload?.size!! >= 5) this.payload[4].toInt() else 0
    }
}
