/*
 * Colour modes with their one-byte codes; fromMode returns null for an unknown byte instead of a
 * default.
 */
package com.alvafen.app.ble.gateway.csr.command

enum class ColorMode(val mode: Byte) {
    WHITE(0x01),
    RGB(0x00),
    HSL(0x02),
    RGBW(0x03),
    HSLCCT(0x04);

    companion object {
        fun fromMode(mode: Byte) = ColorMode.values().find { it.mode == mode }
    }
}
