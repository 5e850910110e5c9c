/*
 * Base class for view models that edit a working copy of the session's locations and later write
 * it back. The copy is loaded from session.locationsCopy the first time currentLocationCopy is
 * read. cleanChanges reloads it and tells the session to clear its dirty copy. saveChanges hands
 * the copy to the session and drops it, so the next read loads it again, and save asks the session
 * to persist. status and state are published so observers can react to save progress and to which
 * dialogs are showing.
 */
package com.alvafen.app.common

import androidx.lifecycle.MutableLiveData

import com.alvafen.app.AviOnApplication
import com.alvafen.app.AviOnSession
import com.alvafen.app.LocationService.LocationService
import com.alvafen.app.ble.BluetoothLeService
import com.alvafen.app.changes.ChangesService
import com.alvafen.domain.Location
import com.alvafen.utilities.SingleLiveEvent

import org.androidannotations.annotations.App
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean

@EBean
abstract class ViewModel: androidx.lifecycle.ViewModel() {

    @App
    lateinit var application: AviOnApplication
        protected set
    private var copyLocation: Location? = null
    @Bean
    protected lateinit var locationService: LocationService
    @Bean
    lateinit var session: AviOnSession
        protected set

    val status = SingleLiveEvent<Status>()

    val state =  MutableLiveData<ModelState>()

    /**
     * Reads the session copy first and only then asks the session to clear its dirty copy, so
     * copyLocation keeps what locationsCopy returned before the clear.
     */
    open fun cleanChanges() {
        copyLocation = session.locationsCopy
        session.cleanDirtyLocationsCopy()
    }

    /**
     * Java callers see this getter as getBLEService.
     */
    @get:JvmName("getBLEService")
    val bleService: BluetoothLeService?
        get() = application.bleService

    val changesService: ChangesService
        get() = application.changesService

    protected val currentLocation: Location
        get() = session.currentLocation

    val currentLocationCopy: Location?
        get() {
            // It is null until the first read and again after saveChanges.
            if (copyLocation == null) {
                copyLocation = session.locationsCopy
            }

            return copyLocation
        }

    fun save() {
        session.save()
    }

    /**
     * Passes the copy as it is, which is null if it was never read, and then clears it so the next
     * read of currentLocationCopy fetches again.
     */
    open fun saveChanges() {
        session.setLocation(copyLocation)
        copyLocation = null
    }

    enum class Status {
        SUCCESS, ERROR, SAVING, READING
    }

    data class ModelState(
            var isSavingDialogShown: Boolean = false,
            var isErrorDialogShown: Boolean = false,
            var isSavedDialogShown: Boolean = false)
}
