/*
 * Last link of the acknowledgement chain that configures a controller after claiming: when the ALS
 * control time message ends, it hands control back to the view model.
 */
package com.alvafen.app.device.add

import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode

class ContinueClaimingCallback(val alsControlTimeCallback: SendAlsControlTimeCallback) : MessageResponseCallback<AcknowledgeMessageResponse> {
    override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode) {
        // The view model is reached by walking eleven constructor links back to the root
        // SendTime2Callback; response and code are not read, so claiming continues on any outcome.
        alsControlTimeCallback.msControlTimeCallback.alsLuxValueCallback.alsModeCallback.sensorOccupancyModeCallback.sensorModeCallback.dim2Callback.dim1Callback.photocellCallback.sensitivityCallback.sendTime2Callback.viewModel.continueClaimingProcess()
    }

}
