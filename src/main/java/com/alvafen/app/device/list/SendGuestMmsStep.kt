/*
 * Sends guest MMS settings to a controller as a short chain of its own. It is built directly from
 * the model, configuration and controller, not from a SendInitialDelayStep.
 */
package com.alvafen.app.device.list

import com.alvafen.domain.Controller
import com.alvafen.domain.ControllerConfiguration

    internal class SendGuestMmsStep(
        private val model: CloneConfigurationViewModel,
        private val controllerConfiguration: ControllerConfiguration,
        private val nextController: Controller,
        private val onLastMessageSent: () -> Unit
    ) : (() -> Unit) {
            /**
             * The first message carries isOn and is3rdPartyOn. Its response callback is an inline
             * lambda that sends the sensitivity preset.
             */
            override fun invoke() {
                // Each callback is given onLastMessageSent. The preset send passes it in both
                // slots, so no further step follows that message.
                model.mmsensorMessagingHelper.sendGuestMMSActive(
                    nextController,
                    controllerConfiguration.isOn,
                    controllerConfiguration.is3rdPartyOn,
                    model.onMessageResponse(
                        onLastMessageSent,
                        { model.mmsensorMessagingHelper.sendSensitivityPreset(
                            nextController,
                            controllerConfiguration.sensitivityPreset,
                            model.onMessageResponse(
                                onLastMessageSent,
                                onLastMessageSent
                            )
                        ) }
                    )
                )
            }
        }
