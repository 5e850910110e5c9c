package com.alvafen.app.settings.activity

import android.content.DialogInterface
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import com.alvafen.R
import com.alvafen.app.AviOnNotificationsCenter
import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.common.DiagnoseTool
import com.alvafen.app.common.InfoDialog
import com.alvafen.app.common.OverlayDialog
import com.alvafen.app.common.OverlayDialogHelper
import com.alvafen.app.common.OverlayDialog_
import com.alvafen.app.common.PromptDialog
import com.alvafen.app.common.UnclaimInterface
import com.alvafen.app.device.details.TrimmingViewModel
import com.alvafen.app.device.schedule.ScheduleRepairLauncher
import com.alvafen.app.group.GroupRepairLauncher
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.app.ota.OTAHelper
import com.alvafen.app.settings.router.Router
import com.alvafen.app.settings.viewmodel.GroupSettingsViewModel
import com.alvafen.app.settings.viewmodel.OnDateTimeUpdateEvent
import com.alvafen.app.settings.viewmodel.SceneSettingsViewModel
import com.alvafen.app.settings.viewmodel.SettingsViewModel
import com.alvafen.bus.DiagnoseToolEvent
import com.alvafen.bus.SyncInfoEvent
import com.alvafen.databinding.ActivitySettingsBinding
import com.alvafen.domain.Group
import com.alvafen.domain.ItemLocator
import com.alvafen.event.Subscriber
import com.alvafen.util.AvionSensorHelper
import com.alvafen.util.DateUtils
import com.alvafen.utilities.NavigationUtils
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.Click
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.Extra
import org.androidannotations.annotations.UiThread

@EActivity
open class OperableItemSettingsActivity : ItemSettingsActivity(), UnclaimInterface,
    DialogInterface.OnClickListener, Subscriber, OnDateTimeUpdateEvent {

    companion object {
        private val TAG = OperableItemSettingsActivity::class.java.simpleName
    }

    @Bean
    lateinit var viewModel: SettingsViewModel

    @Bean
    lateinit var scheduleRepairLauncher: ScheduleRepairLauncher

    @Bean
    lateinit var groupRepairLauncher: GroupRepairLauncher

    @Bean
    lateinit var aviOnNotificationsCenter: AviOnNotificationsCenter

    @Bean
    lateinit var avionSensorHelper: AvionSensorHelper

    @Bean
    lateinit var diagnoseTool: DiagnoseTool

    private lateinit var binding: ActivitySettingsBinding

    @Bean
    protected lateinit var overlayDialogHelper: OverlayDialogHelper

    var overlayDialog: OverlayDialog? = null
        private set
    var unclaimFailDialog: PromptDialog? = null
        private set

    private var groupRemoved = false
    private var infoDialog: InfoDialog? = null
    private var removingGroup = false
    private var canShowDialogs: Boolean = false

    @Extra("com.alvafen.app.device.details.DEVICE")
    protected lateinit var locator: ItemLocator

    @Bean
    lateinit var router: Router

    @Bean
    lateinit var trimmingViewModel: TrimmingViewModel

    /**
     * Gives the base class this activity's injected view model.
     */
    override val viewModelInstance: SettingsViewModel
        get() = viewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AviOnLogger.v(TAG, "-> onCreate")
        binding = DataBindingUtil.setContentView(this, R.layout.activity_settings)
    }

    /**
     * Scene members get only the base menu. Returning true here skips the superclass menu setup.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (viewModel.isSceneMemberMode) {
            menuInflater.inflate(R.menu.menu_base, menu)
            return true
        }
        menuInflater.inflate(R.menu.activity_device_details, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDeviceUnclaimProcess() {
        AviOnLogger.d(TAG, "UnClaim show AC diaglog")
        // The dialog is kept in overlayDialog so that dismissOverlay can close it later.
        overlayDialog = OverlayDialog_.builder()
                .overlayType(OverlayDialog.OverlayType.UNCLAIM)
                .itemName(viewModel.item.name)
                .build()
                ?.also { it.show(supportFragmentManager, OverlayDialog.OverlayType.UNCLAIM.toString()) }
    }

    override fun onBatteryDeviceUnclaimProcess() {
        AviOnLogger.d(TAG, "UnClaim show battery dialog")
        overlayDialog = OverlayDialog_.builder()
                .overlayType(OverlayDialog.OverlayType.UNCLAIM)
                .itemName(viewModel.item.name)
                .build()
                ?.also { it.show(supportFragmentManager, OverlayDialog.OverlayType.UNCLAIM_BATTERY_DEVICE.toString()) }
    }

    override fun askForForceRemove() {
        AviOnLogger.d(TAG, "UnClaim ask force remove dialog")
        PromptDialog().apply {
            configurePositiveNegative(DialogInterface.OnClickListener { _, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Progress is published before forceRemove, so it is already visible when the
                    // removal starts.
                    publishProgress(R.string.unregistering_device, R.string.processing_message)
                    viewModel.forceRemove()
                    dismissOverlay()
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    dismissOverlay()
                }
            },
                R.string.device_broken_text, R.string.broken_device_title,
                R.string.ok, R.string.cancel)
        }.also {
            // commitAllowingStateLoss avoids an IllegalStateException when the prompt is requested
            // after the activity state has been saved.
            supportFragmentManager.beginTransaction()
                    .add(it, "com.alvafen.app.device.details.FORCE_REMOVE")
                    .commitAllowingStateLoss()
        }
    }

    /**
     * Scenes and scene members return with finish(). Every other item navigates up to its parent
     * screen.
     */
    override fun backToHome() {
        unpublishProgress()
        if (!viewModel.isSceneMemberMode && !viewModel.isScene) {
            NavigationUtils.navigateParent(this)
            return
        }
        finish()
    }

    /**
     * Closes the overlay this activity opened, if any, or else whatever dialog the helper is
     * showing. Dialogs are allowed again on both paths.
     */
    protected fun dismissOverlay() {
        if (overlayDialog != null) {
            // The state-loss variant lets this run after the activity state has been saved, for
            // example from a late callback.
            overlayDialog!!.dismissAllowingStateLoss()
            overlayDialog = null
        } else {
            if (overlayDialogHelper!!.isShowingDialog) {
                overlayDialogHelper!!.hideDialog()
            }
        }
        canShowDialogs = true
    }

    protected fun launchOTAU() {
        OTAHelper.startOTA(viewModel.item, this)
    }

    fun init() {
        resetScreen()
        setupScreen()
    }

    /**
     * Shared handler for the remove-group and remove-scene prompts. The removingGroup flag picks
     * the branch, so the casts assume the view model matches that flag. Any button other than
     * positive clears the flag, so a later positive click removes the scene instead.
     */
    override fun onClick(di: DialogInterface?, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (removingGroup) {
                // groupRemoved is set before any removal starts, so it is already true while the
                // removal is still running.
                groupRemoved = true
                publishProgress(true)
                // A running countdown on the group is cancelled before the group is removed.
                if (viewModel.item.isActiveCountdown) {
                    (viewModel as GroupSettingsViewModel).cancelActiveCountdown()
                }
                // With the mesh active, the group is removed over BLE. Otherwise it is removed
                // locally without mesh and then from the server.
                if (bleService!!.isMeshActive) {
                    bleService!!.removeGroup(viewModel.item.aviId)
                } else {
                    (viewModel as GroupSettingsViewModel).removeGroup(false)
                    removeGroupFromServer()
                }
            } else {
                overlayDialogHelper!!.showSavingDialog(supportFragmentManager, viewModel.item.name)
                (viewModel as SceneSettingsViewModel).removeScene()
            }
        } else {
            removingGroup = false
        }
    }

    /**
     * Does nothing for scene members or when the permissions manager denies editing the item.
     */
    @Click(R.id.editNameButton)
    override fun editName() {
        if (viewModel.isSceneMemberMode) {
            return
        }
        if (!permissionsManager.isEditingAvailable(viewModel.item)) {
            return
        }

        super.editName()
    }

    @Click(R.id.editPictureButton)
    override fun editPicture() {
        if (viewModel.isSceneMemberMode) {
            return
        }
        if (!permissionsManager.isEditingAvailable(viewModel.item)) {
            return
        }
        super.editPicture()
    }

    /**
     * Composite features expand into one element per channel, in the order R, G, B, then W. A null
     * element is skipped, so a section may end up with fewer rows or none.
     */
    fun configureSectionForFeatures(feature: SettingsViewModel.ScreenFeatures, view: ViewGroup) {
        when (feature) {
            SettingsViewModel.ScreenFeatures.RGB -> {

                var child: View? = createElement(SettingsViewModel.ScreenFeatures.R)
                if (child != null) {
                    view.addView(child)
                }
                child = createElement(SettingsViewModel.ScreenFeatures.G)
                if (child != null) {
                    view.addView(child)
                }
                child = createElement(SettingsViewModel.ScreenFeatures.B)
                if (child != null) {
                    view.addView(child)
                }
            }
            SettingsViewModel.ScreenFeatures.RGBW -> {

                var child: View? = createElement(SettingsViewModel.ScreenFeatures.R)
                if (child != null) {
                    view.addView(child)
                }
                child = createElement(SettingsViewModel.ScreenFeatures.G)
                if (child != null) {
                    view.addView(child)
                }
                child = createElement(SettingsViewModel.ScreenFeatures.B)
                if (child != null) {
                    view.addView(child)
                }
                child = createElement(SettingsViewModel.ScreenFeatures.W)
                if (child != null) {
                    view.addView(child)
                }
            }
            SettingsViewModel.ScreenFeatures.CCT -> {

                var child: View? = createElement(SettingsViewModel.ScreenFeatures.CCT)
                if (child != null) {
                    view.addView(child)
                }
            }
            SettingsViewModel.ScreenFeatures.SATURATION -> {

                var child: View? = createElement(SettingsViewModel.ScreenFeatures.SATURATION)
                if (child != null) {
                    view.addView(child)
                }
            }
            SettingsViewModel.ScreenFeatures.HUE -> {

                var child: View? = createElement(SettingsViewModel.ScreenFeatures.HUE)
                if (child != null) {
                    view.addView(child)
                }
            }
            SettingsViewModel.ScreenFeatures.HSLCCT -> {

                // HSLCCT shows only the CCT element.
                var child: View? = createElement(SettingsViewModel.ScreenFeatures.CCT)
                if (child != null) {
                    view.addView(child)
                }
            }
            SettingsViewModel.ScreenFeatures.LUMEN -> {
            }// no view is added for this feature
            SettingsViewModel.ScreenFeatures.HALO_VIEW_APP_SUPPORT -> {
                val halo_view_app_support: View? = createElement(SettingsViewModel.ScreenFeatures.HALO_VIEW_APP_SUPPORT)
                if (halo_view_app_support != null) {
                    view.addView(halo_view_app_support)
                }
            }
            SettingsViewModel.ScreenFeatures.CONNECTED_HARDWARE -> {
                val connected_hardware: View? = createElement(SettingsViewModel.ScreenFeatures.CONNECTED_HARDWARE)
                if (connected_hardware != null) {
                    view.addView(connected_hardware)
                }
            }
            else -> {
                val internalView = createElement(feature)
                if (internalView != null) {
                    view.addView(internalView)
                }
            }
        }
    }


    @UiThread
    override fun onDateAndTimeNotUpdated() {
        infoDialog?.let {
            it.updateDate(getString(R.string.no_sync))
            it.updateTime(getString(R.string.no_sync))
        }
    }

    @UiThread
    override fun onDateInfoLoaded(info: String) {
        infoDialog?.updateDate(info)
    }

    /**
     * Sends the current time to the item, then reloads the date once the message ends, whatever
     * the response code.
     */
    private fun updateDate() {

        val itemAviId = viewModel.item.aviId
        bleService!!.setDate(itemAviId, DateUtils.get().now(), object : MessageResponseCallback<MessageResponse> {
            override fun onMessageEnd(response: MessageResponse, messageResponseCode: MessageResponseCode) {
                viewModel.fetchDate(this@OperableItemSettingsActivity)
            }
        })
    }

    /**
     * A group with devices trims each member device. An empty group or a single item is trimmed
     * through its own aviId at its current dim level.
     */
    private fun updateLumenPreset(lumenPreset: Int) {
        if (viewModel.isGroup && !(viewModel.item as Group).devices.isEmpty()) {
            trimmingViewModel.configureDimmingValuesForGroup((viewModel.item as Group).devices, TrimmingViewModel.TrimConfiguration.HIGH_TRIM, lumenPreset, false)
        } else {
            trimmingViewModel.configureDimmingValues(viewModel.item.aviId, TrimmingViewModel.TrimConfiguration.HIGH_TRIM,
                    lumenPreset, viewModel.item.dim(), false)
        }
    }

    /**
     * Every sync info event pushes the current time to the item and refreshes the date shown.
     */
    fun onEvent(event: SyncInfoEvent) {
        updateDate()
    }

    /**
     * Shows a toast for the diagnose state and, for test accounts, the result once it is finished.
     */
    fun onEventMainThread(event: DiagnoseToolEvent) {
        // Every state other than FINISHED is reported as started.
        if (DiagnoseToolEvent.DiagnoseState.FINISHED === event.diagnoseState) {
            Toast.makeText(activity, R.string.diagnose_finished, Toast.LENGTH_SHORT).show()
            // Only test accounts are shown the raw diagnose result, in a dialog.
            if (session!!.user.credentials.isTestAccount) {
                val promptDialog = PromptDialog()
                promptDialog.configure(DialogInterface.OnClickListener { _, _ -> promptDialog.dismiss() }, event.result,
                        "DIAGNOSE")
                promptDialog.show(supportFragmentManager, "diagnose")
            }
        } else {
            Toast.makeText(activity, R.string.diagnose_started, Toast.LENGTH_SHORT).show()
        }
    }
}
