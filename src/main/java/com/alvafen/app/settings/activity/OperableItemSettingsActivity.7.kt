package com.alvafen.app.settings.activity

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.view.Menu
import android.view.MenuItem
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alvafen.R
import com.alvafen.app.AviOnApplication
import com.alvafen.app.ble.BluetoothLeServiceAction
import com.alvafen.app.changes.ChangesExecutor
import com.alvafen.app.common.DiagnoseTool
import com.alvafen.app.common.FirmwareStatusDialog_
import com.alvafen.app.common.InfoDialog
import com.alvafen.app.common.UnclaimInterface
import com.alvafen.app.device.details.SnifferActivity_
import com.alvafen.app.device.list.CloneConfigurationActivity_
import com.alvafen.app.device.list.CloneConfigurationViewModel
import com.alvafen.app.device.schedule.ScheduleRepairLauncher
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.app.settings.viewmodel.OnDateTimeUpdateEvent
import com.alvafen.app.settings.viewmodel.OperableItemSettingsViewModel
import com.alvafen.app.settings.viewmodel.SettingsViewModel
import com.alvafen.bus.UpdatedModelEvent
import com.alvafen.domain.Controller
import com.alvafen.domain.DeviceType
import com.alvafen.domain.Group
import com.alvafen.domain.Groupable
import com.alvafen.domain.HardwareDescriptorable
import com.alvafen.domain.User
import com.alvafen.event.Subscriber
import com.alvafen.utilities.misc.KeyboardUtils
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.Click
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.UiThread

@EActivity
open class OperableItemSettingsActivity : ItemSettingsActivity(), UnclaimInterface, DialogInterface.OnClickListener, Subscriber, OnDateTimeUpdateEvent {

    companion object {
        private val TAG = OperableItemSettingsActivity::class.java.simpleName
    }

    /**
     * Open so subclasses can suppress the navigation done in onUnClaimCompleted.
     */
    open var deviceDeletedFromCheck: Boolean = false
    private var dataLoaded: Boolean = false

    private var canShowDialogs: Boolean = false

    @Bean
    lateinit var viewModel: SettingsViewModel

    @Bean
    lateinit var diagnoseTool: DiagnoseTool

    @Bean
    lateinit var scheduleRepairLauncher: ScheduleRepairLauncher

    private val changesBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // With no item loaded, broadcasts are ignored.
            viewModel.item?.let {
                // For a gateway on the test-account flag, data reloads on every model update
                // without checking the locator.
                if (it.type == DeviceType.GATEWAY && User.getInstance().credentials.isCyncTestAccount) {
                    viewModel.loadItemData(this@OperableItemSettingsActivity, viewModel.item)
                } else {
                    val locator = getLocatorFromIntent(intent)
                    // The cast to Group is reached only when isGroup() is true, and contains()
                    // only when members is non-null. A group matches a change to its own locator
                    // or to any member's.
                    val equalsLocator = (isDevice() && locator == it.locator) || (isGroup() && (locator == it.locator || ((((it as Group).members != null) && it.contains<Groupable>(locator)))))
                    // Data reloads only when the change concerns this item and the device list is
                    // not yet loaded. Otherwise only test accounts get onModelChanged; other
                    // broadcasts are ignored.
                    if (equalsLocator && !viewModel.isDeviceListLoaded) {
                        viewModel.loadItemData(this@OperableItemSettingsActivity, viewModel.item, settingsContainerView)
                    } else if (User.getInstance().credentials.isCyncTestAccount) {
                        onModelChanged(intent)
                    }
                }
            }
        }
    }

    private val onGroupRemovedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = groupRemoved(intent)
    }

    private val groupUpdatedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = groupUpdated(intent)
    }

    private var infoDialog: InfoDialog? = null
    private var progressDialog: ProgressDialog? = null

    /**
     * An item that is not found is handled the same way as a failed unclaim.
     */
    @UiThread
    open override fun onItemNotFound() {
        AviOnLogger.d(TAG, "UnClaim item not found")
        unclaimFail()
    }

    open override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                backToHome()
                return true
            }
            R.id.firmware_updates -> {
                // The dialog opens only for hardware-descriptor items, but the selection is always
                // reported as handled.
                if (viewModel.item is HardwareDescriptorable) {
                    FirmwareStatusDialog_.builder()
                            .itemLocator(viewModel.item.locator)
                            .build()
                            .show(supportFragmentManager, "FIRMWARE_UPDATES_DIALOG_TAG")
                }
                return true
            }
            R.id.menu_clone -> {
                CloneConfigurationActivity_.intent(this)
                        .itemLocator(viewModel.item.locator)
                        .start()
                return true
            }
            R.id.menu_send_message -> {
                // The menu already hides this for non-test accounts. The handler repeats the
                // check, so a stray selection does nothing.
                if (User.getInstance().credentials.isTestAccount) {
                    launchSendTestMessage()
                }
                return true
            }
            R.id.menu_force_ota -> {
                if (User.getInstance().credentials.isTestAccount) {
                    forceOTA()
                }
                return true
            }
            R.id.menu_sniffer -> {
                SnifferActivity_.intent(this)
                        .itemLocator(viewModel.item.locator)
                        .start()
                return true
            }
            R.id.menu_mock_success_messages -> {
                if (User.getInstance().credentials.isTestAccount) {
                    (viewModel as? OperableItemSettingsViewModel)?.mockForceSuccessMessages = true
                }
                return true
            }
            R.id.menu_info -> {
                viewModel.ping()
                showCompleteInfo()
                return true
            }
            R.id.menu_diagnose -> {
                diagnoseTool.diagnose(viewModel.item, session, trackEventExecutor)
                return true
            }
            R.id.menu_schedule_repair -> {
                scheduleRepairLauncher.launchDeviceScheduleRepair(supportFragmentManager, viewModel.item.aviId)
                return true
            }
            R.id.menu_check_device_issues -> {
                checkDeviceIssuesClicked()
                return true
            }
            R.id.menu_otau -> {
                launchOTAU()
                return true
            }
            R.id.menu_remove -> {
                remove()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    open override fun onPause() {
        super.onPause()
        AviOnLogger.v(TAG, "-> onPause")
        canShowDialogs = false
        // Unclaim receivers exist only between onResume and onPause, so unclaim callbacks are not
        // delivered while paused.
        viewModel.unclaimProcess.unRegisterReceivers()
        dataLoaded = false
        KeyboardUtils.dismissKeyboard(activity, activity.currentFocus)
        // Clearing the reference makes a later onTimeInfoLoaded a no-op instead of updating a
        // dismissed dialog.
        infoDialog?.let {
            it.dismiss()
            infoDialog = null
        }
        // Only a dialog still showing is dismissed and released; otherwise the reference is kept.
        if (progressDialog?.isShowing == true) {
            progressDialog?.dismiss()
            progressDialog = null
        }
    }

    open override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // In scene member mode the menu is returned exactly as the superclass prepared it, with
        // none of the per-item rules below applied.
        if (viewModel.isSceneMemberMode) {
            return super.onPrepareOptionsMenu(menu)
        }
        val returnVal = super.onPrepareOptionsMenu(menu)
        menu?.apply {
            val isMeshActive = getBLEService().isMeshActive

            findItem(R.id.menu_remove)?.apply {
                isEnabled = isRemoveEnabled()
                isVisible = isRemoveEnabled()
            }

            // menu_send_message
            findItem(R.id.menu_send_message)?.apply {
                isVisible = viewModel.isTestAccount && viewModel.isDevice
                isEnabled = viewModel.isMeshActive
            }

            // menu_force_ota
            findItem(R.id.menu_force_ota)?.apply {
                isVisible = viewModel.isTestAccount
                isEnabled = viewModel.isMeshActive
            }

            // menu_otau
            findItem(R.id.menu_otau)?.apply {
                isVisible = viewModel.showOTAMenu()
                // The OTA item ends up visible only when the item is upgradeable, needs a firmware
                // update and showOTAMenu() holds. Every branch overrides the assignment above.
                if (viewModel.isUpgradeable) {
                    if (viewModel.isFirmwareNeedsUpdate) {
                        isVisible = viewModel.showOTAMenu()
                    } else {
                        isVisible = false
                    }
                } else {
                    isVisible = false
                }
            }

            //menu_mock_success_messages
            findItem(R.id.menu_mock_success_messages)?.apply {
                isVisible = User.getInstance().credentials.isTestAccount && (viewModel as? OperableItemSettingsViewModel != null)
            }

            //menu_info
            findItem(R.id.menu_info)?.apply {
                isVisible = viewModel.showInfo()
            }

            // clone configuration
            findItem(R.id.menu_clone)?.apply {
                // The && order means the casts to HardwareDescriptorable and Controller run only
                // when the item is a controller. This local shadows the menu item's isVisible,
                // which is why setVisible is called explicitly.
                val isVisible = viewModel.isController &&
                        !(viewModel.item as HardwareDescriptorable).hardwareDescriptor.isBatteryPowered &&
                        CloneConfigurationViewModel.getControllersOfSameKindAndNonBattery(viewModel.item as Controller, session.currentLocation).isNotEmpty()
                setVisible(isVisible)
                isEnabled = true
            }

            //menu_sniffer
            val isSnifferAvailable = User.isAuthenticated() && User.getInstance().credentials.isAviOnTestAccount
            findItem(R.id.menu_sniffer)?.apply {
                setVisible(isSnifferAvailable)
                isEnabled = isMeshActive
            }

            //menu_diagnose
            findItem(R.id.menu_diagnose)?.apply {
                val isMenuDiagnoseVisible = permissionsManager.isDiagnoseAvailable && viewModel.isDevice
                setVisible(isMenuDiagnoseVisible)
                isEnabled = isMeshActive
            }

            //schedule_repair
            findItem(R.id.menu_schedule_repair)?.apply {
                val isScheduleRepairAvailable = permissionsManager.isScheduleRepairAvailable && viewModel.isDevice && User.getInstance().credentials.isAviOnTestAccount
                setVisible(isScheduleRepairAvailable)
                isEnabled = isMeshActive
            }

            //menu_check_device_issues
            findItem(R.id.menu_check_device_issues)?.apply {
                setVisible(viewModel.isDevice && !viewModel.isBatteryPowered && !AviOnApplication.isHaloBranding)
                isEnabled = isMeshActive
            }

            findItem(R.id.firmware_updates)?.apply {
                val firmwareUpdatesVisible = permissionsManager.isInstaller && viewModel.item.isHardwareDescriptorable
                setVisible(firmwareUpdatesVisible)
                isEnabled = isMeshActive
            }

        }
        return returnVal
    }

    open override fun onResume() {
        super.onResume()
        AviOnLogger.v(TAG, "-> onResume")
        canShowDialogs = true
        viewModel.unclaimProcess.registerReceivers()
    }

    override fun onStart() {
        super.onStart()
        AviOnLogger.v(TAG, "-> onStart")
        // These receivers and the event manager are registered here and released in onStop. Each
        // start and stop must stay paired to avoid double registration.
        BluetoothLeServiceAction.ON_GROUP_UPDATED.register(this, groupUpdatedReceiver)
        BluetoothLeServiceAction.ON_GROUP_REMOVED.register(this, onGroupRemovedReceiver)
        LocalBroadcastManager.getInstance(this).registerReceiver(changesBroadcastReceiver, IntentFilter(ChangesExecutor.MODEL_UPDATED))
        eventManager.register(this)
        configureActivity()
    }

    override fun onStop() {
        super.onStop()
        AviOnLogger.v(TAG, "-> onStop")
        BluetoothLeServiceAction.ON_GROUP_UPDATED.unregister(this, groupUpdatedReceiver)
        BluetoothLeServiceAction.ON_GROUP_REMOVED.unregister(this, onGroupRemovedReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(changesBroadcastReceiver)
        publishProgress(false)
        // The current item is posted before unregistering, so other subscribers see its final
        // state when this screen stops.
        eventManager.post(UpdatedModelEvent(viewModel.item));
        eventManager.unregister(this)
    }

    @UiThread
    override fun onTimeInfoLoaded(hour: String) {
        infoDialog?.updateTime(hour)
    }

    @UiThread
    open override fun onUnClaimCompleted() {
        // When deviceDeletedFromCheck is set, completion does nothing here: no child-sensor check,
        // overlay dismissal or navigation home.
        if (!deviceDeletedFromCheck) {
            AviOnLogger.i(TAG, "UnClaim completed")
            checkIfhasChildSensorToRemove()
            dismissOverlay()
            backToHome()
        }
    }

    @UiThread
    override fun onUnClaimFail() {
        AviOnLogger.d(TAG, "UnClaim failed: mac address not found")
        unclaimFail()
    }

    @Click(2131231477)
    fun powerOff() {
        // Power-off needs the control permission matching the item kind (device, group or scene).
        // Without it the click is ignored.
        if ((viewModel.isDevice && permissionsManager.isDeviceControlAvailable) ||
                (viewModel.isGroup && permissionsManager.isGroupControlAvailable) ||
                (viewModel.isScene && permissionsManager.isScenesControlAvailable)) {
            // A group's mixed-dim flag is cleared before the off command is sent.
            if (viewModel.isGroup) {
                (viewModel.item as Group).hasMixedDim = false
            }
            viewModel.turnOff(true)
        }
    }
}
