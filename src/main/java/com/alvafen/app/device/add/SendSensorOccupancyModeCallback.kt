/*
 * Chain step that, once the sensor mode message ends, sets occupancy mode FULL_DIM_RANGE_FIX_DIM
 * and registers SendAlsModeCallback as the next step.
 */
package com.alvafen.app.device.add

import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.domain.OccupancyMode

class SendSensorOccupancyModeCallback(val sensorModeCallback: SendSensorModeCallback) : MessageResponseCallback<AcknowledgeMessageResponse> {
    override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode) {
        // Six links back reach the root, whose view model and controller are shared by every link
        // in the chain.
        sensorModeCallback.dim2Callback.dim1Callback.photocellCallback.sensitivityCallback.sendTime2Callback.viewModel.mmsensorMessagingHelper.sendSensorOccupancyMode(
            sensorModeCallback.dim2Callback.dim1Callback.photocellCallback.sensitivityCallback.sendTime2Callback.controller,
            occupancyMode = OccupancyMode.FULL_DIM_RANGE_FIX_DIM,
            SendAlsModeCallback(this)
        )
    }
}
