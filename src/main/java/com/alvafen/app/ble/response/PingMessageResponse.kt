/*
 * Ping reply holding a major.minor.patch version, vendor and product ids, and a clock-setting
 * flag. An out-of-range flagIndex, such as -1 or 4, falls back to DATE_TIME_UNSET.
 */
package com.alvafen.app.ble.response

open class PingMessageResponse(val major: Int, val minor: Int, val patch: Int, flagIndex: Int, val vendorId: Int, val productId: Int) : MessageResponse() {
    enum class PingFlags { DATE_TIME_UNSET, DATE_UNSET, TIME_UNSET, DATE_TIME_SET }
    val flags: PingFlags

    init {
        this.flags =
            PingFlags.values()[if (flagIndex < 0 || PingFlags.values().size <= flagIndex) 0 else flagIndex]
    }

    /**
     * For example, 1, 4 and 0 give 1.4.0.
     */
    val version: String
        get() = String.format("%d.%d.%d", major, minor, patch)
}
