/*
 * Callback that ignores both the acknowledge response and its code when a message ends.
 */
package com.alvafen.app.ble.response

class EmptyMessageResponse : MessageResponseCallback<AcknowledgeMessageResponse> {
    override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode?) = Unit
}
