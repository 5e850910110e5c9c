/*
 * Singleton callback with an empty onMessageEnd, so any response and code passed to it are
 * discarded.
 */
package com.alvafen.app.device

import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode

internal object ReachablePingCallback : MessageResponseCallback<MessageResponse> {
    override fun onMessageEnd(response: MessageResponse, messageResponseCode: MessageResponseCode) {}
}
