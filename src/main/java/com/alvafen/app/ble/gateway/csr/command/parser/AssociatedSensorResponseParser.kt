/*
 * Decodes a sensor-association reply into an AssociatedSensorResponse. parse fills the private
 * fields from payload bytes 3 to 7 and sets any field to 0 when its byte lies beyond the payload.
 * createResponse packs those fields together with the device id. The result code is set to SUCCESS
 * at construction.
 */
package com.alvafen.app.ble.gateway.csr.command.parser

import com.alvafen.app.ble.gateway.csr.command.Noun
import com.alvafen.app.ble.gateway.csr.command.Verb
import com.alvafen.app.ble.response.AssociatedSensorResponse
import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCode

class AssociatedSensorResponseParser(deviceId: Long, verb: Verb, noun: Noun, payload: ByteArray) : ResponseParser(deviceId, verb, noun, payload) {

    override fun createResponse(): MessageResponse {
        return AssociatedSensorResponse(this.deviceId, status, sensorModel, hardwareVersion, firmwareVersion, sensorFeatures)
    }

    /**
     * Typed view of the inherited response; the cast fails if it holds any other type.
     */
    val associatedSensorResponse: AssociatedSensorResponse
        get() = response as AssociatedSensorResponse

    private var status: Int = 0
    private var sensorModel: Int = 0
    private var hardwareVersion: Int = 0
    private var firmwareVersion: String = ""
    private var sensorFeatures: Int = 0

    init {
        this.code = MessageResponseCode.SUCCESS
    }

    override fun parse() {
        status = if (this.payload?.size!! >= 4) this.payload[3].toInt() and 0xFF else 0
        sensorModel = if (this.payload?.size!! >= 5) this.payload[4].toInt() and 0xFF else 0
        // Byte 5 holds two nibbles: the high one is the hardware version and the low one is the
        // firmware minor number.
        hardwareVersion = if (this.payload?.size!! >= 6) this.payload[5].toInt() shr 4 and 0xF else 0
        val minorVersion:Int = if (this.payload?.size!! >= 6) this.payload[5].toInt() and 0xF else 0
        val majorVersion:Int = if (this.payload?.size!! >= 7) this.payload[6].toInt() shr 4 and 0xF else 0
        val patchVersion:Int = if (this.payload?.size!! >= 7) this.payload[6].toInt() and 0xF else 0
        // Example: bytes 5 and 6 of 0x23 and 0x41 give hardware 2 and the string "4.1.3", since
        // the string is built as major.patch.minor.
        firmwareVersion = "$majorVersion.$patchVersion.$minorVersion"
        sensorFeatures = if (this.payload?.size!! >= 8) this.payload[7].toInt() and 0xFF else 0
    }
}
