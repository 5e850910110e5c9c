/*
 * Stateless singleton callback whose empty onMessageEnd ignores every message result and response
 * code.
 */
package com.alvafen.app.device

import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode

internal object OrphanPingCallback : MessageResponseCallback<MessageResponse> {
    override fun onMessageEnd(response: MessageResponse, messageResponseCode: MessageResponseCode) {}
}
