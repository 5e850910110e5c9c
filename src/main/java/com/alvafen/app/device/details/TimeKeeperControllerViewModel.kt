/*
 * Edits a working copy of a controller's configuration, tracks which settings differ from the
 * committed item, and pushes those changes to the device over BLE one at a time before committing
 * them to the session. Change handlers call updateChanges to add or remove keys. onSaveSelected
 * snapshots the keys into Retry and starts sendChangesOverBLE, which sends the newest key and, on
 * acknowledgment, removes it and recurses until the set is empty and saveChanges commits the dirty
 * copy. The saving LiveData reports progress with the SAVING_ constants, and onRetrySelected
 * restores the snapshot after an error.
 */
package com.alvafen.app.device.details

import androidx.lifecycle.MutableLiveData
import com.alvafen.app.LocationService.SunConfiguration
import com.alvafen.app.ble.BluetoothLeService
import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.common.viewmodel.ViewModelContext
import com.alvafen.domain.Controller
import com.alvafen.domain.ControllerConfiguration
import com.alvafen.domain.ItemLocator
import com.alvafen.utilities.SingleLiveEvent
import java.time.Instant
import java.time.zone.ZoneOffsetTransition
import java.time.zone.ZoneRules
import org.androidannotations.annotations.Background
import org.androidannotations.annotations.EBean

@EBean
open class TimeKeeperControllerViewModel : BaseControllerDetailsViewModel<Controller>() {

    companion object {
        const val SAVING_IDLE = 0
        const val SAVING_ACTIVE = 1
        const val SAVING_SUCCESS = 2
        const val SAVING_ERROR = 3
        /**
         * Upper bound on how many future DST transitions are written to the device per save.
         */
        const val DST_REGISTRY_QUANTITY = 10
    }

    lateinit var controllerLocator: ItemLocator
    /**
     * Working copy taken from the session's dirty locations; edits land here, while item stays the
     * committed version they are compared against.
     */
    protected lateinit var itemCopy: Controller
    /**
     * Insertion order matters because sendChangesOverBLE always takes last(), so the most recently
     * added key is sent first.
     */
    protected val changesSet: MutableSet<String> = LinkedHashSet()
    private val retry: Retry = Retry()
    val changeTrigger = SingleLiveEvent<Void>()
    fun hasUnsavedChanges(): Boolean = !changesSet.isEmpty()
    val saving = MutableLiveData<Int>(SAVING_IDLE)
    val config: ControllerConfiguration
        get() = itemCopy.controllerConfiguration

    fun onRefreshPeriodChanged(refreshPeriod: Int) {
        config.refreshPeriod = refreshPeriod
        // The key is removed when the period is set back to the committed value, so returning to
        // the original leaves no unsaved change for it.
        updateChanges("refresh_period", refreshPeriod != item.controllerConfiguration.refreshPeriod)
    }

    override fun initialize(controllerLocator: ItemLocator?, context: ViewModelContext?, isDetailsBehavior: Boolean) {
        // controllerLocator must be assigned before reset, since reset uses it to find both the
        // copy and the committed item.
        if (controllerLocator != null) {
            this.controllerLocator = controllerLocator
            reset()
        }
        super.initialize(controllerLocator, context, isDetailsBehavior)
    }

    /**
     * Copies the name and picture fields from the committed item into the working copy so they no
     * longer differ between the two.
     */
    fun nameAndPictureSaved() {
        itemCopy.name = item.name
        itemCopy.pictureID = item.pictureID
        itemCopy.pictureLastUpdate = item.pictureLastUpdate
        itemCopy.isPictureUploaded = item.isPictureUploaded
    }

    fun onSaveSelected() {
        saving.value = SAVING_ACTIVE
        // The snapshot is needed because sending removes each acknowledged key; after a mid-way
        // failure the retry resends every key from the original save, including ones already
        // acknowledged.
        retry.prepare(changesSet)
        sendChangesOverBLE()
    }

    fun onRetrySelected() {
        // postValue is used here, which LiveData accepts from any thread, unlike the direct value
        // assignment in onSaveSelected.
        saving.postValue(SAVING_ACTIVE)
        changesSet.clear()
        changesSet.addAll(retry.changesSet)
        sendChangesOverBLE()
    }

    fun reset() {
        changesSet.clear()
        retry.reset()
        // Drops earlier uncommitted edits so the new working copy starts from the current
        // committed state.
        session.cleanDirtyLocationsCopy()
        itemCopy = session.dirtyLocationsCopy.findItem(controllerLocator) as Controller
        itemCopy.hardwareDescriptor.product
        item = session.currentLocation.findItem(controllerLocator) as Controller
        changeTrigger.call()
    }

    override fun saveChanges() {
        // Makes the dirty copy the current location, then re-reads item so later comparisons in
        // updateChanges use the newly saved values.
        session.setLocation(session.dirtyLocationsCopy)
        item = session.currentLocation.findItem(controllerLocator) as Controller
        saving.postValue(SAVING_SUCCESS)
        confirmChanges()
    }

    /**
     * Runs on a background thread through AndroidAnnotations; acknowledgment callbacks re-enter it
     * to send the next key.
     */
    @Background
    open fun sendChangesOverBLE() {
        if (hasUnsavedChanges()) {
            // Example: with keys [refresh_period, rtc_configured], rtc_configured is sent first,
            // then refresh_period, then saveChanges runs.
            val key = changesSet.last()

            when (key) {
                "refresh_period" -> {
                    bleService?.writeConfiguration(meshAviId, sendNextChange(key), BluetoothLeService.RTC_REFRESH_PERIOD, config.refreshPeriod.toByte())
                    return
                }
                "rtc_configured" -> {
                    sendRTCConfig(sendNextChange(key))
                    return
                }
            }
            // Keys without a matching branch are dropped without being sent.
            changesSet.remove(key)
            sendChangesOverBLE()
        } else {
            saveChanges()
        }
    }

    /**
     * On success the key is removed and sending continues; on failure the key stays in the set and
     * the chain stops with SAVING_ERROR.
     */
    private fun sendNextChange(key: String): MessageResponseCallback<AcknowledgeMessageResponse> {
        return object : MessageResponseCallback<AcknowledgeMessageResponse> {
            override fun onMessageEnd(response: AcknowledgeMessageResponse, code: MessageResponseCode) {
                if (code.isSuccess) {
                    changesSet.remove(key)
                    sendChangesOverBLE()
                } else {
                    saving.postValue(SAVING_ERROR) // not possible to finish the write process, stop.
                }
            }
        }
    }

    /**
     * Writes happen in a fixed order: all sunrise/sunset entries, then the date and time, then the
     * DST registries; the first failing step hands its response and code straight to callback.
     */
    private fun sendRTCConfig(callback: MessageResponseCallback<AcknowledgeMessageResponse>) {
        sendSunriseSunsetConfig(currentLocation.sunriseSunset.iterator(), object : MessageResponseCallback<AcknowledgeMessageResponse> {
            override fun onMessageEnd(response: AcknowledgeMessageResponse, code: MessageResponseCode) {
                if (code.isSuccess) {
                    bleService?.writeTimeKeeperDateTime(meshAviId, object : MessageResponseCallback<AcknowledgeMessageResponse> {
                        override fun onMessageEnd(response: AcknowledgeMessageResponse, code: MessageResponseCode) {
                            if (code.isSuccess) {
                                sendDSTConfig(callback)
                            } else {
                                callback.onMessageEnd(response, code)
                            }
                        }
                    })
                } else {
                    callback.onMessageEnd(response, code)
                }
            }
        })
    }

    private fun sendSunriseSunsetConfig(iterator: Iterator<SunConfiguration>, callback: MessageResponseCallback<AcknowledgeMessageResponse>) {
        // next() is called before any hasNext check, so the sunrise/sunset collection must hold at
        // least one entry.
        val configuration = iterator.next()
        bleService?.insertTimeKeeperSunriseSunsetConfiguration(meshAviId, configuration, object : MessageResponseCallback<AcknowledgeMessageResponse> {
            override fun onMessageEnd(response: AcknowledgeMessageResponse, code: MessageResponseCode) {
                if (code.isSuccess) {
                    if (iterator.hasNext()) {
                        // send next sun configuration if any pending.
                        sendSunriseSunsetConfig(iterator, callback)
                    } else {
                        callback.onMessageEnd(response, code)
                    }
                } else {
                    callback.onMessageEnd(response, code)
                }
            }
        })
    }

    internal fun sendDSTConfig(callback: MessageResponseCallback<AcknowledgeMessageResponse>) {
        val timeZone = currentLocation.timeZoneId
        if (timeZone != null) {
            val zoneRules = timeZone.rules
            val instant = Instant.now()
            // nextTransition yields null for zones with no future transitions, in which case no
            // DST registry is written and the step reports success.
            val nextTransitionInstant = zoneRules.nextTransition(instant)
            // Registry indexes start at 1 and run up to DST_REGISTRY_QUANTITY.
            sendSingleDSTregistry(1, nextTransitionInstant, zoneRules, callback)
        } else {
            // timeZone shouldn't be null, unless there's an unexpected issue.
            callback.onMessageEnd(AcknowledgeMessageResponse(MessageResponseCode.FAIL), MessageResponseCode.FAIL)
        }
    }

    private fun sendSingleDSTregistry(index: Int, instant: ZoneOffsetTransition?, rules: ZoneRules, callback: MessageResponseCallback<AcknowledgeMessageResponse>) {
        if (index <= DST_REGISTRY_QUANTITY && instant != null) {
            bleService?.insertTimeKeeperDST(meshAviId, index, instant, object : MessageResponseCallback<AcknowledgeMessageResponse> {
                override fun onMessageEnd(response: AcknowledgeMessageResponse, code: MessageResponseCode) {
                    // Unlike the other steps, a RECEIVED code is accepted here as well as a
                    // success code.
                    if (code.isSuccess || code == MessageResponseCode.RECEIVED) {
                        // the write process can finish if, and only if:
                        // 1- the DST registries are sent (10 or less) or
                        // 2- the current registry is null because there's no such data from this point to the future.
                        sendSingleDSTregistry(index + 1, rules.nextTransition(instant.instant), rules, callback)
                    } else {
                        callback.onMessageEnd(response, code)
                    }
                }
            })
        } else {
            // when the registry index is higher than 10 or the transition is null, it means
            // either there's no more data to send or no need to send more.
            callback.onMessageEnd(AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), MessageResponseCode.SUCCESS)
        }
    }

    /**
     * While the committed item has rtcConfigured false, any other pending change also adds
     * rtc_configured and sets the flag. Example: adding refresh_period gives {refresh_period,
     * rtc_configured}; reverting it leaves only rtc_configured, which is then removed and the flag
     * cleared, so the set becomes empty.
     */
    protected fun updateChanges(key: String, addKey: Boolean) {
        if (addKey) {
            changesSet.add(key)
        } else {
            changesSet.remove(key)
        }
        if (!item.controllerConfiguration.rtcConfigured) {
            if (changesSet.size == 1 && changesSet.last() == "rtc_configured") {
                config.rtcConfigured = false // deactivate when there's no other in the list
                changesSet.remove("rtc_configured")
            } else if (hasUnsavedChanges()) {
                config.rtcConfigured = true
                changesSet.add("rtc_configured")
            }
        }
        changeTrigger.call()
    }

    /**
     * Holds the copy of the keys taken by onSaveSelected, so onRetrySelected can restore them
     * after sending has removed some.
     */
    internal inner class Retry {

        val changesSet: MutableSet<String> = LinkedHashSet()

        fun prepare(originalSet: Set<String>) {
            this.changesSet.clear()
            this.changesSet.addAll(originalSet)
        }

        fun reset() {
            changesSet.clear()
        }
    }
}
