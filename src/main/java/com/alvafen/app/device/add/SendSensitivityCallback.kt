/*
 * Chain step that, once the time2 message ends, sends sensitivity 2 and registers
 * SendPhotocellCallback as the next step.
 */
package com.alvafen.app.device.add

import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode

class SendSensitivityCallback(val sendTime2Callback: SendTime2Callback) : MessageResponseCallback<AcknowledgeMessageResponse> {
    override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode) {
        // The root is the direct parent here, so a single link yields helper and controller.
        sendTime2Callback.viewModel.mmsensorMessagingHelper.sendSensitivity(
            sendTime2Callback.controller,
            sensitivity = 2,
            SendPhotocellCallback(this)
        )
    }
}
