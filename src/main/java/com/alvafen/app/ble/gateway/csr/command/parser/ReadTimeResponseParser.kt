/*
 * Reads hour, minutes, seconds, a time-zone sign byte and a time-zone byte from payload bytes 3 to
 * 7 into a ReadTimeMessageResponse. The code is set to SUCCESS at construction.
 */
package com.alvafen.app.ble.gateway.csr.command.parser

import com.alvafen.app.ble.gateway.csr.command.Noun
import com.alvafen.app.ble.gateway.csr.command.Verb
import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.ble.response.ReadTimeMessageResponse

class ReadTimeResponseParser(deviceId: Long, verb: Verb, noun: Noun, payload: ByteArray) : ResponseParser(deviceId, verb, noun, payload) {

    public override fun createResponse(): MessageResponse {
        return ReadTimeMessageResponse(hour, minutes, seconds, timeZone, timeZoneSign)
    }

    private var hour: Int = 0
    private var minutes: Int = 0
    private var seconds: Int = 0
    private var timeZone: Int = 0
    private var timeZoneSign: Int = 0


    init {
        this.code = MessageResponseCode.SUCCESS
    }

    /**
     * All five reads are unchecked, so the payload must hold at least 8 bytes.
     */
    override fun parse() {
        hour = this.payload[3].toInt()
        minutes = this.payload[4].toInt()
        seconds = this.payload[5].toInt()
        // The sign byte comes before the zone byte in the payload, which is the reverse of the
        // constructor's argument order.
        timeZoneSign = this.payload[6].toInt()
        timeZone = this.payload[7].toInt()
    }
}
