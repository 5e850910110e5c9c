/*
 * Decodes a ping reply into a PingMessageResponse. parse reads major, minor, patch and flags from
 * bytes 3 to 6, a two-byte vendor id from bytes 7 and 8, and a product id from byte 9. Any field
 * stays 0 when the payload ends before its bytes, and createResponse bundles them together.
 */
package com.alvafen.app.ble.gateway.csr.command.parser

import com.alvafen.app.ble.gateway.csr.command.Noun
import com.alvafen.app.ble.gateway.csr.command.Verb
import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.ble.response.PingMessageResponse
import java.math.BigInteger
import java.util.Arrays

class PingResponseParser(deviceId: Long, verb: Verb, noun: Noun, payload: ByteArray) : ResponseParser(deviceId, verb, noun, payload) {


    override fun createResponse(): MessageResponse {
        return PingMessageResponse(major, minor, patch, flags, vendorId, productId)
    }

    /**
     * Typed view of the inherited response; the cast fails unless it holds a PingMessageResponse.
     */
    val pingResponse: PingMessageResponse
        get() = response as PingMessageResponse

    private var major: Int = 0
    private var minor: Int = 0
    private var patch: Int = 0
    private var flags: Int = 0
    private var vendorId: Int = 0
    private var productId: Int = 0


    init {
        this.code = MessageResponseCode.SUCCESS
    }

    override fun parse() {
        major = if (this.payload?.size!! >= 4) this.payload[3].toInt() and 0xFF else 0
        minor = if (this.payload?.size!! >= 5) this.payload[4].toInt() and 0xFF else 0
        patch = if (this.payload?.size!! >= 6) this.payload[5].toInt() and 0xFF else 0
        flags = if (this.payload?.size!! >= 7) this.payload[6].toInt() and 0xFF else 0
        // BigInteger reads the two bytes big-endian as two's complement: 0x01, 0x02 gives 258, and
        // a set top bit in the first byte makes the value negative.
        vendorId = if (this.payload?.size!! >= 9) BigInteger(Arrays.copyOfRange(this.payload, 7, 9)).toInt() else 0
        productId = if (this.payload?.size!! >= 10) this.payload[9].toInt() and 0xFF else 0
    }
}
