/*
 * Sends the configuration's sensitivity value to the target controller, then continues with
 * SendPhotocellStep. It runs after SendFinalDelayStep in the chain.
 */
package com.alvafen.app.device.list

    internal class SendSensitivityStep(private val initialStep: SendInitialDelayStep) : (() -> Unit) {
            override fun invoke() {
                initialStep.model.mmsensorMessagingHelper.sendSensitivity(
                    initialStep.nextController,
                    initialStep.controllerConfiguration.sensitivity,
                    initialStep.model.onMessageResponse(
                        initialStep.onLastMessageSent,
                        SendPhotocellStep(initialStep)
                    )
                )
            }
        }
