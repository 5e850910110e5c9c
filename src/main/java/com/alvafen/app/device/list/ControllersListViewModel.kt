package com.alvafen.app.device.list

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.alvafen.app.PermissionsManager
import com.alvafen.app.ble.response.AssociatedSensorResponse
import com.alvafen.app.common.ViewModel
import com.alvafen.bus.AssociatedSensorBLEResponseEvent
import com.alvafen.domain.Controller
import com.alvafen.domain.Device
import com.alvafen.domain.HardwareDescriptorable
import com.alvafen.domain.Item
import com.alvafen.util.AvionSensorHelper
import com.alvafen.util.PictureMapper

import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean
import org.androidannotations.annotations.UiThread

@EBean
open class ControllersListViewModel : ViewModel() {

    @Bean
    lateinit var permissionsManager: PermissionsManager
    @Bean
    lateinit var avionSensorHelper: AvionSensorHelper

    /**
     * Re-read from the current location on every access, so each loop works on the location's
     * present items.
     */
    private val controllers: List<Item>
        get() = currentLocation.getItems(Item.Tag.CONTROLLER)

    private val rabs: List<Item>
        get() = currentLocation.getItems(Item.Tag.RAB)

    fun checkValidPictureID() {
        for (controller in controllers) {
            // Only items with a picture URL but no picture ID get one; existing IDs are kept, and
            // a null URI leaves the ID unset.
            if (!controller.pictureURL.isNullOrEmpty() && (controller.pictureID.isNullOrEmpty())) {
                PictureMapper.getOutputPictureFileUri(controller.identifier)?.let { controller.pictureID = it.toString() }
            }
        }
    }

    /**
     * Checks ids in list order and returns the first match's name; null for an empty list or no
     * match.
     */
    fun findFirstControlledName(aviIds: List<Long>): String? {
        for (aviId in aviIds) {
            val optItem = currentLocation.findItem(aviId)
            if (optItem.isPresent()) return optItem.get().name
        }
        return null
    }

    fun getPendingUpdates(): List<Controller> =
            if (!permissionsManager.isDeviceUpgradingAvailable) {
                mutableListOf()
            } else {
                currentLocation.getControllers().filter { it.hardwareDescriptor.isFirmwareUpdateAvailable && it.hardwareDescriptor.isFirmwareNeedsUpdate }
            }

    /**
     * RABs are added before controllers; sortWith is stable, so items that compare equal keep that
     * order.
     */
    fun getRabsAndControllers(): List<Item> {
        val items = mutableListOf<Item>()
        items.addAll(rabs)
        items.addAll(controllers)
        //Sorted by name when allowed, otherwise by the greater id
        items.sortWith(if (permissionsManager.isSortByNameAvailable) OrderByNameAZ() else OrderByGreaterId())
        return items
    }

    /**
     * Filters the non-controller products that have an AviOn sensor config.
     * If any are found, returns true when an item of the current location uses one of those products,
     * in any other case it returns false
     */
    fun hasSensorParentsInAccount(): Boolean {
        val allProductsWithAviOnSensors = application.productsManager.products.productList.filter { p -> p.hasAviOnSensorConfig() && !p.isController }
        if (allProductsWithAviOnSensors.isEmpty()) return false
        
        //Create a filter to find if an item uses one of the listed sensor products
        val controllersThatSharesSensors: (Item) -> Boolean = { item ->
            if (item.isHardwareDescriptorable) {
                allProductsWithAviOnSensors.contains((item as HardwareDescriptorable).hardwareDescriptor.product)
            } else false
        }
        
        //Apply the filter, true as soon as any item matches
        return currentLocation.items.any(controllersThatSharesSensors)
    }

    // ### --------------------------------------------------------------
    // ###  Sensor detection and adding
    // ### --------------------------------------------------------------

    private val scannedDevices = mutableListOf<AssociatedSensorResponse>()

    /**
     * We store here the devices that are discovered when scanning CONNECTED_UNCONFIGURED associated devices
     */
    fun onAssociatedSensorBLEResponseEvent(event: AssociatedSensorBLEResponseEvent) {
        // Other statuses are dropped, and responses are appended as they arrive without any
        // duplicate check.
        if (AssociatedSensorResponse.Status.fromValue(event.response.status) == AssociatedSensorResponse.Status.CONNECTED_UNCONFIGURED) scannedDevices.add(event.response)
    }

    fun scanDevices(): LiveData<Int> {
        val result = MutableLiveData<Int>()
        
        // Make the scan request
        scannedDevices.clear()
        application.bleService.checkAssociatedSensors()
        // Wait and add the devices
        waitAndAddSensors(result)
        
        // Return sensors detected
        return result
    }

    /**
     * Runs on the UI thread SENSOR_SCAN_DURATION ms (10 s) after the call; responses arriving
     * later are not counted in this result.
     */
    @UiThread(delay = SENSOR_SCAN_DURATION)
    protected open fun waitAndAddSensors(result: MutableLiveData<Int>) {
        var count = 0
        
        scannedDevices.forEach {
            // Without a sensor feature bus the model is -1, so only a controller product whose
            // aviOnSensorModel is -1 can match.
            val sensorModel = if (it.hasSensorFeatureBus()) it.sensorModel else -1
            
            val sensor = application.productsManager.products.productList
                    .filter { it.isController && it.aviOnSensorModel == sensorModel }
                    .firstOrNull()
            
            // Responses with no matching controller product are skipped and do not count.
            if (sensor != null) {
                val container = currentLocation.findItem(it.bleTarget)
                
                // Only successful adds count toward the value emitted once on the returned
                // LiveData.
                if (container.isPresent() && avionSensorHelper.addAviOnSensor(container.get() as Device, sensor, it))
                    count++
            }
        }
        
        // Emit data
        result.value = count
    }
    
    companion object {
        /**
         * Milliseconds, used as the UiThread delay above.
         */
        const val SENSOR_SCAN_DURATION = 10000L
        
        @Suppress("unused")
        private val TAG: String = ControllersListViewModel::class.java.simpleName
    }
}
