/*
 * Chain step that, once the photocell message ends, sends dim1 level 255 and registers
 * SendDim2Callback as the next step.
 */
package com.alvafen.app.device.add

import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode

class SendDim1Callback(val photocellCallback: SendPhotocellCallback) : MessageResponseCallback<AcknowledgeMessageResponse> {
    override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode) {
        // Three links back, through photocell and sensitivity, reach the root holding helper and
        // controller.
        photocellCallback.sensitivityCallback.sendTime2Callback.viewModel.mmsensorMessagingHelper.sendDim1(
            photocellCallback.sensitivityCallback.sendTime2Callback.controller,
            dimLevel = 255,
            SendDim2Callback(this)
        )
    }
}
