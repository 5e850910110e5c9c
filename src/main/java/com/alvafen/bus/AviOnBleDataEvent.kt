/*
 * Carries a target id and raw bytes, and the date defaults to DateUtils.get().now() when the event
 * is constructed.
 */
package com.alvafen.bus

import com.alvafen.event.Event
import com.alvafen.util.DateUtils
import java.util.Date

class AviOnBleDataEvent(val bleTarget: Long, val bleData: ByteArray, val date: Date = DateUtils.get().now()) : Event
