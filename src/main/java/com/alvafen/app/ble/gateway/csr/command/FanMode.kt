/*
 * Fan directions with their byte codes; fromMode returns null for an unknown byte.
 */
package com.alvafen.app.ble.gateway.csr.command

enum class FanMode(val mode: Byte) {
    DOWN(0x02),
    UP(0x01);

    companion object {
        val configKey: Int = 1
        fun fromMode(mode: Byte) = FanMode.values().find { it.mode == mode }
    }


}
