/*
 * Chain step that, once the ALS mode message ends, sends ALS lux value 204 to the controller and
 * registers SendMsControlTimeCallback as the next step.
 */
package com.alvafen.app.device.add

import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode

class SendAlsLuxValueCallback(val alsModeCallback: SendAlsModeCallback) : MessageResponseCallback<AcknowledgeMessageResponse> {
    override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode) {
        // Helper and controller are found eight links back at the root SendTime2Callback; this
        // instance is passed on so the next link can walk the same path.
        alsModeCallback.sensorOccupancyModeCallback.sensorModeCallback.dim2Callback.dim1Callback.photocellCallback.sensitivityCallback.sendTime2Callback.viewModel.mmsensorMessagingHelper.sendALSLuxValue(
            alsModeCallback.sensorOccupancyModeCallback.sensorModeCallback.dim2Callback.dim1Callback.photocellCallback.sensitivityCallback.sendTime2Callback.controller,
            luxValue = 204,
            SendMsControlTimeCallback(this)
        )
    }
}
