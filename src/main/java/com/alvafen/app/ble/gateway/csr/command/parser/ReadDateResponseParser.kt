/*
 * Reads year, month and day from payload bytes 3, 4 and 5 into a ReadDateMessageResponse, with
 * each set to 0 when its byte is past the end of the payload. The code is set to SUCCESS at
 * construction.
 */
package com.alvafen.app.ble.gateway.csr.command.parser

import com.alvafen.app.ble.gateway.csr.command.Noun
import com.alvafen.app.ble.gateway.csr.command.Verb
import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.ble.response.ReadDateMessageResponse

class ReadDateResponseParser(deviceId: Long, verb: Verb, noun: Noun, payload: ByteArray) : ResponseParser(deviceId, verb, noun, payload) {
    override fun createResponse(): MessageResponse {
        return ReadDateMessageResponse(year, month, day)
    }

    private var year: Int = 0
    private var month: Int = 0
    private var day: Int = 0

    init {
        this.code = MessageResponseCode.SUCCESS
    }

    override fun parse() {
        // The year comes from one signed byte, so it spans -128 to 127 rather than a full year
        // number.
        year = if (this.payload?.size!! >= 4) this.payload[3].toInt() else 0
        month = if (this.payload?.size!! >= 5) this.payload[4].toInt() else 0
        day = if (this.payload?.size!! >= 6) this.payload[5].toInt() else 0
    }
}
