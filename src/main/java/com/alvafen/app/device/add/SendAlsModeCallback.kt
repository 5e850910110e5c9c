/*
 * Chain step that, once the sensor occupancy mode message ends, turns ALS mode to OFF on the
 * controller and registers SendAlsLuxValueCallback as the next step.
 */
package com.alvafen.app.device.add

import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.domain.ALSMode

class SendAlsModeCallback(val sensorOccupancyModeCallback: SendSensorOccupancyModeCallback) : MessageResponseCallback<AcknowledgeMessageResponse> {
    override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode) {
        // Seven links back lead to the root SendTime2Callback, which holds the view model and
        // controller; the response and code it was given are not read.
        sensorOccupancyModeCallback.sensorModeCallback.dim2Callback.dim1Callback.photocellCallback.sensitivityCallback.sendTime2Callback.viewModel.mmsensorMessagingHelper.sendALSMode(
            sensorOccupancyModeCallback.sensorModeCallback.dim2Callback.dim1Callback.photocellCallback.sensitivityCallback.sendTime2Callback.controller,
            alsMode = ALSMode.OFF,
            SendAlsLuxValueCallback(this)
        )
    }
}
