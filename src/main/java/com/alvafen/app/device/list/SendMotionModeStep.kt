/*
 * Sends the motion sensor operation mode to the target controller, then continues with
 * SendOccupancyModeStep.
 */
package com.alvafen.app.device.list

import com.alvafen.domain.MotionSensorMode

    internal class SendMotionModeStep(private val initialStep: SendInitialDelayStep) : (() -> Unit) {
        override fun invoke() {
            // The stored motionOperationMode code is converted with MotionSensorMode.fromCode
            // before it is sent.
            initialStep.model.mmsensorMessagingHelper.sendSensorMode(
                initialStep.nextController,
                MotionSensorMode.fromCode(initialStep.controllerConfiguration.motionOperationMode),
                initialStep.model.onMessageResponse(
                    initialStep.onLastMessageSent,
                    SendOccupancyModeStep(initialStep)
                )
            )
        }

    }
