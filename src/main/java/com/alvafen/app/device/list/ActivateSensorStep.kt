/*
 * Sends a stored configuration's sensor on/off state to nextController through the view model's
 * sensor messaging helper, then chains a follow-up message through onMessageResponse. Because the
 * class is a () -> Unit, an instance can be passed around as a plain callback and run later.
 */
package com.alvafen.app.device.list

import com.alvafen.domain.Controller
import com.alvafen.domain.ControllerConfiguration

class ActivateSensorStep(private val viewModel: CloneConfigurationViewModel,
                         private val controllerConfiguration: ControllerConfiguration,
                         private val nextController: Controller,
                         private val onLastMessageSent: () -> Unit) : () -> Unit {
    // Inactive modes are only sent when the sensor is switched off.
    override fun invoke() {
        viewModel.mmsensorMessagingHelper.sendMMSActive(nextController,
                controllerConfiguration.isOn,
                viewModel.onMessageResponse(onLastMessageSent,
                        {
                            // This runs as the second callback given to onMessageResponse. Both
                            // branches end at onLastMessageSent, either directly or as the handler
                            // of the inactive-modes message.
                            if (!controllerConfiguration.isOn) {
                                viewModel.mmsensorMessagingHelper.sendInactiveModes(nextController, controllerConfiguration.alsMode,
                                        controllerConfiguration.motionOperationMode,
                                        viewModel.onMessageResponse(onLastMessageSent, onLastMessageSent))
                            } else
                                onLastMessageSent()
                        }))
    }
}
