/*
 * Creates, re-products and removes sensor controllers that sit under devices in the session's
 * current location. Each time it keeps the device's children relations, the sensor's parent
 * relation, the saved session and the change notifications in step. New sensors come from
 * addAviOnSensor or handleWiredSensorToggle through createSensorForDevice, which picks an avid,
 * builds the controller with default configuration and links it both ways. Unless forced, removal
 * first runs a chain of BLE calls: delete associations, write the guest config, then drop each
 * behavior one at a time. Only the last callback calls persistRemoval, which unlinks the host and
 * deletes the item. Range requests run in the background and post their results to
 * avidsRangesObtained.
 */
package com.alvafen.util

import com.alvafen.app.AviOnApplication
import com.alvafen.app.AviOnNotificationsCenter
import com.alvafen.app.AviOnSession
import com.alvafen.app.ble.BluetoothLeService
import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.AssociatedSensorResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.changes.AvidsRangesManager
import com.alvafen.app.changes.ChangesListener
import com.alvafen.app.changes.ChangesService
import com.alvafen.app.changes.RangeType
import com.alvafen.app.settings.model.ActionLiveData
import com.alvafen.domain.AviOnLocalNotificationTargetItemType
import com.alvafen.domain.Behavior
import com.alvafen.domain.ComplexPresets
import com.alvafen.domain.Controller
import com.alvafen.domain.ControllerConfiguration
import com.alvafen.domain.Device
import com.alvafen.domain.HardwareDescriptorableFactory
import com.alvafen.domain.Product
import com.alvafen.domain.RelatedItem
import com.alvafen.domain.SimplePresets
import com.alvafen.domain.TargetItem
import com.alvafen.domain.User
import com.google.common.collect.Lists
import org.androidannotations.annotations.App
import org.androidannotations.annotations.Background
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean
import java.util.UUID

/**
 * AndroidAnnotations bean whose application and bean fields are injected, so they can only be read
 * after injection; the private getters below read the services from application on every access
 * instead of caching them.
 */
@EBean
open class AvionSensorHelper {

    @App
    protected lateinit var application: AviOnApplication

    @Bean
    protected lateinit var aviOnNotificationsCenter: AviOnNotificationsCenter

    /**
     * Receives the outcome of any range request started by updateDeviceRanges; observers learn
     * from it whether new DEVICE avids were obtained or none are left.
     */
    val avidsRangesObtained = ActionLiveData<Resource<Boolean>>()

    @Bean
    lateinit var avidsRangesManager: AvidsRangesManager

    private val bleService: BluetoothLeService
        get() = application.bleService

    private val changesListener: ChangesListener
        get() = ChangesListener.getInstance()

    private val changesService: ChangesService
        get() = application.changesService

    private val session: AviOnSession
        get() = application.session

    /**
     * Only the device's first child relation is looked at. If it resolves to a Controller, that
     * controller is reused; with no children, a dangling first relation or a non-controller item,
     * a new sensor is created instead.
     */
    fun addAviOnSensor(item: Device, product: Product, response: AssociatedSensorResponse): Boolean {
        val child: Controller? = item.children.firstOrNull()?.let { x ->
            session.currentLocation.findItem(x.avid).orNull()
        } as? Controller

        if (child != null) {
            // Only a wired (CC_IN) sensor gets replaced by the associated sensor product
            val sensorModel = child.hardwareDescriptor.product.aviOnSensorModel
            // An existing non-wired sensor is left untouched and reported as false; for example, a
            // child whose model is SENSOR_MODEL_CC_IN (-1) gets the new product and the call
            // returns true.
            if (sensorModel == null || sensorModel != SENSOR_MODEL_CC_IN) {
                return false
            }

            changeSensorProduct(child, product, arrayOf(response.firmwareVersion))
            return true
        }

        return createSensorForDevice(item, product, arrayOf(response.firmwareVersion))
    }

    fun changeSensorProduct(sensor: Controller, product: Product, firmwares: Array<String>?) {
        // The descriptor is rebuilt from the product's vendor and product codes, and
        // hardwareDescriptor is read again afterwards, so the firmwares are set on the descriptor
        // just created.
        sensor.createHardwareDescriptor(product.vendorCode, product.productCode, null)
        sensor.hardwareDescriptor.firmwares = firmwares

        // The session is saved before listeners and the changes service are told, so they see the
        // stored state.
        session.save()

        changesListener.notifyChanges(sensor)
        changesService.itemUpdated(sensor)
    }

    fun createSensorForDevice(item: Device,
                              product: Product,
                              firmwares: Array<String>?): Boolean {

        // Reuse the avid of a child relation that has no item yet.
        // A device without children gets a new avid from the device range
        var sensorUniqueId: Long? = null

        // Example: with children [A present, B missing], B's avid is reused; if every child
        // resolves to an item, the avid stays null and the method returns false without creating
        // anything.
        if (item.children.count() > 0) {
            val lampWithSensorRelation =
                item.children.find { x -> !session.currentLocation.findItem(x.avid).isPresent() }

            if (lampWithSensorRelation != null) {
                sensorUniqueId = lampWithSensorRelation.avid
            }
        } else {
            sensorUniqueId = avidsRangesManager.getNextID(RangeType.DEVICE)
        }

        return if (sensorUniqueId != null) {
            // updateDeviceRanges is a background call, so the range check right after it uses the
            // ranges as they stand at that moment.
            updateDeviceRanges(sensorUniqueId)
            // The avid must lie in the current user's DEVICE range; otherwise no sensor is built
            // and false is returned.
            if (avidsRangesManager.isAvidInRange(sensorUniqueId, User.getInstance(),
                    RangeType.DEVICE)) {
                // The avid is the most significant half of the UUID, with zero as the least
                // significant half.
                val sensor: Controller = HardwareDescriptorableFactory.createNullMACDevice(
                    product, UUID(sensorUniqueId, 0x0)) as Controller

                sensor.aviId = sensorUniqueId

                // A reused avid already has a relation, so the relation is added only for a fresh
                // avid and no duplicate appears.
                if (!item.children.any { x -> x.avid == sensorUniqueId }) {
                    item.children.add(RelatedItem(sensorUniqueId, RelatedItem.Type.CONTROLLER))
                }

                // The name follows the host name plus " Sensor", the same pattern updatedHostName
                // applies on rename.
                sensor.name = item.name + " Sensor"
                sensor.controllerConfiguration.parent =
                    RelatedItem(item.aviId, RelatedItem.Type.DEVICE)
                sensor.controllerConfiguration.type = ControllerConfiguration.Type.AVI_ON_SENSOR

                sensor.controllerConfiguration.initialDelay = DEFAULT_INITIAL_DELAY
                sensor.controllerConfiguration.finalDelay = DEFAULT_FINAL_DELAY
                sensor.controllerConfiguration.initialDimming = DEFAULT_INITIAL_DIMMING
                sensor.controllerConfiguration.finalDimming = DEFAULT_FINAL_DIMMING
                sensor.controllerConfiguration.alsValue = DEFAULT_ALS_VALUE
                // Default timing, dimming, ALS and photocell values; msControlTime is set directly
                // with 450.
                sensor.controllerConfiguration.msControlTime = 450
                sensor.controllerConfiguration.photocell = DEFAULT_PHOTOCELL_VALUE

                // If product has a microwave motion sensor, then use only low bay presets
                if (product.hasUWaveMotionSensor()) {
                    // A product with a microwave sensor takes this branch even if it also has PIR;
                    // if its presets are not ComplexPresets, the sensitivity stays unset.
                    val presets = product.aviOnSensitivityPresets as? ComplexPresets

                    if (presets != null) {
                        sensor.controllerConfiguration.sensitivityPreset = presets.lowBay
                        sensor.controllerConfiguration.sensitivity = presets.lowBayPreset.threshold
                    }
                }
                // If product has pir sensor,
                // then use simple presets on low bay, value as integer
                else if (product.hasPIRMotionSensor()) {
                    val simplePreset = product.aviOnSensitivityPresets as? SimplePresets

                    if (simplePreset != null) {
                        sensor.controllerConfiguration.sensitivityPreset = simplePreset.lowBay
                        // For simple presets the low bay value serves as both the preset and the
                        // sensitivity.
                        sensor.controllerConfiguration.sensitivity = simplePreset.lowBay
                    }
                }

                sensor.controllerConfiguration.setReadAt(null, item)

                // Wired (CC_IN) sensors are marked as third party, others keep the firmwares
                val sensorModel = product.aviOnSensorModel

                // A wired product keeps no firmwares (the wired toggle passes null anyway) and is
                // flagged third party instead.
                if (sensorModel == null || sensorModel != SENSOR_MODEL_CC_IN) {
                    sensor.hardwareDescriptor.firmwares = firmwares
                } else {
                    sensor.controllerConfiguration.thirdPartySensor = true
                }

                // The sensor is added and saved first, then reported as created and registered for
                // changes; the host is reported last because its children list changed.
                session.currentLocation.addItem(sensor)
                session.save()

                changesService.itemCreated(sensor)

                ChangesListener.getInstance().register(sensor)
                ChangesListener.getInstance().notifyChanges(item)
                changesService.itemUpdated(item)
                true
            } else {
                false
            }
        } else {
            false
        }
    }

    fun getSensorProductForStandalone(controller: Controller): Product {
        // First, we try to find assigned product by sensor model
        var product: Product? = null
        // Products are found in three steps: the one matching the controller's stored sensor
        // model, then any wired (CC_IN) product, then the controller's own descriptor product. For
        // example, a stored model that no listed product has falls through to the first CC_IN
        // product.
        if (controller.controllerConfiguration.sensorModel != null) {
            product = application.productsManager.products.productList.find { x ->
                x.aviOnSensorModel == controller.controllerConfiguration.sensorModel
            }
        }

        // If not found, find third party sensor
        if (product == null) {
            product = application.productsManager.products.productList.find { x ->
                x.aviOnSensorModel != null && x.aviOnSensorModel == SENSOR_MODEL_CC_IN
            }
        }

        // If not found, return base product
        if (product == null) {
            product = controller.hardwareDescriptor.product
        }

        return product!!
    }

    // Wired sensors ---------------------------------------------------------------------------

    fun handleWiredSensorToggle(products: List<Product>, device: Device, enableControl: Boolean) {
        // The sensor is taken from the device's first child relation only, as in addAviOnSensor.
        val sensor: Controller? = device.children.firstOrNull()?.let { x ->
            session.currentLocation.findItem(x.avid).orNull()
        } as? Controller

        if (sensor != null) {
            if (enableControl) {
                // Enabling an already third-party sensor does nothing; otherwise the flag is
                // stored and then written to the device with its current active state.
                if (!sensor.controllerConfiguration.thirdPartySensor) {
                    sensor.controllerConfiguration.thirdPartySensor = true

                    session.save()

                    changesListener.notifyChanges(sensor)
                    changesService.itemUpdated(sensor)

                    // The BLE callback ignores the response, so the local flag stays set whatever
                    // code comes back.
                    bleService.writeGuestMMSActiveConfig(
                        device.aviId, sensor.controllerConfiguration.isActive, true,
                        object : MessageResponseCallback<AcknowledgeMessageResponse> {
                            override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode) {
                            }
                        }
                    )
                }
            } else {
                val sensorModel = sensor.hardwareDescriptor.product.aviOnSensorModel

                // Disabling a wired sensor removes it entirely through the non-forced BLE removal
                // chain; other models only clear the third-party flag.
                if (sensorModel != null && sensorModel == SENSOR_MODEL_CC_IN) {
                    // Find the relation of the sensor by its aviId
                    val controller: RelatedItem? = device.children.find {
                        x -> x.avid == sensor.aviId }

                    if (controller != null) {
                        removeAvionController(false, listOf(controller))
                    }

                    // Returning here leaves the removal to finish in the BLE callbacks, after this
                    // method has ended.
                    return
                }
                else {
                    sensor.controllerConfiguration.thirdPartySensor = false

                    session.save()

                    changesListener.notifyChanges(sensor)
                    changesService.itemUpdated(sensor)

                    bleService.writeGuestMMSActiveConfig(
                        device.aviId, sensor.controllerConfiguration.isActive, false,
                        object : MessageResponseCallback<AcknowledgeMessageResponse> {
                            override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode) {
                            }
                        }
                    )
                }
            }
        } else if (enableControl) {
            // Does nothing when no CC_IN product is listed or no sensor is created.
            val product = products.firstOrNull { x ->
                x.aviOnSensorModel != null && x.aviOnSensorModel == SENSOR_MODEL_CC_IN
            }

            // The config is written as active only when a CC_IN product is listed and the sensor
            // was actually created.
            if (product != null && createSensorForDevice(device, product, null)) {
                bleService.writeGuestMMSActiveConfig(
                    device.aviId, true, true,
                    object : MessageResponseCallback<AcknowledgeMessageResponse> {
                        override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode) {
                        }
                    }
                )
            }
        }
    }

    // End of wired sensors --------------------------------------------------------------------

    fun removeAvionController(forceRemove: Boolean, sensorRelatedItems: List<RelatedItem>,
                              listener: OnRemoveSensorAssociationListener? = null) {
        // Relations that no longer resolve to a Controller are skipped. For each one removed, the
        // listener's onSuccess is called once, so a list of two controllers calls it twice.
        sensorRelatedItems.forEach { relatedItem ->
            val controller = session.currentLocation.findItem(relatedItem.avid).orNull() as? Controller

            if (controller != null) {
                // Forced removal skips the device and updates local state only.
                if (forceRemove) {
                    persistRemoval(controller, listener)
                } else {
                    // BLE calls here use the controller's meshAviId, while the wired toggle writes
                    // to the host device's aviId.
                    bleService.deleteAllAssociations(
                        controller.meshAviId,
                        object : MessageResponseCallback<AcknowledgeMessageResponse> {
                            override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode) {
                                // Each step starts in the previous step's callback and ignores the
                                // response code, so local removal happens even if a BLE step
                                // fails.
                                bleService.writeGuestMMSActiveConfig(
                                    controller.meshAviId,
                                    true, false,
                                    object : MessageResponseCallback<AcknowledgeMessageResponse> {
                                        override fun onMessageEnd(
                                            response: AcknowledgeMessageResponse?,
                                            code: MessageResponseCode
                                        ) {
                                            val behaviors = controller.sortedBehaviors

                                            // removeBehaviors empties the set it is given as it
                                            // goes; persistRemoval runs only after the last
                                            // behavior is done.
                                            removeBehaviors(behaviors, controller) {
                                                persistRemoval(controller, listener)
                                            }
                                        }
                                    }
                                )
                            }
                        }
                    )
                }
            }
        }
    }

    internal fun removeBehaviors(behaviors: MutableSet<Behavior>, controller: Controller,
                                 callback: () -> Unit) {
        // Behaviors are removed one per BLE round trip: each callback drops the handled behavior
        // and recurses. For example, two behaviors mean two removeSchedule calls and then the
        // callback; an empty set calls back at once, on the calling thread.
        val behavior = behaviors.firstOrNull()

        if (behavior != null) {
            bleService.removeSchedule(
                mapOf(behavior to Lists.newArrayList(controller)),
                object : MessageResponseCallback<AcknowledgeMessageResponse> {
                    override fun onMessageEnd(response: AcknowledgeMessageResponse?, code: MessageResponseCode) {
                        behaviors.remove(behavior)

                        removeBehaviors(behaviors, controller, callback)
                    }
                }
            )
        } else {
            callback.invoke()
        }
    }

    internal fun persistRemoval(controller: Controller, listener: OnRemoveSensorAssociationListener? = null) {
        // The host relation is removed while the controller is still in the location; the item
        // itself is deleted afterwards.
        removeHostRelation(controller)
        removeChildSensor(controller)

        listener?.onSuccess()
    }

    private fun removeChildSensor(controller: Controller) {
        // The item is deleted, reported and unregistered before saving, and its local
        // notifications are cleared last.
        session.currentLocation.removeItem(controller)
        changesService.itemDeleted(controller)

        ChangesListener.getInstance().unregister(controller)
        session.save()

        aviOnNotificationsCenter.deleteAllLocalNotificationsForItem(
            TargetItem(controller.aviId, AviOnLocalNotificationTargetItemType.CONTROLLER)
        )
    }

    private fun removeHostRelation(controller: Controller) {
        // Find parent relation
        val relatedItem =
            controller.controllerConfiguration.parent?.avid?.let {
                // The parent is looked up through its stored avid; a missing parent or a
                // non-Device result falls back to scanning all devices.
                session.currentLocation.findOperableItem(it).orNull()
            } as? Device

        if (relatedItem != null) {
            val hostRelation = relatedItem.children.find { x -> x.avid == controller.aviId }
            if (hostRelation != null) {
                relatedItem.children.remove(hostRelation)

                changesService.itemUpdated(relatedItem)
            }
        } else {
            // If parent not found, iterate each device children and find related host.
            // Delete from there if found
            for (hostDevice in session.currentLocation.devices) {
                val hostRelation =
                    hostDevice.children.find { x -> x.avid == controller.aviId }
                // The scan stops at the first device holding a relation to this controller, so
                // only one host is changed.
                if (hostRelation != null) {
                    hostDevice.children.remove(hostRelation)

                    changesService.itemUpdated(hostDevice)
                    break
                }
            }
        }
    }

    fun updatedHostName(newHostName: String, relatedItem: RelatedItem) {
        // The renamed sensor follows the same "<host> Sensor" pattern as on creation; if no item
        // exists for the relation, nothing happens.
        val sensor = session.currentLocation.findItem(relatedItem.avid)
        if (sensor.isPresent()) {
            sensor.get().name = "$newHostName Sensor"

            session.save()

            changesListener.notifyChanges(sensor.get())
            changesService.itemUpdated(sensor.get())
        }
    }

    @Background
    open fun updateDeviceRanges(avidRef: Long) {
        val avidsRangeType = RangeType.DEVICE
        if (!avidsRangesManager.hasMoreAvids(avidsRangeType)) {
            avidsRangesManager.noMoreIdsAvailable(avidsRangesObtained)
        } else if (avidsRangesManager.areDefaultRanges(avidsRangeType)) {
            avidsRangesManager.requestRanges(avidsRangesObtained)
        } else if (!avidsRangesManager
                .isAvidInRange(avidRef, User.getInstance(), avidsRangeType) ||
            avidsRangesManager.needNewRanges(avidRef, User.getInstance(), avidsRangeType)) {
            avidsRangesManager.requestMoreRanges(avidsRangeType, avidsRangesObtained)
        }
    }

    companion object {
        val TAG = "AvionSensorHelper"

        /**
         * aviOnSensorModel is compared with SENSOR_MODEL_CC_IN to tell wired sensors apart; the
         * defaults below seed every new sensor's configuration.
         */
        const val SENSOR_MODEL_CC_IN = -1
        const val DEFAULT_INITIAL_DELAY = 900
        const val DEFAULT_FINAL_DELAY = 300
        const val DEFAULT_INITIAL_DIMMING = 204
        const val DEFAULT_FINAL_DIMMING = 63
        const val DEFAULT_ALS_VALUE = 204
        const val DEFAULT_PHOTOCELL_VALUE = 255
    }
}
