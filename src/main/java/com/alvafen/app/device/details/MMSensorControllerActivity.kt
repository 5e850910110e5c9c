/*
 * Shows and edits a sensor controller's settings as a screen of cells, with a view model that
 * holds the configuration and the read and save status. init attaches LiveData observers.
 * changeTrigger redraws every cell and its enabled state, while readingConfig and saving drive a
 * spinner, messages and a progress overlay. Cell clicks open picker activities, and their results
 * come back as bus events or activity results that are handed to view-model setters, which fire
 * changeTrigger again. Back navigation and the menu items check the same saving, reading and
 * unsaved-change state, and the options menu is rebuilt after each view update.
 */
package com.alvafen.app.device.details

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.view.ContextThemeWrapper
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AlertDialog

import com.alvafen.R
import com.alvafen.app.common.OverlayDialog
import com.alvafen.app.common.OverlayDialogHelper
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.bus.ConnectionEvent
import com.alvafen.bus.DismissOverlayEvent
import com.alvafen.bus.LevelConfiguredEvent
import com.alvafen.bus.LocationsSavedEvent
import com.alvafen.bus.MSModeALSModeChangedEvent
import com.alvafen.bus.RetryEvent
import com.alvafen.bus.SensitivityConfiguredEvent
import com.alvafen.bus.TimeDelayConfiguredEvent
import com.alvafen.domain.ALSMode
import com.alvafen.domain.BehaviorChange
import com.alvafen.domain.ItemLocator
import com.alvafen.domain.MotionSensorMode
import com.alvafen.util.AssociationComponent
import com.alvafen.utilities.ConversionUtils

import java.util.Arrays

import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.ViewById

@EActivity(R.layout.activity_base_sensor_controller_settings)
open class MMSensorControllerActivity : BaseControllersDetailsActivity<MMSensorControllerViewModel>() {

    companion object {
        /**
         * Tag used when logging connection changes.
         */
        private val TAG = MMSensorControllerActivity::class.java.simpleName
        /**
         * Marks the behaviors list result so onActivityResult can tell it apart from the
         * associated-device result.
         */
        const val REQUEST_CODE_BEHAVIORS = 982
    }

    /**
     * Cached in onPrepareOptionsMenu so onEvent(ConnectionEvent) can toggle visibility without
     * waiting for a menu rebuild; stays null until the menu is first prepared.
     */
    var configMenuItem: MenuItem? = null
    var saveMenuItem: MenuItem? = null
    var cloneMenuItem: MenuItem? = null

    @ViewById(R.id.active_cell)
    protected lateinit var activeCell: CustomCellView

    @ViewById(R.id.associated_device_cell)
    protected lateinit var associatedDeviceCell: CustomCellView

    @ViewById(R.id.behaviors_cell)
    protected lateinit var behaviorsCell: CustomCellView

    @ViewById(R.id.ms_mode_cell)
    protected lateinit var msModeCell: CustomCellView

    @ViewById(R.id.als_mode_cell)
    protected lateinit var alsModeCell: CustomCellView

    @ViewById(R.id.motion_level_cell)
    protected lateinit var motionLevelCell: CustomCellView

    @ViewById(R.id.dim_level_cell)
    protected lateinit var dimLevelCell: CustomCellView

    @ViewById(R.id.photocell_cell)
    protected lateinit var photocellCell: CustomCellView

    @ViewById(R.id.als_closed_loop_cell)
    protected lateinit var alsClosedLoopSettingsCell: CustomCellView

    @ViewById(R.id.time_delay_1_cell)
    protected lateinit var timeDelay1Cell: CustomCellView

    @ViewById(R.id.time_delay_2_cell)
    protected lateinit var timeDelay2Cell: CustomCellView

    @ViewById(R.id.sensitivity_cell)
    protected lateinit var sensitivityCell: CustomCellView

    /**
     * Read once in init; enableFields ANDs it into every cell, so without the permission no cell
     * is ever enabled.
     */
    var isControllerEditingAvailable: Boolean = false

    override fun getAssociationComponent(): AssociationComponent? {
        return null
    }

    override fun createViewModel(): MMSensorControllerViewModel {
        return MMSensorControllerViewModel_.getInstance_(this)
    }

    /**
     * Runs after view binding. Observers are attached before readConfiguration so its status
     * changes reach onReadingConfig and updateView.
     */
    override fun init() {
        super.configureHeader(settingsHeader)

        isControllerEditingAvailable = permissionsManager.isControllerEditingAvailable

        viewModel.saving.observe(this, { status ->
            onSaving(status)
        })

        viewModel.changeTrigger.observe(this, {
            updateView(it)
        })

        viewModel.readingConfig.observe(this, { status ->
            onReadingConfig(status)
        })

        viewModel.onSavingProgressUpdate.observe(this, { updatedProgress ->
            overlayDialogHelper.updateProgress(updatedProgress)
        })

        loadParent()
        viewModel.readConfiguration()

        // Rebuilds the menu now that the view model exists, so the get-config and save items get
        // their visibility.
        invalidateOptionsMenu()

        val item = viewModel.item
        val descriptor = item.hardwareDescriptor
        // showUnlink is set only when the hardware descriptor supports multiple associations.
        showUnlink = descriptor.supportsMultiAssociation()

        // Toggling the active switch only informs the view model; the redraw and the re-evaluation
        // of enabled cells follow through changeTrigger.
        activeCell.toggleSwitch.setOnCheckedChangeListener { _, isChecked ->
            viewModel.onActiveChanged(isChecked)
        }
    }

    /**
     * Shows the connected-device cell with the parent's name when the view model has a parent,
     * otherwise removes it from the layout.
     */
    private fun loadParent() {
        val bridge = viewModel.parent
        if (bridge != null) {
            findViewById<CustomCellView>(R.id.connected_device_cell)!!.visibility = View.VISIBLE
            findViewById<CustomCellView>(R.id.connected_device_cell)!!.setValue(bridge.name)
        } else {
            findViewById<CustomCellView>(R.id.connected_device_cell)!!.visibility = View.GONE
        }
    }

    /**
     * ACTIVE disables every cell and shows a spinner. Both failure states re-enable the cells and
     * offer a retry that goes through the same confirmation as the menu item. IDLE only dismisses
     * the message, and the cells are re-enabled by updateView. Other values are ignored.
     */
    private fun onReadingConfig(status: Int) {
        when (status) {
            MMSensorControllerViewModel.READING_CONFIG_IDLE -> userMessage.dismiss()
            // reading in progress
            MMSensorControllerViewModel.READING_CONFIG_ACTIVE -> {
                enableFields(false)
                userMessage.showReadingValuesSpinner()
            }
            // reading failed
            MMSensorControllerViewModel.READING_CONFIG_INACTIVE_MESH, MMSensorControllerViewModel.READING_CONFIG_NOT_REACHABLE -> {
                enableFields(true)
                userMessage.showReadingFailMessage { confirmGetConfiguration() }
            }
        }
    }

    /**
     * Maps the save status onto the overlay: an error or success message replaces the progress
     * dialog, and ACTIVE opens it. Other values, such as IDLE, change nothing here.
     */
    private fun onSaving(status: Int) {
        when (status) {
            MMSensorControllerViewModel.SAVING_ERROR -> overlayDialogHelper.updateToGenericSaveErrorDialog(
                    getString(R.string.changes_applied_error_title),
                    getString(R.string.sensor_save_message_fails))
            MMSensorControllerViewModel.SAVING_SUCCESS -> overlayDialogHelper.updateToGenericSavedDialog(
                    getString(R.string.changes_applied_title),
                    getString(R.string.controller_changes_applied))
            MMSensorControllerViewModel.SAVING_ACTIVE -> {
                overlayDialogHelper.showSavingWithProgressStandaloneDialog(supportFragmentManager)
                // update the progress shortly after the dialog is shown
                Handler().postDelayed({
                    viewModel.updateProgress(status, viewModel.successResponseCount)
                }, 500)
            }
        }
    }

    /**
     * Only RESULT_OK results with non-null data are handled; a cancelled picker leaves the view
     * model untouched.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                BaseControllersDetailsActivity.ASSOCIATED_DEVICE_CODE -> data?.let {
                    val itemLocator =
                            data.getSerializableExtra("itemLocator") as ItemLocator?
                    viewModel.onAssociatedDeviceChanged(itemLocator)
                }
                REQUEST_CODE_BEHAVIORS -> data?.let {
                    // An unchecked cast: the extra is assumed to be a map from Long keys to
                    // BehaviorChange.
                    val behaviorChanges =
                            data.getSerializableExtra("BEHAVIOR_CHANGES") as Map<Long, BehaviorChange>
                    viewModel.onBehaviorsChanged(behaviorChanges)
                }
            }
        }
    }

    /**
     * Back is swallowed while a save runs, after a failed save until the overlay is dismissed or
     * retried, and while the configuration is being read. Otherwise unsaved edits need
     * confirmation before leaving.
     */
    override fun onBackPressed() {
        if (viewModel.saving.value == MMSensorControllerViewModel.SAVING_ACTIVE || viewModel.saving.value == MMSensorControllerViewModel.SAVING_ERROR) {
            // ignored while saving or after a failed save
        } else if (viewModel.readingConfig.value == MMSensorControllerViewModel.READING_CONFIG_ACTIVE) {
            // ignored while reading the configuration
        } else {
            if (viewModel.hasUnsavedChanges()) {
                AlertDialog.Builder(
                        ContextThemeWrapper(this, R.style.Theme_AppCompat_Light_Dialog))
                        .setTitle(R.string.exit_without_saving_title)
                        .setMessage(R.string.exit_without_saving_text)
                        .setPositiveButton(getString(R.string.ok)) { _, _ -> super.onBackPressed() }
                        .setNegativeButton(getString(R.string.cancel)) { _, _ -> }
                        .show()
            } else {
                super.onBackPressed()
            }
        }
    }

    /**
     * Discards the pending edits by resetting the view model.
     */
    override fun onCancelSelected() {
        viewModel.reset()
    }

    /**
     * The save path depends on whether the mesh is active at the moment of saving.
     */
    override fun saveChanges() {
        val bleService = session.bluetoothLeService
        viewModel.onSave(bleService.isMeshActive)
    }

    /**
     * Rerun by each invalidateOptionsMenu, such as the one in updateView. The get-config item
     * follows the mesh state and save appears only while there are unsaved changes.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val result = super.onPrepareOptionsMenu(menu)
        this.configMenuItem = menu?.findItem(R.id.get_config)
        saveMenuItem = menu?.findItem(R.id.menu_save)

        configMenuItem?.let {
            it.isVisible = bleService.isMeshActive
        }
        saveMenuItem?.isVisible = viewModel.hasUnsavedChanges()
        return result
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.activity_mmsensor_controller, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar home button follows the same guards as the hardware back button.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.get_config -> {
                confirmGetConfiguration()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Reading the configuration first resets the view model, so pending edits are lost; the dialog
     * asks before doing that.
     */
    private fun confirmGetConfiguration() {
        AlertDialog.Builder(ContextThemeWrapper(this, R.style.Theme_AppCompat_Light_Dialog))
                .setTitle(R.string.get_configuration)
                .setMessage(R.string.get_configuration_unsaved_changes)
                .setPositiveButton(getString(R.string.ok)) { _, _ ->
                    viewModel.reset()
                    viewModel.readConfig()
                }
                .setNegativeButton(getString(R.string.cancel)) { _, _ -> }
                .show()
    }

    /**
     * Opens the behaviors list for this controller's locator; its changes return through
     * onActivityResult under REQUEST_CODE_BEHAVIORS.
     */
    override fun onClickBehaviorsCell(cell: View) {
        val builder = BehaviorsListActivity_.intent(this)
        builder.controllerLocator(viewModel.locator).startForResult(REQUEST_CODE_BEHAVIORS)

    }

    /**
     * The cell's tag holds a ConfigType name and selects the picker. Stored 0–255 values are
     * passed as percentages, except the closed-loop value, which is passed unconverted along with
     * meshAviId. Tags that match none of them, and a null cell, do nothing.
     */
    override fun onClickLevelCell(cell: View?) {
        if (cell != null) {
            val type = cell.tag.toString()
            if (type == LevelConfigActivity.ConfigType.MC_WONG_MOTION_LEVEL.name) {
                val builder = LevelConfigActivity_.intent(this)
                builder.configType(LevelConfigActivity.ConfigType.MC_WONG_MOTION_LEVEL)
                        .configuredLevelPercentage(
                                ConversionUtils.convertValueFrom0to255toPercentage(
                                        viewModel.config.initialDimming)).start()
            } else if (type == LevelConfigActivity.ConfigType.MC_WONG_DIM_LEVEL.name) {
                // Besides its own value, the dim-level picker gets the motion level's percentage
                // as its maximum.
                val builder = LevelConfigActivity_.intent(this)
                builder.configType(LevelConfigActivity.ConfigType.MC_WONG_DIM_LEVEL)
                        .configuredLevelPercentage(
                                ConversionUtils.convertValueFrom0to255toPercentage(
                                        viewModel.config.finalDimming))
                        .configuredMaxValuePercentage(
                                ConversionUtils.convertValueFrom0to255toPercentage(
                                        viewModel.config.initialDimming)).start()
            } else if (type == LevelConfigActivity.ConfigType.PHOTOCELL_SENSITIVITY.name) {
                val builder = LevelConfigActivity_.intent(this)
                builder.configType(LevelConfigActivity.ConfigType.PHOTOCELL_SENSITIVITY)
                        .configuredLevelPercentage(
                                ConversionUtils.convertValueFrom0to255toPercentage(
                                        viewModel.config.photocell)).start()
            } else if (type == LevelConfigActivity.ConfigType.ALS_CLOSED_LOOP.name) {
                val builder = LevelConfigActivity_.intent(this)
                builder.configType(LevelConfigActivity.ConfigType.ALS_CLOSED_LOOP).configuredLevelPercentage(
                        viewModel.config.alsValue).meshAviId(viewModel.meshAviId).start()
            }
        }

    }

    /**
     * Any tag other than TIME_DELAY_1 is treated as the second delay. Each part comes from the
     * matching HH:MM:SS array, and a missing array gives 0, so for example a null array opens the
     * picker at 00:00:00.
     */
    override fun onClickTimeCell(cell: View?) {
        cell?.let {
            val type = cell.tag.toString()
            val configType = if (type == TimeDelayConfigActivity.ConfigType.TIME_DELAY_1.name)
                TimeDelayConfigActivity.ConfigType.TIME_DELAY_1
            else
                TimeDelayConfigActivity.ConfigType.TIME_DELAY_2
            val title = if (configType == TimeDelayConfigActivity.ConfigType.TIME_DELAY_1)
                resources.getString(R.string.time_delay_1)
            else
                resources.getString(R.string.time_delay_2)
            val hour = if (configType == TimeDelayConfigActivity.ConfigType.TIME_DELAY_1)
                viewModel.initialDelayHHMMSS?.get(0)
            else
                viewModel.finalDelayHHMMSS?.get(0)
            val minute = if (configType == TimeDelayConfigActivity.ConfigType.TIME_DELAY_1)
                viewModel.initialDelayHHMMSS?.get(1)
            else
                viewModel.finalDelayHHMMSS?.get(1)
            val second = if (configType == TimeDelayConfigActivity.ConfigType.TIME_DELAY_1)
                viewModel.initialDelayHHMMSS?.get(2)
            else
                viewModel.finalDelayHHMMSS?.get(2)
            val builder = TimeDelayConfigActivity_.intent(this)
            builder.configType(configType).title(title).hourSelected(hour ?: 0)
                    .minuteSelected(minute ?: 0).secondSelected(second ?: 0).isSavingDelayed(true).start()
        }
    }

    /**
     * Opens the sensitivity picker with the stored sensitivity value unconverted.
     */
    override fun onClickSensitivityCell(cell: View) {
        val builder = SensitivityConfigActivity_.intent(this)
        builder.configType(SensitivityConfigActivity.ConfigType.MC_WONG_SENSITIVITY_LEVEL)
                .configuredSensitivity(viewModel.config.sensitivity).start()
    }

    /**
     * Routes a picked 0–255 level to the view-model setter for its config type; any other config
     * type is dropped.
     */
    fun onEvent(event: LevelConfiguredEvent) {
        when (event.configType) {
            LevelConfigActivity.ConfigType.MC_WONG_MOTION_LEVEL -> {
                viewModel.onDim1Changed(event.valueFrom0to255)
            }
            LevelConfigActivity.ConfigType.MC_WONG_DIM_LEVEL -> {
                viewModel.onDim2Changed(event.valueFrom0to255)
            }
            LevelConfigActivity.ConfigType.PHOTOCELL_SENSITIVITY -> {
                viewModel.onPhotocellSensitivityChanged(event.valueFrom0to255)
            }
            LevelConfigActivity.ConfigType.ALS_CLOSED_LOOP -> {
                viewModel.onClosedLoopChanged(event.valueFrom0to255)
            }
            else -> {
            }
        }
    }

    /**
     * Stores the picked hours, minutes and seconds for the delay the event names; any other config
     * type is dropped.
     */
    fun onEvent(event: TimeDelayConfiguredEvent) {
        if (TimeDelayConfigActivity.ConfigType.TIME_DELAY_1 == event.configType) {
            viewModel.onTimeDelay1Changed(event.hour, event.minute, event.second)
        } else if (TimeDelayConfigActivity.ConfigType.TIME_DELAY_2 == event.configType) {
            viewModel.onTimeDelay2Changed(event.hour, event.minute, event.second)
        }
    }

    /**
     * Open so a subclass can handle the sensitivity result differently.
     */
    open fun onEvent(event: SensitivityConfiguredEvent) {
        viewModel.onMotionSensitivityChanged(event.sensitivityValue)
    }

    /**
     * One event carries either mode. Only the field named by modeChanged is applied, together with
     * the occupancy mode for a motion sensor change.
     */
    fun onEvent(event: MSModeALSModeChangedEvent) {
        if (MSModeALSModeChangedEvent.ModeChanged.MS_MODE == event.modeChanged) {
            viewModel.onMotionSensorModeChanged(event.msMode, event.occupancyMode)
        } else if (MSModeALSModeChangedEvent.ModeChanged.ALS_MODE == event.modeChanged) {
            viewModel.onALSModeChanged(event.alsMode)
        }
    }

    /**
     * Acts only for the standalone saving overlay, and only after a failed save. Status goes back
     * to IDLE first so back navigation is no longer blocked. The retry starts in onFinish, once
     * the old dialog is hidden, so a new SAVING_ACTIVE opens a fresh progress dialog.
     */
    fun onEvent(event: RetryEvent) {
        if (event.overlayType == OverlayDialog.OverlayType.STANDALONE_CONFIG_SAVING_WITH_PROGRES) {
            if (viewModel.saving.value == MMSensorControllerViewModel.SAVING_ERROR) {
                viewModel.saving.value = MMSensorControllerViewModel.SAVING_IDLE
                overlayDialogHelper.hideDialog(object : OverlayDialogHelper.DialogCallback() {

                    override fun onFinish() {
                        val bleService = session.bluetoothLeService
                        viewModel.onRetrySave(bleService.isMeshActive)
                    }
                })
            }
        }
    }

    /**
     * Dismissing the overlay, for example after an error, returns the save status to IDLE, which
     * unblocks onBackPressed.
     */
    override fun onEvent(event: DismissOverlayEvent) {
        super.onEvent(event)
        viewModel.saving.value = MMSensorControllerViewModel.SAVING_IDLE
    }

    /**
     * Discards pending edits by resetting the view model.
     */
    fun onEvent(event: LocationsSavedEvent) {
        viewModel.reset()
    }


    /**
     * Shows or hides the get-config item with the connection state. The clone item is toggled only
     * if it is non-null.
     */
    override fun onEvent(event: ConnectionEvent) {
        AviOnLogger.i(TAG, "ConnectionEvent received, state: " + event.isConnected)
        configMenuItem?.let {
            it.isVisible = event.isConnected
        }
        cloneMenuItem?.let {
            it.isVisible = event.isConnected
        }
    }

    /**
     * Combines the requested state with the editing permission, the association and the on/off
     * switch from the view model.
     */
    protected open fun enableFields(enabled: Boolean) {
        enableFields(enabled && isControllerEditingAvailable, viewModel.isAssociated, viewModel.config.isOn)
    }

    /**
     * Enabling is layered. The active switch needs only enabled, the associated-device cell also
     * needs the switch on, and every other cell also needs an association. For example, with
     * editing allowed, the switch on and no association, only the active and associated-device
     * cells are enabled.
     */
    protected fun enableFields(enabled: Boolean, isAssociated: Boolean, isChecked: Boolean) {
        activeCell.isEnabled = enabled
        associatedDeviceCell.isEnabled = enabled && isChecked
        behaviorsCell.isEnabled = enabled && isChecked && isAssociated
        msModeCell.isEnabled = enabled && isChecked && isAssociated
        alsModeCell.isEnabled = enabled && isChecked && isAssociated
        motionLevelCell.isEnabled = enabled && isChecked && isAssociated
        timeDelay1Cell.isEnabled = enabled && isChecked && isAssociated
        dimLevelCell.isEnabled = enabled && isChecked && isAssociated
        timeDelay2Cell.isEnabled = enabled && isChecked && isAssociated
        sensitivityCell.isEnabled = enabled && isChecked && isAssociated
        photocellCell.isEnabled = enabled && isChecked && isAssociated
        alsClosedLoopSettingsCell.isEnabled = enabled && isChecked && isAssociated
    }

    /**
     * Triggered by changeTrigger; the changed flag is not used. Visibility is set before values,
     * and the menu is refreshed so the save item tracks unsaved changes.
     */
    protected fun updateView(changed: Boolean) {
        updateCellView()
        enableFields(true)
        updateCellValues()
        invalidateOptionsMenu()
    }

    protected open fun updateCellValues() {
        // Motion and dim levels are shown as percentages of their 0–255 values; photocell and
        // closed-loop values are shown with a LUX suffix.
        activeCell.toggleStatus = viewModel.config.isOn
        motionLevelCell.setValue("" + ConversionUtils.convertValueFrom0to255toPercentage(viewModel.config.initialDimming) + "%")
        dimLevelCell.setValue("" + ConversionUtils.convertValueFrom0to255toPercentage(viewModel.config.finalDimming) + "%")
        photocellCell.setValue("" + viewModel.config.photocell + " LUX")
        alsClosedLoopSettingsCell.setValue("" + viewModel.config.getAlsUserValue() + " LUX")
        // formatDelay may write a defaulted array back into the view model, so the next time-cell
        // click opens the picker with the value shown here.
        viewModel.initialDelayHHMMSS?.let { timeDelayEncodedValues ->
            formatDelay(timeDelay1Cell, timeDelayEncodedValues, MMSensorControllerViewModel.TIME_DELAY1_MINUTES_DEFAULT)
        }
        viewModel.finalDelayHHMMSS?.let { timeDelayEncodedValues ->
            formatDelay(timeDelay2Cell, timeDelayEncodedValues, MMSensorControllerViewModel.TIME_DELAY2_MINUTES_DEFAULT)
        }
        // A sensitivity other than low, medium or high is shown as the high-bay label.
        sensitivityCell.setValue(when (viewModel.config.sensitivity) {
            SensitivityConfigActivity.SENSITIVITY_LOW -> getString(R.string.sensitivity_low)
            SensitivityConfigActivity.SENSITIVITY_MEDIUM -> getString(R.string.sensitivity_medium)
            SensitivityConfigActivity.SENSITIVITY_HIGH -> getString(R.string.sensitivity_high)
            else -> getString(R.string.high_bay)
        })
        msModeCell.setValue(MotionSensorMode.fromCode(viewModel.config.motionOperationMode).mode)
        alsModeCell.setValue(ALSMode.fromCode(viewModel.config.alsMode).mode)
        associatedDeviceCell.setValue(viewModel.associatedDeviceCellText)
        behaviorsCell.setValue(viewModel.behaviorsCellText)
    }

    /**
     * Products without an ambient light sensor lose the ALS mode, photocell and closed-loop cells
     * entirely (GONE, not just disabled).
     */
    protected open fun updateCellView() {
        val item = viewModel.item
        val hasALS = item.hardwareDescriptor.product.hasAmbientLightSensor()
        alsModeCell.visibility = if (hasALS) View.VISIBLE else View.GONE
        photocellCell.visibility = if (hasALS) View.VISIBLE else View.GONE
        alsClosedLoopSettingsCell.visibility = if (hasALS) View.VISIBLE else View.GONE
    }


    // The default minutes (5 for the first delay, 2 for the second) also select which delay is stored.
    private fun formatDelay(timeDelayCell: CustomCellView, timeDelayEncodedValues: IntArray, defaultMinutes: Int) {
        val timeDelayNewEncodedValues: IntArray
        // An all-zero delay is shown as defaultMinutes minutes, [0, defaultMinutes, 0]. Any other
        // array is used as is, so [1, 2, 30] shows as "01:02:30".
        timeDelayNewEncodedValues = if (Arrays.equals(timeDelayEncodedValues, intArrayOf(0, 0, 0))) {
            val hourTimeDelay1 = 0
            val minuteTimeDelay1 = defaultMinutes
            val secondTimeDelay1 = 0
            intArrayOf(hourTimeDelay1, minuteTimeDelay1, secondTimeDelay1)
        } else {
            timeDelayEncodedValues
        }

        // Each part is zero-padded to at least two digits, so 7 becomes "07" while values of 100
        // or more keep all their digits.
        val hourFormatted = String.format("%02d", timeDelayNewEncodedValues[0])
        val minuteFormatted = String.format("%02d", timeDelayNewEncodedValues[1])
        val secondFormatted = String.format("%02d", timeDelayNewEncodedValues[2])
        timeDelayCell.setValue("$hourFormatted:$minuteFormatted:$secondFormatted")

        // A defaultMinutes that matches neither constant still updates the cell but stores
        // nothing.
        when (defaultMinutes) {
            MMSensorControllerViewModel.TIME_DELAY1_MINUTES_DEFAULT -> viewModel.initialDelayHHMMSS =
                    timeDelayNewEncodedValues
            MMSensorControllerViewModel.TIME_DELAY2_MINUTES_DEFAULT -> viewModel.finalDelayHHMMSS =
                    timeDelayNewEncodedValues
            else -> {
            }
        }
    }

}
