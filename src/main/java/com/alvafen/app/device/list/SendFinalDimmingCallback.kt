/*
 * Links the control-time send to the rest of the chain. When the acknowledge message ends, it
 * sends the final dimming level with sendDim2 and queues SendFinalDelayStep.
 */
package com.alvafen.app.device.list

import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode

    internal class SendFinalDimmingCallback(private val initialStep: SendInitialDelayStep) : MessageResponseCallback<AcknowledgeMessageResponse> {
        /**
         * The next send starts from here without reading response or code.
         */
        override fun onMessageEnd(response: AcknowledgeMessageResponse, code: MessageResponseCode) {
        initialStep.model.mmsensorMessagingHelper.sendDim2(
            initialStep.nextController,
            initialStep.controllerConfiguration.finalDimming,
            initialStep.model.onMessageResponse(
                initialStep.onLastMessageSent,
                SendFinalDelayStep(initialStep)
            )
        )
    }
}
