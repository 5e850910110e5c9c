/*
 * Chain step that, once the ALS lux value message ends, sends the default MS control time with a
 * flag for extended support, then registers SendAlsControlTimeCallback as the next step.
 */
package com.alvafen.app.device.add

import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.domain.ControllerConfiguration

/**
 * Holds the previous link only; everything it needs is reached through that reference.
 */
class SendMsControlTimeCallback(val alsLuxValueCallback: SendAlsLuxValueCallback) : MessageResponseCallback<AcknowledgeMessageResponse> {
    override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode) {
        // Helper, controller and hardwareDescriptorUtils all come from the root SendTime2Callback
        // nine links back; the extended-time flag is computed by the controller's configuration
        // from those utilities at the moment this step runs, so it reflects the configuration
        // then.
        alsLuxValueCallback.alsModeCallback.sensorOccupancyModeCallback.sensorModeCallback.dim2Callback.dim1Callback.photocellCallback.sensitivityCallback.sendTime2Callback.viewModel.mmsensorMessagingHelper.sendMsControlTime(
            alsLuxValueCallback.alsModeCallback.sensorOccupancyModeCallback.sensorModeCallback.dim2Callback.dim1Callback.photocellCallback.sensitivityCallback.sendTime2Callback.controller,
            msControlTime = ControllerConfiguration.DEFAULT_CONTROL_TIME,
            supportExtendedMSControlTime = alsLuxValueCallback.alsModeCallback.sensorOccupancyModeCallback.sensorModeCallback.dim2Callback.dim1Callback.photocellCallback.sensitivityCallback.sendTime2Callback.controller.controllerConfiguration.supportExtendedMSControlTime(
                alsLuxValueCallback.alsModeCallback.sensorOccupancyModeCallback.sensorModeCallback.dim2Callback.dim1Callback.photocellCallback.sensitivityCallback.sendTime2Callback.viewModel.hardwareDescriptorUtils
            ),
            SendAlsControlTimeCallback(this)
        )
    }
}
