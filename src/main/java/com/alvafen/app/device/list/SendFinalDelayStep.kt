/*
 * Sends the configuration's final delay as the controller's second timer, then continues with
 * SendSensitivityStep.
 */
package com.alvafen.app.device.list

    internal class SendFinalDelayStep(private val initialStep: SendInitialDelayStep) : (() -> Unit) {
        override fun invoke() {
            // The model splits the single delay value into hours, minutes and seconds, because
            // sendTime2 takes the three parts separately.
            val (hours, minutes, seconds) = initialStep.model.delayToHoursMinutesAndSeconds(initialStep.controllerConfiguration.finalDelay)
            initialStep.model.mmsensorMessagingHelper.sendTime2(
                initialStep.nextController,
                hours,
                minutes,
                seconds,
                initialStep.model.onMessageResponse(
                    initialStep.onLastMessageSent,
                    SendSensitivityStep(initialStep)
                )
            )
        }

    }
