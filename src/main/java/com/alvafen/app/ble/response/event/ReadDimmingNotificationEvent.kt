/*
 * Push event built by ReadDimMessageResponse.createEvent, holding that response and the given
 * aviId.
 */
package com.alvafen.app.ble.response.event

import com.alvafen.app.ble.response.dimming.ReadDimMessageResponse

class ReadDimmingNotificationEvent(aviId: Long, response: ReadDimMessageResponse) : PushEvent<ReadDimMessageResponse>(aviId, response)
