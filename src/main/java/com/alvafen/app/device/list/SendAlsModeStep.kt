/*
 * Sends the ALS mode to the target controller, then hands over to SendAlsLuxStep through the
 * model's response callback.
 */
package com.alvafen.app.device.list

import com.alvafen.domain.ALSMode

    internal class SendAlsModeStep(private val initialStep: SendInitialDelayStep) : (() -> Unit) {
        override fun invoke() {
            // The stored alsMode code is turned into an ALSMode by fromCode before it is sent.
            initialStep.model.mmsensorMessagingHelper.sendALSMode(
                initialStep.nextController,
                ALSMode.fromCode(initialStep.controllerConfiguration.alsMode),
                initialStep.model.onMessageResponse(
                    initialStep.onLastMessageSent,
                    SendAlsLuxStep(initialStep)
                )
            )
        }

    }
