/*
 * Chain step that, once the dim2 message ends, sets the motion sensor mode to OCCUPANCY and
 * registers SendSensorOccupancyModeCallback as the next step.
 */
package com.alvafen.app.device.add

import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.domain.MotionSensorMode

class SendSensorModeCallback(val dim2Callback: SendDim2Callback) : MessageResponseCallback<AcknowledgeMessageResponse> {
    override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode) {
        // Five links back reach the root SendTime2Callback; every step is sent whatever the
        // previous acknowledgement returned.
        dim2Callback.dim1Callback.photocellCallback.sensitivityCallback.sendTime2Callback.viewModel.mmsensorMessagingHelper.sendSensorMode(
            dim2Callback.dim1Callback.photocellCallback.sensitivityCallback.sendTime2Callback.controller,
            sensorMode = MotionSensorMode.OCCUPANCY,
            SendSensorOccupancyModeCallback(this)
        )
    }
}
