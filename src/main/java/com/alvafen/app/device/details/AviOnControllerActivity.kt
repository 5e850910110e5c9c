/*
 * Specializes the sensor controller screen for AviOn sensors. It installs an
 * AviOnControllerViewModel, starts a sensor read on init, and drives the read-progress,
 * out-of-reach retry and sensor-removed prompts from the view model's live data. A successful read
 * triggers readConfiguration. Cell visibility, the info summary and the unclaim texts all depend
 * on the sensor product's model, where -1 is treated as wired only, and on whether a third-party
 * sensor is configured. Sensitivity edits go out to SensitivityConfigActivity and come back as a
 * SensitivityConfiguredEvent.
 */
package com.alvafen.app.device.details

import android.content.DialogInterface
import android.os.Handler
import android.view.ContextThemeWrapper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import com.alvafen.R
import com.alvafen.app.common.InfoDialog
import com.alvafen.app.common.InfoDialog_
import com.alvafen.app.common.OverlayDialog
import com.alvafen.app.common.OverlayDialog_
import com.alvafen.app.common.SensorData
import com.alvafen.bus.SensitivityConfiguredEvent
import com.alvafen.domain.Device
import com.alvafen.utilities.ConversionUtils
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.ViewById

@EActivity(R.layout.activity_base_sensor_controller_settings)
open class AviOnControllerActivity : MMSensorControllerActivity() {

    @ViewById(R.id.third_party_active_cell)
    protected lateinit var thirdPartyActiveCell: CustomCellView

    /**
     * Casts the inherited viewModel. This works only because createViewModel returns an
     * AviOnControllerViewModel; if that factory changes, every access throws ClassCastException.
     */
    val avionViewModel: AviOnControllerViewModel
        get() = viewModel as AviOnControllerViewModel

    override fun createViewModel(): MMSensorControllerViewModel {
        return AviOnControllerViewModel_.getInstance_(this)
    }

    override fun init() {
        super.init()
        viewModel.onSensorRemoved.observe(this, Observer<NullModel> { this.showSensorRemovedAlert() })
        viewModel.sensorReadStatus.observe(this, Observer<SensorReadStatus> { this.showUserSensorMessage(it) })
        // The first read starts after both observers are attached, so its Reading, Success and
        // Failed statuses reach showUserSensorMessage.
        avionViewModel.readSensor()
        thirdPartyActiveCell.getToggleSwitch().setOnCheckedChangeListener { buttonView, isChecked -> avionViewModel.onThirdPartyActiveChanged(isChecked) }
    }

    /**
     * Builds the sensor summary for the info dialog. The MAC address comes first from the parent's
     * Device in the current location, if that device has a hardware descriptor, and otherwise from
     * this item's own descriptor. The !! on return throws if both give null.
     */
    private fun checkForMMSensorData(): SensorData {
        var macAddress: String? = null
        val parent = viewModel.config.parent
        if (parent != null) {
            val avid = parent.avid
            // The safe cast treats a found item that is not a Device the same as having no parent.
            val device = session.currentLocation.findOperableItem(avid).get() as? Device

            if (device != null) {
                if (device.hardwareDescriptor != null) {
                    macAddress = device.hardwareDescriptor.macAddress
                }
            }
        }
        if (macAddress == null) macAddress = viewModel.item.hardwareDescriptor.macAddress

        var model = ""
        // Example: a PIR sensor with ambient light and a configured third-party sensor gives
        // "<PIR> - <daylight harvesting> + <wired sensor>". A model of -1 gives only the wired
        // sensor label.
        if (avionViewModel.sensorProduct.aviOnSensorModel != -1) {
            val isPIR = avionViewModel.sensorProduct.hasPIRMotionSensor()
            model = getString(if (isPIR) R.string.avi_on_dc_pir_sensor else R.string.avi_on_dc_uwave_sensor) + (if (avionViewModel.sensorProduct.hasAmbientLightSensor()) " - " + getString(R.string.daylight_harvesting) else "") +
                    if (viewModel.config.thirdPartySensor) " + " + getString(R.string.avion_wired_sensor) else ""
        } else {
            model = getString(R.string.avion_wired_sensor)
        }
        val firmwareVersions = viewModel.firmwareVersions

        return SensorData(macAddress!!, firmwareVersions, model)
    }

    /**
     * Shows the unclaim overlay only while no overlay is held, then overrides its title and
     * message to match the sensor mix. Wired applies when the model is -1 or a third-party sensor
     * is configured. DC applies whenever the model is not -1, so both can hold at once, and that
     * pair uses the combined texts.
     */
    override fun onDeviceUnclaimProcess() {
        if (overlayDialog == null) {
            var hasAviOnWired = false
            var hasAviOnDC = false

            if (avionViewModel.sensorProduct.aviOnSensorModel == -1 ||
                    viewModel.config.thirdPartySensor) {
                hasAviOnWired = true
            }

            if (avionViewModel.sensorProduct.aviOnSensorModel != -1) {
                hasAviOnDC = true
            }

            overlayType = OverlayDialog.OverlayType.UNCLAIM
            overlayDialog = OverlayDialog_.builder()
                    .overlayType(overlayType)
                    .itemName(viewModel.name)
                    .build()
            if (overlayDialog != null) overlayDialog!!.show(supportFragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID")

            if (hasAviOnWired && hasAviOnDC) {
                // Both AVI-ON wired sensor and AVI-ON dc sensor
                if (overlayDialog != null) overlayDialog!!.overrideTitle(getString(R.string.remove_sensors_title))
                if (overlayDialog != null) overlayDialog!!.overrideMessage(getString(R.string.remove_sensors_message))
            } else if (hasAviOnWired) {
                // only AVI-ON wired sensor
                if (overlayDialog != null) overlayDialog!!.overrideTitle(getString(R.string.remove_wired_sensor_title))
                if (overlayDialog != null) overlayDialog!!.overrideMessage(getString(R.string.remove_wired_sensor_message))
            } else if (hasAviOnDC) {
                // only AVI-ON dc sensor
                if (overlayDialog != null) overlayDialog!!.overrideTitle(getString(R.string.remove_avion_dc_sensor_title))
                if (overlayDialog != null) overlayDialog!!.overrideMessage(getString(R.string.remove_avion_dc_sensor_message))
            }
        }
    }


    /**
     * Failed offers a retry on the out-of-reach banner. Success loads the configuration and hides
     * the banner. Reading shows progress. Any other status is ignored.
     */
    private fun showUserSensorMessage(sensorReadStatus: SensorReadStatus) {
        val isSensorReadStatusFailed = sensorReadStatus is SensorReadStatus.SensorStatusFailed

        if (isSensorReadStatusFailed) {
            userMessage.showSensorOutOfReach(View.OnClickListener { retryReadMMSensor() })
        } else if (sensorReadStatus is SensorReadStatus.SensorStatusSuccess) {
            viewModel.readConfiguration()
            userMessage.dismiss()
        } else if (sensorReadStatus is SensorReadStatus.SensorStatusReading) {
            userMessage.showReadingSensor()
        }
    }

    private fun retryReadMMSensor() {
        if (userMessage.isBeingShown()) {
            userMessage.dismiss()
        }
        // The banner is dismissed first, and the re-read then runs 700 ms later on a Handler bound
        // to the calling thread's looper.
        Handler().postDelayed({ avionViewModel.readSensor() }, 700)
    }

    /**
     * The dialog cannot be cancelled, so the user must either remove the child AviOn sensor or
     * leave the screen through onBackPressed.
     */
    private fun showSensorRemovedAlert() {
        AlertDialog.Builder(ContextThemeWrapper(this, R.style.Theme_AppCompat_Light_Dialog))
                .setTitle(R.string.sensor_removed_title)
                .setMessage(R.string.sensor_removed_decription)
                .setPositiveButton(getString(R.string.remove), DialogInterface.OnClickListener { dialog, which -> unClaimProcess.removeChildAvionSensor(false) })
                .setNegativeButton(getString(R.string.cancel), DialogInterface.OnClickListener { dialog, which -> onBackPressed() })
                .setCancelable(false)
                .show()
    }

    /**
     * Battery-powered sensors get a dismiss-only dialog; others get refresh and sync.
     * showingInfoView records that the dialog is open.
     */
    override fun showCompleteInfo() {
        val sensorData = checkForMMSensorData()
        infoDialog = InfoDialog_.builder()
                .infoType(if (viewModel.isBatteryPowered()) InfoDialog.InfoType.DISMISS else InfoDialog.InfoType.REFRESH_AND_SYNC)
                .title(viewModel.name)
                .sensorParent(sensorData)
                .hardwareDescriptor(viewModel.item.hardwareDescriptor)
                .shouldDisplayCheckUp(false)
                .build()
        infoDialog!!.show(supportFragmentManager, "INFO_DIALOG_FRAGMENT_ID")
        showingInfoView = true
    }

    override fun updateCellValues() {
        super.updateCellValues()
        thirdPartyActiveCell.visibility = if (viewModel.config.thirdPartySensor) View.VISIBLE else View.GONE
        // Only a model of exactly -1 hides the active cell; a null model keeps it visible.
        activeCell.visibility = if (avionViewModel.sensorProduct.aviOnSensorModel != null && avionViewModel.sensorProduct.aviOnSensorModel == -1) View.GONE else View.VISIBLE
        thirdPartyActiveCell.setToggleStatus(viewModel.config.is3rdPartyOn)
        // uWave sensors are matched against their stored preset and others against the raw
        // sensitivity. When no preset matches, the percentage is always computed from
        // config.sensitivity, even for uWave sensors.
        var sensativityValue = 0
        if (avionViewModel.sensorProduct.hasUWaveMotionSensor()) {
            sensativityValue = viewModel.config.sensitivityPreset
        } else {
            sensativityValue = viewModel.config.sensitivity
        }
        sensitivityCell.setValue(if (avionViewModel.getSensitivityPresets().isOffice(sensativityValue)) getString(R.string.office) else if (avionViewModel.getSensitivityPresets().isLowBay(sensativityValue)) getString(R.string.low_bay) else if (avionViewModel.getSensitivityPresets().isHighBay(sensativityValue))
            getString(R.string.high_bay)
        else
            "" + ConversionUtils.convertValueFrom0to255toPercentage(viewModel.config.sensitivity) + "%")
    }

    override fun updateCellView() {
        super.updateCellView()
        activeCell.setLabel(getString(R.string.active_avion_dc_sensor))
        // A null model counts as having a DC sensor, so only a model of -1 hides the sensitivity
        // cell.
        val hasDC = avionViewModel.sensorProduct.aviOnSensorModel == null || avionViewModel.sensorProduct.aviOnSensorModel != -1
        val hasAmbientLight = avionViewModel.sensorProduct.hasAmbientLightSensor()
        alsModeCell.visibility = if (hasAmbientLight) View.VISIBLE else View.GONE
        alsClosedLoopSettingsCell.visibility = if (hasAmbientLight) View.VISIBLE else View.GONE
        photocellCell.visibility = if (hasAmbientLight) View.VISIBLE else View.GONE
        sensitivityCell.visibility = if (hasDC) View.VISIBLE else View.GONE
    }

    /**
     * Opens the sensitivity editor with the presets and the raw value; uWave sensors also pass
     * their current preset. The chosen values come back through onEvent.
     */
    override fun onClickSensitivityCell(view: View) {
        val sensitivityConfigIntentBuilder = SensitivityConfigActivity_
                .intent(this)
                .sensitivityPreset(avionViewModel.getSensitivityPresets())
                .configuredSensitivity(viewModel.config.sensitivity)

        if (avionViewModel.sensorProduct.hasUWaveMotionSensor()) {
            sensitivityConfigIntentBuilder.configType(SensitivityConfigActivity.ConfigType.AVI_ON_UWAVE_SENSITIVITY_LEVEL).configuredAviOnPreset(viewModel.config.sensitivityPreset)
        } else {
            sensitivityConfigIntentBuilder.configType(SensitivityConfigActivity.ConfigType.AVI_ON_PIR_SENSITIVITY_LEVEL)
        }
        sensitivityConfigIntentBuilder.start()
    }


    override fun enableFields(enabled: Boolean) {
        val isEnabledFields = enabled && isControllerEditingAvailable
        val isAssociated = viewModel.isAssociated

        // True when either the main sensor or the third-party input is on. It is handed to the
        // three-argument enableFields together with the editing and association state, while the
        // third-party cell follows the editing state alone.
        val is3rdPartyEnabled = if (viewModel.config.isOn || viewModel.config.is3rdPartyOn) true else false
        thirdPartyActiveCell.setEnabled(isEnabledFields)

        enableFields(isEnabledFields, isAssociated, is3rdPartyEnabled)
    }


    /**
     * Receives the result of the editor opened by onClickSensitivityCell and passes both the raw
     * sensitivity and the preset to the view model.
     */
    override fun onEvent(event: SensitivityConfiguredEvent) {
        avionViewModel.onMotionSensitivityChanged(event.sensitivityValue, event.presetValue)
    }


}
