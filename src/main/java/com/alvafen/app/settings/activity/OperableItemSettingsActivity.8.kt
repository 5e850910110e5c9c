package com.alvafen.app.settings.activity

import android.app.ProgressDialog
import android.content.DialogInterface
import android.view.View
import android.widget.RelativeLayout
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.alvafen.R
import com.alvafen.app.AviOnApplication
import com.alvafen.app.AviOnNotificationsCenter
import com.alvafen.app.ble.response.SpeakerModeMessageResponse
import com.alvafen.app.ble.response.event.ColorChangedEvent
import com.alvafen.app.ble.response.event.ReadDimmingEvent
import com.alvafen.app.common.ActionUnavailableDialog
import com.alvafen.app.common.ConfirmationDialog
import com.alvafen.app.common.DiagnoseTool
import com.alvafen.app.common.OverlayDialog
import com.alvafen.app.common.OverlayDialogHelper
import com.alvafen.app.common.PromptDialog
import com.alvafen.app.common.UnclaimInterface
import com.alvafen.app.device.details.TrimmingViewModel
import com.alvafen.app.device.schedule.ScheduleRepairLauncher
import com.alvafen.app.group.GroupRepairLauncher
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.app.settings.common.GroupStatusSectionComponent
import com.alvafen.app.settings.common.LumenPresetSectionComponent
import com.alvafen.app.settings.common.PresetSectionComponent
import com.alvafen.app.settings.common.SpeakerSettingsComponent
import com.alvafen.app.settings.model.DimmingViewDataItem
import com.alvafen.app.settings.router.Router
import com.alvafen.app.settings.viewmodel.OnDateTimeUpdateEvent
import com.alvafen.app.settings.viewmodel.OperableItemSettingsViewModel
import com.alvafen.app.settings.viewmodel.SettingsViewModel
import com.alvafen.bus.BluetoothManagerEvent
import com.alvafen.bus.ConnectionEvent
import com.alvafen.bus.DismissOverlayEvent
import com.alvafen.bus.RefreshInfoEvent
import com.alvafen.bus.RetryEvent
import com.alvafen.bus.SceneEditEvent
import com.alvafen.bus.SceneExecutedEvent
import com.alvafen.bus.UpdatedOperationEvent
import com.alvafen.domain.Group
import com.alvafen.domain.ItemLocator
import com.alvafen.event.Subscriber
import com.alvafen.util.AvionSensorHelper
import com.alvafen.util.ScreenUtils
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.Click
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.Extra

@EActivity
open class OperableItemSettingsActivity : ItemSettingsActivity(), UnclaimInterface, DialogInterface.OnClickListener, Subscriber, OnDateTimeUpdateEvent {

    @Bean
    lateinit var viewModel: SettingsViewModel
    @Bean
    lateinit var trimmingViewModel: TrimmingViewModel
    @Bean
    lateinit var avionSensorHelper: AvionSensorHelper
    @Bean
    lateinit var diagnoseTool: DiagnoseTool
    @Bean
    lateinit var scheduleRepairLauncher: ScheduleRepairLauncher
    @Bean
    lateinit var aviOnNotificationsCenter: AviOnNotificationsCenter
    @Bean
    lateinit var groupRepairLauncher: GroupRepairLauncher
    @Bean
    lateinit var router: Router
    @Bean
    protected lateinit var overlayDialogHelper: OverlayDialogHelper

    var overlayDialog: OverlayDialog? = null
    var unclaimFailDialog: PromptDialog? = null

    private lateinit var lumenPresetSectionView: LumenPresetSectionComponent
    private var groupStatusSectionView: GroupStatusSectionComponent? = null
    /**
     * Lumen value resent on RetryEvent. It starts at 255 and nothing here changes it, so a retry
     * before any other assignment sends 255.
     */
    private var lumenHighDimToRetry: Int = 255

    @Extra("com.alvafen.app.device.details.DEVICE")
    protected lateinit var locator: ItemLocator

    private var removingGroup: Boolean = false
    private var dataLoaded: Boolean = false
    private var progressDialog: ProgressDialog? = null

    private val REMOVE_TAG = "remove"

    @Click(R.id.powerOnButton)
    fun powerOn() {
        // Only act when the user may control this kind of item
        if (!((viewModel.isDevice() && permissionsManager.isDeviceControlAvailable())
                || (viewModel.isGroup() && permissionsManager.isGroupControlAvailable())
                || (viewModel.isScene() && permissionsManager.isScenesControlAvailable()))) return

        // The group's mixed-dim flag is cleared locally before the on command is sent.
        if (viewModel.isGroup()) {
            val group = viewModel.getItem() as Group
            group.hasMixedDim = false
        }
        viewModel.turnOn(true)
    }

    @Click(R.id.onOffButton)
    fun powerOnOff() {
        // Same permission gate as powerOn: the item type must match a control permission the user
        // holds.
        if (!((viewModel.isDevice() && permissionsManager.isDeviceControlAvailable())
                || (viewModel.isGroup() && permissionsManager.isGroupControlAvailable())
                || (viewModel.isScene() && permissionsManager.isScenesControlAvailable()))) return

        // The button's selected state is flipped as soon as the command is sent, without waiting
        // for the item to confirm.
        if (viewModel.isOn()) {
            viewModel.turnOff(true)
            val onOffButton = findViewById<RelativeLayout>(R.id.onOffButton)
            onOffButton.isSelected = false
        } else {
            viewModel.turnOn(true)
            val onOffButton = findViewById<RelativeLayout>(R.id.onOffButton)
            onOffButton.isSelected = true
        }
    }

    /**
     * Any exception from loading the message or showing the dialog is printed and not rethrown.
     */
    fun publishProgress(show: Boolean) {
        try {
            publishProgress(show, resources.getString(R.string.remove_group_message))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun remove() {
        ScreenUtils.keepScreenON(TAG, window, true)
        // Devices are removed at once with no confirmation. Groups and scenes first get a
        // confirmation dialog configured with this activity. The screen was kept on just before
        // this, and nothing here turns that back off.
        if (viewModel.isDevice()) {
            viewModel.remove()
        } else {
            val removeDialog = ConfirmationDialog()
            if (viewModel.isGroup()) {
                removeDialog.configure(this,
                        R.string.dialog_remove_group_title,
                        R.string.dialog_remove_group_text,
                        R.string.dialog_remove_device_ok)
                // Set when the dialog is shown, before the user confirms, so it marks a pending
                // group removal, not a finished one.
                removingGroup = true
            } else {
                removeDialog.configure(this,
                        R.string.dialog_remove_scene_text,
                        R.string.dialog_remove_device_ok,
                        R.string.dialog_remove_device_ok)
            }
            supportFragmentManager.beginTransaction()
                    .add(removeDialog, REMOVE_TAG)
                    .commit()
        }
    }

    fun sceneRemoved() {
        AviOnLogger.d(TAG, "sceneRemoved")
        // The activity finishes only from the callback, after the overlay has been hidden.
        overlayDialogHelper.hideDialogSafeMode(object : OverlayDialogHelper.DialogCallback {
            override fun onFinish() {
                finish()
            }
        })
    }

    override fun updateName(name: String) {
        viewModel.changeName(name)
        // Advise listeners that a change has been made
        val changesService = aviOnApplication.changesService
        // Listeners are told about the rename after the view model has applied it.
        changesService.itemUpdated(viewModel.getItem())
    }

    fun onEvent(event: RefreshInfoEvent) {
        viewModel.fetchDate(this)
    }

    override fun onEvent(event: BluetoothManagerEvent) {
        super.onEvent(event)
        // lumenPresetSectionView must be assigned before this event arrives, or the lateinit
        // access throws. The group status section is shown only while the RAB is reachable.
        lumenPresetSectionView.setEnabled(event.isEnable)
        groupStatusSectionView?.setVisibility(if (aviOnApplication.canReachRab()) View.VISIBLE else View.GONE)
    }

    protected fun publishProgress(show: Boolean, message: String) {
        if (show) {
            // Only one progress dialog at a time: a second show request is ignored while the
            // current one is still visible.
            if (progressDialog != null && progressDialog?.isShowing!!) return
            progressDialog = ProgressDialog.show(this, message, resources.getString(R.string.processing_message), true)
        } else {
            // Hiding keeps the dismissed reference, so the next show request creates a new dialog.
            if (progressDialog != null)
                progressDialog?.dismiss()
        }
    }

    private fun setupPresetsViewSection(features: SettingsViewModel.ScreenFeatures, currentDim: LiveData<DimmingViewDataItem>): PresetSectionComponent {
        val sectionComponent = PresetSectionComponent(this)
        val presetsView = sectionComponent.build(
                viewModel.getItem(),
                featureToColorMode(features),
                currentDim)
        // Visibility
        sectionComponent.setVisibility(if (presetsView.configuredPresets.size > 0) View.VISIBLE else View.GONE)
        if (viewModel.supportsCandlelight()) {
            // With candlelight support the presets view follows the current color mode
            presetsView.observeColorMode(viewModel.currentColorModeObservable)
        }

        // Handle the actions chosen from the preset menu
        sectionComponent.menuAction.observe(this,
                Observer { action ->
                    handlePresetAction(action!!, true)
                })
        // Enabled only when the user may control this item, whatever its visibility.
        sectionComponent.setEnabled(permissionsManager.isControlAvailable(viewModel.getItem()))
        return sectionComponent
    }

    fun onEvent(event: UpdatedOperationEvent) {
        // Only a scene created in scene mode is reposted. The event is sticky, so subscribers
        // registered later still receive the latest edited scene.
        if (viewModel.inSceneModeCreated) {
            val sceneToEdit = viewModel.getSceneModifiedFun()
            eventManager.postSticky(SceneEditEvent(sceneToEdit))
        }
    }

    fun onEventMainThread(event: ConnectionEvent) {
        AviOnLogger.v(TAG, "ConnectionEvent received, state: ${event.isConnected}")
        // Clearing dataLoaded makes configureActivity treat the data as not yet loaded after a
        // connection change.
        dataLoaded = false
        configureActivity()
    }

    fun onEvent(event: DismissOverlayEvent) {
        // The generic overlay is hidden at once, without waiting for any finish callback.
        overlayDialogHelper.hideGenericDialogImmediate()
        dismissOverlay()
    }

    fun onEvent(event: RetryEvent) {
        updateLumenPreset(lumenHighDimToRetry)
    }

    fun onEvent(event: ReadDimmingEvent) {
        // Events for other items are ignored, compared by aviId.
        if (event.operableItem.aviId == viewModel.getItem().aviId) {
            viewModel.fillLiveDataItem(viewModel.getItem())
        }
    }

    fun onEvent(event: ColorChangedEvent) {
        if (event.belongsTo(viewModel.getItem())) {
            viewModel.fillLiveDataItem(viewModel.getItem())
        }
    }

    fun onEvent(event: SceneExecutedEvent) {
        // Without a connection message view the event is dropped.
        connectionMessage?.showSceneAction(event.on)
    }

    inner class SpeakerSettingsCallback : SpeakerSettingsComponent.Callback {
        override fun onPairButtonClicked() {
            if (permissionsManager.isDeviceConfigurationBtSpeakerAvailable()) {

                // The user message depends on the route: mesh first, then RAB. With neither, no
                // message is shown, but the pairing message is still sent.
                if (bleService.isMeshActive()) {
                    userMessage.showReachingSpeaker()
                } else if ((application as AviOnApplication).canReachRab()) {
                    userMessage.showBluetoothPairingThroughRAB()
                }

                (viewModel as OperableItemSettingsViewModel).sendSpeakerPairingMessage()
            } else {
                ActionUnavailableDialog.Companion.show(this@OperableItemSettingsActivity)
            }
        }

        override fun onSatelliteButtonClicked() {
            if (permissionsManager.isDeviceConfigurationBtSpeakerAvailable()) {
                // The speaker view switches mode before the mode message is sent, so it does not
                // wait for a reply.
                speakerSettingsView!!.setAsSatelliteMode()
                (viewModel as OperableItemSettingsViewModel).sendSpeakerModeMessage(SpeakerModeMessageResponse.SpeakerMode.SATELLITE)
            } else {
                ActionUnavailableDialog.Companion.show(this@OperableItemSettingsActivity)
            }
        }

        override fun onMasterButtonClicked() {
            if (permissionsManager.isDeviceConfigurationBtSpeakerAvailable()) {
                speakerSettingsView!!.setAsMasterMode()
                (viewModel as OperableItemSettingsViewModel).sendSpeakerModeMessage(SpeakerModeMessageResponse.SpeakerMode.MASTER)
            } else {
                ActionUnavailableDialog.Companion.show(this@OperableItemSettingsActivity)
            }
        }
    }

    companion object {
        private val TAG = OperableItemSettingsActivity::class.java.simpleName
    }

}
