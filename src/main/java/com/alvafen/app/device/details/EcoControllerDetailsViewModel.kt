/*
 * Keeps an editable copy of a controller's configuration and its associated operable item, and
 * tracks which settings differ from the stored controller as string keys in changesSet. reset
 * builds the copy and clears the keys. Each on...Changed handler compares its new value with
 * item.controllerConfiguration, adds or removes its key, and writes the value into the copy.
 * sendChangesOverBLE then sends one BLE command per pending key, chained through acknowledgement
 * callbacks. When no keys remain, saveChanges writes the copy into item and sets saving, and
 * onLocationUpdated later rebuilds the copy. The save...BLE helpers send single commands or fixed
 * chains directly.
 */
package com.alvafen.app.device.details

import android.content.Context

import androidx.lifecycle.MutableLiveData

import com.alvafen.R
import com.alvafen.app.ble.BluetoothLeService
import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.common.viewmodel.ViewModelContext
import com.alvafen.domain.Controller
import com.alvafen.domain.ControllerConfiguration
import com.alvafen.domain.ItemLocator
import com.alvafen.domain.OperableItem

import java.io.Serializable

import org.androidannotations.annotations.Background
import org.androidannotations.annotations.EBean

@EBean
open class EcoControllerDetailsViewModel : BaseControllerDetailsViewModel<Controller>(), Serializable {

    companion object {
        private val TAG = EcoControllerDetailsViewModel::class.java.simpleName

        /**
         * Multiplier in reduceLevelValue. For example, 128 * 8 / 255 truncates to 4, and 255 gives
         * 8, which MAX_SENSOR_LEVEL then caps to 7.
         */
        const val MAX_LEVEL_OFF_SET = 8
        const val MAX_APP_SENSOR_LEVEL = 100
        const val MAX_SENSOR_LEVEL = 7
        const val MAX_VALUE = 255

    }

    /**
     * Edited copy that the handlers mutate in place and then reassign so observers are notified.
     * sendChangesOverBLE reads from it, and saveChanges copies it into item.
     */
    val mutableControllerConfiguration = MutableLiveData<ControllerConfiguration>()
    /**
     * Set to true by saveChanges after committing. onLocationUpdated only resets the copy while
     * this is true, and then clears it.
     */
    var saving: Boolean = false

    /**
     * A null value means no sensor is associated. getAssociatedDeviceText and
     * hasOperableItemAssociated both branch on this.
     */
    val mutableAssociatedItem = MutableLiveData<OperableItem?>()
    /**
     * mutableSetOf keeps insertion order, so sendChangesOverBLE sends keys in the order they were
     * first marked. As a set, repeated edits of one setting keep a single key.
     */
    val changesSet: MutableSet<String> = mutableSetOf()

    // Scales a 0-255 value down to the sensor's 0-7 level range.
    private fun reduceLevelValue(percentageValue100: Int): Int {
        // Integer division truncates before the cap: 64 * 8 / 255 is 2, and 31 gives 0.
        return minOf(percentageValue100 * MAX_LEVEL_OFF_SET / MAX_VALUE, MAX_SENSOR_LEVEL)
    }

    /**
     * Any completion removes the key and restarts the loop, whatever code arrives and even when
     * response is null.
     */
    internal fun sendNextChange(key: String) = object : MessageResponseCallback<AcknowledgeMessageResponse> {
        override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode) {
            changesSet.remove(key)
            sendChangesOverBLE()
        }
    }

    /**
     * Removing the key when the value matches the stored one means editing a setting back to its
     * original clears it from the pending set.
     */
    private fun updateChanges(key: String, changed: Boolean) {
        if (changed) {
            changesSet.add(key)
        } else {
            changesSet.remove(key)
        }
    }

    /**
     * Falls back to a "tap to associate" prompt string when no item is associated.
     */
    override fun getAssociatedDeviceText(context: Context): String {
        return if (mutableAssociatedItem.value == null) {
            context.getString(R.string.tap_to_associate_sensor)
        } else {
            mutableAssociatedItem.value!!.name
        }
    }

    fun hasOperableItemAssociated(): Boolean {
        return mutableAssociatedItem.value != null
    }

    /**
     * reset runs only for a non-null locator, and it runs before the base initialization.
     */
    override fun initialize(itemLocator: ItemLocator?, context: ViewModelContext?, listAsParent: Boolean) {
        itemLocator?.let { reset(it) }
        super.initialize(itemLocator, context, listAsParent)
    }

    /**
     * Defaults to false while the LiveData is still null, for example before the value posted by
     * reset arrives.
     */
    fun isActive(): Boolean = mutableControllerConfiguration.value?.isOn ?: false

    fun isEvent2Active(): Boolean = mutableControllerConfiguration.value?.isEvent2Active ?: false

    /**
     * Comparisons use the stored item.controllerConfiguration, not the edited copy, so a key
     * reflects the difference from what is saved. apply returns the same object and let reassigns
     * it to fire observers. If the value is null, null is set again.
     */
    fun onDimAndCCT1Changed(dim: Int, cct: Int) {
        updateChanges("event_1_dim", dim != item.controllerConfiguration.initialDimming)
        updateChanges("event_1_cct", cct != item.controllerConfiguration.cct)
        mutableControllerConfiguration.value?.apply {
            initialDimming = dim
            this.cct = cct
        }.let {
            mutableControllerConfiguration.value = it
        }
    }

    fun onDimAndCCT2Changed(dim: Int, cct: Int) {
        updateChanges("event_2_dim", dim != item.controllerConfiguration.standByDim)
        updateChanges("event_2_cct", cct != item.controllerConfiguration.standbyCCT)
        mutableControllerConfiguration.value?.apply {
            standByDim = dim
            standbyCCT = cct
        }.let {
            mutableControllerConfiguration.value = it
        }
    }

    fun onDuration1Changed(minutes: Int, seconds: Int) {
        // Duration in seconds: 2 minutes 30 seconds gives 150, which is compared with
        // initialDelay.
        val duration = minutes * 60 + seconds
        updateChanges("event_1_duration", duration != item.controllerConfiguration.initialDelay)
        mutableControllerConfiguration.value?.apply {
            initialDelay = duration
        }.let {
            mutableControllerConfiguration.value = it
        }
    }

    /**
     * Setting an event-2 duration also turns event 2 on in the copy. event_2_active is marked
     * whenever the stored event 2 is off, and removed when it is already on.
     */
    fun onDuration2Changed(minutes: Int, seconds: Int, islightModeEnabled: Boolean) {
        val duration = minutes * 60 + seconds
        updateChanges("event_2_duration", duration != item.controllerConfiguration.standByDuration)
        updateChanges("daylight_mode", islightModeEnabled != item.controllerConfiguration.isDuskToDawnActive)
        updateChanges("event_2_active", !item.controllerConfiguration.isEvent2Active)
        mutableControllerConfiguration.value?.apply {
            isDuskToDawnActive = islightModeEnabled
            standByDuration = duration
            isEvent2Active = true
        }.let {
            mutableControllerConfiguration.value = it
        }
    }

    fun onIsEvent2ActiveChanged(isEvent2Active: Boolean) {
        updateChanges("event_2_active", isEvent2Active != item.controllerConfiguration.isEvent2Active)
        mutableControllerConfiguration.value?.apply {
            this.isEvent2Active = isEvent2Active
        }.let {
            mutableControllerConfiguration.value = it
        }
    }

    fun onIsOnChanged(isOn: Boolean) {
        updateChanges("active", isOn != item.controllerConfiguration.isOn)
        mutableControllerConfiguration.value?.apply {
            this.isOn = isOn
        }.let {
            mutableControllerConfiguration.value = it
        }
    }

    /**
     * Only acts after saveChanges has set saving. reset rebuilds the copy from the stored
     * controller and clears changesSet.
     */
    fun onLocationUpdated(){
        if(saving) {
            reset(itemLocator)
            saving = false
        }
    }

    fun onMotionValueChanged(motionValue: Int) {
        updateChanges("motion_sensitivity", motionValue != item.controllerConfiguration.sensitivity)
        mutableControllerConfiguration.value?.apply {
            sensitivity = motionValue
        }.let {
            mutableControllerConfiguration.value = it
        }
    }

    /**
     * A null locator clears the association. The key compares against the locator of the stored
     * operable item.
     */
    fun onOperableItemAssociated(itemLocator: ItemLocator?) {
        updateChanges("target_avid", itemLocator != item.operableItem?.locator)
        mutableAssociatedItem.value = itemLocator?.let { session.currentLocation.findOperableItem(it) }
    }

    fun onPhotocellValueChanged(photocellValue: Int) {
        updateChanges("lux_sensitivity", photocellValue != item.controllerConfiguration.photocell)
        mutableControllerConfiguration.value?.apply {
            photocell = photocellValue
        }.let {
            mutableControllerConfiguration.value = it
        }
    }

    /**
     * A new ControllerConfiguration object is filled from the stored one, with type set first, so
     * the handlers mutate this object rather than the controller's. postValue delivers on the main
     * thread later, so .value read right after this call can still hold the old copy.
     */
    fun reset(itemLocator: ItemLocator) {
        changesSet.clear()
        val controller = find(itemLocator)
        val controllerConfiguration = ControllerConfiguration().apply {
            type = controller.controllerConfiguration.type
            copyConfigurationFrom(controller.controllerConfiguration)
        }
        mutableControllerConfiguration.postValue(controllerConfiguration)
        mutableAssociatedItem.postValue(controller.operableItem?.copyOperableItem())
    }

    /**
     * Second argument 0 addresses event 1 and 1 addresses event 2, matching the keys used in
     * sendChangesOverBLE.
     */
    fun saveCCT1BLE(aviId: Long, cct: Int, messageResponseCallback : MessageResponseCallback<AcknowledgeMessageResponse>) {
        bleService?.sensorCCT(aviId, 0, cct, messageResponseCallback)
    }

    fun saveCCT2BLE(aviId: Long, cct: Int, messageResponseCallback : MessageResponseCallback<AcknowledgeMessageResponse>) {
        bleService?.sensorCCT(aviId, 1, cct, messageResponseCallback)
    }

    /**
     * Runs off the main thread, and is reached from sendChangesOverBLE once every key is sent. The
     * !! throws if the configuration LiveData is null. saving is set last, so onLocationUpdated
     * resets only after confirmChanges has run.
     */
    @Background
    override fun saveChanges() {
        item.controllerConfiguration = mutableControllerConfiguration.value!!
        item.operableItem  = mutableAssociatedItem.value
        confirmChanges()
        saving = true
    }

    fun saveDim1BLE(aviId: Long, dim: Int, messageResponseCallback : MessageResponseCallback<AcknowledgeMessageResponse>) {
        bleService?.sensorDimming(aviId, 0, dim, messageResponseCallback)
    }

    fun saveDim2BLE(aviId: Long, dim: Int, messageResponseCallback : MessageResponseCallback<AcknowledgeMessageResponse>) {
        bleService?.sensorDimming(aviId, 1, dim, messageResponseCallback)
    }

    /**
     * Minutes of 60 or more have one hour split off: 75 minutes is sent as 1 hour 15 minutes,
     * while 45 minutes is sent as 0 hours 45 minutes.
     */
    fun saveDuration1BLE(aviId: Long, minutes: Int, seconds: Int, messageResponseCallback : MessageResponseCallback<AcknowledgeMessageResponse>) {
        var hours = 0
        var minutesModified = minutes
        if (minutesModified >= 60) {
            hours = 1
            minutesModified -= 60
        }
        bleService?.sensorTimer(aviId, 0, hours, minutesModified, seconds, messageResponseCallback)
    }

    fun saveDuration2BLE(aviId: Long, minutes: Int, seconds: Int, islightModeEnabled: Boolean, messageResponseCallback : MessageResponseCallback<AcknowledgeMessageResponse>) {
        var hours = 0
        var minutesModified = minutes
        if (minutesModified >= 60) {
            hours = 1
            minutesModified -= 60
        }
        // Fixed copies for the callback below to capture.
        val minutesMod = minutesModified
        val hoursMod = hours

        // Daylight mode goes first. Only when it is disabled does the event-2 timer follow. When
        // night mode is enabled, the daylight acknowledgement goes straight to the caller and no
        // timer is sent.
        bleService?.sensorDaylightMode(aviId,
            if (islightModeEnabled)
                BluetoothLeService.SensorDaylightMode.NIGHT_ENABLE
            else
                BluetoothLeService.SensorDaylightMode.DISABLED,
            object : MessageResponseCallback<AcknowledgeMessageResponse> {
                override fun onMessageEnd(response: AcknowledgeMessageResponse, code: MessageResponseCode) {
                    if (!islightModeEnabled) {
                        bleService?.sensorTimer(aviId, 1, hoursMod, minutesMod, seconds, messageResponseCallback)
                    } else {
                        messageResponseCallback.onMessageEnd(response, code)
                    }
                }
            })
    }

    fun saveModeBLEOnly(avid: Long, sensorMode: BluetoothLeService.EatonSensorMode, messageResponseCallback : MessageResponseCallback<AcknowledgeMessageResponse>) {
        bleService?.sensorMode(avid, sensorMode, messageResponseCallback)
    }

    /**
     * Sends the mode, then the sensitivity after the mode is acknowledged, both to the view
     * model's own aviId. The caller's callback only sees the second acknowledgement.
     */
    fun saveMotionAndModeValueBLEOnly(sensorMode: BluetoothLeService.EatonSensorMode, motionValueFrom0to255: Int, messageResponseCallback : MessageResponseCallback<AcknowledgeMessageResponse>) {
        saveModeBLEOnly(aviId, sensorMode, object : MessageResponseCallback<AcknowledgeMessageResponse> {
            override fun onMessageEnd(response: AcknowledgeMessageResponse, code: MessageResponseCode) {
                saveMotionValueBLEOnly(aviId, motionValueFrom0to255, messageResponseCallback)
            }
        })
    }

    fun saveMotionValueBLEOnly(avid: Long, motionValueFrom0to255: Int, messageResponseCallback : MessageResponseCallback<AcknowledgeMessageResponse>) {
        // The 0-255 value is reduced to the 0-7 range before sending, as in reduceLevelValue.
        bleService?.sensorSensitivity(avid, reduceLevelValue(motionValueFrom0to255), messageResponseCallback)
    }

    fun savePhotocellValueBLE(aviId: Long, photocellValue: Int, messageResponseCallback : MessageResponseCallback<AcknowledgeMessageResponse>) {
        // The photocell value is sent unscaled.
        bleService?.sensorPhotocellSensitivity(aviId, photocellValue, messageResponseCallback)
    }

    /**
     * Chains three commands: mode, then daylight mode, then the event-2 timer. Each step is sent
     * from the previous step's acknowledgement, and only the timer's result reaches the caller.
     */
    fun saveSensorModeBLE(aviId: Long, active: Boolean, isEvent2Active: Boolean, isDuskToDawnActive: Boolean, standByDuration: Int, messageResponseCallback : MessageResponseCallback<AcknowledgeMessageResponse>) {
        val sensorMode = if (active) BluetoothLeService.EatonSensorMode.AUTO else BluetoothLeService.EatonSensorMode.DISABLE_OFF
        bleService?.sensorMode(aviId, sensorMode, object : MessageResponseCallback<AcknowledgeMessageResponse> {
            override fun onMessageEnd(response: AcknowledgeMessageResponse, code: MessageResponseCode) {
                // Night mode is sent only when event 2 and dusk-to-dawn are both on.
                val daylightMode = if (isEvent2Active && isDuskToDawnActive)
                    BluetoothLeService.SensorDaylightMode.NIGHT_ENABLE
                else
                    BluetoothLeService.SensorDaylightMode.DISABLED
                bleService?.sensorDaylightMode(aviId, daylightMode, object : MessageResponseCallback<AcknowledgeMessageResponse>{

                    override fun onMessageEnd(response: AcknowledgeMessageResponse, code: MessageResponseCode) {
                        var seconds = 0
                        var minutes = 0
                        // With event 2 off, the timer is sent as 0:00. Otherwise, for example, 150
                        // seconds becomes 2 minutes 30 seconds, with hours always 0.
                        if (isEvent2Active) {
                            minutes = standByDuration / 60
                            seconds = standByDuration - minutes * 60
                        }
                        bleService?.sensorTimer(aviId, 1, 0, minutes, seconds, messageResponseCallback)
                    }

                })
            }
        })
    }

    // Sends pending changes one at a time; each acknowledgement triggers the next one.
    @Background
    open fun sendChangesOverBLE() {

        // With no configuration, nothing is sent and saveChanges is not reached.
        mutableControllerConfiguration.value?.let {
            if (changesSet.isNotEmpty()) {

                // Takes the oldest pending key. sendNextChange removes it only after the device
                // answers, so one command is in flight at a time.
                val nextChange = changesSet.elementAt(0)
                when (nextChange) {
                    "target_avid" -> {
                        // The associated item is written into item before associate, which takes
                        // item as its argument.
                        item.operableItem = mutableAssociatedItem.value
                        bleService?.associate(item, sendNextChange(nextChange), 0)
                    }
                    "active" -> {
                        bleService?.sensorMode(aviId, if (it.isOn) BluetoothLeService.EatonSensorMode.AUTO else BluetoothLeService.EatonSensorMode.DISABLE_OFF, sendNextChange(nextChange))
                    }
                    "lux_sensitivity" -> {
                        bleService?.sensorPhotocellSensitivity(aviId, it.photocell, sendNextChange(nextChange))
                    }
                    "event_2_duration" -> {
                        // Durations are stored in seconds and split by getHours, getMinutes and
                        // getSeconds before sending.
                        bleService?.sensorTimer(aviId, 1, getHours(it.standByDuration), getMinutes(it.standByDuration), getSeconds(it.standByDuration), sendNextChange(nextChange))
                    }
                    "event_1_duration" -> {
                        bleService?.sensorTimer(aviId, 0, getHours(it.initialDelay), getMinutes(it.initialDelay), getSeconds(it.initialDelay), sendNextChange(nextChange))
                    }
                    "event_1_cct" -> {
                        bleService?.sensorCCT(aviId, 0, it.cct, sendNextChange(nextChange))
                    }
                    "event_1_dim" -> {
                        bleService?.sensorDimming(aviId, 0, it.initialDimming, sendNextChange(nextChange))
                    }
                    "event_2_cct" -> {
                        bleService?.sensorCCT(aviId, 1, it.standbyCCT, sendNextChange(nextChange))
                    }
                    "event_2_dim" -> {
                        bleService?.sensorDimming(aviId, 1, it.standByDim, sendNextChange(nextChange))
                    }
                    "motion_sensitivity" -> {
                        // Sensitivity is kept on the 0-255 scale and reduced to 0-7 only when
                        // sent.
                        bleService?.sensorSensitivity(aviId, reduceLevelValue(it.sensitivity), sendNextChange(nextChange))
                    }
                    "event_2_active" -> {
                        // The event-2 branch also sends daylight mode and the event-2 timer. Their
                        // own keys are removed first so they are not sent a second time. Only
                        // event_2_active is removed after the timer is acknowledged.
                        if (it.isEvent2Active) {
                            changesSet.remove("event_2_duration")
                            changesSet.remove("daylight_mode")
                            bleService?.sensorDaylightMode(aviId, if (it.isDuskToDawnActive) BluetoothLeService.SensorDaylightMode.NIGHT_ENABLE else BluetoothLeService.SensorDaylightMode.DISABLED,
                                object : MessageResponseCallback<AcknowledgeMessageResponse> {
                                    override fun onMessageEnd(response: AcknowledgeMessageResponse, code: MessageResponseCode) {
                                        bleService?.sensorTimer(aviId, 1, getHours(it.standByDuration), getMinutes(it.standByDuration), getSeconds(it.standByDuration), sendNextChange(nextChange))
                                    }
                                })
                        } else {
                            changesSet.remove("event_2_duration")
                            changesSet.remove("daylight_mode")
                            bleService?.sensorDaylightMode(aviId, BluetoothLeService.SensorDaylightMode.DISABLED,
                                object : MessageResponseCallback<AcknowledgeMessageResponse> {
                                    override fun onMessageEnd(response: AcknowledgeMessageResponse, code: MessageResponseCode) {
                                        // Turning event 2 off sends daylight mode DISABLED and a
                                        // zero timer.
                                        bleService?.sensorTimer(aviId, 1, 0, 0, 0, sendNextChange(nextChange))
                                    }
                                })

                        }

                    }
                    "daylight_mode" -> {
                        bleService?.sensorDaylightMode(aviId,
                            if (it.isDuskToDawnActive)
                                BluetoothLeService.SensorDaylightMode.NIGHT_ENABLE
                            else
                                BluetoothLeService.SensorDaylightMode.DISABLED, sendNextChange(nextChange))
                    }
                    else -> {
                        // A key without a case is dropped so the loop does not stall.
                        changesSet.remove(nextChange)
                        sendChangesOverBLE()
                    }
                }
            } else {
                // An empty set commits through saveChanges, so a call with nothing pending commits
                // at once.
                saveChanges()
            }
        }

    }


    /**
     * True while any setting differs from the stored controller, since matching edits remove their
     * keys.
     */
    fun settingsChanged(): Boolean {
        return changesSet.isNotEmpty()
    }
}
