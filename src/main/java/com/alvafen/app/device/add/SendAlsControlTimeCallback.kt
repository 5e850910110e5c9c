/*
 * Chain step that, once the MS control time message ends, sends ALS control time 0x04 and
 * registers ContinueClaimingCallback to run after it.
 */
package com.alvafen.app.device.add

import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode

class SendAlsControlTimeCallback(val msControlTimeCallback: SendMsControlTimeCallback) : MessageResponseCallback<AcknowledgeMessageResponse> {
    override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode) {
        // The messaging helper and controller come from the root SendTime2Callback, ten links
        // back; the incoming response and code are not read.
        msControlTimeCallback.alsLuxValueCallback.alsModeCallback.sensorOccupancyModeCallback.sensorModeCallback.dim2Callback.dim1Callback.photocellCallback.sensitivityCallback.sendTime2Callback.viewModel.mmsensorMessagingHelper.sendALSControlTime(
            msControlTimeCallback.alsLuxValueCallback.alsModeCallback.sensorOccupancyModeCallback.sensorModeCallback.dim2Callback.dim1Callback.photocellCallback.sensitivityCallback.sendTime2Callback.controller,
            time = 0x04,
            ContinueClaimingCallback(this)
        )
    }
}
