/*
 * Event carrying only an operable item, with no dimming value included.
 */
package com.alvafen.app.ble.response.event

import com.alvafen.domain.OperableItem
import com.alvafen.event.Event

class ReadDimmingEvent(val operableItem: OperableItem): Event {

}
