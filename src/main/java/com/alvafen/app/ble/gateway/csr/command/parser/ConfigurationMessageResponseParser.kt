/*
 * Decodes configuration read-backs, where payload byte 3 is a key that decides how the following
 * bytes are read. parse stores only the key. createResponse then reads the value bytes itself and
 * picks the response type, so parse must run first for the key to match the payload. Keys not
 * listed in the when fall back to ConfigurationMessageResponse(0). The code is set to SUCCESS at
 * construction.
 */
package com.alvafen.app.ble.gateway.csr.command.parser

import com.alvafen.app.ble.gateway.csr.InvalidMACAddressException
import com.alvafen.app.ble.gateway.csr.MACAddressSanitizer
import com.alvafen.app.ble.gateway.csr.command.Noun
import com.alvafen.app.ble.gateway.csr.command.Verb
import com.alvafen.app.ble.response.ConfigurationMessageResponse
import com.alvafen.app.ble.response.GuestMMSActiveMessageResponse
import com.alvafen.app.ble.response.MMSInactiveModesMessageResponse
import com.alvafen.app.ble.response.MacAddressMessageResponse
import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.ble.response.SpeakerModeMessageResponse
import com.alvafen.util.DataUtils

class ConfigurationMessageResponseParser(deviceId: Long, verb: Verb, noun: Noun, payload: ByteArray) : ResponseParser(deviceId, verb, noun, payload) {

    /**
     * Defaults to 14, so if createResponse runs before parse it takes the single-byte branch and
     * reads payload[4].
     */
    private var key: Int = 14
    private var responseParameter1: Int = 0
    private var responseParameter2: Int = 0
    private var responseParameter3: Int = 0

    init {
        this.code = MessageResponseCode.SUCCESS
    }

    override fun createResponse(): MessageResponse {
        var response: MessageResponse = ConfigurationMessageResponse(0)
        when (key) {
            3, 4 -> {
                // hours, minutes and seconds combined into a number of seconds
                responseParameter1 = this.payload[4].toInt()
                responseParameter2 = this.payload[5].toInt()
                responseParameter3 = this.payload[6].toInt()
                // Example: bytes 1, 30 and 15 give 1*3600 + 30*60 + 15 = 5415.
                response = ConfigurationMessageResponse(responseParameter1 * 3600 + responseParameter2 * 60 + responseParameter3)
            }
            5, 6, 7, 8, 9, 14, 21, 26, 27, 28, 30, 64 -> {
                responseParameter1 = this.payload[4].toInt()
                response = ConfigurationMessageResponse(responseParameter1)
            }
            24 -> {
                // This key's value sits at byte 5, not at byte 4 as in the single-byte branch.
                responseParameter1 = this.payload[5].toInt()
                response = ConfigurationMessageResponse(responseParameter1)
            }
            25 -> {
                responseParameter1 = this.payload[4].toInt()
                responseParameter2 = this.payload[5].toInt()
                response = MMSInactiveModesMessageResponse(responseParameter1, responseParameter2)
            }
            46 -> {
                // Bytes 4 to 9 form the six-byte address; a payload shorter than 10 bytes yields
                // an empty string instead of an index failure.
                var macAddress: String = if (this.payload.size >= 10)
                    DataUtils.bytesToHex(this.payload.copyOfRange(4, 10))
                else
                    ""
                // If sanitizing throws InvalidMACAddressException, the hex string (or the empty
                // string) is kept as it was.
                try {
                    macAddress = MACAddressSanitizer.sanitizeAddressFromAnotherAddress(macAddress)
                } catch (ignored: InvalidMACAddressException) {
                }

                response = MacAddressMessageResponse(macAddress)
            }
            57, 58 -> {
                responseParameter1 = this.payload[4].toInt()
                response = SpeakerModeMessageResponse(responseParameter1)
            }
            65 -> {
                // both flags are packed into the low two bits of one byte
                responseParameter1 = this.payload[4].toInt() and 0x1
                // Example: a byte of 0x02 gives false for the first flag and true for the second.
                responseParameter2 = this.payload[4].toInt() shr 1 and 0x1
                response = GuestMMSActiveMessageResponse(responseParameter1 != 0, responseParameter2 != 0)
            }
        }

        return response
    }

    override fun parse() {
        // No length check here: a payload shorter than 4 bytes throws on this read.
        key = this.payload[3].toInt()
    }
}
