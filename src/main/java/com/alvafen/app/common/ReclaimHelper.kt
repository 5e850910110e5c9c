/*
 * Recovers a mesh device that answers to an avi id but has no item in the current location. The
 * one-argument reclaim broadcasts a ping. onAviOnBleDataEvent records the target's vendor and
 * product codes from its ping reply. After a fixed delay, the four-argument reclaim either
 * rebuilds the item from the product catalogue or unclaims the id. A rebuilt item is saved and has
 * its MAC read. On non-Rab products it has device schedules and associations or groups and scenes
 * deleted, and it is then pushed to the server. The target id, codes and found flag are shared
 * between these steps, so BLE data events must be passed to onAviOnBleDataEvent while a reclaim is
 * waiting.
 */
package com.alvafen.app.common

import android.os.Handler
import com.alvafen.app.AviOnApplication
import com.alvafen.app.AviOnNotificationsCenter
import com.alvafen.app.ble.gateway.csr.command.ControllerAssociationAction
import com.alvafen.app.ble.gateway.csr.command.Noun
import com.alvafen.app.ble.gateway.csr.command.Verb
import com.alvafen.app.ble.gateway.csr.command.parser.PingResponseParser
import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MacAddressMessageResponse
import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.ble.response.PingMessageResponse
import com.alvafen.app.changes.ChangesListener
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.bus.AviOnBleDataEvent
import com.alvafen.domain.AviOnLocalNotificationActionType
import com.alvafen.domain.AviOnLocalNotificationCode
import com.alvafen.domain.AviOnLocalNotificationTargetItemType
import com.alvafen.domain.ControlledAction
import com.alvafen.domain.Controller
import com.alvafen.domain.Device
import com.alvafen.domain.ControllerConfiguration
import com.alvafen.domain.HardwareDescriptorable
import com.alvafen.domain.HardwareDescriptorableFactory
import com.alvafen.domain.Item
import com.alvafen.domain.Rab
import com.alvafen.utilities.ConversionUtils
import org.androidannotations.annotations.App
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean
import java.util.UUID

@EBean
open class ReclaimHelper {

    @App
    protected lateinit var app: AviOnApplication

    @Bean
    protected lateinit var aviOnNotificationsCenter: AviOnNotificationsCenter

    /**
     * Set by the one-argument reclaim; while non-null, incoming ping replies are checked against
     * it. It is cleared by reset.
     */
    private var targetAviId: Long? = null

    /**
     * Copied from the target's ping reply and zero until then; the four-argument reclaim treats
     * zero as missing information and unclaims.
     */
    private var targetVendorCode: Int = 0

    private var targetProductCode: Int = 0

    /**
     * Becomes true on the first accepted reply, so later pings from the same id are ignored until
     * reset.
     */
    private var found = false

    /**
     * Outcomes reported by the reclaim methods: the device did not answer, it was rebuilt as an
     * item, or its id was released.
     */
    interface Callback {

        fun onNotFound()

        fun onReclaimed(item: Item)

        fun onUnclaimed()
    }

    /**
     * Returns the helper to idle so stray ping replies are ignored and a later reclaim starts with
     * zero codes.
     */
    private fun reset() {
        targetAviId = null
        targetVendorCode = 0
        targetProductCode = 0
        found = false
    }

    /**
     * Reports onUnclaimed straight after asking the BLE service to unclaim, without waiting for
     * any result from the device.
     */
    internal fun unclaim(aviId: Long, callback: Callback) {
        AviOnLogger.v(TAG, "Unclaiming orphan. AviId: $aviId")
        app.bleService.unclaim(aviId)
        callback.onUnclaimed()
    }

    /**
     * Only the first payload byte is compared with the PING verb. The reply is parsed only if it
     * comes from the target id, no earlier reply was accepted, and the location has no item with
     * that id.
     */
    fun onAviOnBleDataEvent(event: AviOnBleDataEvent) {
        if (targetAviId != null && event.bleData.isNotEmpty()) {
            if (Verb.PING == Verb.fromCode(event.bleData[0].toInt())) {
                targetAviId?.let { targetAviId ->
                    if (targetAviId == event.bleTarget && found.not()) {
                        val maybeItemReceived = app.session.currentLocation.findItem(event.bleTarget)
                        // Only devices that are not already part of the location are reclaimed
                        if (!maybeItemReceived.isPresent) {
                            AviOnLogger.v(TAG, "Ping from avid: ${event.bleTarget}")
                            // The parsed vendor and product ids are read by the delayed step in
                            // the one-argument reclaim and passed to the four-argument reclaim.
                            val parsedResponse: PingMessageResponse = PingResponseParser(event.bleTarget, Verb.PING, Noun.NONE, event.bleData).pingResponse
                            targetVendorCode = parsedResponse.vendorId
                            targetProductCode = parsedResponse.productId
                            found = true
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds an item only when both codes are non-zero and the catalogue finds the product; any
     * other case unclaims. For example, vendorCode 0 goes straight to unclaim and onUnclaimed.
     */
    fun reclaim(aviId: Long, vendorCode: Int, productCode: Int, callback: Callback) {
        if (vendorCode != 0 && productCode != 0) {

            AviOnLogger.v(TAG, "Adding orphan automatically. AviId: $aviId")
            val maybeProduct = app.productsManager.find(vendorCode, productCode)
            if (maybeProduct.isPresent) {
                val product = maybeProduct.get()
                // The subtype follows the product flags, with the controller flag checked before
                // the Rab flag. The UUID puts aviId in its high 64 bits and zero in its low bits,
                // so aviId 5 gives 00000000-0000-0005-0000-000000000000.
                val newItem: Item = when {
                    product.isController -> HardwareDescriptorableFactory.createNullMACDevice<Controller>(product, UUID(aviId, 0))
                    product.isRab -> HardwareDescriptorableFactory.createNullMACDevice<Rab>(product, UUID(aviId, 0))
                    else -> HardwareDescriptorableFactory.createNullMACDevice<Device>(product, UUID(aviId, 0))
                }

                // The item is added and saved before the MAC read so it exists locally. If the
                // read fails, it is removed again.
                newItem.aviId = aviId
                newItem.name = "Restored device #$aviId"
                app.session.currentLocation.addItem(newItem)
                app.session.save()

                AviOnLogger.v(TAG, "Attempting to read orphans MAC. AviId: $aviId")
                // The read is asynchronous, so everything inside this callback runs after reset at
                // the end of this method has already cleared the target state. The callback relies
                // only on captured locals.
                app.bleService.readMacAddress(aviId, object : MessageResponseCallback<MacAddressMessageResponse> {
                    override fun onMessageEnd(response: MacAddressMessageResponse?, responseCode: MessageResponseCode?) {
                        AviOnLogger.v(TAG, "Attempt to read orphans MAC result. AviId: $aviId code: $responseCode")
                        when {
                            // A successful read stores the MAC on the item's hardware descriptor
                            // and saves again. Any other code unclaims the id, then removes the
                            // local item and saves.
                            responseCode!!.isSuccess -> {
                                AviOnLogger.v(TAG, "AviId: $aviId MAC address: ${response!!.macAddress}")
                                (newItem as HardwareDescriptorable).hardwareDescriptor.macAddress = response.macAddress
                                app.session.save()
                                // Pushes the item to the server, resolves the not-in-account
                                // notification and reports onReclaimed.
                                fun pushReclaimed() {
                                    AviOnLogger.v(TAG, "Pushing changes to server. AviId: $aviId")
                                    app.changesService.itemCreated(newItem)
                                    ChangesListener.getInstance().register(newItem)
                                    aviOnNotificationsCenter.updateLocalNotificationToResolved(AviOnLocalNotificationCode.ITEM_NOT_IN_ACCOUNT, aviId, AviOnLocalNotificationTargetItemType.ITEM, AviOnLocalNotificationActionType.RECOVER_MESH_DEVICE)
                                    AviOnLogger.v(TAG, "Pushed changes to server. AviId: $aviId")
                                    callback.onReclaimed(newItem)
                                }
                                // Non-Rab products have their device schedules deleted. After
                                // that, controllers lose their associations, while other devices
                                // lose their groups and then their scenes. These deletes are
                                // chained through callbacks, but their results are ignored and do
                                // not decide the outcome.
                                if (product.isRab.not()) {
                                    AviOnLogger.v(TAG, "Removing orphans schedules. AviId: $aviId")
                                    app.bleService.deleteAllSchedules(aviId, object : MessageResponseCallback<AcknowledgeMessageResponse> {
                                        override fun onMessageEnd(response: AcknowledgeMessageResponse?, responseCode: MessageResponseCode?) {

                                            if (product.isController) {
                                                AviOnLogger.v(TAG, "Removing orphans associations. AviId: $aviId")
                                                app.bleService.deleteAllAssociations(aviId, object : MessageResponseCallback<AcknowledgeMessageResponse> {
                                                    override fun onMessageEnd(response: AcknowledgeMessageResponse?, responseCode: MessageResponseCode?) {
                                                    }
                                                })
                                            } else {
                                                AviOnLogger.v(TAG, "Removing orphans groups. AviId: $aviId")
                                                app.bleService.deleteAllGroupsOnDevice(aviId, object : MessageResponseCallback<AcknowledgeMessageResponse> {
                                                    override fun onMessageEnd(response: AcknowledgeMessageResponse?, responseCode: MessageResponseCode?) {
                                                        AviOnLogger.v(TAG, "Removing orphans scenes. AviId: $aviId")
                                                        app.bleService.deleteAllScenes(aviId, object : MessageResponseCallback<AcknowledgeMessageResponse> {
                                                            override fun onMessageEnd(response: AcknowledgeMessageResponse?, responseCode: MessageResponseCode?) {
                                                            }
                                                        })
                                                    }
                                                })
                                            }
                                        }
                                    })

                                    // Controller configuration is filled in locally before the
                                    // item can be pushed to the server.
                                    if (product.isController) {
                                        setControllerConfigurationType(newItem as Controller)
                                    }

                                    // Sent without waiting for the delete chain. A SUCCESS reply
                                    // pushes the item to the server. Any other code reports
                                    // onNotFound, and the item stays in the location.
                                    app.bleService.ping(newItem.meshAviId, object : MessageResponseCallback<MessageResponse> {
                                        override fun onMessageEnd(response: MessageResponse?, responseCode: MessageResponseCode?) {
                                            when (responseCode) {
                                                MessageResponseCode.SUCCESS -> pushReclaimed()
                                                else -> callback.onNotFound()
                                            }
                                        }
                                    })
                                } else {
                                    // Rab products skip the device cleanup and the confirming
                                    // ping, and are pushed as soon as the MAC is stored.
                                    pushReclaimed()
                                }
                            }
                            else -> {
                                AviOnLogger.v(TAG, "Attempting to unclaim due to MAC request error. AviId: $aviId")
                                unclaim(aviId, callback)
                                app.session.currentLocation.removeItem(newItem)
                                app.session.save()
                            }
                        }
                    }
                })
            } else {
                AviOnLogger.v(TAG, "Attempting to unclaim due to product non existant. AviId: $aviId")
                unclaim(aviId, callback)
            }
        } else {
            AviOnLogger.v(TAG, "Attempting to unclaim due to product and vendor info missing. AviId: $aviId")
            unclaim(aviId, callback)
        }

        // Runs right after the MAC read is requested, not after it completes, so the target state
        // is cleared on every path through this method.
        reset()
    }

    /**
     * Takes the configuration type from the changes service, keyed by the hardware vendor and
     * product id, then fills in defaults that depend on that type.
     */
    fun setControllerConfigurationType(controller: Controller) {
        val controllerConfiguration = controller.controllerConfiguration
        controllerConfiguration.type = app.changesService.getControllerConfigurationType(controller.hardwareDescriptor.vendor, controller.hardwareDescriptor.productID)

        // ECO_SENSOR copies event durations, CCT, dim levels, the event-2 flag and the daylight
        // mode from the product. Motion and lux sensitivities are percentages converted into the 0
        // to 255 range.
        if (ControllerConfiguration.Type.ECO_SENSOR == controllerConfiguration.type) {
            val prod = controller.hardwareDescriptor.product
            controllerConfiguration.duration = prod.event1Duration
            controllerConfiguration.cct = prod.event1CCT
            controllerConfiguration.initialDimming = prod.event1Dim
            controllerConfiguration.standbyCCT = prod.event2CCT
            controllerConfiguration.standByDim = prod.event2Dim
            controllerConfiguration.standByDuration = prod.event2Duration
            controllerConfiguration.isEvent2Active = prod.isEvent2Active
            controllerConfiguration.isDuskToDawnActive = prod.daylightMode
            controllerConfiguration.motionSensitivity = ConversionUtils.convertPercentageToValue0to255(prod.motionSensitivity)
            controllerConfiguration.photocell = ConversionUtils.convertPercentageToValue0to255(prod.luxSensitivity)
        } else if (ControllerConfiguration.Type.MC_WONG_SENSOR == controllerConfiguration.type) {
            // MC_WONG_SENSOR gets two controlled actions, numbered 1 and 2, that dim to 255 and to
            // 128. These match the initialDimming and finalDimming set alongside them, and the
            // sensitivity is set to 2.
            val controlledActions = ControlledAction(1, 8000L)
            controlledActions.primaryAction = listOf(ControllerAssociationAction.CONTROLLER_ASSOCIATION_ACTION_DIM_VALUE.code.toInt(), 255)
            controllerConfiguration.initialDimming = 255

            val finalControlledActions = ControlledAction(2, 8000L)
            finalControlledActions.primaryAction = listOf(ControllerAssociationAction.CONTROLLER_ASSOCIATION_ACTION_DIM_VALUE.code.toInt(), 128)
            controllerConfiguration.finalDimming = 128

            controller.addControlledItem(controlledActions)
            controller.addControlledItem(finalControlledActions)
            controllerConfiguration.sensitivity = 2
        }

        // Whatever the type, standalone sensors whose product reports supportsCCIn are marked as
        // having a third-party sensor, which starts switched off.
        val prod = controller.hardwareDescriptor.product
        if (prod.isAviOnSensorStandalone && controller.hardwareDescriptor.product.supportsCCIn()) {
            controllerConfiguration.thirdPartySensor = true
            controllerConfiguration.is3rdPartyOn = false
        }

    }


    /**
     * Records the target and pings address 0, ignoring the ping's own result. Replies arrive
     * through onAviOnBleDataEvent, and after DEFAULT_SCAN_TIME the delayed step checks whether one
     * was accepted.
     */
    fun reclaim(aviId: Long, callback: Callback) {
        targetAviId = aviId

        // Ping the whole location and wait for the target device to answer
        AviOnLogger.v(TAG, "Pinging to location")
        app.bleService.ping(0, object : MessageResponseCallback<MessageResponse> {

            override fun onMessageEnd(response: MessageResponse?, responseCode: MessageResponseCode?) {
            }
        })
        // A Handler built without a Looper binds to the calling thread's Looper, so this method
        // must be called on a thread that has one.
        Handler().postDelayed({
            // Without an accepted reply, the state is reset and onNotFound is reported. With one,
            // the recorded codes are used, even if they are zero.
            if (found) {
                reclaim(aviId, targetVendorCode, targetProductCode, callback)
            } else {
                reset()
                callback.onNotFound()
            }

        }, DEFAULT_SCAN_TIME)
    }

    companion object {

        internal val TAG = ReclaimHelper::class.java.simpleName

        /**
         * The delay in milliseconds, as postDelayed expects, that the helper waits for the
         * target's ping reply.
         */
        private const val DEFAULT_SCAN_TIME = 5000L
    }
}
