/*
 * Turns a controller's stored sensor configuration into a series of BLE configuration writes and
 * reports how they went. Each send method reads the current BLE service from the application and
 * picks the wire form for the target hardware. It then hands the caller's callback to that
 * service, or answers success itself when the hardware lacks the feature. sendAllConfig chains
 * these methods one after another, starting each write only after the previous one has answered.
 * It folds all answers into one result and reports each answer to a progress listener. Smaller
 * helpers split delays into hours, minutes and seconds and build association actions for hardware
 * that dims through associations.
 */
package com.alvafen.app.common

import android.util.Log
import com.alvafen.app.AviOnApplication
import com.alvafen.app.ble.BluetoothLeService
import com.alvafen.app.ble.gateway.csr.command.ControllerAssociationAction
import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper
import com.alvafen.domain.ALSMode
import com.alvafen.domain.AvionSensitivityPresets
import com.alvafen.domain.ComplexPresets
import com.alvafen.domain.ControlledAction
import com.alvafen.domain.Controller
import com.alvafen.domain.ControllerConfiguration
import com.alvafen.domain.MotionSensorMode
import com.alvafen.domain.OccupancyMode
import com.alvafen.domain.Product
import com.alvafen.domain.SimplePresets
import com.alvafen.util.AvionSensorHelper
import org.androidannotations.annotations.App
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean

/**
 * Built as an AndroidAnnotations bean, so the application and helper fields are injected and must
 * be set before any send method runs.
 */
@EBean
open class MMSensorMessagingHelper {

  @App
  protected lateinit var application: AviOnApplication

  @Bean
  protected lateinit var scheduleAndScenesHelper: ScheduleAndScenesHelper

  @Bean
  protected lateinit var avionSensorHelper: AvionSensorHelper

  @Bean
  lateinit var hardwareDescriptorUtils: HardwareDescriptorUtils

  /**
   * Read from the application on every access, so it may be null. Every write here goes through a
   * safe call, so with no service nothing is sent and that write's callback is never called.
   */
  @get:JvmName("getBLEService")
  val bleService: BluetoothLeService?
    get() = application.bleService

  /**
   * Writes the whole configuration in a fixed order: dimming levels, initial delay, control time,
   * final delay, sensitivity, photocell, motion mode, occupancy, ALS mode and lux, behavior
   * migration, active state, then the sensitivity preset. A failed step does not stop the chain,
   * and callback gets true only if every answer was a success.
   */
  @JvmName("sendAllConfig")
  fun sendAllConfig(
    controller: Controller,
    callback: (success: Boolean) -> Unit,
    progressTrackerCallBack: MMSensorProgressListener
  ) {
    // Shared by every step's callback. It starts true and is only ever set to false, so one
    // failure anywhere makes the final result false.
    var success = true
    val config = controller.controllerConfiguration

    // Factory that wraps a continuation in an acknowledge callback. The callback records a
    // failure, reports the step to the progress listener, then runs the continuation whatever the
    // answer, so each step must be built with the next step inside it.
    val onMessageResponse: (() -> Unit) -> MessageResponseCallback<AcknowledgeMessageResponse> = { next ->
      object : MessageResponseCallback<AcknowledgeMessageResponse> {
        override fun onMessageEnd(
          response: AcknowledgeMessageResponse?,
          responseCode: MessageResponseCode
        ) {
          if (responseCode.isSuccess.not()) {
            success = false
          }

          progressTrackerCallBack.onMesssageResponse(responseCode.isSuccess)

          next()
        }
      }
    }

    // Initialize hardware descriptor utility for this controller
    hardwareDescriptorUtils.init(controller)
    // The nesting is what orders the writes: each send is issued only from inside the previous
    // step's callback, so no two writes of this chain are in flight at once.
    sendDim1(controller, config.initialDimming, onMessageResponse {
      Log.d(TAG, if (success) "sendDim1Operation success" else "sendDim1Operation failed")
      sendDim2(controller, config.finalDimming, onMessageResponse {
        // Example: an initialDelay of 3725 becomes hours 1, minutes 2 and seconds 5 for timer 1.
        val (hours, minutes, seconds) = delayToHoursMinutesAndSeconds(config.initialDelay)
        sendTime1(controller, hours, minutes, seconds, onMessageResponse {
          // Named arguments are needed here because the defaulted supportExtendedMSControlTime
          // sits before callback.
          sendMsControlTime(controller, config.msControlTime,
            supportExtendedMSControlTime = config.supportExtendedMSControlTime(),
            callback = onMessageResponse {
              val (finalHours, finalMinutes, finalSeconds) = delayToHoursMinutesAndSeconds(
                config.finalDelay
              )
              sendTime2(
                controller,
                finalHours,
                finalMinutes,
                finalSeconds,
                onMessageResponse {
                  sendSensitivity(controller, config.sensitivity, onMessageResponse {
                    sendPhotocell(controller, config.photocell, onMessageResponse {
                      val motionSensorMode = MotionSensorMode.fromCode(config.motionOperationMode)
                      sendSensorMode(controller, motionSensorMode, onMessageResponse {
                        val occupancyMode = OccupancyMode.fromCode(config.occupancyMode)
                        sendSensorOccupancyMode(
                          controller,
                          occupancyMode,
                          onMessageResponse {
                            val alsMode = ALSMode.fromCode(config.alsMode)
                            sendALSMode(
                              controller,
                              alsMode,
                              onMessageResponse {
                                sendALSLuxValue(
                                  controller,
                                  config.alsValue,
                                  onMessageResponse {
                                    // Behavior migration takes part in the same chain. The chain
                                    // goes on only when the helper invokes the callback passed
                                    // here, and the helper also gets the progress listener.
                                    scheduleAndScenesHelper.migrateBehaviorsForControllerItem(
                                      controller.aviId,
                                      onMessageResponse {
                                        // sendActive receives the factory itself, so its possible
                                        // extra inactive-modes write also updates success and the
                                        // progress listener.
                                        sendActive(
                                          controller,
                                          onMessageResponse,
                                          onMessageResponse {
                                            sendSensitivityPreset(
                                              controller,
                                              config.sensitivityPreset,
                                              onMessageResponse {
                                                // Runs once, after the sensitivity preset answers,
                                                // with the combined result.
                                                callback(success)
                                              }
                                            )
                                          }
                                        )
                                      },
                                      progressTrackerCallBack,
                                      null
                                    )
                                  }
                                )
                              }
                            )
                          }
                        )
                      })
                    })
                  })
                }
              )
            }
          )
        })
      })
    })
  }

  fun sendMsControlTime(
    controller: Controller,
    msControlTime: Int,
    supportExtendedMSControlTime: Boolean = false,
    callback: MessageResponseCallback<AcknowledgeMessageResponse>
  ) {
    // Extended devices get the time as two bytes, high then low, so 300 goes out as 1 and 44.
    // Otherwise only the low 8 bits are kept, so 300 is sent as 44.
    if (supportExtendedMSControlTime) {
      bleService?.writeConfiguration(
        controller.meshAviId, callback, BluetoothLeService.MS_CTR_MIN_CONTROL_TIME_VALUE,
        msControlTime.shr(8).toByte(),
        msControlTime.toByte()
      )
    } else {
      bleService?.writeConfiguration(controller.meshAviId, callback, BluetoothLeService.MS_CTR_MIN_CONTROL_TIME_VALUE, msControlTime.toByte())
    }
  }

  fun sendSensitivity(
    controller: Controller,
    sensitivity: Int,
    callback: MessageResponseCallback<AcknowledgeMessageResponse>
  ) {
    bleService?.sensorSensitivity(controller.meshAviId, sensitivity, callback)
  }

  fun resetAvionSensorSensitivityValues(
    meshAviId: Long,
    callback: MessageResponseCallback<AcknowledgeMessageResponse>
  ) {
    // Sends 255 as the sensitivity, then, once that answers with any code, writes a complex preset
    // with 255 in all five fields. Only the second write's answer reaches callback.
    bleService?.sensorSensitivity(meshAviId, 255, object : MessageResponseCallback<AcknowledgeMessageResponse> {
      override fun onMessageEnd(response: AcknowledgeMessageResponse?, responseCode: MessageResponseCode) {
        val preset = ComplexPresets.ComplexPreset(255, 255, 255, 255, 255)
        bleService?.writeAvionSensitivityPreset(meshAviId, preset, callback)
      }
    })
  }

  fun sendSensitivityPreset(
    controller: Controller,
    sensitivityLevel: Int,
    callback: MessageResponseCallback<AcknowledgeMessageResponse>
  ) {
    // Only AVI_ON_SENSOR configurations get a preset. Any other type leaves it null and falls
    // through to the success answer below.
    val preset: AvionSensitivityPresets? = if (controller.controllerConfiguration.type == ControllerConfiguration.Type.AVI_ON_SENSOR) {
      // A standalone sensor whose sensor product has a UWave motion sensor asks its product for
      // complex presets with true. Otherwise a product with a UWave motion sensor uses its
      // aviOnSensitivityPresets, and all others ask for simple presets with false. A result of the
      // wrong kind is replaced by an empty one built from null.
      val aviOnSensitivityPresets: AvionSensitivityPresets =
        if (controller.hardwareDescriptor.product.isAviOnSensorStandalone && // Is a standalone Sensor w/UWS motion.
          avionSensorHelper.getSensorProductForStandalone(controller).hasUWaveMotionSensor()
        ) {
          controller.hardwareDescriptor.product.getAviOnSensitivityPresets(true) as? ComplexPresets
            ?: ComplexPresets(null)
        } else if (controller.hardwareDescriptor.product.hasUWaveMotionSensor()) {
          controller.hardwareDescriptor.product.aviOnSensitivityPresets as? ComplexPresets ?: ComplexPresets(null)
        } else {
          controller.hardwareDescriptor.product.getAviOnSensitivityPresets(false) as? SimplePresets
            ?: SimplePresets(null)
        }
      aviOnSensitivityPresets
    } else {
      null
    }
    // Falls back to a success response when nothing could be sent
    val sent = when (preset) {
      is ComplexPresets -> {
        // Complex presets pick the entry for sensitivityLevel; simple presets are sent whole and
        // the level is not used.
        bleService?.writeAvionSensitivityPreset(
          controller.meshAviId, preset.getPreset(sensitivityLevel),
          callback
        )
      }
      is SimplePresets -> {
        bleService?.resetAvionSensitivityValuesForSimplePresets(
          controller.meshAviId,
          preset,
          callback
        )
      }
      else -> null
    }
    // This also covers a null bleService, so a chain such as sendAllConfig still reaches its end.
    if (sent == null) {
      callback.onMessageEnd(
        AcknowledgeMessageResponse(MessageResponseCode.SUCCESS),
        MessageResponseCode.SUCCESS
      )
    }
  }

  fun sendSensorMode(
    controller: Controller,
    sensorMode: MotionSensorMode,
    callback: MessageResponseCallback<AcknowledgeMessageResponse>
  ) {
    // The wire value is the enum ordinal, so reordering MotionSensorMode's constants changes what
    // devices receive. Occupancy mode below sends its code instead.
    bleService?.writeConfiguration(
      controller.meshAviId, callback, BluetoothLeService.MS_CTR_OPERATION_MODE_VALUE,
      sensorMode.ordinal.toByte()
    )
  }

  fun sendALSMode(
    controller: Controller,
    alsMode: ALSMode,
    callback: MessageResponseCallback<AcknowledgeMessageResponse>
  ) {
    // Standalone sensors are checked through their sensor product. With no ambient light sensor
    // the step answers success without writing, which keeps sendAllConfig's chain moving.
    val hasLightSensor = controller.getSensorProduct().hasAmbientLightSensor()
    if (hasLightSensor) {
      bleService?.writeConfiguration(
        controller.meshAviId, callback,
        BluetoothLeService.ALS_CTR_OPERATION_MODE_VALUE, alsMode.ordinal.toByte()
      )
    } else {
      callback.onMessageEnd(
        AcknowledgeMessageResponse(MessageResponseCode.SUCCESS),
        MessageResponseCode.SUCCESS
      )
    }
  }

  fun sendALSLuxValue(
    controller: Controller,
    luxValue: Int,
    callback: MessageResponseCallback<AcknowledgeMessageResponse>
  ) {
    val hasLightSensor = controller.getSensorProduct().hasAmbientLightSensor()
    if (hasLightSensor) {
      // Only the low 8 bits of luxValue are written, so 300 would go out as 44.
      bleService?.writeConfiguration(
        controller.meshAviId, callback,
        BluetoothLeService.ALS_TARGET_LUX_VALUE, luxValue.toByte()
      )
    } else {
      callback.onMessageEnd(
        AcknowledgeMessageResponse(MessageResponseCode.SUCCESS),
        MessageResponseCode.SUCCESS
      )
    }
  }

  fun sendALSControlTime(
    controller: Controller,
    time: Int,
    callback: MessageResponseCallback<AcknowledgeMessageResponse>
  ) {
    // The time is cut to one byte. sendAllConfig does not call this method.
    bleService?.writeConfiguration(controller.meshAviId, callback, BluetoothLeService.ALS_CONTROL_TIME_VALUE, time.toByte())
  }

  fun sendTime1(
    controller: Controller,
    hours: Int,
    minutes: Int,
    seconds: Int,
    callback: MessageResponseCallback<AcknowledgeMessageResponse>
  ) {
    // In sendAllConfig, timer slot TIMER_1 receives the initial delay and TIMER_2 the final delay.
    bleService?.sensorTimer(controller.meshAviId, TIMER_1, hours, minutes, seconds, callback)
  }

  fun sendTime2(
    controller: Controller,
    hours: Int,
    minutes: Int,
    seconds: Int,
    callback: MessageResponseCallback<AcknowledgeMessageResponse>
  ) {
    bleService?.sensorTimer(controller.meshAviId, TIMER_2, hours, minutes, seconds, callback)
  }

  fun sendDim1(
    controller: Controller,
    dimLevel: Int,
    callback: MessageResponseCallback<AcknowledgeMessageResponse>
  ) {
    // Hardware with multi-association gets the level as an association action on FIRST_EVENT
    // instead of a direct dimming write to slot DIMMING_1.
    if (controller.hardwareDescriptor.supportsMultiAssociation()) {
      associateAction(controller, dimLevel, FIRST_EVENT, callback)
    } else {
      bleService?.sensorDimming(controller.meshAviId, DIMMING_1, dimLevel, callback)
    }
  }

  fun sendDim2(
    controller: Controller,
    dimLevel: Int,
    callback: MessageResponseCallback<AcknowledgeMessageResponse>
  ) {
    // Same split as sendDim1, using SECOND_EVENT or slot DIMMING_2.
    if (controller.hardwareDescriptor.supportsMultiAssociation()) {
      associateAction(controller, dimLevel, SECOND_EVENT, callback)
    } else {
      bleService?.sensorDimming(controller.meshAviId, DIMMING_2, dimLevel, callback)
    }
  }

  fun sendPhotocell(
    controller: Controller,
    photocell: Int,
    callback: MessageResponseCallback<AcknowledgeMessageResponse>
  ) {
    val hasLightSensor = controller.getSensorProduct().hasAmbientLightSensor()
    // The same light-sensor check as the ALS writes, with the same success answer when there is no
    // sensor.
    if (hasLightSensor) {
      bleService?.sensorPhotocellSensitivity(controller.meshAviId, photocell, callback)
    } else {
      callback.onMessageEnd(
        AcknowledgeMessageResponse(MessageResponseCode.SUCCESS),
        MessageResponseCode.SUCCESS
      )
    }
  }

  /**
   * Standalone sensors take their sensing capabilities from the product the sensor helper
   * resolves, not from the hardware descriptor's product.
   */
  private fun Controller.getSensorProduct(): Product {
    return if (this.hardwareDescriptor.product.isAviOnSensorStandalone) {
      avionSensorHelper.getSensorProductForStandalone(this)
    } else {
      hardwareDescriptor.product
    }
  }

  fun sendMMSActive(
    controller: Controller,
    on: Boolean,
    callback: MessageResponseCallback<AcknowledgeMessageResponse>
  ) {
    // Two bytes, 0 then the inverse of on: on=true sends 0,0 and on=false sends 0,1. The array is
    // spread into the vararg parameter.
    bleService?.writeConfiguration(
      controller.meshAviId, callback, BluetoothLeService.MMS_ACTIVE,
      *byteArrayOf(0, if (!on) 1 else 0).toTypedArray().toByteArray()
    )
  }

  fun sendGuestMMSActive(
    controller: Controller,
    on: Boolean,
    is3rdPartyOn: Boolean,
    callback: MessageResponseCallback<AcknowledgeMessageResponse>
  ) {
    bleService?.writeGuestMMSActiveConfig(controller.meshAviId, on, is3rdPartyOn, callback)
  }

  fun sendInactiveModes(
    controller: Controller, alsMode: Int, motionMode: Int,
    callback: MessageResponseCallback<AcknowledgeMessageResponse>
  ) {
    // Each mode is cut to one byte, ALS mode first and then motion mode.
    bleService?.writeConfiguration(
      controller.meshAviId, callback, BluetoothLeService.MMS_INACTIVE_MODES,
      alsMode.toByte(), motionMode.toByte()
    )
  }

  fun sendSensorOccupancyMode(
    controller: Controller,
    occupancyMode: OccupancyMode,
    callback: MessageResponseCallback<AcknowledgeMessageResponse>
  ) {
    bleService?.writeConfiguration(
      controller.meshAviId, callback,
      BluetoothLeService.MS_CTR_OCCUPANCY_MODE_VALUE, occupancyMode.code.toByte()
    )
  }

  private
  fun associateAction(
    controller: Controller,
    dimLevelAbsolute: Int,
    eventCode: Int,
    callback: MessageResponseCallback<AcknowledgeMessageResponse>
  ) {
    // The action targets the controller's operable item, or DEFAULT_ASSOCIATION_ID when there is
    // none.
    val action = ControlledAction(
      eventCode,
      controller.operableItem?.aviId ?: DEFAULT_ASSOCIATION_ID
    )
    // The primary action is the dim action code followed by the absolute level, so level 50 gives
    // the dim code and then 50.
    action.primaryAction = ArrayList(
      listOf(
        ControllerAssociationAction.CONTROLLER_ASSOCIATION_ACTION_DIM_VALUE.code.toInt(),
        dimLevelAbsolute
      )
    )
    bleService?.associate(controller, action, callback)
  }

  internal
  /**
   * Integer division splits the seconds: 3725 gives 1 hour with 125 left, then 2 minutes and 5
   * seconds. A negative delay yields negative parts, so -90 gives 0, -1 and -30.
   */
  fun delayToHoursMinutesAndSeconds(delay: Int): Triple<Int, Int, Int> {
    val hours = delay / 3600
    val minutesRemainder = delay - (hours * 3600)
    val minutes = minutesRemainder / 60
    val secondsRemainder = minutesRemainder - (minutes * 60)

    return Triple(hours, minutes, secondsRemainder)
  }

  internal
  /**
   * AVI_ON_SENSOR configurations send one guest write carrying both on flags. Others send the MMS
   * active write. When off, its answer goes through onMessageResponse so it counts as a step, the
   * inactive ALS and motion modes follow, and only that last answer reaches callback.
   */
  fun sendActive(
    controller: Controller,
    onMessageResponse: (() -> Unit) -> MessageResponseCallback<AcknowledgeMessageResponse>,
    callback: MessageResponseCallback<AcknowledgeMessageResponse>
  ) {
    val config = controller.controllerConfiguration

    if (config.type == ControllerConfiguration.Type.AVI_ON_SENSOR) {
      sendGuestMMSActive(controller, config.isOn, config.is3rdPartyOn, callback)
    } else {
      if (config.isOn) {
        sendMMSActive(controller, true, callback)
      } else {
        val inactiveModesCallback =
          onMessageResponse { sendInactiveModes(controller, config.alsMode, config.motionOperationMode, callback) }
        sendMMSActive(controller, false, inactiveModesCallback)
      }
    }
  }

  /**
   * Takes no controller, so it goes to the whole mesh (target 0), the seconds part of the quiet
   * mode duration last.
   */
  fun sendSetQuietModeComponentSensor(
    hours: Int,
    minutes: Int,
    seconds: Int,
    callback: MessageResponseCallback<AcknowledgeMessageResponse>
  ) {
    // Each part is cut to one byte, so values above 255 wrap. The bytes go out as hours, minutes,
    // seconds.
    bleService?.writeConfiguration(
      ALL_DEVICES, callback, QUIET_MODE_KEY,
      hours.toByte(), minutes.toByte(), seconds.toByte()
    )
  }

  fun sendEnablePassiveInfraredDimming(
    controller: Controller,
    enable: Boolean,
    callback: MessageResponseCallback<AcknowledgeMessageResponse>
  ) {
    // Booleans go out as a single byte, 1 for true and 0 for false. The delay-on flag below uses
    // the same encoding.
    bleService?.writeConfiguration(
      controller.meshAviId, callback, PASSIVE_INFRARED_DIMMING_KEY,
      (if (enable) 1 else 0).toByte()
    )
  }

  fun sendHasDelayOnProgrammingSensor(
    meshAviId: Long,
    hasDelayOn: Boolean,
    callback: MessageResponseCallback<AcknowledgeMessageResponse>
  ) {
    bleService?.writeConfiguration(meshAviId, callback, HAS_DELAY_ON_KEY, (if (hasDelayOn) 1 else 0).toByte())
  }

  fun sendPassiveInfraredProgramming(
    controller: Controller,
    passiveInfrared: Int,
    callback: MessageResponseCallback<AcknowledgeMessageResponse>
  ) {
    // Only the low 8 bits of passiveInfrared are written.
    bleService?.writeConfiguration(controller.meshAviId, callback, PASSIVE_INFRARED_KEY, passiveInfrared.toByte())
  }

  /**
   * Two writes, the delay amount and then its multiplier. The first one's answer is reported to
   * the progress listener; a failed first write ends here with its answer.
   */
  fun sendDelayOnProgrammingSensor(
    meshAviId: Long,
    amountDelay: Int,
    multiplierDelay: Int,
    callback: MessageResponseCallback<AcknowledgeMessageResponse>,
    progressTrackerCallBack: MMSensorProgressListener
  ) {
    bleService?.writeConfiguration(meshAviId, object : MessageResponseCallback<AcknowledgeMessageResponse> {
      override fun onMessageEnd(response: AcknowledgeMessageResponse?, responseCode: MessageResponseCode) {
        if (responseCode.isSuccess.not()) {
          callback.onMessageEnd(response, responseCode)
          return
        }
        progressTrackerCallBack.onMesssageResponse(true)
        // The multiplier write's answer goes straight to callback, without a progress report of
        // its own.
        bleService?.writeConfiguration(meshAviId, callback, DELAY_ON_MULTIPLIER_KEY, multiplierDelay.toByte())
      }
    }, DELAY_ON_AMOUNT_KEY, amountDelay.toByte())
  }

  companion object {
    private const val TAG = "MMSensorMessagingHelper"
    /**
     * Slot indices for the two dimming levels and the two timers, passed to sensorDimming and
     * sensorTimer.
     */
    private const val DIMMING_1 = 0
    private const val DIMMING_2 = 1

    private const val TIMER_1 = 0
    private const val TIMER_2 = 1

    private const val BYTE_MAX_VALUE = 0b11111111

    /**
     * Association event codes used by sendDim1 and sendDim2 on multi-association hardware.
     */
    private const val FIRST_EVENT = 1
    private const val SECOND_EVENT = 2

    private const val DEFAULT_ASSOCIATION_ID: Long = 8000

    /** Configuration slots of the YE sensor writes. */
    private const val QUIET_MODE_KEY = 36
    private const val PASSIVE_INFRARED_DIMMING_KEY = 37
    private const val HAS_DELAY_ON_KEY = 38
    private const val PASSIVE_INFRARED_KEY = 39
    private const val DELAY_ON_AMOUNT_KEY = 40
    private const val DELAY_ON_MULTIPLIER_KEY = 41

    private const val ALL_DEVICES: Long = 0
  }
}
