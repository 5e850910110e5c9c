package com.alvafen.app.ble.response

import java.util.Calendar
import java.util.Date

/**
 * The device date as written by setDate: year counted from 2000, month 1 to 12.
 */
open class ReadDateMessageResponse(val year: Int, val month: Int, val day: Int) : MessageResponse() {

    val dateFromDevice: Date
        get() {
            val calendar = Calendar.getInstance()
            calendar.clear()
            calendar.set(RTC_BASE_YEAR + year, month - 1, day)
            return calendar.time
        }

    companion object {
        private const val RTC_BASE_YEAR = 2000
    }
}
