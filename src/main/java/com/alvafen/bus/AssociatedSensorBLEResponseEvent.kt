/*
 * Wraps one AssociatedSensorResponse as a read-only Event payload.
 */
package com.alvafen.bus

import com.alvafen.app.ble.response.AssociatedSensorResponse
import com.alvafen.event.Event

class AssociatedSensorBLEResponseEvent(val response: AssociatedSensorResponse) : Event
