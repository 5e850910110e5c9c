/*
 * Event with no fields; receivers act on its type alone.
 */
package com.alvafen.app.ble.response.event

import com.alvafen.event.Event

class OperationUpdatedEvent : Event {

}
