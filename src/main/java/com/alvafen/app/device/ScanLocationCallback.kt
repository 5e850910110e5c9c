/*
 * Message response callback whose onMessageEnd does nothing, so every response and code is
 * dropped.
 */
package com.alvafen.app.device

import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode

internal object ScanLocationCallback : MessageResponseCallback<MessageResponse> {
    override fun onMessageEnd(response: MessageResponse?, code: MessageResponseCode?) {
    }
}
