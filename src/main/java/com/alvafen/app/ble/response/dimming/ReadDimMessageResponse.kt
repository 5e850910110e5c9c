/*
 * Dimming response for a device; as a PushMessage, it can turn itself into a
 * ReadDimmingNotificationEvent.
 */
package com.alvafen.app.ble.response.dimming

import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.PushMessage
import com.alvafen.app.ble.response.event.ReadDimmingNotificationEvent

class ReadDimMessageResponse(val deviceId: Long, val dimming: Int) : MessageResponse(), PushMessage<ReadDimmingNotificationEvent> {
    /**
     * The event gets the aviId passed in by the caller, not deviceId, and carries this response.
     */
    override fun createEvent(aviId: Long) = ReadDimmingNotificationEvent(aviId, this)
}
