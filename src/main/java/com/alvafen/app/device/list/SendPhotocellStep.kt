/*
 * Sends the configuration's photocell setting to the target controller. The model's response
 * callback then moves on to SendMotionModeStep.
 */
package com.alvafen.app.device.list

    internal class SendPhotocellStep(private val initialStep: SendInitialDelayStep) : (() -> Unit) {
        override fun invoke() {
            initialStep.model.mmsensorMessagingHelper.sendPhotocell(
                initialStep.nextController,
                initialStep.controllerConfiguration.photocell,
                initialStep.model.onMessageResponse(
                    initialStep.onLastMessageSent,
                    SendMotionModeStep(initialStep)
                )
            )
        }
    }
