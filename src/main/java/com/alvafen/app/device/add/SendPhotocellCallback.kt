/*
 * Chain step that, once the sensitivity message ends, sends photocell 255 and registers
 * SendDim1Callback as the next step.
 */
package com.alvafen.app.device.add

import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode

class SendPhotocellCallback(val sensitivityCallback: SendSensitivityCallback) : MessageResponseCallback<AcknowledgeMessageResponse> {
    override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode) {
        // Two links back, through sensitivity, reach the root's helper and controller; the
        // response is not read.
        sensitivityCallback.sendTime2Callback.viewModel.mmsensorMessagingHelper.sendPhotocell(
            sensitivityCallback.sendTime2Callback.controller,
            photocell = 255,
            SendDim1Callback(this)
        )
    }
}
