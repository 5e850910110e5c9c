/*
 * Turns an acknowledgement payload into an AcknowledgeMessageResponse. parse maps the byte at
 * index 3 through MessageResponseCode.fromCode into the inherited code, and createResponse wraps
 * that code.
 */
package com.alvafen.app.ble.gateway.csr.command.parser

import com.alvafen.app.ble.gateway.csr.command.Noun
import com.alvafen.app.ble.gateway.csr.command.Verb
import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCode

class AcknowledgeResponseParser(deviceId: Long, verb: Verb, noun: Noun, payload: ByteArray) :
    ResponseParser(deviceId, verb, noun, payload) {

    override fun createResponse(): MessageResponse {
        return AcknowledgeMessageResponse(code)
    }

    override fun parse() {
        code = MessageResponseCode.fromCode(payload[3].toInt())
    }
}
