/*
 * Sends the configured motion sensor control time, with a flag taken from the controller's
 * firmware version. It then passes control to SendFinalDimmingCallback.
 */
package com.alvafen.app.device.list

import com.alvafen.domain.Firmware

    internal class SendMsControlTimeStep(private val initialStep: SendInitialDelayStep) : (() -> Unit) {
            override fun invoke() {
                // Compares the controller's avion firmware version against 1.13.1. The Boolean
                // result is passed to sendMsControlTime as is.
                val supportedVersion = Firmware.isCandidateVersionNewer(
                    initialStep.nextController.hardwareDescriptor.avionFirmware,
                    "1.13.1"
                )
                // Unlike the other steps, the reply goes straight to a SendFinalDimmingCallback
                // instead of through model.onMessageResponse. As a result, onLastMessageSent is
                // not attached at this point.
                initialStep.model.mmsensorMessagingHelper.sendMsControlTime(
                    initialStep.nextController,
                    initialStep.controllerConfiguration.msControlTime,
                    supportedVersion,
                    SendFinalDimmingCallback(initialStep)
                )
            }
        }
