/*
 * Backs the settings screen for one device item by turning screen refreshes and user actions into
 * Bluetooth mesh requests, then copying the answers into the item model and into observable
 * LiveData. Every request goes through the inherited bleService with a MessageResponseCallback.
 * Answers are delivered with postValue or applied inside runOnUiThread on the current activity,
 * which then updates the shared dimming, candlelight and speaker observables. In read, the color
 * and candlelight reads start only inside the dim-read callback, while the speaker-mode read goes
 * out alongside the dim read. init prepares hardwareDescriptorUtils and registers for events, and
 * initUnclaim hands the item and service to unClaimProcess, which remove and forceRemove then
 * drive.
 */
package com.alvafen.app.settings.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.alvafen.app.AviOnApplication
import com.alvafen.app.ble.BluetoothLeService
import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.ConfigurationMessageResponse
import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.ble.response.PingMessageResponse
import com.alvafen.app.ble.response.ReadColorResponse
import com.alvafen.app.ble.response.ReadDateMessageResponse
import com.alvafen.app.ble.response.ReadTimeMessageResponse
import com.alvafen.app.ble.response.SpeakerModeMessageResponse
import com.alvafen.app.ble.response.dimming.ReadDimMessageResponse
import com.alvafen.app.changes.ChangesListener
import com.alvafen.app.common.DiscoverHelper
import com.alvafen.app.common.UnclaimInterface
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.app.settings.model.CandlelightViewDataItem
import com.alvafen.app.settings.model.DimmingViewDataItem
import com.alvafen.app.settings.model.SpeakerViewDataItem
import com.alvafen.domain.Device
import com.alvafen.domain.HardwareDescriptorable
import com.alvafen.domain.ItemLocator
import com.alvafen.domain.LumenPreset
import com.alvafen.domain.User
import com.alvafen.event.Subscriber
import java.text.SimpleDateFormat
import java.util.Locale
import org.androidannotations.annotations.AfterInject
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean

/**
 * Declared as an AndroidAnnotations bean, so discoverHelper is injected and afterInject runs once
 * injection has finished; as a Subscriber it is registered with eventManager in init.
 */
@EBean
open class OperableItemSettingsViewModel : SettingsViewModel(), Subscriber {

    /**
     * This helper has a single callback slot, which checkDeviceIssues reassigns, so the next
     * discovery result goes to whichever callback was set last.
     */
    @Bean
    protected lateinit var discoverHelper: DiscoverHelper

    /**
     * Replaced with a fresh LiveData on every checkDeviceIssues call, so an observer of an earlier
     * check does not receive a later check's results. The afterInject callback posts to whichever
     * instance the field holds at that moment.
     */
    private var checkDeviceResponse = MutableLiveData<Int>()
    /**
     * When true, speaker mode and pairing writes are handled as successful whatever code the
     * device returns.
     */
    var mockForceSuccessMessages: Boolean = false
    /**
     * True while a speaker read or mode write is waiting for the device; it is set back to false
     * on the UI thread once the answer arrives.
     */
    var reachingSpeaker: MutableLiveData<Boolean> = MutableLiveData(false)


    /**
     * Installs a default discovery callback that forwards each result to the current
     * checkDeviceResponse using postValue, which may be called from a background thread.
     */
    @AfterInject
    fun afterInject() {
        discoverHelper.callback = object : DiscoverHelper.Callback{
            override fun onResult(result: Int) {
                checkDeviceResponse.postValue(result)
            }

        }
    }

    /**
     * Reports reachability as an Int: PING_DEVICE_FOUND when the ping succeeds, otherwise whatever
     * code discovery by MAC address delivers. If bleService is null, no ping is sent and the
     * returned LiveData never receives a value.
     */
    fun checkDeviceIssues(): LiveData<Int> {
        checkDeviceResponse = MutableLiveData()
        // Captured locally so this call's callbacks keep posting to its own LiveData even if
        // checkDeviceIssues runs again and replaces the field.
        val response = checkDeviceResponse

        bleService?.ping(item.aviId, object: MessageResponseCallback<MessageResponse> {
            override fun onMessageEnd(responseMessage: MessageResponse?, code: MessageResponseCode) {
                if (code.isSuccess()){
                    response.postValue(PING_DEVICE_FOUND)
                } else {
                    // A failed ping falls back to discovery by MAC address. Its result comes back
                    // through the callback set here, which posts to this check's LiveData. The cast
                    // assumes the item is HardwareDescriptorable.
                    discoverHelper.callback = object : DiscoverHelper.Callback {
                        override fun onResult(result: Int) {
                            response.postValue(result)
                        }
                    }
                    discoverHelper.discover((item as HardwareDescriptorable).hardwareDescriptor.macAddress)
                }
            }
        })

        return checkDeviceResponse
    }

    /**
     * Loads the device date and time into the listener in steps: a ping first, then readDate and
     * readTime sent independently. A null ping answer, a FAIL code, or flags other than
     * DATE_TIME_SET end in onDateAndTimeNotUpdated. A failed date or time read produces no
     * listener call for that half.
     */
    override fun fetchDate(listener: OnDateTimeUpdateEvent) {
        val aviId = item.aviId

        //ping device to see if date and time are set
        bleService?.ping(aviId, object : MessageResponseCallback<MessageResponse> {
            override fun onMessageEnd(responseMessage: MessageResponse?, code: MessageResponseCode) {
                if (responseMessage == null) {
                    listener.onDateAndTimeNotUpdated()
                    return
                }

                // A non-null ping answer is cast to PingMessageResponse; any other response type
                // would throw ClassCastException here.
                val pingMessageResponse = responseMessage as PingMessageResponse
                //date and time are only read when the device reports them as set
                if (processPingInfo(responseMessage, code)
                        && PingMessageResponse.PingFlags.DATE_TIME_SET == pingMessageResponse.flags) {
                    //read date
                    if (bleService != null) {
                        // Date and time are requested separately and are not ordered, so the
                        // listener can receive the time before the date, or only one of the two.
                        bleService!!.readDate(aviId, object : MessageResponseCallback<MessageResponse> {
                            override fun onMessageEnd(responseMessage: MessageResponse?, code: MessageResponseCode) {
                                if (MessageResponseCode.SUCCESS == code) {
                                    val dateResponse = responseMessage as ReadDateMessageResponse

                                    // Formats as abbreviated month, two-digit day and four-digit
                                    // year in US English, whatever the phone's locale.
                                    val sdfModifiedDate = SimpleDateFormat("MMM dd, yyyy", Locale.US)

                                    if (!User.getInstance().credentials.isTestAccount) {
                                        listener.onDateInfoLoaded(sdfModifiedDate.format(dateResponse.dateFromDevice))
                                    } else {
                                        val timeWithUTC = sdfModifiedDate.format(dateResponse.dateFromDevice)
                                        listener.onDateInfoLoaded(timeWithUTC)
                                    }

                                }

                            }
                        })
                    }

                    //read time
                    bleService?.readTime(aviId, object : MessageResponseCallback<MessageResponse> {
                        override fun onMessageEnd(responseMessage: MessageResponse?, code: MessageResponseCode) {
                            if (MessageResponseCode.SUCCESS == code) {
                                val timeMessageResponse = responseMessage as ReadTimeMessageResponse
                                // A 24-hour clock with seconds, so 2:05:09 PM is shown as
                                // 14:05:09.
                                val sdfModifiedDate = SimpleDateFormat("HH:mm:ss", Locale.US)

                                if (!User.getInstance().credentials.isTestAccount) {
                                    listener.onTimeInfoLoaded(sdfModifiedDate.format(timeMessageResponse.timeFromDevice))
                                } else {
                                    val timeWithUTC = sdfModifiedDate.format(timeMessageResponse.timeFromDevice)
                                    listener.onTimeInfoLoaded(timeWithUTC)
                                }
                            }

                        }
                    })
                } else {
                    listener.onDateAndTimeNotUpdated()
                }
            }

        })
    }

    override fun forceRemove() {
        AviOnLogger.i(TAG, "UnClaim force remove")
        unClaimProcess.forceRemove()
    }

    /**
     * Runs only for items that carry a hardware descriptor and only when bleService exists. The
     * answer passes through processPingInfo, and its boolean result is not used here.
     */
    override fun ping() {
        if (bleService != null && item.isHardwareDescriptorable) {
            bleService?.readAllMicrocontrollersVersion(item as HardwareDescriptorable, object : MessageResponseCallback<MessageResponse> {
                override fun onMessageEnd(deviceResponse: MessageResponse?, code: MessageResponseCode) {
                    processPingInfo(deviceResponse, code)
                }
            })
        }


    }

    /**
     * Counts every code other than FAIL as success and ignores the response body; fetchDate
     * combines this with the DATE_TIME_SET flag check.
     */
    fun processPingInfo(deviceResponse: MessageResponse?, code: MessageResponseCode) = MessageResponseCode.FAIL != code

    /**
     * Refreshes the screen from the device, but only while the mesh is active and the screen was
     * not opened during scene creation. The color and candlelight reads are nested in the readDim
     * callback, so they start after the dim answer arrives, even when that answer is FAIL. The
     * speaker read is sent at the same time as readDim.
     */
    override fun read() {
        bleService?.let { bleService ->
            if (bleService.isMeshActive && !inSceneModeCreated) {
                bleService.readDim(item.aviId, object : MessageResponseCallback<MessageResponse> {
                    override fun onMessageEnd(deviceResponse: MessageResponse?, code: MessageResponseCode) {
                        AviOnLogger.i(TAG, "readDim code: ${code.name}")
                        // Any code other than FAIL is treated as a ReadDimMessageResponse. The
                        // item is updated right away, and the observable is updated on the UI
                        // thread.
                        if (MessageResponseCode.FAIL != code) {
                            val dimResponse = deviceResponse as ReadDimMessageResponse
                            item.dim(dimResponse.dimming)
                            AviOnApplication.getInstance().currentActivity.runOnUiThread(Runnable {
                                // The existing view item is changed and posted again rather than
                                // replaced. If no view item is set yet, the new dim level reaches
                                // the item but not the screen.
                                val dimmingViewDataItem: DimmingViewDataItem? = dimmingObservableItem.value
                                if (dimmingViewDataItem != null) {
                                    dimmingViewDataItem.dimming = dimResponse.dimming
                                    dimmingViewDataItem.dimmingGroupIsMixed = false
                                    dimmingViewDataItem.fromUser = true
                                    dimmingObservableItem.postValue(dimmingViewDataItem)

                                }
                            })
                        }

                        if (item.supportColor()) {
                            // Color is read only for items that support it and is applied to the
                            // item on the UI thread; no observable is updated for color.
                            bleService.readColor(item.aviId, object : MessageResponseCallback<MessageResponse> {
                                override fun onMessageEnd(deviceResponse: MessageResponse?, code: MessageResponseCode) {
                                    AviOnLogger.i(TAG, "readColor code: ${code.name}")
                                    if (MessageResponseCode.FAIL != code) {
                                        AviOnApplication.getInstance().currentActivity.runOnUiThread(Runnable {
                                            val readColorResponse = deviceResponse as ReadColorResponse
                                            item.colorUpdate(readColorResponse)
                                        })
                                    }
                                }
                            })
                        }

                        if (item.supportCandlelight()) {
                            bleService.readConfiguration(item.aviId, BluetoothLeService.CANDLELIGHT, object : MessageResponseCallback<ConfigurationMessageResponse> {
                                override fun onMessageEnd(configResponse: ConfigurationMessageResponse, code: MessageResponseCode) {
                                    AviOnLogger.i(TAG, "read candlelight code: ${code.name}")
                                    if (MessageResponseCode.FAIL != code) {
                                        // Candlelight counts as on only when the configuration
                                        // value is exactly 1; 0 or any other value counts as off.
                                        val isChecked = configResponse.configValue == 1
                                        item.candlelightUpdate(isChecked)
                                        AviOnApplication.getInstance().currentActivity.runOnUiThread(Runnable {
                                            val candlelightViewDataItem: CandlelightViewDataItem? = candlelightObservableItem.value
                                            if (candlelightViewDataItem != null) {
                                                candlelightViewDataItem.isActive = isChecked
                                                candlelightViewDataItem.fromUser = true
                                                candlelightObservableItem.postValue(candlelightViewDataItem)
                                            }
                                        })
                                    }
                                }
                            })
                        }
                    }
                })

                // The speaker mode is read only for speaker-capable items while the session
                // reports an available BLE service and the mesh is active. reachingSpeaker is
                // raised while the request is outstanding.
                if (supportsSpeaker() && session.isBLEServiceAvailable) {
                    if (this@OperableItemSettingsViewModel.bleService?.isMeshActive!!) {
                        reachingSpeaker.postValue (true)
                        this@OperableItemSettingsViewModel.bleService?.readSpeakerBTMode(item.aviId,
                                object : MessageResponseCallback<SpeakerModeMessageResponse> {
                                    override fun onMessageEnd(responseMessage: SpeakerModeMessageResponse,
                                                              code: MessageResponseCode) {
                                        AviOnApplication.getInstance().currentActivity.runOnUiThread(Runnable {
                                            if (code == MessageResponseCode.SUCCESS) {
                                                // Reads pass 1 as the second argument, pairing
                                                // passes 2 and mode writes pass 3. On failure no
                                                // mode is given.
                                                speakerObservableItem.value = SpeakerViewDataItem(true, 1, responseMessage.mode)
                                            } else {
                                                speakerObservableItem.value = SpeakerViewDataItem(false, 1)
                                            }
                                            reachingSpeaker.value = false
                                        })
                                    }
                                })
                    }
                }

            }
        }
    }


    override fun remove() {
        AviOnLogger.i(TAG, "UnClaim start")
        unClaimProcess.unClaim()
    }


    override fun getLumenPresets(): List<LumenPreset> = getLumenPresetsForProduct(item)


    /**
     * Both this method and getLumenPresets use getLumenPresetsForProduct, so this is true exactly
     * when getLumenPresets would return a non-empty list.
     */
    override fun hasLumenPresets(): Boolean {
        return !getLumenPresetsForProduct(item).isEmpty()
    }

    /**
     * super.init receives the locator before item is used here. The item must be
     * HardwareDescriptorable, or the cast throws.
     */
    override fun init(context: Context, locator: ItemLocator) {
        super.init(context, locator)
        hardwareDescriptorUtils.init(item as HardwareDescriptorable)
        eventManager.register(this)
    }

    /**
     * Without a bleService, unClaimProcess is not initialised and only an error is logged. The
     * item is cast to Device.
     */
    override fun initUnclaim(unclaimInterface: UnclaimInterface) {
        bleService?.let {
            AviOnLogger.d(TAG, "Init UnClaim instance")
            unClaimProcess.init(item as Device, unclaimInterface, it)
        } ?: run {
            AviOnLogger.e(TAG, "Cant Init UnClaim instance")
        }
    }

    /**
     * Removes the item from the current location and saves the session first. It then registers
     * the item with ChangesListener and reports the deletion to changesService.
     */
    fun removeDeviceFromLocation() {
        session.currentLocation.removeItem(item)
        session.save()

        ChangesListener.getInstance().register(item)
        application.changesService.itemDeleted(item)
    }

    /**
     * False for anything that is not a Device; otherwise the value comes from the device's
     * hardware descriptor.
     */
    override val isBatteryPowered: Boolean get() {
        var batteryPowered = false
        if (item is Device) {
            val device = item as Device
            batteryPowered = device.hardwareDescriptor.isBatteryPowered
        }
        return batteryPowered
    }

    override val isUpgradeable: Boolean get() {
        return isDevice() || isController()
    }

    override fun showInfo(): Boolean {
        return item.isHardwareDescriptorable
    }

    override fun isFirmwareNeedsUpdate(): Boolean = hardwareDescriptorUtils.isFirmwareNeedsUpdate

    /**
     * Requires both available firmware and the upgrade permission for this item.
     */
    override fun showOTAMenu(): Boolean = hardwareDescriptorUtils.isAvailableFirmware && permissionsManager.isUpgradeAvailable(item)

    /**
     * Uses the same device-or-controller test as isUpgradeable, further limited to test accounts.
     */
    override fun showForceOTAMenu(): Boolean = isTestAccount() && (isDevice() || isController())

    /**
     * The checks short-circuit from left to right: a product must be set, high trimming must be
     * permitted, the product must have trimming, and the descriptor must support it. Testing for a
     * null product first keeps the later calls from dereferencing null.
     */
    override fun hasAndSupportsTrimming(): Boolean {
        return (item as HardwareDescriptorable).hardwareDescriptor.product != null
                && permissionsManager.isHighTrimmingAvailable
                && (item as HardwareDescriptorable).hardwareDescriptor.product.hasTrimming()
                && (item as HardwareDescriptorable).hardwareDescriptor.supportsTrimming()

    }

    /**
     * Decodes the stored speakerMode: 0 is MASTER, 1 is SATELLITE and any other value is null.
     * This previous mode is shown again if the write fails. With the mesh active, the item changes
     * only after a successful write. Otherwise the item is changed and saved locally without
     * contacting the device.
     */
    fun sendSpeakerModeMessage(mode: SpeakerModeMessageResponse.SpeakerMode) {
        val previousMode: SpeakerModeMessageResponse.SpeakerMode? = when (item.speakerMode) {
            0 -> SpeakerModeMessageResponse.SpeakerMode.MASTER
            1 -> SpeakerModeMessageResponse.SpeakerMode.SATELLITE
            else -> null
        }
        if (bleService?.isMeshActive == true) {
            reachingSpeaker.value = true
            bleService?.writeSpeakerBTModeConfig(item.aviId, mode, object : MessageResponseCallback<AcknowledgeMessageResponse> {
                override fun onMessageEnd(responseMessage: AcknowledgeMessageResponse, code: MessageResponseCode) {
                    AviOnApplication.getInstance().currentActivity.runOnUiThread(Runnable {
                        if (code == MessageResponseCode.SUCCESS || mockForceSuccessMessages) {
                            speakerObservableItem.value = SpeakerViewDataItem(true, 3, mode)
                            // Stored as the enum ordinal, so the 0 and 1 cases above depend on
                            // MASTER and SATELLITE holding those ordinals.
                            item.speakerMode = mode.ordinal
                            ChangesListener.getInstance().notifyChanges(item)
                            changesService.itemUpdated(item)
                        } else {
                            speakerObservableItem.value = SpeakerViewDataItem(false, 3, previousMode, false)
                        }
                        reachingSpeaker.value = false
                    })
                }
            })
        } else {
            // With no active mesh, the mode is recorded and saved locally, then announced to
            // ChangesListener and changesService.
            item.speakerMode = mode.ordinal
            session.save()
            ChangesListener.getInstance().notifyChanges(item)
            changesService.itemUpdated(item)
        }

    }

    /**
     * Starts Bluetooth pairing on the speaker. The item is marked paired with setSpeakerPair(1) on
     * success or when mockForceSuccessMessages is set. With the mesh inactive, the item is marked
     * paired locally at once. A non-null bleService is required.
     */
    fun sendSpeakerPairingMessage() {
        if (bleService?.isMeshActive()!!) {
            bleService?.startSpeakerBTPairing(item.aviId,
                    object : MessageResponseCallback<AcknowledgeMessageResponse> {
                        override fun onMessageEnd(responseMessage: AcknowledgeMessageResponse,
                                                  code: MessageResponseCode) {
                            AviOnApplication.getInstance().currentActivity.runOnUiThread(Runnable {
                                if (code == MessageResponseCode.SUCCESS || mockForceSuccessMessages) {
                                    speakerObservableItem.value = SpeakerViewDataItem(true, 2)
                                    item.setSpeakerPair(1)
                                    ChangesListener.getInstance().notifyChanges(item)
                                    changesService.itemUpdated(item)
                                } else {
                                    speakerObservableItem.value = SpeakerViewDataItem(false, 2)
                                }
                            })
                        }
                    })
        } else {
            item.setSpeakerPair(1)
            ChangesListener.getInstance().notifyChanges(item)
            changesService.itemUpdated(item)
        }
    }

    /**
     * The checks short-circuit from left to right, so a null descriptor or product gives false
     * before hasCandlelight is called. The last check casts item to Device.
     */
    override fun supportsCandlelight(): Boolean {
        return (item as HardwareDescriptorable).hardwareDescriptor != null
                && (item as HardwareDescriptorable).hardwareDescriptor.product != null
                && (item as HardwareDescriptorable).hardwareDescriptor.product.hasCandlelight()
                && (item as Device).hasScenesFirmware()
    }


    /**
     * TAG is the class's simple name and is used by every log call here.
     */
    companion object {

        @JvmField
        val TAG: String = OperableItemSettingsViewModel::class.java.simpleName

        //Posted to checkDeviceResponse when the device answers the ping
        const val PING_DEVICE_FOUND = 99
    }
}
