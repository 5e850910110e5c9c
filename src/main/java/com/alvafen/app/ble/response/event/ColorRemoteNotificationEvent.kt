/*
 * Event pairing an operable item with the color response to apply to it; RemoteResponseListener
 * handles it.
 */
package com.alvafen.app.ble.response.event

import com.alvafen.app.ble.response.ReadColorResponse
import com.alvafen.domain.OperableItem
import com.alvafen.event.Event

class ColorRemoteNotificationEvent(val operableItem: OperableItem, val readColorResponse: ReadColorResponse) : Event {

}
