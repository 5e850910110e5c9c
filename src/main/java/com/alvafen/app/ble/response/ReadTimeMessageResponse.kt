package com.alvafen.app.ble.response

import java.util.Calendar
import java.util.Date

/**
 * The device clock: hour, minutes and seconds, with the raw time zone value and its sign.
 */
open class ReadTimeMessageResponse(val hour: Int, val minutes: Int, val seconds: Int, val timeZone: Int, val timeZoneSign: Int) : MessageResponse() {

    /**
     * Today, at the device's time of day.
     */
    val timeFromDevice: Date
        get() {
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.HOUR_OF_DAY, hour)
            calendar.set(Calendar.MINUTE, minutes)
            calendar.set(Calendar.SECOND, seconds)
            calendar.set(Calendar.MILLISECOND, 0)
            return calendar.time
        }
}
