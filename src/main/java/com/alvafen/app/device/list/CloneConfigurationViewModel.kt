/*
 * Copies the configuration of one controller (the view model's item) onto other controllers in the
 * current location, then pushes it to each of them over BLE, one controller at a time.
 * cloneConfiguration first changes and saves the controllers locally, then hands an iterator to
 * processSelectedControllers. The controller's type picks a chain of messages in which each
 * acknowledgement, wrapped by onMessageResponse, sends the next message. The end of a chain, or
 * any failed message, moves on to the next controller. Run state (cloneError,
 * controllersWithError, runControllers, successResponseCount) is shared across that chain;
 * onFinish sets notifications and cloneStatus, and retryClone reruns only the controllers that
 * failed.
 */
package com.alvafen.app.device.list

import androidx.lifecycle.MutableLiveData

import com.alvafen.app.AviOnApplication
import com.alvafen.app.AviOnNotificationsCenter
import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.changes.ChangesListener
import com.alvafen.app.common.ItemViewModel
import com.alvafen.app.common.MMSensorMessagingHelper
import com.alvafen.app.common.MMSensorProgressListener
import com.alvafen.app.common.viewmodel.ViewModelContext
import com.alvafen.app.device.details.CreeBacklightControllerDetailsViewModel
import com.alvafen.app.device.details.EcoControllerDetailsViewModel
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.domain.AviOnLocalNotificationActionType
import com.alvafen.domain.AviOnLocalNotificationCode
import com.alvafen.domain.AviOnLocalNotificationTargetItemType
import com.alvafen.domain.Behavior
import com.alvafen.domain.ControlledAction
import com.alvafen.domain.Controller
import com.alvafen.domain.ControllerConfiguration
import com.alvafen.domain.Location
import com.alvafen.domain.YEBehavior
import com.alvafen.util.AnimatedSavingProgress
import com.google.common.collect.Lists

import org.androidannotations.annotations.Background
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean

/**
 * Generated as an AndroidAnnotations bean. The inherited item is the source controller whose
 * settings are cloned. It also acts as an MMSensorProgressListener, so messaging helpers can
 * report each sent message back through onMesssageResponse.
 */
@EBean
open class CloneConfigurationViewModel : ItemViewModel<Controller, ViewModelContext>(), MMSensorProgressListener {

    /**
     * Holds one of the STATUS_* constants. It is written with postValue because the clone methods
     * run on a background thread.
     */
    val cloneStatus: MutableLiveData<Int> = MutableLiveData<Int>(STATUS_IDLE)

    @Bean
    internal lateinit var mmsensorMessagingHelper: MMSensorMessagingHelper

    /**
     * Reused only as a sender for ECO_SENSOR configuration messages. processSelectedControllers
     * points it at each target controller in turn.
     */
    @Bean
    internal lateinit var ecoControllerDetailsViewModel: EcoControllerDetailsViewModel

    @Bean
    internal lateinit var creeBacklightControllerDetailsViewModel: CreeBacklightControllerDetailsViewModel

    @Bean
    internal lateinit var scheduleAndScenesHelper: ScheduleAndScenesHelper

    @Bean
    lateinit var aviOnNotificationsCenter: AviOnNotificationsCenter

    /**
     * Number of acknowledged messages in the current run, across all controllers. It is reset at
     * the start of cloneConfiguration and retryClone, and both onMessageResponse and
     * onMesssageResponse increment it.
     */
    var successResponseCount: Int = 0

    /**
     * True once any message for the controller now being processed has failed. onLastMessageSent
     * reads and clears it, so it always refers to a single controller.
     */
    private var cloneError = false
    /**
     * Controllers whose chain had a failure in the last run. onFinish uses it to create
     * notifications, and retryClone uses it as the next run's input.
     */
    private var controllersWithError: MutableList<Controller> = mutableListOf()
    /**
     * Controllers of the current clone or retry run, whose error notifications a run with no
     * failures resolves.
     */
    private var runControllers: List<Controller> = listOf()

    /**
     * Progress for the saving animation, posted from updateProgress.
     */
    val onSavingProgressUpdate = MutableLiveData<AnimatedSavingProgress>()

    companion object {

        private val TAG = CloneConfigurationViewModel::class.java.simpleName

        const val STATUS_IDLE = 0
        const val STATUS_CLONING = 1
        const val STATUS_SUCCESS = 2
        const val STATUS_ERROR = 3

        // Lists the controllers that can receive a clone. They are the non-battery controllers in
        // the location with the same configuration type, excluding the base controller itself.
        // AVI_ON_SENSOR also requires the same product code. The result is sorted by aviId, and a
        // null location gives an empty list.
        @JvmStatic
        fun getControllersOfSameKindAndNonBattery(baseController: Controller, location: Location?): List<Controller> {
            if (location == null) {
                return Lists.newArrayList()
            }

            return when (baseController.controllerConfiguration.type) {
                ControllerConfiguration.Type.AVI_ON_SENSOR -> {
                    location.controllers.filter {
                        !it.hardwareDescriptor.isBatteryPowered && it.aviId != baseController.aviId && it.controllerConfiguration.type == baseController.controllerConfiguration.type && it.hardwareDescriptor.product.productCode == baseController.hardwareDescriptor.product.productCode
                    }.sortedBy { it.aviId }
                }
                else -> {
                    location.controllers.filter {
                        !it.hardwareDescriptor.isBatteryPowered && it.aviId != baseController.aviId && it.controllerConfiguration.type == baseController.controllerConfiguration.type
                    }.sortedBy { it.aviId }
                }
            }

        }
    }

    /**
     * Splits a number of seconds into hours, minutes and seconds. For example, 3725 gives hours
     * 3725/3600 = 1, minutes (3725 - 3600)/60 = 2, and seconds 3725 - 3600 - 120 = 5.
     */
    internal fun delayToHoursMinutesAndSeconds(delay: Int): Triple<Int, Int, Int> {
        val hours = delay / 3600
        val minutes = (delay - hours * 3600) / 60
        val seconds = delay - hours * 3600 - minutes * 60
        return Triple(hours, minutes, seconds)
    }

    /**
     * Splits seconds into whole minutes and the remainder; for example, 125 becomes (2, 5).
     */
    internal fun durationToMinutesAndSeconds(duration: Int): Pair<Int, Int> {
        return Pair((duration / 60), (duration - (duration / 60) * 60))
    }

    /**
     * Receives an iterator over runControllers, the whole run. Only a run with no failures
     * resolves the SENSOR_CONFIG_ERROR notification of every controller in it. Otherwise only the
     * failed controllers get a new error notification, and the others are left as they were.
     */
    private fun onFinish(controllerIterator: Iterator<Controller>) {
        if (controllersWithError.isEmpty()) {
            AviOnLogger.d(TAG, "Finished cloning with no errors.")

            while (controllerIterator.hasNext()) {
                val controller = controllerIterator.next()
                aviOnNotificationsCenter.updateLocalNotificationToResolved(
                    AviOnLocalNotificationCode.SENSOR_CONFIG_ERROR, controller.aviId, AviOnLocalNotificationTargetItemType.CONTROLLER, AviOnLocalNotificationActionType.CONFIGURE_SENSOR)
            }

            cloneStatus.postValue(STATUS_SUCCESS)
        } else {
            AviOnLogger.d(TAG, "Finished cloning with error in ${controllersWithError.size} controllers.")

            controllersWithError.forEach { aviOnNotificationsCenter.createSensorConfigErrorNotification(it.aviId) }

            cloneStatus.postValue(STATUS_ERROR)
        }
    }

    /**
     * Builds the callback that links one message to the next. Both outcomes continue the chain: a
     * failure first sets cloneError so onLastMessageSent records the controller, and a success
     * counts the response and posts step-1 progress before calling onSuccess.
     */
    internal fun onMessageResponse(onError: () -> Unit, onSuccess: () -> Unit): MessageResponseCallback<AcknowledgeMessageResponse> {
        return object : MessageResponseCallback<AcknowledgeMessageResponse> {
            override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode) {
                if (!code.isSuccess) {
                    cloneError = true
                    onError()
                } else {
                    successResponseCount++
                    updateProgress(1, successResponseCount)
                    onSuccess()
                }
            }
        }
    }

    /**
     * Sends one associate per controlled action, using the action's index, and sends the next only
     * after the previous one ends. Intermediate result codes are ignored, and only the last
     * response and code reach the callback. The iterator must have at least one element, because
     * next() throws otherwise; the caller checks this.
     */
    private fun associateSceneController(controlledItemsIterator: MutableIterator<ControlledAction>, controller: Controller, callback: MessageResponseCallback<AcknowledgeMessageResponse>) {
        val controlledAction = controlledItemsIterator.next()
        bleService?.associate(controller, object : MessageResponseCallback<AcknowledgeMessageResponse> {
            override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode?) {
                if (controlledItemsIterator.hasNext()) {
                    associateSceneController(controlledItemsIterator, controller, callback)
                } else {
                    callback.onMessageEnd(response, code)
                }
            }

        }, controlledAction.index)
    }

    /**
     * Handles one controller and recurses through callbacks rather than a loop, so the next
     * controller starts only after this one's chain ends. The iterator must not be empty.
     */
    private fun processSelectedControllers(controllerIterator: Iterator<Controller>, progressTrackerCallBack: MMSensorProgressListener) {
        val controller = controllerIterator.next()
        val controllerId = controller.meshAviId
        val controllerConfiguration = controller.controllerConfiguration

        // Runs before any configuration field below is read.
        controllerConfiguration.updateMSControlTime(hardwareDescriptorUtils)

        // The single end point for this controller's chain, reached after the last message
        // succeeds or any message fails. It moves the error flag into controllersWithError and
        // clears it for the next controller, then continues or finishes.
        val onLastMessageSent = {
            if (cloneError) {
                controllersWithError.add(controller)
                cloneError = false
            }

            if (controllerIterator.hasNext()) {
                processSelectedControllers(controllerIterator, progressTrackerCallBack)
            } else {
                // Passes runControllers rather than controllerIterator, which is exhausted at this
                // point, so onFinish can visit the whole run.
                onFinish(runControllers.iterator())
            }
        }

        when (controllerConfiguration.type) {
            ControllerConfiguration.Type.ECO_SENSOR -> {
                AviOnLogger.d(TAG, "Type.ECO_SENSOR controllerId: $controllerId")

                // The shared detail view model is set with ping off and avoidReRegister on before
                // initialize binds it to this controller's locator.
                ecoControllerDetailsViewModel.setDoPing(false)
                ecoControllerDetailsViewModel.avoidReRegister = true
                ecoControllerDetailsViewModel.initialize(controller.locator)

                // For example, a duration of 125 sends 2 minutes and 5 seconds.
                val (minutes, seconds) = durationToMinutesAndSeconds(controllerConfiguration.duration)
                ecoControllerDetailsViewModel.saveDuration1BLE(controllerId, minutes, seconds,
                        onMessageResponse(onLastMessageSent, onLastMessageSent))
            }

            ControllerConfiguration.Type.MC_WONG_SENSOR -> {
                AviOnLogger.d(TAG, "Type.MC_WONG_SENSOR controllerId: $controllerId")

                // The chain is dim level, then time, then delay on/off with duration sensitivity,
                // then quiet mode (only with a QUIET_MODE behavior), then enable or disable
                // dimming.
                mmsensorMessagingHelper.sendDim1(controller, controllerConfiguration.initialDimming, onMessageResponse(onLastMessageSent, { ->
                    val durationSensitivity = controllerConfiguration.durationSensitivity
                    var isDelayOn = false
                    var amountDelay = 0
                    var multiplierDelay = 0
                    var isDelayOff = false
                    var isDimmingEnabled = false
                    var amountHours = 0
                    var amountMinutes = 0
                    var amountSeconds = 0

                    // If several behaviors share a status, the last one wins. The delay sent below
                    // is amountDelay * multiplierDelay, or 0 without a DELAY_ON behavior.
                    for (behavior in controller.behaviors) {
                        when (behavior.behaviorStatus) {
                            Behavior.BehaviorStatus.DELAY_ON -> {
                                isDelayOn = true
                                amountDelay = behavior.amountDelay
                                multiplierDelay = behavior.multiplierDelay
                            }
                            Behavior.BehaviorStatus.DELAY_OFF -> {
                                isDelayOff = true
                            }
                            Behavior.BehaviorStatus.QUIET_MODE -> {
                                isDimmingEnabled = true
                                // quietModeInitialDuration is scaled by
                                // YEBehavior.MS_DIMMING_CONVERSION and truncated to Int before
                                // being split.
                                val (hours, minutes, seconds) = delayToHoursMinutesAndSeconds((behavior.quietModeInitialDuration * YEBehavior.MS_DIMMING_CONVERSION).toInt())
                                amountHours = hours
                                amountMinutes = minutes
                                amountSeconds = seconds
                            }
                            else -> {}
                        }
                    }

                    // If a default quiet mode behavior exists, its duration is set to 0 before the
                    // messages go out.
                    scheduleAndScenesHelper.defaultQuietModeBehavior?.let { scheduleAndScenesHelper.updateDuration(it, 0) }

                    scheduleAndScenesHelper.sendBLESetTime(controller, onMessageResponse(onLastMessageSent, {

                        scheduleAndScenesHelper.sendDelayOnOffDurationSensitivityMessage(durationSensitivity, if (isDelayOn) amountDelay * multiplierDelay else 0, isDelayOff, controller, onMessageResponse(onLastMessageSent, { ->
                            if (isDimmingEnabled) {
                                mmsensorMessagingHelper.sendSetQuietModeComponentSensor(amountHours, amountMinutes, amountSeconds, onMessageResponse(onLastMessageSent, {
                                    scheduleAndScenesHelper.sendEnableDisableDimming(isDimmingEnabled, controller.meshAviId, onMessageResponse(onLastMessageSent,
                                            onLastMessageSent))
                                }))
                            } else {
                                scheduleAndScenesHelper.sendEnableDisableDimming(isDimmingEnabled, controller.meshAviId, onMessageResponse(onLastMessageSent,
                                        onLastMessageSent))
                            }
                        }))
                    }))

                }))
            }

            // The chain is dim level, PIR dimming enable, quiet mode, has-delay-on flag, PIR
            // programming, then delay-on programming. The two branches differ only in the flag
            // sent with sendEnablePassiveInfraredDimming. Quiet mode is sent even without a
            // QUIET_MODE behavior, and its values are then 0, 0, 0.
            ControllerConfiguration.Type.AVI_ON_SENSOR -> {
                AviOnLogger.d(TAG, "Type.AVI_ON_SENSOR controllerId: $controllerId")

                mmsensorMessagingHelper.sendDim1(controller, controllerConfiguration.initialDimming, onMessageResponse(onLastMessageSent, { ->
                    val passiveInfrared = controllerConfiguration.passiveInfrared

                    var isDelayOn = false
                    var amountDelay = 0
                    var multiplierDelay = 0
                    var isDimmingEnabled = false
                    var amountHours = 0
                    var amountMinutes = 0
                    var amountSeconds = 0

                    for (behavior in controller.behaviors) {
                        when (behavior.behaviorStatus) {
                            Behavior.BehaviorStatus.DELAY_ON -> {
                                isDelayOn = true
                                amountDelay = behavior.amountDelay
                                multiplierDelay = behavior.multiplierDelay
                            }
                            Behavior.BehaviorStatus.QUIET_MODE -> {
                                isDimmingEnabled = true
                                val (hours, minutes, seconds) = delayToHoursMinutesAndSeconds((behavior.quietModeInitialDuration * YEBehavior.MS_DIMMING_CONVERSION).toInt())
                                amountHours = hours
                                amountMinutes = minutes
                                amountSeconds = seconds
                            }
                            else -> {}
                        }
                    }

                    if (isDimmingEnabled) {
                        mmsensorMessagingHelper.sendEnablePassiveInfraredDimming(controller, true, onMessageResponse(onLastMessageSent, {
                            mmsensorMessagingHelper.sendSetQuietModeComponentSensor(amountHours, amountMinutes, amountSeconds, onMessageResponse(onLastMessageSent, {
                                mmsensorMessagingHelper.sendHasDelayOnProgrammingSensor(controller.meshAviId, isDelayOn, onMessageResponse(onLastMessageSent, {
                                    mmsensorMessagingHelper.sendPassiveInfraredProgramming(controller, passiveInfrared, onMessageResponse(onLastMessageSent, {
                                        mmsensorMessagingHelper.sendDelayOnProgrammingSensor(controller.meshAviId, amountDelay, multiplierDelay, onMessageResponse(onLastMessageSent,
                                                onLastMessageSent), progressTrackerCallBack)
                                    }))
                                }))
                            }))
                        }))
                    } else {
                        mmsensorMessagingHelper.sendEnablePassiveInfraredDimming(controller, false, onMessageResponse(onLastMessageSent, {
                            mmsensorMessagingHelper.sendSetQuietModeComponentSensor(amountHours, amountMinutes, amountSeconds, onMessageResponse(onLastMessageSent, {
                                mmsensorMessagingHelper.sendHasDelayOnProgrammingSensor(controller.meshAviId, isDelayOn, onMessageResponse(onLastMessageSent, {
                                    mmsensorMessagingHelper.sendPassiveInfraredProgramming(controller, passiveInfrared, onMessageResponse(onLastMessageSent, {
                                        mmsensorMessagingHelper.sendDelayOnProgrammingSensor(controller.meshAviId, amountDelay, multiplierDelay, onMessageResponse(onLastMessageSent,
                                                onLastMessageSent), progressTrackerCallBack)
                                    }))
                                }))
                            }))
                        }))
                    }
                }))
            }

            // backgroundColor is converted with toInt() before being sent.
            ControllerConfiguration.Type.CREE_BACKLIGHT -> {
                AviOnLogger.d(TAG, "Type.CREE_BACKLIGHT controllerId: $controllerId")

                creeBacklightControllerDetailsViewModel.setDoPing(false)
                creeBacklightControllerDetailsViewModel.avoidReRegister = true
                creeBacklightControllerDetailsViewModel.initialize(controller.locator)

                creeBacklightControllerDetailsViewModel.saveCreeConfigBLE(controllerId, controllerConfiguration.backgroundColor.toInt(), controllerConfiguration.intensity, controllerConfiguration.isOn, controllerConfiguration.isToneOn,
                        onMessageResponse(onLastMessageSent, onLastMessageSent))
            }

            // A scene controller with no controlled actions sends nothing and goes straight to the
            // next controller.
            ControllerConfiguration.Type.SCENE_CONTROLLER -> {
                AviOnLogger.d(TAG, "Type.SCENE_CONTROLLER controllerId: $controllerId")

                if (controller.controlledActions.isEmpty()) {
                    onLastMessageSent()
                } else {
                    associateSceneController(controller.controlledActions.iterator(), controller, onMessageResponse(onLastMessageSent, onLastMessageSent))
                }
            }

            ControllerConfiguration.Type.GENERIC -> {
                AviOnLogger.d(TAG, "Type.GENERIC controllerId: $controllerId")

                // A generic controller gets a single associate with index 0.
                bleService?.associate(controller, onMessageResponse(onLastMessageSent, onLastMessageSent), 0)
            }

            else -> {
                // Other types send no message. cloneError is still false here, so they count as
                // successful.
                onLastMessageSent()
            }
        }

    }

    /**
     * Runs on a background thread. The local copy and session save finish before the first BLE
     * message is sent.
     */
    @Background
    open fun cloneConfiguration(controllersSelection: List<Controller>, progressTrackerCallBack: MMSensorProgressListener) {
        successResponseCount = 0

        AviOnLogger.d(TAG, "cloneConfiguration, size: ${controllersSelection.size}")

        cloneStatus.postValue(STATUS_CLONING)

        // Clone config information.
        for (item in controllersSelection) {
            // Each selected controller is looked up again by locator in the current location, so
            // the session's own instance is changed. A locator that resolves to a non-Controller
            // makes the cast throw.
            val controller = session.currentLocation.findItem(item.locator) as Controller
            controller.cloneSettingsFrom(this.item)

            ChangesListener.getInstance().notifyChanges(controller)
            changesService.itemUpdated(controller)
        }

        // The session is saved once, after every controller has been changed.
        session.save()

        // Send clone configuration commands.
        cloneError = false
        // State from the previous run is cleared before sending; otherwise old failures would go
        // into onFinish and retryClone.
        controllersWithError.clear()
        runControllers = controllersSelection
        // An empty selection makes next() in processSelectedControllers throw
        // NoSuchElementException.
        processSelectedControllers(controllersSelection.iterator(), progressTrackerCallBack)
    }

    /**
     * The expected message count for one controller, derived from the source item's configuration
     * and its number of behaviors; updateProgress uses it as the 100% mark.
     */
    override fun getAllConfigurationLenght(): Int {
        val configuration = item.controllerConfiguration
        return AnimatedSavingProgress.getAllConfigurationMaxMessages(configuration, item.behaviors.size)


    }

    /**
     * Runs on a background thread and repeats the send phase only, without copying settings again.
     */
    @Background
    open fun retryClone(progressTrackerCallBack: MMSensorProgressListener) {
        successResponseCount = 0

        AviOnLogger.d(TAG, "retryClone, size: ${controllersWithError.size}")

        cloneStatus.postValue(STATUS_CLONING)

        // The failed controllers are copied first, because controllersWithError is cleared just
        // below and would otherwise empty the list being iterated.
        val retryControllers = mutableListOf<Controller>()
        retryControllers.addAll(controllersWithError)

        cloneError = false
        controllersWithError.clear()
        runControllers = retryControllers
        processSelectedControllers(retryControllers.iterator(), progressTrackerCallBack)
    }

    /**
     * Step 2 posts 100% directly. Otherwise the percentage is currentConfiguration * 100 / total,
     * since the MESSAGE_DURATION factor cancels out. For example, total 10 with current 3 gives
     * "30%". A current above the total, which can happen once the count passes the first
     * controller, is shown as " 100%". A total of 0 or less posts nothing.
     */
    fun updateProgress(currentStep: Int, currentConfiguration: Int) {
        if (currentStep == 2) {
            onSavingProgressUpdate.postValue(AnimatedSavingProgress("100%", "", currentStep))
        } else {
            val totalConfigurations = getAllConfigurationLenght()
            if (totalConfigurations > 0) {
                val totalMessageTime = AnimatedSavingProgress.MESSAGE_DURATION_TIME_MILLIS * totalConfigurations
                val configurationInProgressTime = AnimatedSavingProgress.MESSAGE_DURATION_TIME_MILLIS * currentConfiguration

                val progressPercentage: String = when {
                    // A count of 0 shows "0%" unless the success count already equals the total.
                    currentConfiguration == 0 -> if (successResponseCount != totalConfigurations) {
                        "0%"
                    } else " 100%"

                    currentConfiguration > totalConfigurations -> " 100%"

                    else -> (configurationInProgressTime * 100 / totalMessageTime).toString() + "%"
                }
                // The remaining-time text comes from AnimatedSavingProgress, using the success
                // count and total with the application context.
                val timeRemaining = AnimatedSavingProgress.getRemainingTime(successResponseCount, totalConfigurations, AviOnApplication.getInstance().baseContext)


                onSavingProgressUpdate.postValue(AnimatedSavingProgress(progressPercentage, timeRemaining, currentStep))
            }
        }
    }

    /**
     * Clone candidates for the current item in the session's current location.
     */
    fun getControllers(): List<Controller> {
        return getControllersOfSameKindAndNonBattery(item, session.currentLocation)
    }

    /**
     * Called with each sent message; the count is incremented before it is passed, so progress
     * reflects the message just sent.
     */
    override fun onMesssageResponse(messageSent: Boolean) {
        if (messageSent) {
            updateProgress(1, ++successResponseCount)
        }
    }
}
