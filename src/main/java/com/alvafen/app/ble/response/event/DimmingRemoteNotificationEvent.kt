/*
 * Event carrying an operable item plus the dimming value and group that RemoteResponseListener
 * forwards.
 */
package com.alvafen.app.ble.response.event

import com.alvafen.domain.OperableItem
import com.alvafen.event.Event

class DimmingRemoteNotificationEvent(val operableItem: OperableItem, val dimmingValue: Int, val dimmingGroup: Int): Event {

}
