/*
 * Copies a stored configuration onto the device identified by aviId as a fixed chain of writes
 * through the eco controller details view model. The writes go in this order: stand-by duration,
 * initial and final dimming, CCT and stand-by CCT, AUTO mode, motion sensitivity, photocell value,
 * and finally sensor mode. The handler that onMessageResponse builds for each write starts the
 * next one. onLastMessageSent is given to every handler as its first argument, and it also closes
 * the chain after the last write.
 */
package com.alvafen.app.device.list

import com.alvafen.app.ble.BluetoothLeService
import com.alvafen.domain.ControllerConfiguration

/**
 * Implementing () -> Unit lets the whole save sequence be queued as a single callback, and nothing
 * is sent until invoke runs.
 */
class SaveDurationStep(private val viewModel: CloneConfigurationViewModel,
                       private val controllerConfiguration: ControllerConfiguration,
                       private val aviId: Long,
                       private val onLastMessageSent: () -> Unit) : () -> Unit {
    // Each setting is sent only after the previous message has been answered.
    override fun invoke() {
        // The stand-by duration is split into a pair because saveDuration2BLE takes minutes and
        // seconds as separate arguments: first holds the minutes and second holds the seconds.
        val durationMinutesAndSeconds = viewModel.durationToMinutesAndSeconds(controllerConfiguration.standByDuration)
        val minutes = durationMinutesAndSeconds.first
        val seconds = durationMinutesAndSeconds.second
        // isDuskToDawnActive goes with the duration in this first write and is sent again in the
        // final sensor-mode write.
        viewModel.ecoControllerDetailsViewModel.saveDuration2BLE(aviId, minutes, seconds, controllerConfiguration.isDuskToDawnActive,
                viewModel.onMessageResponse(onLastMessageSent, {
                    viewModel.ecoControllerDetailsViewModel.saveDim1BLE(aviId, controllerConfiguration.initialDimming,
                            viewModel.onMessageResponse(onLastMessageSent, {
                                viewModel.ecoControllerDetailsViewModel.saveDim2BLE(aviId, controllerConfiguration.finalDimming,
                                        viewModel.onMessageResponse(onLastMessageSent, {
                                            viewModel.ecoControllerDetailsViewModel.saveCCT1BLE(aviId, controllerConfiguration.cct,
                                                    viewModel.onMessageResponse(onLastMessageSent, {
                                                        viewModel.ecoControllerDetailsViewModel.saveCCT2BLE(aviId, controllerConfiguration.standbyCCT,
                                                                viewModel.onMessageResponse(onLastMessageSent, {
                                                                    // The mode is set to AUTO here rather than copied
                                                                    // from the configuration, and the motion sensitivity
                                                                    // and photocell values are written after it.
                                                                    viewModel.ecoControllerDetailsViewModel.saveModeBLEOnly(aviId, BluetoothLeService.EatonSensorMode.AUTO,
                                                                            viewModel.onMessageResponse(onLastMessageSent, {
                                                                                viewModel.ecoControllerDetailsViewModel.saveMotionValueBLEOnly(aviId, controllerConfiguration.motionSensitivity,
                                                                                        viewModel.onMessageResponse(onLastMessageSent, {
                                                                                            viewModel.ecoControllerDetailsViewModel.savePhotocellValueBLE(aviId, controllerConfiguration.photocell,
                                                                                                    viewModel.onMessageResponse(onLastMessageSent, {
                                                                                                        // This is the last write in the chain. Its
                                                                                                        // continuation is onLastMessageSent itself, so the
                                                                                                        // caller's callback ends the sequence once this
                                                                                                        // message is answered, and standByDuration is passed
                                                                                                        // here again unsplit.
                                                                                                        viewModel.ecoControllerDetailsViewModel.saveSensorModeBLE(aviId, controllerConfiguration.isActive, controllerConfiguration.isEvent2Active,
                                                                                                                controllerConfiguration.isDuskToDawnActive, controllerConfiguration.standByDuration,
                                                                                                                viewModel.onMessageResponse(onLastMessageSent, onLastMessageSent))
                                                                                                    }))
                                                                                        }))
                                                                            }))
                                                                }))
                                                    }))
                                        }))
                            }))
                }))
    }
}
