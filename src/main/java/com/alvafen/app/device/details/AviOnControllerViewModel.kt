/*
 * Extends the motion-sensor controller view model for a sensor read over a bus. It keeps the
 * active toggle, the third-party toggle and the sensitivity in the editable config. It compares
 * them with the saved item configuration to flag unsaved changes, and sends them over BLE.
 * readSensor queries the sensor and updates the config's sensor model and the item copy's
 * firmware, and it may swap the product. It then syncs the toggles and either raises a change
 * trigger or reloads and confirms the item. Presets and sensor checks go through sensorProduct,
 * which the helper resolves for standalone products.
 */
package com.alvafen.app.device.details

import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.AssociatedSensorResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.domain.AvionSensitivityPresets
import com.alvafen.domain.ComplexPresets
import com.alvafen.domain.Controller
import com.alvafen.domain.Product
import com.alvafen.domain.SimplePresets
import com.alvafen.util.AvionSensorHelper
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean

@EBean
open class AviOnControllerViewModel : MMSensorControllerViewModel() {

    @Bean
    protected lateinit var avionSensorHelper: AvionSensorHelper

    /**
     * Both flags go in one message, so changing either toggle also resends the current value of
     * the other.
     */
    override fun sendActive(callback: MessageResponseCallback<AcknowledgeMessageResponse>) {
        bleService?.writeGuestMMSActiveConfig(
            meshAviId,
            config.isOn,
            config.is3rdPartyOn,
            callback
        )
    }

    /**
     * Both toggles report under the same "active" key, so the flag must be true if either value
     * differs from the saved one; checking only the toggled flag would clear a pending change made
     * to the other.
     */
    override fun onActiveChanged(on: Boolean) {
        config.isOn = on
        val changed = (on != item.controllerConfiguration.isOn) || (config.is3rdPartyOn != item.controllerConfiguration.is3rdPartyOn)
        updateChanges("active", changed)
    }

    fun onThirdPartyActiveChanged(on: Boolean) {
        config.is3rdPartyOn = on
        val changed = (on != item.controllerConfiguration.is3rdPartyOn) || (config.isOn != item.controllerConfiguration.isOn)
        updateChanges("active", changed)
    }

    fun onMotionSensitivityChanged(sensitivity: Int, sensitivityPreset: Int) {
        config.sensitivity = sensitivity
        config.sensitivityPreset = sensitivityPreset
        // The preset only counts as a change when the sensor product has a UWave motion sensor;
        // otherwise only the numeric sensitivity is compared.
        val changed = (sensitivity != item.controllerConfiguration.sensitivity) ||
                (sensorProduct.hasUWaveMotionSensor() && sensitivityPreset != item.controllerConfiguration.sensitivityPreset)
        updateChanges("sensitivity", changed)
    }

    /**
     * Standalone products pick presets by sensor type, and other products use their own presets. A
     * null result falls back to empty ComplexPresets for a UWave sensor, or empty SimplePresets
     * otherwise.
     */
    fun getSensitivityPresets(): AvionSensitivityPresets {
        return (if (product.isAviOnSensorStandalone) {
            product.getAviOnSensitivityPresets(sensorProduct.hasUWaveMotionSensor())
        } else {
            product.aviOnSensitivityPresets
        }) ?: if (sensorProduct.hasUWaveMotionSensor()) ComplexPresets(null) else SimplePresets(null)
    }

    override fun sendMotionSensitivity(callback: MessageResponseCallback<AcknowledgeMessageResponse>) {
        mmSensorMessagingHelper.sendSensitivity(
            itemCopy,
            config.sensitivity,
            object : MessageResponseCallback<AcknowledgeMessageResponse> {
                override fun onMessageEnd(
                    response: AcknowledgeMessageResponse?,
                    responseCode: MessageResponseCode
                ) {
                    // The preset message starts only after the sensitivity message ends, whatever
                    // its result, so both are always attempted in that order.
                    mmSensorMessagingHelper.sendSensitivityPreset(
                        itemCopy,
                        config.sensitivityPreset,
                        object : MessageResponseCallback<AcknowledgeMessageResponse> {
                            override fun onMessageEnd(
                                presetResponse: AcknowledgeMessageResponse?,
                                presetResponseCode: MessageResponseCode
                            ) {
                                // The caller gets SUCCESS only when both messages succeeded, and
                                // FAIL otherwise; the first message's response object is passed in
                                // every case.
                                if (responseCode.isSuccess) {
                                    if (presetResponseCode.isSuccess) {
                                        callback.onMessageEnd(
                                            response,
                                            MessageResponseCode.SUCCESS
                                        )
                                    } else {
                                        callback.onMessageEnd(response, MessageResponseCode.FAIL)
                                    }
                                } else {
                                    callback.onMessageEnd(response, MessageResponseCode.FAIL)
                                }
                            }
                        })
                }
            }
        )
    }

    /**
     * Resolved again on each access from itemCopy, so it follows edits to the copy.
     */
    val sensorProduct: Product
        get() = if (product.isAviOnSensorStandalone) {
            avionSensorHelper.getSensorProductForStandalone(itemCopy)
        } else {
            product
        }

    fun readSensor() {
        // When BLE is unavailable or the mesh is inactive, nothing is sent and no read status is
        // posted.
        if (session.isBLEServiceAvailable && bleService?.isMeshActive!!) {
            sensorReadStatus.postValue(SensorReadStatus.SensorStatusReading())
            bleService?.let {
                it.checkAvionSensorStatus(
                    item.meshAviId,
                    object : MessageResponseCallback<AssociatedSensorResponse> {
                        override fun onMessageEnd(
                            response: AssociatedSensorResponse?,
                            responseCode: MessageResponseCode
                        ) {
                            if (responseCode.isSuccess) {

                                // Set when the stored sensor model changes, so the toggles get
                                // synced and confirmed even if they match the response.
                                var hasToSend = false
                                if (product.isAviOnSensorStandalone) {
                                    // For example, if config holds model 3 and the bus reports
                                    // disconnected, the model stays -1, hasToSend becomes true and
                                    // config is set to -1; if the bus state is null, config is
                                    // left alone but -1 is still posted.
                                    var sensorModelInResponse = -1
                                    if (response!!.hasBusConnected() == true) {
                                        sensorModelInResponse = response.sensorModel
                                    }

                                    if (response.hasBusConnected() != null) {
                                        hasToSend =
                                                (config.sensorModel == null || sensorModelInResponse != config.sensorModel)
                                        config.sensorModel = sensorModelInResponse
                                    }

                                    sensorReadStatus.postValue(
                                        SensorReadStatus.SensorStatusSuccess(
                                            sensorModelInResponse
                                        )
                                    )
                                } else {

                                    // An unknown bus state is treated as connected
                                    if (response!!.hasBusConnected() ?: true) {

                                        // The config model is only updated when the bus state was
                                        // reported explicitly.
                                        if (response.hasBusConnected() != null) {
                                            hasToSend =
                                                (config.sensorModel == null || response.sensorModel != config.sensorModel)
                                            config.sensorModel = response.sensorModel
                                        }

                                        // The copy's firmware list is replaced by a single entry
                                        // holding the reported version.
                                        itemCopy.hardwareDescriptor.firmwares = arrayOf(response.firmwareVersion)
                                        sensorReadStatus.postValue(
                                            SensorReadStatus.SensorStatusSuccess(
                                                response.sensorModel
                                            )
                                        )
                                        // A product still on model -1 is swapped for the
                                        // controller product matching the reported model.
                                        if (product.aviOnSensorModel == -1 && response.sensorModel != 255) {
                                            updateProduct(
                                                response.sensorModel,
                                                response.firmwareVersion
                                            )
                                        }
                                    } else {
                                        // With the bus disconnected and the product not already on
                                        // model -1, a third-party sensor switches to the model -1
                                        // product and records model -1; otherwise a removal is
                                        // posted. Either way the read succeeds with a null model.
                                        if (product.aviOnSensorModel == null || product.aviOnSensorModel != -1) {
                                            if (config.thirdPartySensor) {
                                                updateProduct(-1, response.firmwareVersion)
                                                hasToSend = config.sensorModel == null || config.sensorModel != -1
                                                config.sensorModel = -1
                                            } else {
                                                onSensorRemoved.postValue(NullModel())
                                            }
                                        }

                                        sensorReadStatus.postValue(
                                            SensorReadStatus.SensorStatusSuccess(
                                                null
                                            )
                                        )
                                    }
                                }

                                // Runs after every successful read, on the standalone and bus
                                // paths alike.
                                changeTogglesFromResponse(response, hasToSend)
                            } else {
                                sensorReadStatus.postValue(SensorReadStatus.SensorStatusFailed())
                            }
                        }
                    })
            }
        }
    }

    /**
     * Copies isOn and is3rdPartyOn from the response. It returns early only when the third-party
     * flag already matched and neither isOn nor the model changed; otherwise it either signals
     * pending edits or reloads and confirms.
     */
    private fun changeTogglesFromResponse(response: AssociatedSensorResponse, hasToSend: Boolean) {
        var _hasToSend = hasToSend
        if (config.isOn != response.active.isBusActive()) {
            config.isOn = response.active.isBusActive()
            _hasToSend = true
        }

        if (config.is3rdPartyOn != response.hasCCInConnected()) {
            config.is3rdPartyOn = response.hasCCInConnected()
        } else if (!_hasToSend) {
            return
        }

        // With unsaved user edits, the sensor values are not saved on their own; the view is told
        // to act through changeTrigger.
        if (hasUnsavedChanges()) {
            changeTrigger.postValue(true)
        } else {
            // The session location is replaced by its dirty copy and the item re-read by
            // controllerLocator, so confirmChanges works on the refreshed controller.
            session.setLocation(session.dirtyLocationsCopy)
            item =
                session.currentLocation.findItem(controllerLocator) as Controller
            confirmChanges()
        }
    }

    /**
     * Picks the first controller product with the given sensor model; if none matches, nothing
     * changes. Otherwise the helper applies it with the firmware, and reset() follows.
     */
    private fun updateProduct(sensorModelInResponse: Int, firmwareVersion: String) {
        val products = application.productsManager.products
        val newItem = products.productList.find {
            it.isController && it.aviOnSensorModel == sensorModelInResponse
        }
        newItem?.let {
            avionSensorHelper.changeSensorProduct(item, it, arrayOf(firmwareVersion))
            reset()
        }
    }
}
