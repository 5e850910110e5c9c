/*
 * Copies a stored ControllerConfiguration onto one target controller as a chain of messages sent
 * through the view model's messaging helper. Each send starts inside the response callback of the
 * one before it, so the messages go out one after another: initial delay, motion control time,
 * final dimming, final delay, sensitivity, photocell, motion mode, occupancy mode, ALS mode, ALS
 * lux value, then behavior migration. Every step but control time is wrapped by
 * viewModel.onMessageResponse with onLastMessageSent. The class is itself a no-argument function,
 * so calling the instance starts the chain.
 */
package com.alvafen.app.device.list

import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.common.MMSensorProgressListener
import com.alvafen.domain.ALSMode
import com.alvafen.domain.Controller
import com.alvafen.domain.ControllerConfiguration
import com.alvafen.domain.MotionSensorMode
import com.alvafen.domain.OccupancyMode

/**
 * Each instance targets a single nextController, and progressTrackerCallBack is only handed to the
 * final behavior-migration step.
 */
internal class ControllerConfigurationSender(private val viewModel: CloneConfigurationViewModel,
                                             private val controllerConfiguration: ControllerConfiguration,
                                             private val nextController: Controller,
                                             private val onLastMessageSent: () -> Unit,
                                             private val progressTrackerCallBack: MMSensorProgressListener) : () -> Unit {
    override fun invoke() {
        // The configuration stores the delay as one value, which the view model splits into a
        // Triple whose three parts go to sendTime1 positionally.
        val cloneInitialDelay = viewModel.delayToHoursMinutesAndSeconds(controllerConfiguration.initialDelay)

        viewModel.mmsensorMessagingHelper.sendTime1(nextController,
                cloneInitialDelay.first, cloneInitialDelay.second, cloneInitialDelay.third,
                viewModel.onMessageResponse(onLastMessageSent, {
                    // This step uses its own MessageResponseCallback instead of onMessageResponse,
                    // so onLastMessageSent is not attached here.
                    viewModel.mmsensorMessagingHelper.sendMsControlTime(nextController, controllerConfiguration.msControlTime, true, object : MessageResponseCallback<AcknowledgeMessageResponse> {
                        // Moves on to sendDim2 whatever messageResponse and status contain.
                        override fun onMessageEnd(messageResponse: AcknowledgeMessageResponse, status: MessageResponseCode) {
                            viewModel.mmsensorMessagingHelper.sendDim2(nextController, controllerConfiguration.finalDimming,
                                viewModel.onMessageResponse(onLastMessageSent, {
                                    // The final delay is split the same way as the initial delay,
                                    // just before sendTime2 needs it.
                                    val cloneFinalDelay = viewModel.delayToHoursMinutesAndSeconds(controllerConfiguration.finalDelay)

                                    viewModel.mmsensorMessagingHelper.sendTime2(nextController,
                                            cloneFinalDelay.first, cloneFinalDelay.second, cloneFinalDelay.third,
                                            viewModel.onMessageResponse(onLastMessageSent, {
                                                viewModel.mmsensorMessagingHelper.sendSensitivity(nextController, controllerConfiguration.sensitivity,
                                                    viewModel.onMessageResponse(onLastMessageSent, {
                                                        viewModel.mmsensorMessagingHelper.sendPhotocell(nextController, controllerConfiguration.photocell,
                                                            viewModel.onMessageResponse(onLastMessageSent, {
                                                                // Mode fields are stored as codes and turned into
                                                                // MotionSensorMode, OccupancyMode and ALSMode values
                                                                // with fromCode as each message is built.
                                                                viewModel.mmsensorMessagingHelper.sendSensorMode(nextController, MotionSensorMode.fromCode(controllerConfiguration.motionOperationMode),
                                                                    viewModel.onMessageResponse(onLastMessageSent, {
                                                                        viewModel.mmsensorMessagingHelper.sendSensorOccupancyMode(nextController, OccupancyMode.fromCode(controllerConfiguration.occupancyMode),
                                                                            viewModel.onMessageResponse(onLastMessageSent, {
                                                                                viewModel.mmsensorMessagingHelper.sendALSMode(nextController, ALSMode.fromCode(controllerConfiguration.alsMode),
                                                                                    viewModel.onMessageResponse(onLastMessageSent, {
                                                                                        // The ALS lux value is the last sensor setting; its
                                                                                        // callback moves on from device messages to the
                                                                                        // schedule and scenes helper.
                                                                                        viewModel.mmsensorMessagingHelper.sendALSLuxValue(nextController, controllerConfiguration.alsValue,
                                                                                            viewModel.onMessageResponse(onLastMessageSent, {

                                                                                                // Migrate the behaviors for this controller once the sensor settings are sent
                                                                                                viewModel.scheduleAndScenesHelper.migrateBehaviorsForControllerItem(nextController.aviId, viewModel.onMessageResponse(onLastMessageSent, { onLastMessageSent() }), progressTrackerCallBack, nextController)
                                                                                            }))

                                                                                    }))
                                                                            }))
                                                                    }))
                                                            }))
                                                    }))
                                            }))
                                }))
                        }
                    })
                }))
    }


}
