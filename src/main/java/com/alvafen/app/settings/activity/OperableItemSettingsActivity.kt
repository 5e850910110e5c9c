package com.alvafen.app.settings.activity

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.lifecycle.Observer
import com.alvafen.R
import com.alvafen.app.AviOnApplication
import com.alvafen.app.AviOnNotificationsCenter
import com.alvafen.app.common.DiagnoseTool
import com.alvafen.app.common.HardwareDescriptorUtils
import com.alvafen.app.common.InfoDialog
import com.alvafen.app.common.OverlayDialog
import com.alvafen.app.common.OverlayDialogHelper
import com.alvafen.app.common.PresetManager
import com.alvafen.app.common.PresetType
import com.alvafen.app.common.PromptDialog
import com.alvafen.app.common.SettingsHeader
import com.alvafen.app.common.ThrottledCommand
import com.alvafen.app.common.UnclaimInterface
import com.alvafen.app.device.details.TrimmingViewModel
import com.alvafen.app.device.schedule.ScheduleRepairLauncher
import com.alvafen.app.group.GroupRepairLauncher
import com.alvafen.app.settings.SensorStatusComponent
import com.alvafen.app.settings.common.GroupStatusSectionComponent
import com.alvafen.app.settings.common.LumenPresetSectionComponent
import com.alvafen.app.settings.common.SpeakerSettingsComponent
import com.alvafen.app.settings.router.Router
import com.alvafen.app.settings.viewmodel.OnDateTimeUpdateEvent
import com.alvafen.app.settings.viewmodel.OperableItemSettingsViewModel
import com.alvafen.app.settings.viewmodel.SettingsViewModel
import com.alvafen.databinding.ActivitySettingsBinding
import com.alvafen.domain.Device
import com.alvafen.domain.Group
import com.alvafen.domain.HardwareDescriptorable
import com.alvafen.domain.Item
import com.alvafen.domain.ItemLocator
import com.alvafen.domain.OperableItem
import com.alvafen.event.Subscriber
import com.alvafen.util.AvionSensorHelper
import java.util.ArrayList
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.Extra

/**
 * Settings screen for a device, group or scene, identified by the locator extra; it shows controls
 * and presets that depend on the item's type and screen features.
 */
@EActivity
open class OperableItemSettingsActivity : ItemSettingsActivity(), UnclaimInterface, DialogInterface.OnClickListener, Subscriber, OnDateTimeUpdateEvent {

    companion object {
        private const val FIRMWARE_UPDATES_DIALOG_TAG = "FIRMWARE_UPDATES_DIALOG_TAG"
        private val TAG = OperableItemSettingsActivity::class.java.simpleName
    }

    @Bean
    lateinit var avionSensorHelper: AvionSensorHelper
    @Extra("com.alvafen.app.device.details.DEVICE")
    protected lateinit var locator: ItemLocator
    @Bean
    lateinit var viewModel: SettingsViewModel
    @Bean
    lateinit var trimmingViewModel: TrimmingViewModel
    @Bean
    lateinit var router: Router
    @Bean
    lateinit var scheduleRepairLauncher: ScheduleRepairLauncher
    @Bean
    lateinit var groupRepairLauncher: GroupRepairLauncher
    @Extra
    var sceneLocator: ItemLocator? = null
    @Bean
    lateinit var diagnoseTool: DiagnoseTool
    @Bean
    lateinit var aviOnNotificationsCenter: AviOnNotificationsCenter
    @Bean
    protected lateinit var overlayDialogHelper: OverlayDialogHelper

    private var overlayDialog: OverlayDialog? = null
    private var infoDialog: InfoDialog? = null
    private var unclaimFailDialog: PromptDialog? = null
    private var progressDialog: ProgressDialog? = null
    private var removingGroup = false
    private var groupRemoved = false
    private var lumenPresetSectionView: LumenPresetSectionComponent? = null
    private lateinit var speakerSettingsView: SpeakerSettingsComponent
    internal var sensorComponent: SensorStatusComponent? = null
    private var groupStatusSectionView: GroupStatusSectionComponent? = null

    private var dataLoaded = false
    private var canShowDialogs = false
    private lateinit var binding: ActivitySettingsBinding
    private var showingInfoView = false
    var deviceDeletedFromCheck = false
    private var presetManager: PresetManager = PresetManager()
    /**
     * Favorite toggles are throttled to one per 1000 ms.
     */
    internal val favoritesThrottler: ThrottledCommand = ThrottledCommand.create(1000L)
    /**
     * Starts at the dimming maximum of 255.
     */
    private var lumenHighDimToRetry = 255
    private val REMOVE_TAG = "com.alvafen.app.group.REMOVE"
    /**
     * Upper bounds: saturation and dimming reach 255, hue reaches 359.
     */
    private val SATURATION_VAL_MAX = 255
    private val DIMMING_VAL_MAX = 255
    private val HUE_VAL_MAX = 359
    private val REMOVE_TIMEOUT = 15000
    /**
     * Uses the same 15000 ms as REMOVE_TIMEOUT.
     */
    private val removeTimeout: ThrottledCommand = ThrottledCommand.create(15000)

    private val groupUpdatedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Every group-updated broadcast reports the item currently held by the view model,
            // whatever group the intent refers to.
            AviOnApplication.getInstance().changesService.itemUpdated(this@OperableItemSettingsActivity.viewModel.item)
        }
    }

    private val onGroupRemovedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts are ignored until groupRemoved is set, so removal handling only reacts to
            // a removal this screen started.
            if (groupRemoved) {
                onGroupRemovedBLE(intent)
            }
        }
    }

    private val changesBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (groupRemoved) {
                onGroupRemoved(intent)
            }
        }
    }

    private fun checkContainPresets(operableItem : OperableItem, screenFeatures: SettingsViewModel.ScreenFeatures) : Boolean{
        val hardwareDescriptorUtils = HardwareDescriptorUtils()
        return if (operableItem.typeTag == Item.Tag.DEVICE){
            // Cast throws ClassCastException if a device item does not implement
            // HardwareDescriptorable.
            hardwareDescriptorUtils.init(operableItem as HardwareDescriptorable)
            this.presetManager.getPresetsForProduct(hardwareDescriptorUtils.product, PresetType.HSLCCT).isNotEmpty()
       } else if (operableItem.typeTag == Item.Tag.GROUP) {
            // true only when every device of the group has HSL/CCT presets
            var isAllGroupDevicesValid = true
            // With no devices the loop does nothing, so an empty group counts as having presets.
            for (device in (operableItem as Group).devices) {
                hardwareDescriptorUtils.init(device as HardwareDescriptorable)
                // Once a device fails, the short-circuiting && skips the preset lookup for the
                // remaining devices, though init() still runs for each.
                isAllGroupDevicesValid =isAllGroupDevicesValid && this.presetManager.getPresetsForProduct(hardwareDescriptorUtils.product, PresetType.HSLCCT).isNotEmpty()
            }
           isAllGroupDevicesValid
        }else{
           // Scenes and any other tag never get the combined HSL/CCT preset section.
           false
        }
    }


    internal fun checkDeviceIssuesClicked() {
        userMessage.showReachingDevice()
        (viewModel as OperableItemSettingsViewModel).checkDeviceIssues().apply {
            val observer = object : Observer<Int> {
                override fun onChanged(result: Int?) {
                    // Detaches itself on the first emitted value, so each tap leaves no observer
                    // behind on the returned LiveData, and the result is not read.
                    this@apply.removeObserver(this)
                }
            }
            observe(this@OperableItemSettingsActivity, observer)
        }
    }

    internal fun checkIfhasChildSensorToRemove(){
        // Only devices with child items remove their child controllers; groups and childless
        // devices are left alone.
        if (this.viewModel.item is Device && (this.viewModel.item as Device).children.isNotEmpty()) {
            avionSensorHelper.removeAvionController(true, (this.viewModel.item as Device).children)
        }
    }

    private fun configureActivity() {
        initViewModels()
        // if it's group every time settingsActivity init we must init data also
        if (viewModel.isGroup() || !dataLoaded) {
            init()
            dataLoaded = true
        }

        viewModel.read()

        // The item is read before binding so the header and buttons below use loaded data.
        viewModel.liveDataItem.apply {
            // Binds the value present right after read(); this does not observe later changes.
            binding.operableitem = this.value
        }

        findViewById<SettingsHeader>(R.id.settingsHeader).apply {
            setSceneMode(viewModel.isSceneMemberMode())
            setDeviceType(viewModel.item.typeTag)
            setItemFavChangeListener(configureActivityItemFavChangeListener(this@OperableItemSettingsActivity))
        }

        findViewById<LinearLayout>(R.id.onOffButtonGroups).apply {
            isEnabled = permissionsManager.isControlAvailable(viewModel.item)
            // Groups and scenes get separate on and off buttons, while other items get the single
            // toggle below; the two visibilities are always opposite.
            visibility = when {
                viewModel.isGroup() || viewModel.isScene() -> View.VISIBLE
                else -> View.GONE
            }
        }

        findViewById<RelativeLayout>(R.id.onOffButton).apply {
            isEnabled = permissionsManager.isControlAvailable(viewModel.item)
            visibility = when {
                viewModel.isGroup() || viewModel.isScene() -> View.GONE
                else -> View.VISIBLE
            }
        }

        findViewById<RelativeLayout>(R.id.onButtonGroups).apply {
            isEnabled = permissionsManager.isControlAvailable(viewModel.item)
        }
        findViewById<RelativeLayout>(R.id.offButtonGroups).apply {
            isEnabled = permissionsManager.isControlAvailable(viewModel.item)
        }
    }

    private fun configurePresetForSection(screenFeatures: ArrayList<SettingsViewModel.ScreenFeatures>, presetViewContainer: LinearLayout, normalPresetViewContainer: LinearLayout) {
        // When both CCT and HUE are supported, they are shown together as one HSLCCT section, and
        // only if presets exist; otherwise neither is shown.
        if (screenFeatures.contains(SettingsViewModel.ScreenFeatures.CCT) &&
                screenFeatures.contains(SettingsViewModel.ScreenFeatures.HUE)
        ) {
            if (this.checkContainPresets(this.viewModel.item,SettingsViewModel.ScreenFeatures.HSLCCT)) {
                presetViewContainer.addView(
                        setupPresetsViewSectionWithDimming(
                                SettingsViewModel.ScreenFeatures.HSLCCT,
                                viewModel.dimmingObservable,
                                viewModel.hueObservable,
                                viewModel.saturationObservable,
                                viewModel.cCTObservable,
                                viewModel.presetObservable
                        )
                )
            }
        } else {
            if (screenFeatures.contains(SettingsViewModel.ScreenFeatures.CCT)) {
                setupPresetsViewSection(SettingsViewModel.ScreenFeatures.CCT, viewModel.cCTObservable).also {
                    // The CCT section is kept only when it ended up visible, while the HUE section
                    // below is always added.
                    if (it.visibility == View.VISIBLE) {
                        presetViewContainer.addView(it)
                    }
                }
            }
            if (screenFeatures.contains(SettingsViewModel.ScreenFeatures.HUE)) {
                setupPresetsViewSection(SettingsViewModel.ScreenFeatures.HUE, viewModel.hueObservable).also {
                    presetViewContainer.addView(it)
                }
            }
        }
        if (screenFeatures.contains(SettingsViewModel.ScreenFeatures.RGB)) {

            val rValueObservableItem = viewModel.rValueObservableItem
            val gValueObservableItem = viewModel.gValueObservableItem
            val bValueObservableItem = viewModel.bValueObservableItem

            presetViewContainer.addView(
                    setupPresetsViewSection(
                            SettingsViewModel.ScreenFeatures.RGB,
                            rValueObservableItem, gValueObservableItem, bValueObservableItem,
                            null,
                            viewModel.presetObservable
                    )
            )
        }

        if (screenFeatures.contains(SettingsViewModel.ScreenFeatures.RGBW)) {

            val rValueObservableItem = viewModel.rValueObservableItem
            val gValueObservableItem = viewModel.gValueObservableItem
            val bValueObservableItem = viewModel.bValueObservableItem
            val wValueObservableItem = viewModel.wValueObservableItem

            presetViewContainer.addView(
                    setupPresetsViewSection(
                            SettingsViewModel.ScreenFeatures.RGBW,
                            rValueObservableItem, gValueObservableItem, bValueObservableItem, wValueObservableItem,
                            viewModel.presetObservable
                    )
            )
        }

        if (screenFeatures.contains(SettingsViewModel.ScreenFeatures.LUMEN) && !viewModel.isSceneMemberMode()) {
            presetViewContainer.addView(setupLumenPresetsViewSection())
            // A null answer from shouldUseLumenPresets() leaves the container enabled.
            presetViewContainer.isEnabled = viewModel.shouldUseLumenPresets() ?: true
        }

        findViewById<LinearLayout>(R.id.presetSettingsContainerTitle).apply {
            visibility = when {
                // Title visibility follows the child count of the normal preset container, hidden
                // when it is empty.
                findViewById<LinearLayout>(R.id.normalPresetViewContainer).childCount < 1 -> View.GONE
                else -> View.VISIBLE
            }
        }
        findViewById<LinearLayout>(R.id.normalPresetViewContainer).apply {
            normalPresetViewContainer.visibility = when {
                childCount < 1 -> View.GONE
                else -> View.VISIBLE
            }
        }
        // Runs last and replaces the lumen-based enabled state set above, so control permission
        // decides the final state.
        presetViewContainer.isEnabled = permissionsManager.isControlAvailable(viewModel.item)

    }

}
