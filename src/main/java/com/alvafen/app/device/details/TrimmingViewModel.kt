/*
 * Writes a trim level to a device's dimming table over BLE and, if every write is acknowledged,
 * stores it as the item's high or low trim, saves the session and announces the change. The public
 * entry points post a saving status, compute the trim value and call doConfig once per device.
 * doConfig runs on the IO scope under the mutex, where it first resets the shared deviceId, then
 * makes three acknowledged writes in order. Success saves, shows the saved dialog and re-sends the
 * device's dim level on the main scope; any failed write shows the error dialog instead.
 */
package com.alvafen.app.device.details

import androidx.lifecycle.ViewModelProvider
import com.alvafen.app.AviOnApplication
import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.changes.ChangesListener
import com.alvafen.app.common.ViewModel
import com.alvafen.domain.OperableItem
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.androidannotations.annotations.EBean

@EBean
open class TrimmingViewModel : ViewModel() {
    /**
     * Shared by the BLE writes and saveNewValues; doConfig reassigns it inside the lock before
     * either reads it.
     */
    private var deviceId: Long = 0
    private var trimValue = 0
    private var configuration = TrimConfiguration.HIGH_TRIM

    enum class TrimConfiguration {
        HIGH_TRIM, LOW_TRIM
    }

    /**
     * Parent of both scopes, so cancelling it stops IO and UI work together.
     */
    private val viewModelJob = Job()
    private val ioScope = CoroutineScope(Dispatchers.IO + viewModelJob)
    internal val uiScope = CoroutineScope(Dispatchers.Main + viewModelJob)
    // Configures one device at a time, since the BLE writes and the save read the shared deviceId.
    private val configMutex = Mutex()

    class TrimmingViewModelFactory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : androidx.lifecycle.ViewModel> create(modelClass: Class<T>): T {
            // Built through the generated TrimmingViewModel_ class with the application instance,
            // then cast unchecked to the requested type.
            return TrimmingViewModel_.getInstance_(AviOnApplication.getInstance()) as T
        }
    }

    private fun saveNewValues() {
        // The cast throws if the found item is not an OperableItem.
        val item = session.currentLocation.findItem(deviceId).get() as OperableItem
        if(configuration == TrimConfiguration.HIGH_TRIM){
            item.highTrim = trimValue
        } else {
            item.lowTrim = trimValue
        }
        session.save()
        // Listeners and changesService receive the item only after session.save().
        ChangesListener.getInstance().notifyChanges(item)
        changesService.itemUpdated(item)
    }

    private fun updateStatus(isError: Boolean) {
        // Called from the IO coroutine, so the LiveData updates are posted onto the main
        // dispatcher.
        uiScope.launch {
            if (!isError) {
                status.setValue(Status.SUCCESS)
                state.setValue(ModelState(isSavedDialogShown = true))
            } else {
                status.setValue(Status.ERROR)
                state.setValue(ModelState(isErrorDialogShown = true))
            }
        }
    }

    // Writes the three dimming table entries in order, stopping at the first failure.
    private suspend fun configureDimmingOnBLE(): Boolean {
        if(!convertConfigureDimmingToSuspend(1, 0, 0)){
            return false
        }
        if(!convertConfigureDimmingToSuspend(2, 1, 1)){
            return false
        }
        return convertConfigureDimmingToSuspend(3, 255, trimValue)
    }

    fun configureDimmingValues(deviceId: Long, configuration: TrimConfiguration, percent: Int, dimValue: Int, isPercent: Boolean) {
        status.setValue(Status.SAVING)
        state.setValue(ModelState(isSavingDialogShown = true))
        this.configuration = configuration
        // Scale a percentage to the 0-255 range.
        trimValue = if (isPercent) {  Math.round(percent * 255.0 / PERCENT_VALUE).toInt() } else percent
        this.deviceId = deviceId
        doConfig(deviceId, dimValue)
    }

    fun configureDimmingValuesForGroup(devicesList: List<OperableItem>, configuration: TrimConfiguration, percent: Int, isPercent: Boolean) {
        status.setValue(Status.SAVING)
        state.setValue(ModelState(isSavingDialogShown = true))
        this.configuration = configuration
        trimValue = if (isPercent) { Math.round(percent * 255.0 / PERCENT_VALUE).toInt() } else percent
        for (item in devicesList) {
            // Each iteration launches its own coroutine, and the id is passed as an argument
            // because the field is overwritten on the next pass.
            deviceId = item.aviId
            val dim = item.dim()
            doConfig(deviceId, dim)
        }
    }

    /**
     * Suspends until the BLE callback fires and resumes with whether the response code is a
     * success; the target is the deviceId field as set under the lock.
     */
    private suspend fun convertConfigureDimmingToSuspend(tableId: Int, dimming: Int, trim: Int): Boolean = suspendCoroutine { continuation ->
        application.bleService.configureDimmingTable(deviceId, tableId, dimming, trim, object : MessageResponseCallback<AcknowledgeMessageResponse> {
            override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode) {
                continuation.resume(code.isSuccess)
            }
        })
    }

    fun doConfig(deviceId: Long, dimValue: Int) {
        ioScope.launch {
            configMutex.withLock {
            // Restores this call's id, since a group loop may have changed the field while this
            // coroutine waited for the lock.
            this@TrimmingViewModel.deviceId = deviceId
            if (configureDimmingOnBLE()) {
                saveNewValues()
                updateStatus(false)
                // Re-applies the device's dim level only after the new table was written and
                // saved.
                uiScope.launch {
                    application.bleService.dim(deviceId, dimValue)
                }
            } else {
                // Nothing is saved when any of the three writes fails.
                updateStatus(true)
            }
            }
        }

    }

    companion object {
        /**
         * Divisor when scaling a percentage to 0-255.
         */
        private const val PERCENT_VALUE = 100
    }
}
