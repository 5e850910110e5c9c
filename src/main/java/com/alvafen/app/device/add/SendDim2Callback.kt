/*
 * Chain step that, once the dim1 message ends, sends dim2 level 128 and registers
 * SendSensorModeCallback as the next step.
 */
package com.alvafen.app.device.add

import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode

class SendDim2Callback(val dim1Callback: SendDim1Callback) : MessageResponseCallback<AcknowledgeMessageResponse> {
    override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode) {
        // Four links back reach the root; the outcome of the dim1 message is not checked before
        // sending.
        dim1Callback.photocellCallback.sensitivityCallback.sendTime2Callback.viewModel.mmsensorMessagingHelper.sendDim2(
            dim1Callback.photocellCallback.sensitivityCallback.sendTime2Callback.controller,
            dimLevel = 128,
            SendSensorModeCallback(this)
        )
    }
}
