/*
 * Sends the occupancy mode to the target controller, then continues with SendAlsModeStep.
 */
package com.alvafen.app.device.list

import com.alvafen.domain.OccupancyMode

    internal class SendOccupancyModeStep(private val initialStep: SendInitialDelayStep) : (() -> Unit) {
        override fun invoke() {
            // The stored occupancyMode code is converted with OccupancyMode.fromCode before it is
            // sent.
            initialStep.model.mmsensorMessagingHelper.sendSensorOccupancyMode(
                initialStep.nextController,
                OccupancyMode.fromCode(initialStep.controllerConfiguration.occupancyMode),
                initialStep.model.onMessageResponse(
                    initialStep.onLastMessageSent,
                    SendAlsModeStep(initialStep)
                )
            )
        }

    }
