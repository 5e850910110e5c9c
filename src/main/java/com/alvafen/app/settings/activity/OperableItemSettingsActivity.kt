/*
 * Builds and drives the settings screen for one device, group or scene. The view model decides
 * which features apply; setupScreen walks those feature lists, and createElement builds one view
 * per feature and subscribes the matching handler to its LiveData. The handlers pass user changes
 * back to the view model and keep the SettingsHeader in step. onStart registers broadcast
 * receivers and the event bus, then calls configureActivity, which rebuilds the view models and,
 * when needed, clears and refills every container through init. Devices are removed through the
 * unclaim callbacks and their overlay and prompt dialogs. Groups and scenes are removed through a
 * confirmation dialog handled in onClick, and group removal is guarded by a 15-second timeout.
 */
package com.alvafen.app.settings.activity

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alvafen.R
import com.alvafen.app.AviOnApplication
import com.alvafen.app.AviOnNotificationsCenter
import com.alvafen.app.ble.BluetoothLeServiceAction
import com.alvafen.app.ble.BluetoothLeServiceActionParam
import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.ble.response.SpeakerModeMessageResponse
import com.alvafen.app.ble.response.event.ColorChangedEvent
import com.alvafen.app.ble.response.event.ReadDimmingEvent
import com.alvafen.app.changes.ChangesExecutor
import com.alvafen.app.common.ActionUnavailableDialog
import com.alvafen.app.common.CompleteDimming
import com.alvafen.app.common.ConfirmationDialog
import com.alvafen.app.common.CurrentSettingsComponent
import com.alvafen.app.common.DiagnoseTool
import com.alvafen.app.common.FirmwareStatusDialog_
import com.alvafen.app.common.HardwareDescriptorUtils
import com.alvafen.app.common.InfoDialog
import com.alvafen.app.common.InfoDialog_
import com.alvafen.app.common.OverlayDialog
import com.alvafen.app.common.OverlayDialogHelper
import com.alvafen.app.common.OverlayDialog_
import com.alvafen.app.common.PresetManager
import com.alvafen.app.common.PresetType
import com.alvafen.app.common.PromptDialog
import com.alvafen.app.common.SettingsHeader
import com.alvafen.app.common.ThrottledCommand
import com.alvafen.app.common.UnclaimInterface
import com.alvafen.app.common.ViewModel
import com.alvafen.app.device.details.BaseControllersDetailsActivity
import com.alvafen.app.device.details.CompletePresetsView
import com.alvafen.app.device.details.SnifferActivity_
import com.alvafen.app.device.details.TrimmingActivity_
import com.alvafen.app.device.details.TrimmingViewModel
import com.alvafen.app.device.list.CloneConfigurationActivity_
import com.alvafen.app.device.list.CloneConfigurationViewModel
import com.alvafen.app.device.schedule.ScheduleRepairLauncher
import com.alvafen.app.device.test.SendTestMessageActivity_
import com.alvafen.app.group.GroupRepairLauncher
import com.alvafen.app.help.HelpDialog
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.app.ota.OTAHelper
import com.alvafen.app.settings.SensorStatusComponent
import com.alvafen.app.settings.common.CandlelightComponent
import com.alvafen.app.settings.common.GroupStatusSectionComponent
import com.alvafen.app.settings.common.LumenPresetSectionComponent
import com.alvafen.app.settings.common.OperableItemMenuButton
import com.alvafen.app.settings.common.PresetSectionComponent
import com.alvafen.app.settings.common.SpeakerSettingsComponent
import com.alvafen.app.settings.common.TrimSectionComponent
import com.alvafen.app.settings.model.CandlelightViewDataItem
import com.alvafen.app.settings.model.DimmingViewDataItem
import com.alvafen.app.settings.model.GroupAction
import com.alvafen.app.settings.model.ItemViewData
import com.alvafen.app.settings.model.LumenPresetAction
import com.alvafen.app.settings.model.MenuAction
import com.alvafen.app.settings.model.PresetAction
import com.alvafen.app.settings.model.PresetViewDataItem
import com.alvafen.app.settings.model.SceneAction
import com.alvafen.app.settings.model.SpeakerViewDataItem
import com.alvafen.app.settings.model.TrimViewDataItem
import com.alvafen.app.settings.router.Router
import com.alvafen.app.settings.viewmodel.GroupSettingsViewModel
import com.alvafen.app.settings.viewmodel.OnDateTimeUpdateEvent
import com.alvafen.app.settings.viewmodel.OperableItemSettingsViewModel
import com.alvafen.app.settings.viewmodel.SceneSettingsViewModel
import com.alvafen.app.settings.viewmodel.SettingsViewModel
import com.alvafen.app.settings.viewmodel.SettingsViewModel.ScreenFeatures
import com.alvafen.bus.BluetoothManagerEvent
import com.alvafen.bus.ConnectionEvent
import com.alvafen.bus.DiagnoseToolEvent
import com.alvafen.bus.DismissOverlayEvent
import com.alvafen.bus.RefreshInfoEvent
import com.alvafen.bus.RetryEvent
import com.alvafen.bus.SceneEditEvent
import com.alvafen.bus.SceneExecutedEvent
import com.alvafen.bus.SyncInfoEvent
import com.alvafen.bus.UpdatedModelEvent
import com.alvafen.bus.UpdatedOperationEvent
import com.alvafen.databinding.ActivitySettingsBinding
import com.alvafen.domain.Controller
import com.alvafen.domain.Device
import com.alvafen.domain.Group
import com.alvafen.domain.HardwareDescriptorable
import com.alvafen.domain.Item
import com.alvafen.domain.ItemLocator
import com.alvafen.domain.OperableItem
import com.alvafen.domain.User
import com.alvafen.event.Subscriber
import com.alvafen.rest.PushChanges
import com.alvafen.util.AvionSensorHelper
import com.alvafen.util.CustomSeekBar
import com.alvafen.util.DateUtils
import com.alvafen.util.HaloUtils
import com.alvafen.util.ScreenUtils
import com.alvafen.util.showHaloDownloadDialog
import com.alvafen.utilities.NavigationUtils
import com.alvafen.utilities.misc.KeyboardUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.ArrayList
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.Click
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.Extra
import org.androidannotations.annotations.UiThread

@EActivity
open class OperableItemSettingsActivity : ItemSettingsActivity(), UnclaimInterface, DialogInterface.OnClickListener, Subscriber, OnDateTimeUpdateEvent {

    companion object {
        /**
         * Fragment tag for the firmware status dialog opened from the firmware_updates menu item.
         */
        private const val FIRMWARE_UPDATES_DIALOG_TAG = "FIRMWARE_UPDATES_DIALOG_TAG"
        private val TAG = OperableItemSettingsActivity::class.java.simpleName
    }

    @Bean
    lateinit var avionSensorHelper: AvionSensorHelper
    /**
     * Identifies the item shown on this screen; initViewModels passes it, together with
     * sceneLocator, to SettingsViewModel.build.
     */
    @Extra("com.alvafen.app.device.details.DEVICE")
    protected lateinit var locator: ItemLocator
    /**
     * The injected instance is replaced by SettingsViewModel.build on every initViewModels call.
     * Later code casts it to OperableItemSettingsViewModel, GroupSettingsViewModel or
     * SceneSettingsViewModel by item type, so each cast assumes build returned the matching
     * subclass.
     */
    @Bean
    lateinit var viewModel: SettingsViewModel
    /**
     * Also replaced in initViewModels, through TrimmingViewModelFactory. Its state drives the
     * saving, saved and error overlays after a lumen preset is applied.
     */
    @Bean
    lateinit var trimmingViewModel: TrimmingViewModel
    @Bean
    lateinit var router: Router
    @Bean
    lateinit var scheduleRepairLauncher: ScheduleRepairLauncher
    @Bean
    lateinit var groupRepairLauncher: GroupRepairLauncher
    /**
     * Optional second locator passed to SettingsViewModel.build; it stays null when the extra is
     * absent.
     */
    @Extra
    @JvmField
    var sceneLocator: ItemLocator? = null
    @Bean
    lateinit var diagnoseTool: DiagnoseTool
    @Bean
    lateinit var aviOnNotificationsCenter: AviOnNotificationsCenter
    @Bean
    internal lateinit var overlayDialogHelper: OverlayDialogHelper

    /**
     * Set by the two unclaim overlay builders. dismissOverlay closes it first and falls back to
     * overlayDialogHelper only when it is null.
     */
    private var overlayDialog: OverlayDialog? = null
    /**
     * Held so that the date/time callbacks can update the open info dialog; onPause dismisses it
     * and clears the field.
     */
    private var infoDialog: InfoDialog? = null
    private var unclaimFailDialog: PromptDialog? = null
    private var progressDialog: ProgressDialog? = null
    /**
     * Set by remove() only when the confirmation dialog is for a group. onClick reads it to choose
     * between the group path and the scene path, and a negative answer resets it.
     */
    private var removingGroup = false
    /**
     * Set only after the user confirms removing a group. Both removal receivers ignore broadcasts
     * until it is true, so a removal that did not start here does not finish this screen.
     */
    private var groupRemoved = false
    /**
     * Assigned by setupLumenPresetsViewSection. onEvent(BluetoothManagerEvent) checks
     * isInitialized before touching it, because items without the LUMEN feature never build it.
     */
    private lateinit var lumenPresetSectionView: LumenPresetSectionComponent
    /**
     * Assigned only when the SPEAKER feature is created. handleSpeakerChange and
     * handleReachingSpeakerChange use it, and they are reached only through observers registered
     * after this assignment.
     */
    private lateinit var speakerSettingsView: SpeakerSettingsComponent
    /**
     * Kept across rebuilds. setupScreen creates the sensor section only while this is null and
     * otherwise re-binds this component to the new view model's LiveData, which avoids adding a
     * second view.
     */
    internal var sensorComponent: SensorStatusComponent? = null
    private var groupStatusSectionView: GroupStatusSectionComponent? = null

    /**
     * When true, configureActivity skips the full rebuild for non-group items. onPause and
     * ConnectionEvent reset it, so the next configureActivity rebuilds the screen.
     */
    private var dataLoaded = false
    /**
     * True between onResume and onPause and after dismissOverlay; unclaimFail shows its prompt
     * only while it is true.
     */
    private var canShowDialogs = false
    private lateinit var binding: ActivitySettingsBinding
    private var showingInfoView = false
    var deviceDeletedFromCheck = false
    private var presetManager: PresetManager = PresetManager()
    internal val favoritesThrottler: ThrottledCommand = ThrottledCommand.create(1000L)
    /**
     * The high-end dim value of the last lumen preset requested; RetryEvent re-sends it. It starts
     * at 255, the same ceiling as DIMMING_VAL_MAX.
     */
    private var lumenHighDimToRetry = 255
    private val REMOVE_TAG = "com.alvafen.app.group.REMOVE"
    /**
     * Upper bounds handed to CompleteDimming.setMode(max, min). Saturation and dimming sliders run
     * from 0 to 255, and hue runs from 0 to 359.
     */
    private val SATURATION_VAL_MAX = 255
    private val DIMMING_VAL_MAX = 255
    private val HUE_VAL_MAX = 359
    /**
     * Milliseconds the screen waits for confirmation of a group removal before reporting a generic
     * error and finishing.
     */
    private val REMOVE_TIMEOUT = 15000
    /**
     * Posted by removeGroupFromServer. It is cancelled when a DELETE change arrives in
     * onGroupRemoved, and in onStop.
     */
    private val removeTimeout: ThrottledCommand = ThrottledCommand.create(REMOVE_TIMEOUT.toLong())

    /**
     * Registered for ON_GROUP_UPDATED from onStart to onStop. It reports the current item to the
     * changes service whenever the BLE layer signals a group update.
     */
    private val groupUpdatedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            AviOnApplication.getInstance().changesService.itemUpdated(this@OperableItemSettingsActivity.viewModel.item)
        }
    }

    /**
     * Registered for ON_GROUP_REMOVED. The BLE path of onClick waits on this broadcast after
     * calling bleService.removeGroup.
     */
    private val onGroupRemovedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (groupRemoved) {
                onGroupRemovedBLE(intent)
            }
        }
    }

    /**
     * Listens on the local MODEL_UPDATED broadcast. After a confirmed group removal, any such
     * broadcast hides the progress dialog and finishes the screen through onGroupRemoved.
     */
    private val changesBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (groupRemoved) {
                onGroupRemoved(intent)
            }
        }
    }

    /**
     * Decides whether the combined HSL/CCT preset section is shown. A device needs its product to
     * have HSLCCT presets. A group needs every member to have them, so a group of three where one
     * product has none gives false, and an empty group gives true because the loop never runs. Any
     * other tag gives false. The DEVICE branch casts the item to HardwareDescriptorable.
     */
    private fun checkContainPresets(operableItem : OperableItem, screenFeatures: SettingsViewModel.ScreenFeatures) : Boolean{
        // A single utils instance is re-initialised for each device before its product is read.
        val hardwareDescriptorUtils = HardwareDescriptorUtils()
        return if (operableItem.typeTag == Item.Tag.DEVICE){
            hardwareDescriptorUtils.init(operableItem as HardwareDescriptorable)
            this.presetManager.getPresetsForProduct(hardwareDescriptorUtils.product, PresetType.HSLCCT).isNotEmpty()
       } else if (operableItem.typeTag == Item.Tag.GROUP) {
            // true only when every device of the group has HSL/CCT presets
            var isAllGroupDevicesValid = true
            for (device in (operableItem as Group).devices) {
                hardwareDescriptorUtils.init(device as HardwareDescriptorable)
                isAllGroupDevicesValid =isAllGroupDevicesValid && this.presetManager.getPresetsForProduct(hardwareDescriptorUtils.product, PresetType.HSLCCT).isNotEmpty()
            }
           isAllGroupDevicesValid
        }else{
           false
        }
    }


    /**
     * The menu item that calls this is shown only for devices that are not battery powered. The
     * cast requires an OperableItemSettingsViewModel, and the reaching message stays up until the
     * observer shows the result.
     */
    internal fun checkDeviceIssuesClicked() {
        userMessage.showReachingDevice()
        (viewModel as OperableItemSettingsViewModel).checkDeviceIssues().apply {
            // The observer shows the result and detaches itself on the first emitted value.
            observe(this@OperableItemSettingsActivity, CheckDeviceIssuesObserver(this@OperableItemSettingsActivity, this))
        }
    }

    /**
     * Runs after a successful unclaim, so the removed device's child controllers are handed to
     * avionSensorHelper as well. Devices without children and non-device items are skipped.
     */
    internal fun checkIfhasChildSensorToRemove(){
        if (this.viewModel.item is Device && (this.viewModel.item as Device).children.isNotEmpty()) {
            avionSensorHelper.removeAvionController(true, (this.viewModel.item as Device).children)
        }
    }

    /**
     * Runs from onStart and from every ConnectionEvent. initViewModels must come first because
     * every later step reads the rebuilt viewModel. Groups rebuild their sections on each call;
     * other items rebuild only when dataLoaded is false.
     */
    private fun configureActivity() {
        initViewModels()
        // if it's group every time settingsActivity init we must init data also
        if (viewModel.isGroup() || !dataLoaded) {
            init()
            dataLoaded = true
        }

        viewModel.read()

        // The binding receives the item's current value once here; later values arrive through
        // handleOperableItem.
        viewModel.liveDataItem.apply {
            binding.operableitem = this.value
        }

        // The header's favourite toggle is wired to a listener that receives this activity.
        findViewById<SettingsHeader>(R.id.settingsHeader).apply {
            setSceneMode(viewModel.isSceneMemberMode)
            setDeviceType(viewModel.item.typeTag)
            setItemFavChangeListener(FavoriteCheckedListener(this@OperableItemSettingsActivity))
        }

        // Groups and scenes get the separate on and off buttons, and devices get the single toggle
        // below. The two visibility rules are exact opposites, so exactly one control shows.
        findViewById<LinearLayout>(R.id.onOffButtonGroups).apply {
            isEnabled = permissionsManager.isControlAvailable(viewModel.item)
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

        // The on and off buttons are also disabled without control permission; powerOn and
        // powerOff check permissions again on click.
        findViewById<RelativeLayout>(R.id.onButtonGroups).apply {
            isEnabled = permissionsManager.isControlAvailable(viewModel.item)
        }
        findViewById<RelativeLayout>(R.id.offButtonGroups).apply {
            isEnabled = permissionsManager.isControlAvailable(viewModel.item)
        }
    }

    /**
     * Fills presetViewContainer with preset sections for the given features. Having both CCT and
     * HUE yields one combined HSLCCT section with dimming, and only if checkContainPresets passes.
     * Otherwise CCT and HUE each get their own section. RGB, RGBW and LUMEN each add one more
     * section.
     */
    private fun configurePresetForSection(screenFeatures: ArrayList<SettingsViewModel.ScreenFeatures>, presetViewContainer: LinearLayout, normalPresetViewContainer: LinearLayout) {
        if (screenFeatures.contains(SettingsViewModel.ScreenFeatures.CCT) &&
                screenFeatures.contains(SettingsViewModel.ScreenFeatures.HUE)
        ) {
            if (this.checkContainPresets(this.viewModel.item,SettingsViewModel.ScreenFeatures.HSLCCT)) {
                // Arguments are matched by position. The parameters named rValue, wValue, hue and
                // saturation receive dimming, hue, saturation and CCT, in that order.
                presetViewContainer.addView(
                        setupPresetsViewSectionWithDimming(
                                SettingsViewModel.ScreenFeatures.HSLCCT,
                                viewModel.dimmingObservable,
                                viewModel.hueObservable,
                                viewModel.saturationObservable,
                                viewModel.CCTObservable,
                                viewModel.presetObservable
                        )
                )
            }
        } else {
            if (screenFeatures.contains(SettingsViewModel.ScreenFeatures.CCT)) {
                // The CCT section is added only when visible; setupPresetsViewSection hides it
                // when it has no configured presets. The HUE section below is added
                // unconditionally.
                setupPresetsViewSection(SettingsViewModel.ScreenFeatures.CCT, viewModel.CCTObservable).also {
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

            // The four channels go positionally into rValue, wValue, hue and saturation. RGB
            // passes null in the fourth slot because it has no white channel.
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

        // Scene member mode gets no lumen presets. The isEnabled written here is later overwritten
        // by the control-permission check at the end of this method.
        if (screenFeatures.contains(SettingsViewModel.ScreenFeatures.LUMEN) && !viewModel.isSceneMemberMode) {
            presetViewContainer.addView(setupLumenPresetsViewSection())
            presetViewContainer.isEnabled = viewModel.shouldUseLumenPresets() ?: true
        }

        // The title's visibility follows the child count of R.id.normalPresetViewContainer,
        // whichever container was passed in.
        findViewById<LinearLayout>(R.id.presetSettingsContainerTitle).apply {
            visibility = when {
                findViewById<LinearLayout>(R.id.normalPresetViewContainer).childCount < 1 -> View.GONE
                else -> View.VISIBLE
            }
        }
        // The child count read here belongs to R.id.normalPresetViewContainer, while the
        // visibility is set on the container passed in as normalPresetViewContainer.
        findViewById<LinearLayout>(R.id.normalPresetViewContainer).apply {
            normalPresetViewContainer.visibility = when {
                childCount < 1 -> View.GONE
                else -> View.VISIBLE
            }
        }
        presetViewContainer.isEnabled = permissionsManager.isControlAvailable(viewModel.item)

    }

	/**
	 * Create a specific view for each feature available
	 *
	 * @param feature Screen feature to create
	 *
	 * @return View, or null when the feature has no view
	 */
	private fun createElement(feature: SettingsViewModel.ScreenFeatures): View? {
		// Each slider case first subscribes its handler to the view model's LiveData and then
		// builds a CompleteDimming bound to the same LiveData, so each call adds one more
		// observer. Menu-button cases forward their MenuAction to the router. Features without a
		// case return null, and every caller skips null.
		return when (feature) {

			// Dimming slider from 0 to DIMMING_VAL_MAX (255); user moves reach handleDimmingChange
			// through observeDimming.
			SettingsViewModel.ScreenFeatures.DIM -> {
				observeDimming()
				CompleteDimming(this,
								CustomSeekBar.DIM_MODE.MODE_DIM,
								permissionsManager.isControlAvailable(viewModel.item)).setMode(DIMMING_VAL_MAX, 0).observe(viewModel.dimmingObservable).build()
			}

			SettingsViewModel.ScreenFeatures.CANDLELIGHT -> {
				observeCandlelight()
				CandlelightComponent(this).observe(viewModel.candlelightObservable)
			}

			// Besides the slider observer, the trim section's menu action opens TrimmingActivity
			// for the high trim.
			SettingsViewModel.ScreenFeatures.TRIM -> {
				observeTrim()
				TrimSectionComponent(this).build(viewModel.item).also {
					it.observe(viewModel.trimObservable)
					it.menuAction.observe(this) { goToTrimConfig() }
				}
			}

			SettingsViewModel.ScreenFeatures.CCT -> {
				observeCCT()

				// Picks the CCT slider mode. A HardwareDescriptorable item whose descriptor
				// reports has2ChannelCCT() gets MODE_CCT_2_CH; every other item gets MODE_CCT. The
				// range comes from the view model's whiteMin and whiteMax rather than a constant.
				val dimMode = if (viewModel.item.isHardwareDescriptorable()) {
					if ((viewModel.item as HardwareDescriptorable).hardwareDescriptor.has2ChannelCCT()) {
						CustomSeekBar.DIM_MODE.MODE_CCT_2_CH
					} else {
						CustomSeekBar.DIM_MODE.MODE_CCT
					}
				} else {
					CustomSeekBar.DIM_MODE.MODE_CCT
				}

				CompleteDimming(this, dimMode,
								permissionsManager.isControlAvailable(viewModel.item)).setMode(viewModel.whiteMax, viewModel.whiteMin).observe(viewModel.CCTObservable).observeColorMode(
					viewModel.currentColorModeObservable).build()
			}

			// The R, G and B sliders follow currentColorModeObservable, while the W slider below
			// does not; all four run from 0 to 255.
			SettingsViewModel.ScreenFeatures.R -> {
				observeRValue()
				CompleteDimming(this, CustomSeekBar.DIM_MODE.MODE_R_VALUE, permissionsManager.isControlAvailable(
					viewModel.item)).setMode(DIMMING_VAL_MAX, 0).observe(viewModel.rValueObservableItem).observeColorMode(viewModel.currentColorModeObservable).build()
			}

			SettingsViewModel.ScreenFeatures.G -> {
				observeGValue()
				CompleteDimming(this, CustomSeekBar.DIM_MODE.MODE_G_VALUE, permissionsManager.isControlAvailable(
					viewModel.item)).setMode(DIMMING_VAL_MAX, 0).observe(viewModel.gValueObservableItem).observeColorMode(viewModel.currentColorModeObservable).build()
			}

			SettingsViewModel.ScreenFeatures.B -> {
				observeBValue()
				CompleteDimming(this, CustomSeekBar.DIM_MODE.MODE_B_VALUE, permissionsManager.isControlAvailable(
					viewModel.item)).setMode(DIMMING_VAL_MAX, 0).observe(viewModel.bValueObservableItem).observeColorMode(viewModel.currentColorModeObservable).build()
			}

			SettingsViewModel.ScreenFeatures.W -> {
				observeWValue()
				CompleteDimming(this, CustomSeekBar.DIM_MODE.MODE_W_VALUE, permissionsManager.isControlAvailable(
					viewModel.item)).setMode(DIMMING_VAL_MAX, 0).observe(viewModel.wValueObservableItem).build()
			}

			SettingsViewModel.ScreenFeatures.SATURATION -> {
				observeSaturation()
				CompleteDimming(this,
								CustomSeekBar.DIM_MODE.MODE_SATURATION,
								permissionsManager.isControlAvailable(viewModel.item)).setMode(SATURATION_VAL_MAX, 0).observe(viewModel.saturationObservable).build()
			}

			SettingsViewModel.ScreenFeatures.HUE -> {
				observeHue()
				CompleteDimming(this,
								CustomSeekBar.DIM_MODE.MODE_HUE,
								permissionsManager.isControlAvailable(viewModel.item)).setMode(HUE_VAL_MAX, 0).observe(viewModel.hueObservable).build()
			}

			// Each menu-button case routes its action through handleMenuAction to the router. The
			// !! throws if the button ever emits null.
			SettingsViewModel.ScreenFeatures.GROUPS -> {
				OperableItemMenuButton(this).setType(SettingsViewModel.ScreenFeatures.GROUPS).also {
					it.menuAction.observe(this) { handleMenuAction(it!!) }
				}
			}

			SettingsViewModel.ScreenFeatures.GROUPS_MEMBERS -> {
				OperableItemMenuButton(this).setType(SettingsViewModel.ScreenFeatures.GROUPS_MEMBERS).also {
					it.menuAction.observe(this) { handleMenuAction(it!!) }
				}
			}

			SettingsViewModel.ScreenFeatures.SCENES -> {
				OperableItemMenuButton(this).setType(SettingsViewModel.ScreenFeatures.SCENES).also {
					it.menuAction.observe(this) { handleMenuAction(it!!) }
				}
			}

			SettingsViewModel.ScreenFeatures.SCHEDULES -> {
				OperableItemMenuButton(this).setType(SettingsViewModel.ScreenFeatures.SCHEDULES).also {
					it.menuAction.observe(this) { handleMenuAction(it!!) }
				}
			}

			SettingsViewModel.ScreenFeatures.COUNTDOWN -> {
				OperableItemMenuButton(this).setType(SettingsViewModel.ScreenFeatures.COUNTDOWN).also {
					it.menuAction.observe(this) { handleMenuAction(it!!) }
				}
			}

			SettingsViewModel.ScreenFeatures.SCENE_MEMBER -> {
				OperableItemMenuButton(this).setType(SettingsViewModel.ScreenFeatures.SCENE_MEMBER).also {
					it.menuAction.observe(this) { handleMenuAction(it!!) }
				}
			}

			SettingsViewModel.ScreenFeatures.SCENE_TRANSITION -> {
				OperableItemMenuButton(this).setType(SettingsViewModel.ScreenFeatures.SCENE_TRANSITION).also {
					it.menuAction.observe(this) { handleMenuAction(it!!) }
				}
			}

			// Nothing happens when no Halo package name exists for the item. If the app is
			// installed it is launched; otherwise a download dialog is built from the product's
			// external link. A failed launch or a missing link is recorded in Crashlytics and
			// shown as a toast.
			SettingsViewModel.ScreenFeatures.HALO_VIEW_APP_SUPPORT -> {
				OperableItemMenuButton(this).setType(SettingsViewModel.ScreenFeatures.HALO_VIEW_APP_SUPPORT, viewModel.haloAppName).also { menuButton ->
					menuButton.menuAction.observe(this) {
						val haloPackageName = HaloUtils.getHaloPackageName(viewModel.item)
						if (haloPackageName != null) {
							if (HaloUtils.hasHaloApp(haloPackageName, packageManager)) {
								// Any exception from resolving or starting the launch intent lands
								// in the catch below.
								try {
									startActivity(packageManager.getLaunchIntentForPackage(
											haloPackageName))
								} catch (e: Exception) {
									FirebaseCrashlytics.getInstance().recordException(
											InterruptedException("error_starting_halo_app" + e.message))

									Toast.makeText(this,
												   this.getString(R.string.halo_view_error_open_message),
												   Toast.LENGTH_SHORT).show()
								}
							} else {
								val utils = HardwareDescriptorUtils()
								utils.init(viewModel.item as HardwareDescriptorable)
								utils.product?.externalLink?.let { externalLink ->
									showHaloDownloadDialog(haloPackageName,
														   externalLink.name)
									// Leaves the observer lambda so that the missing-link report
									// below runs only when the product has no external link.
									return@observe
								}

								FirebaseCrashlytics.getInstance().recordException(
										InterruptedException("external_link_error"))

								Toast.makeText(this,
											   this.getString(R.string.halo_view_error_open_message),
											   Toast.LENGTH_SHORT).show()
							}
						}
					}
				}
			}

			SettingsViewModel.ScreenFeatures.SPEAKER -> {
				// The component is stored before observeSpeaker runs, because the speaker handlers
				// call into speakerSettingsView.
				speakerSettingsView = SpeakerSettingsComponent(this).observe(viewModel.speakerObservableItem)
				speakerSettingsView.callback = SpeakerSettingsCallback()
				observeSpeaker()
				speakerSettingsView
			}

			SettingsViewModel.ScreenFeatures.CONNECTED_HARDWARE -> {
				Log.d(TAG, "createElement: ${viewModel.item.aviId}")
				// Stored in the field so setupScreen can re-bind this component on a later rebuild
				// instead of creating another.
				sensorComponent = SensorStatusComponent(this).observe(viewModel.sensorStatusDataItem)
				val component = sensorComponent!!

				// The component starts with the BLE service's current mesh state.
				sensorComponent?.setMeshActive(bleService.isMeshActive)

				observeSensor()

				sensorComponent?.thirdPartyToggleListener = WiredSensorToggleListener(this)

				component
			}

			else -> null
		}
	}

	/**
	 * Maps a screen feature to the presets view's colour mode. CCT maps to WHITE, and every
	 * feature without its own case falls back to COLOR; DIM, for example, gives COLOR.
	 */
	private fun featureToColorMode(feature: SettingsViewModel.ScreenFeatures): CompletePresetsView.COLOR_MODE {
		return when (feature) {
			SettingsViewModel.ScreenFeatures.CCT   -> CompletePresetsView.COLOR_MODE.WHITE
			SettingsViewModel.ScreenFeatures.COLOR -> CompletePresetsView.COLOR_MODE.COLOR
			SettingsViewModel.ScreenFeatures.HUE   -> CompletePresetsView.COLOR_MODE.HUE
			SettingsViewModel.ScreenFeatures.HSLCCT -> CompletePresetsView.COLOR_MODE.HSLCCT
			SettingsViewModel.ScreenFeatures.RGB   -> CompletePresetsView.COLOR_MODE.RGB
			SettingsViewModel.ScreenFeatures.RGBW  -> CompletePresetsView.COLOR_MODE.RGBW
			else                                   -> CompletePresetsView.COLOR_MODE.COLOR
		}
	}

    private fun observeCandlelight() {
        viewModel.candlelightObservable.observe(this, Observer<CandlelightViewDataItem> {
            it?.let {
                handleCandlelightChange(it)
            }
        })
    }

    /**
     * Pushes the current dimming value to the header before observing, so the header is right even
     * before the LiveData next emits.
     */
    private fun observeDimming() {
        var viewDataItem = viewModel.dimmingObservable.value
        if (viewDataItem != null) {
            findViewById<SettingsHeader>(R.id.settingsHeader)?.setDimming(
                viewDataItem.dimming,
                viewModel.item.hasMixedDim()
            )
        }
        viewModel.dimmingObservable.observe(this, Observer<DimmingViewDataItem> {
            it?.let {
                handleDimmingChange(it)
            }
        })
    }

    private fun observeCCT() {
        viewModel.CCTObservable.observe(this, Observer<DimmingViewDataItem> {
            it?.let {
                handleCCTChange(it)
            }
        })
    }

    private fun observeBValue() {
        viewModel.bValueObservableItem.observe(this, Observer<DimmingViewDataItem> {
            it?.let {
                handleBValueChange(it)
            }
        })
    }

    private fun observeGValue() {
        viewModel.gValueObservableItem.observe(this, Observer<DimmingViewDataItem> {
            it?.let {
                handleGValueChange(it)
            }
        })
    }

    /**
     * Updates the header only for the item shown on this screen, matched by aviId. Scenes always
     * show as on at full dimming (255). Other items update on/off and dimming only when the values
     * agree: dimming 128 while on is applied, dimming 0 while off is applied, and dimming 128
     * while off is skipped.
     */
    private fun handleOperableItem(viewDataItem: ItemViewData?) {
        viewDataItem?.let {
            if (it.aviId == viewModel.item.aviId) {
                binding.operableitem = viewDataItem
                findViewById<SettingsHeader>(R.id.settingsHeader)?.setItemTitle(it.itemName)
                findViewById<SettingsHeader>(R.id.settingsHeader)?.setItemFavChecked(it.isFavorite)
                findViewById<SettingsHeader>(R.id.settingsHeader)?.setItemImageDate(it.itemPictureLastUpdate)
                findViewById<SettingsHeader>(R.id.settingsHeader)?.setItemImage(it.itemPicture)

                // Scenes should be considered as On
                if (viewModel.item.typeTag == Item.Tag.SCENE) {
                    findViewById<SettingsHeader>(R.id.settingsHeader)?.setItemLabelTagText(viewModel.item.typeTag.toString())
                    findViewById<SettingsHeader>(R.id.settingsHeader)?.setIsOn(
                        true,
                        viewModel.item.supportDim(),
                        viewModel.item.hasMixedDim()
                    )
                    findViewById<SettingsHeader>(R.id.settingsHeader)?.setDimming(
                        DIMMING_VAL_MAX,
                        viewModel.item.hasMixedDim()
                    )
                } else if((it.dimming > 0 || viewModel.isScene()) && it.powerOnOff || (it.dimming == 0 && !it.powerOnOff)) {
                    findViewById<SettingsHeader>(R.id.settingsHeader)?.setIsOn(
                        it.powerOnOff,
                        viewModel.item.supportDim(),
                        viewModel.item.hasMixedDim()
                    )
                    findViewById<SettingsHeader>(R.id.settingsHeader)?.setDimming(
                        it.dimming,
                        viewModel.item.hasMixedDim()
                    )
                }
            }
        }
    }

    /**
     * Uses the same agreement rule as handleOperableItem, except that a user-made change always
     * passes. For example, a user dragging the slider to 0 while still on updates the header to 0.
     * Passing changes also go to viewModel.onDimmingChange and set the single toggle's selected
     * state.
     */
    private fun handleDimmingChange(viewDataItem: DimmingViewDataItem?) {
            viewDataItem?.let{
                if((it.dimming > 0 && it.powerOnOff) || (it.dimming == 0 && !it.powerOnOff) || it.fromUser) {
                    findViewById<SettingsHeader>(R.id.settingsHeader)?.setDimming(
                        it.dimming,
                        viewModel.item.hasMixedDim()
                    )
                    findViewById<SettingsHeader>(R.id.settingsHeader)?.setIsOn(
                        it.powerOnOff,
                        viewModel.item.supportDim(),
                        viewModel.item.hasMixedDim()
                    )
                    viewModel.onDimmingChange(it.dimming, it.fromUser)
                    findViewById<RelativeLayout>(R.id.onOffButton).isSelected = it.powerOnOff
                }
            }
    }

    private fun handleCandlelightChange(viewDataItem: CandlelightViewDataItem?) {
            viewDataItem?.let {
                viewModel.onCandlelightStatusChange(it.isActive, it.fromUser)
            }
    }

    private fun handleSaturationChange(viewDataItem: DimmingViewDataItem?) {
            viewDataItem?.let{
                viewModel.onSaturationChange(it.dimming, it.fromUser)
            }
    }

    private fun handleHueChange(viewDataItem: DimmingViewDataItem?) {
        viewDataItem?.let{
            viewModel.onHueChange(it.dimming, it.fromUser)
        }
    }

    private fun handleCCTChange(viewDataItem: DimmingViewDataItem?) {
            viewDataItem?.let{
                viewModel.onCCTChange(it.dimming,it.fromUser)
            }
    }

    /**
     * The R, G and B handlers pass only fromUser and false; the channel value itself is not passed
     * to onAnyRGBWValuesChange.
     */
    private fun handleRValueChange(viewDataItem: DimmingViewDataItem?) {
        viewDataItem?.let {
            viewModel.onAnyRGBWValuesChange(it.fromUser, false)
        }
    }

    private fun handleGValueChange(viewDataItem: DimmingViewDataItem?) {
            viewDataItem?.let {
                viewModel.onAnyRGBWValuesChange(it.fromUser, false)
            }
    }

    private fun handleBValueChange(viewDataItem: DimmingViewDataItem?) {
            viewDataItem?.let {
                viewModel.onAnyRGBWValuesChange(it.fromUser, false)
            }
    }

    /**
     * The white handler differs from the other three channels only in passing true as the second
     * argument.
     */
    private fun handleWValueChange(viewDataItem: DimmingViewDataItem?) {
            viewDataItem?.let {
                viewModel.onAnyRGBWValuesChange(it.fromUser, true)
            }
    }

    /**
     * The three operation codes branch as follows. Code 1 applies the reported mode when the
     * speaker is reachable, or shows a cannot-read message. Code 2 shows a pairing message when
     * reachable and the mesh is active, or an out-of-reach message. Code 3 applies the mode, or
     * deselects it when none came, and sets the message from reachability. Any other code is
     * ignored.
     */
    private fun handleSpeakerChange(viewDataItem: SpeakerViewDataItem?) {
            viewDataItem?.let<SpeakerViewDataItem, Unit> {
                when (it.operation) {
                    1 -> {
                        if (it.reachable) {
                            userMessage.dismiss()
                            it.mode?.let { mode ->
                                (viewModel as OperableItemSettingsViewModel).onSpeakerSettingsChange(
                                    mode,
                                    it.validChange
                                )
                            }
                        } else {
                            userMessage.showCannotReadSpeakerStatus()
                        }
                    }
                    2 -> {
                        if (it.reachable) {
                            if (getBLEService().isMeshActive()) { // the message is only shown while the mesh is active
                                userMessage.showBluetoothPairing()
                            }
                        } else {
                            userMessage.showSpeakerOutOfReach()
                        }
                    }
                    3 -> {
                        val mode = it.mode
                        if (mode != null) {
                            (viewModel as OperableItemSettingsViewModel).onSpeakerSettingsChange(
                                mode,
                                it.validChange
                            )
                        } else {
                            speakerSettingsView.deselectMode()
                        }

                        if (!it.reachable) {
                            userMessage.showSpeakerOutOfReach()
                        } else {
                            userMessage.dismiss()
                        }
                    }
                }
            }
    }

    /**
     * The component's waiting state follows the flag both ways, but the reaching message is only
     * shown here and never dismissed here.
     */
    private fun handleReachingSpeakerChange(reachingSpeaker: Boolean) {
        if(reachingSpeaker) {
            userMessage.showReachingSpeaker()
        }
        speakerSettingsView.waitingForModeFromDevice(reachingSpeaker)
    }

    private fun handleTrimChange(viewDataItem: TrimViewDataItem?) {
        viewDataItem?.let {
            viewModel.onTrimChange(it.highEndTrim, it.fromUser)
        }
    }

    /**
     * Any GroupAction emission starts removal from the server with the timeout; the action's
     * content is not read.
     */
    private fun handleGroupAction(viewDataItem: GroupAction) {
        removeGroupFromServer()
    }

    /**
     * Any SceneAction emission hides the saving overlay and finishes the screen through
     * sceneRemoved.
     */
    private fun handleSceneAction(viewDataItem: SceneAction) {
        sceneRemoved()
    }

    private fun handleMenuAction(viewDataItem: MenuAction) {
        onOperableItemFunctionSelected(viewDataItem.actionType)
    }

    /**
     * Applying a lumen preset needs the mesh; without it only the unavailable dialog is shown. The
     * value is remembered so that a RetryEvent can send it again.
     */
    private fun handleLumenPresetAction(action: LumenPresetAction) {
        val bleService = getBLEService()
        if (bleService.isMeshActive()) {
            lumenHighDimToRetry = action.highDim
            updateLumenPreset(action.highDim)
        } else {
            ActionUnavailableDialog.show(this)
        }
    }

    private fun handlePresetAction(action: PresetAction?, fromUser: Boolean) {
        action?.let {
            viewModel.onPresetSelected(it.color, it.mode, fromUser)
        }
    }

    private fun handlePresetSelection(preset: PresetViewDataItem?) {
        preset?.let {
            viewModel.onPresetSelected(it.preset, it.mode, true)
        }
    }

    /**
     * The !! throws on a null state. Saving takes priority over error, and error over saved.
     * Saving shows the generic dialog when none is up, or converts the open one; error and saved
     * only convert the dialog that is already open.
     */
    private fun handleTrimmingState(modelState: ViewModel.ModelState?) {
        val savingDialogShown = modelState!!.isSavingDialogShown
        if (savingDialogShown) {
            if (!overlayDialogHelper.isShowingDialog()) {
                overlayDialogHelper.showGenericSavingDialog(supportFragmentManager)
            } else {
                overlayDialogHelper.updateToGenericSavingDialog()
            }
        } else if (modelState.isErrorDialogShown) {
            overlayDialogHelper.updateToGenericSaveErrorDialog()
        } else if (modelState.isSavedDialogShown) {
            overlayDialogHelper.updateToGenericSavedDialog()
        }
    }

    /**
     * Called from configureActivity and again from resetScreen, so both view models are rebuilt
     * and their observers registered anew on each pass. initUnclaim(this) makes this activity the
     * target of the unclaim callbacks.
     */
    private fun initViewModels() {
        viewModel = SettingsViewModel.build(this, locator, sceneLocator)
        viewModel.initUnclaim(this)

        trimmingViewModel =
            TrimmingViewModel.TrimmingViewModelFactory().create(TrimmingViewModel::class.java)
        trimmingViewModel.state
            .observe(this, Observer { modelState -> handleTrimmingState(modelState) })

        observeOperableItemHeader()
    }

    private fun launchSendTestMessage() {
        SendTestMessageActivity_
            .intent(this)
            .deviceId(viewModel.item.aviId)
            .start()
    }

    /**
     * Removal permission depends on the item type: claiming rights for devices, group creation for
     * groups, and scene creation for everything else.
     */
    private fun isRemoveEnabled(): Boolean {
        return when {
            viewModel.isDevice() -> permissionsManager.isClaimingAvailable((viewModel.item as Device))
            viewModel.isGroup() -> permissionsManager.isGroupCreateAvailable()
            else -> permissionsManager.isScenesCreateAvailable()
        }
    }

    /**
     * Opens the trimming screen for the high trim, because lowTrimConfiguration is false.
     */
    private fun goToTrimConfig() {
        TrimmingActivity_
            .intent(this)
            .controllerLocator(viewModel.item.locator)
            .deviceId(viewModel.item.aviId)
            .lowTrimConfiguration(false)
            .start()
    }

    private fun groupMembersRemoved() {
        overlayDialogHelper.hideGenericDialogImmediate()
    }

    private fun forceOTA() {
        getBLEService().ota(viewModel.item.aviId)
    }

    /**
     * Opens the controller details screen for each controller the sensor component emits; null
     * emissions are ignored.
     */
    private fun observeSensor() {
        sensorComponent?.sensorAction?.observe(
            this,
            Observer { controller ->
                if (controller != null) {
                    BaseControllersDetailsActivity.startControllersDetails(this@OperableItemSettingsActivity, controller)
                }
            })
    }

    /**
     * The safe call skips header observation when the view model has no operableItem LiveData.
     */
    private fun observeOperableItemHeader() {
        viewModel.operableItem?.observe(
            this,
            Observer { itemViewData -> this.handleOperableItem(itemViewData) })
    }

    private fun observeRValue() {
        viewModel.rValueObservableItem.observe(
            this,
            Observer { rValueViewDataItem -> this.handleRValueChange(rValueViewDataItem) })
    }

    private fun observeWValue() {
        viewModel.wValueObservableItem.observe(
            this,
            Observer { wValueViewDataItem -> this.handleWValueChange(wValueViewDataItem) })
    }

    private fun observeHue() {
        viewModel.hueObservable.observe(
            this,
            Observer { hueViewDataItem -> this.handleHueChange(hueViewDataItem) })
    }

    private fun observeSaturation() {
        viewModel.saturationObservable.observe(
            this,
            Observer { saturationViewDataItem -> this.handleSaturationChange(saturationViewDataItem) })
    }

    private fun observeTrim() {
        viewModel.trimObservable.observe(
            this,
            Observer { trimViewDataItem -> this.handleTrimChange(trimViewDataItem) })
    }

    private fun observeSpeaker() {
        viewModel.speakerObservableItem.observe(
            this,
            Observer { speakerViewDataItem -> this.handleSpeakerChange(speakerViewDataItem) })
        if (viewModel is OperableItemSettingsViewModel) {
            val operableItemSettingsViewModel = viewModel as OperableItemSettingsViewModel
            operableItemSettingsViewModel.reachingSpeaker.observe(
                this,
                Observer<Boolean> { this.handleReachingSpeakerChange(it) })
        }
    }

    private fun observePreset() {
        viewModel.presetObservable.observe(
            this,
            Observer { presetViewDataItem -> this.handlePresetSelection(presetViewDataItem) })
    }

    /**
     * Requires the CHANGE_ACTION extra, because the non-null cast throws without it. Only a DELETE
     * action cancels the timeout, but every call hides the progress dialog and finishes the
     * screen.
     */
    private fun onGroupRemoved(extras: Intent) {
        val action = extras.getSerializableExtra(ChangesExecutor.CHANGE_ACTION) as PushChanges.ChangesAction
        if (action == PushChanges.ChangesAction.DELETE) {
            removeTimeout.cancel()
        }
        publishProgress(false)
        finish()
    }

    /**
     * Reads GROUP_ID with 0 as the default, so an intent without it does not match a real item id
     * and is ignored.
     */
    private fun onGroupRemovedBLE(extras: Intent) {
        val groupId = extras.getLongExtra(BluetoothLeServiceActionParam.GROUP_ID, 0)
        // Only react to the removal of the group shown on this screen
        if (groupId != viewModel.item.aviId) return
        (viewModel as GroupSettingsViewModel).removeGroup(true)

    }

    /**
     * Requires a GroupSettingsViewModel. If nothing cancels removeTimeout within 15000 ms,
     * removeGroupTimeoutError shows a generic error and finishes.
     */
    private fun removeGroupFromServer() {
        (viewModel as GroupSettingsViewModel).removeGroupFromServer()
        // Reports an error if the removal is not confirmed in time
        removeTimeout.post(Runnable { this.removeGroupTimeoutError() })
    }

    private fun removeGroupTimeoutError() {
        publishProgress(false)
        Toast.makeText(this, R.string.generic_error, Toast.LENGTH_SHORT).show()
        finish()
    }

    private fun onOperableItemFunctionSelected(screenFeature: SettingsViewModel.ScreenFeatures) {
        router.startOperableItemFunctionFor(screenFeature, viewModel.item)
    }

    /**
     * Rebuilds the view models, then empties every section container so that setupScreen can
     * refill them without duplicates. The group container is emptied only for groups.
     * connectedSensorContainer is left as it is, which matches setupScreen reusing
     * sensorComponent.
     */
    private fun resetScreen() {
        initViewModels()
        findViewById<LinearLayout>(R.id.mainSettingContainer).removeAllViews()
        findViewById<LinearLayout>(R.id.generalSettingsContainer).removeAllViews()
        findViewById<LinearLayout>(R.id.uncommonSettingsContainer).removeAllViews()
        findViewById<LinearLayout>(R.id.otherSettingsContainer).removeAllViews()
        findViewById<LinearLayout>(R.id.advancedSettingsContainer).removeAllViews()
        findViewById<LinearLayout>(R.id.normalPresetViewContainer).removeAllViews()
        findViewById<LinearLayout>(R.id.uncommonPresetViewContainer).removeAllViews()
        if (viewModel.isScene()) {
            (viewModel as SceneSettingsViewModel).getSceneAction().removeObservers(this)
        }
        if (viewModel.isGroup()) {
            findViewById<LinearLayout>(R.id.groupSettingsContainer).removeAllViews()
            (viewModel as GroupSettingsViewModel).groupAction.removeObservers(this)
        }
    }

    /**
     * The group status section follows the same dimming LiveData as the main dimming slider.
     * onEvent(BluetoothManagerEvent) later toggles its visibility by RAB reachability.
     */
    private fun setupGroupStatus(): View? {
        groupStatusSectionView = GroupStatusSectionComponent(this).build(
            viewModel.item,
            permissionsManager.isGroupControlAvailable
        )
        groupStatusSectionView?.observe(viewModel.dimmingObservable)

        return groupStatusSectionView
    }

    /**
     * The lumen section is enabled only while the mesh is active at build time;
     * BluetoothManagerEvent updates this afterwards.
     */
    private fun setupLumenPresetsViewSection(): LumenPresetSectionComponent {
        lumenPresetSectionView = LumenPresetSectionComponent(this)
        lumenPresetSectionView.build(viewModel.itemForLumenPresets, viewModel.getLumenPresets())
        lumenPresetSectionView
            .menuAction.observe(
            this,
            Observer<LumenPresetAction> { this.handleLumenPresetAction(it!!) })
        lumenPresetSectionView.setEnabled(getBLEService().isMeshActive())
        return lumenPresetSectionView
    }

    /**
     * The RGB and RGBW callers pass their channels positionally into rValue, wValue, hue and
     * saturation, with saturation nullable for the missing white channel. Every preset action is
     * forwarded as a user change.
     */
    private fun setupPresetsViewSection(
        features: SettingsViewModel.ScreenFeatures,
        rValue: MutableLiveData<DimmingViewDataItem>,
        wValue: MutableLiveData<DimmingViewDataItem>,
        hue: MutableLiveData<DimmingViewDataItem>,
        saturation: MutableLiveData<DimmingViewDataItem>?,
        preset: MutableLiveData<PresetViewDataItem>
    ): PresetSectionComponent {
        val presetSection = PresetSectionComponent(this)
        presetSection.build(
            viewModel.item,
            this.featureToColorMode(features),
            rValue,
            wValue,
            hue,
            saturation,
            preset
        )
        presetSection.menuAction.observe(this, Observer<PresetAction> { this.handlePresetAction(it!!, true) })
        presetSection.setEnabled(permissionsManager.isControlAvailable(viewModel.item))
        return presetSection
    }

    /**
     * Used for the combined HSLCCT section. The presets view follows the colour mode only when the
     * item supports candlelight.
     */
    private fun setupPresetsViewSectionWithDimming(
        features: SettingsViewModel.ScreenFeatures,
        rValue: MutableLiveData<DimmingViewDataItem>,
        wValue: MutableLiveData<DimmingViewDataItem>,
        hue: MutableLiveData<DimmingViewDataItem>,
        saturation: MutableLiveData<DimmingViewDataItem>,
        preset: MutableLiveData<PresetViewDataItem>
    ): PresetSectionComponent {
        val presetSection = PresetSectionComponent(this)
        val presetView = presetSection.buildWithDimming(
            viewModel.item,
            this.featureToColorMode(features),
            rValue,
            wValue,
            hue,
            saturation,
            preset
        )
        if (viewModel.supportsCandlelight()) {
            presetView.observeColorMode(viewModel.currentColorModeObservable)
        }
        presetSection.menuAction.observe(
            this,
            Observer<PresetAction> { this.handlePresetAction(it!!, true) })
        presetSection.setEnabled(permissionsManager.isControlAvailable(viewModel.item))
        return presetSection
    }

    /**
     * Scenes get the scene action observer and their otherSettings sections only. Devices and
     * groups get speaker, sensor, current-settings, main-feature, preset, uncommon and other
     * sections. Every non-scene-member item gets the advanced sections. The order matters, because
     * the help action bar for HUE+CCT devices replaces the title set first.
     */
    private fun setupScreen() {
        if (viewModel.isDevice()) {
            setActionBarTitle(getString(R.string.title_edit_device))
        } else if (viewModel.isGroup()) {
            setUpHelpActionBar(getString(R.string.title_edit_group), HelpDialog.HelpType.GROUP_SETTINGS)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        } else {
            setActionBarTitle(getString(R.string.title_edit_scene))
        }
        if (viewModel.isScene()) {
            (viewModel as SceneSettingsViewModel).getSceneAction().observe(this, Observer<SceneAction> {
                handleSceneAction(it!!)
            })
            for (features in viewModel.otherSettings) {
                configureSectionForFeatures(features, findViewById(R.id.otherSettingsContainer))
            }
            findViewById<LinearLayout>(R.id.otherSettingsContainerTitle).setVisibility(if (viewModel.otherSettings.isEmpty()) View.GONE else View.VISIBLE)
        } else {
            if (viewModel.isGroup()) {
                (viewModel as GroupSettingsViewModel).groupAction.observe(this, Observer<GroupAction> { handleGroupAction(it!!) })
            }
            // The speaker section needs a device that supports speakers, outside scene member
            // mode; the casts assume an OperableItemSettingsViewModel for devices.
            if (viewModel.item.typeTag == Item.Tag.DEVICE &&
                    (viewModel as OperableItemSettingsViewModel).supportsSpeaker() && !(viewModel as OperableItemSettingsViewModel).isSceneMemberMode) {
                configureSectionForFeatures(ScreenFeatures.SPEAKER, findViewById(R.id.mainSettingContainer))
                findViewById<LinearLayout>(R.id.mainSettingContainer).setVisibility(View.VISIBLE)
            }
            if (viewModel.item.typeTag == Item.Tag.DEVICE && (viewModel as OperableItemSettingsViewModel).supportSensorConfiguration()
                    && !(viewModel as OperableItemSettingsViewModel).isSceneMemberMode) {
                // On the first build the sensor section is created; on later builds the existing
                // component is re-bound to the new LiveData. Either way, getMMSensorStatus is
                // requested afterwards.
                if (sensorComponent == null) {
                    configureSectionForFeatures(ScreenFeatures.CONNECTED_HARDWARE, findViewById(R.id.connectedSensorContainer))
                    findViewById<LinearLayout>(R.id.ConnectedSensorContainerTitle).setVisibility(View.VISIBLE)
                } else if (sensorComponent != null) {
                    sensorComponent!!.observe((viewModel as OperableItemSettingsViewModel).sensorStatusDataItem)
                }
                (viewModel as OperableItemSettingsViewModel).getMMSensorStatus()
            }
            // Adds the current-settings view for colour-capable items with main features. Devices
            // qualify with any number of them, while groups need more than two, so a colour group
            // with exactly two main features gets none.
            if (!viewModel.getSupportedFeaturesForMainSection().isEmpty() && viewModel.item.supportColor() && (viewModel.isDevice() || viewModel.isGroup() && viewModel.getSupportedFeaturesForMainSection().size > 2)) {
                findViewById<LinearLayout>(R.id.generalSettingsContainer).addView(CurrentSettingsComponent(this@OperableItemSettingsActivity))
            }
            if (viewModel.getSupportedFeaturesForMainSection().contains(ScreenFeatures.HUE) && viewModel.getSupportedFeaturesForMainSection().contains(ScreenFeatures.CCT) && !viewModel.isGroup()) {
                setUpHelpActionBar(getString(R.string.title_edit_device), HelpDialog.HelpType.DEVICE_SETTINGS_HUECCT)
                supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            }
            findViewById<TextView>(R.id.operableItemTitle).text = if (viewModel.isDevice()) getString(R.string.device_settings) else getString(R.string.group_settings)
            if (viewModel.isGroup()) {
                // setupGroupStatus builds a fresh component on each rebuild; resetScreen has
                // already emptied this container.
                findViewById<LinearLayout>(R.id.groupSettingsContainer).addView(setupGroupStatus())
                findViewById<LinearLayout>(R.id.groupSettingsContainer).setVisibility(if (aviOnApplication.canReachRab()) View.VISIBLE else View.GONE)
            }
            for (features in viewModel.getSupportedFeaturesForMainSection()) {
                configureSectionForFeatures(features, findViewById(R.id.generalSettingsContainer))
                findViewById<LinearLayout>(R.id.generalSettingsContainerTitle).setVisibility(View.VISIBLE)
            }
            if (viewModel.getSupportedFeaturesForMainSection().isEmpty()) {
                findViewById<LinearLayout>(R.id.generalSettingsContainerTitle).setVisibility(View.GONE)
            }
            configurePresetForSection(viewModel.getSupportedFeaturesForMainSection(), findViewById(R.id.normalPresetViewContainer), findViewById(R.id.normalPresetContainer))

            if (!viewModel.isGroup()) {
                for (features in viewModel.uncommonFeaturesForMainSection) {
                    configureSectionForFeatures(features, findViewById(R.id.uncommonSettingsContainer))
                }
                if (viewModel.uncommonFeaturesForMainSection.isEmpty()) {
                    findViewById<LinearLayout>(R.id.uncommonSettingsContainerTitle).visibility = View.GONE
                } else {
                    findViewById<LinearLayout>(R.id.uncommonSettingsContainerTitle).visibility = View.VISIBLE
                }
                configurePresetForSection(viewModel.uncommonFeaturesForMainSection, findViewById(R.id.uncommonPresetViewContainer), findViewById(R.id.uncommonPresetContainer))
            }
            if (!viewModel.isSceneMemberMode) {
                // Other settings here go through createElement directly, so composite features
                // such as RGB are not expanded as they are in configureSectionForFeatures.
                for (features in viewModel.otherSettings) {
                    val v = createElement(features)
                    if (v != null) {
                        findViewById<LinearLayout>(R.id.otherSettingsContainer).addView(v)
                    }
                    findViewById<LinearLayout>(R.id.otherSettingsContainerTitle).setVisibility(View.VISIBLE)
                }
                if (viewModel.otherSettings.isEmpty()) {
                    findViewById<LinearLayout>(R.id.otherSettingsContainerTitle).setVisibility(View.GONE)
                }
            } else {
                findViewById<LinearLayout>(R.id.otherSettingsContainerTitle).setVisibility(View.GONE)
            }
        }
        if (!viewModel.isSceneMemberMode) {
            for (features in viewModel.getSupportedFeaturesForAdvancedSection()) {
                configureSectionForFeatures(features, findViewById(R.id.advancedSettingsContainer))
                findViewById<LinearLayout>(R.id.advancedSettingsContainerTitle).setVisibility(View.VISIBLE)
            }
            if (viewModel.getSupportedFeaturesForAdvancedSection().isEmpty()) {
                findViewById<LinearLayout>(R.id.advancedSettingsContainerTitle).setVisibility(View.GONE)
            }
        }
        // Runs for every item type after the sections are filled, so the uncommon title, settings
        // and presets always end up hidden.
        findViewById<LinearLayout>(R.id.uncommonSettingsContainerTitle).setVisibility(View.GONE)
        findViewById<LinearLayout>(R.id.uncommonSettingsContainer).setVisibility(View.GONE)
        findViewById<LinearLayout>(R.id.uncommonPresetContainer).setVisibility(View.GONE)
        // Registered last, after every preset section has been built.
        observePreset()

    }

    /**
     * Only devices get the info dialog. Battery-powered devices get a dismiss-only dialog and
     * others get refresh and sync. fetchDate later answers through onDateInfoLoaded,
     * onTimeInfoLoaded or onDateAndTimeNotUpdated, which write into infoDialog.
     */
    private fun showCompleteInfo() {
        if (viewModel.item is Device) {
            infoDialog = InfoDialog_.builder()
                    .infoType(if (viewModel.isBatteryPowered) InfoDialog.InfoType.DISMISS else InfoDialog.InfoType.REFRESH_AND_SYNC)
                    .title(viewModel.item.name)
                    .hardwareDescriptor((viewModel.item as Device).hardwareDescriptor)
                    .shouldDisplayCheckUp(false)
                    .build()
            infoDialog?.show(supportFragmentManager, "INFO_DIALOG_FRAGMENT_ID")
            showingInfoView = true
            viewModel.fetchDate(this)
        }
    }

    /**
     * Shared failure path for onItemNotFound and onUnClaimFail. Any overlay is closed before the
     * prompt appears.
     */
    private fun unclaimFail() {
        AviOnLogger.d(TAG, "UnClaim fail, dismiss any overlay and show error dialog")
        dismissOverlay()
        if (unclaimFailDialog?.isVisible == false)
            return
        // Positive retries the same removal, neutral escalates to the force-remove prompt, and any
        // other button does nothing.
        val promptDialogListener = DialogInterface.OnClickListener { _, i ->
            if (i == DialogInterface.BUTTON_POSITIVE) {
                viewModel.remove()
            } else if (i == DialogInterface.BUTTON_NEUTRAL) {
                askForForceRemove()
            }
        }
        if (canShowDialogs) {
            val dialog = PromptDialog()
            dialog.configure(promptDialogListener, R.string.device_not_in_range, R.string.remove_failed,
                    R.string.try_again, R.string.broken_device, R.string.cancel)
            // commitAllowingStateLoss lets the prompt be added even after the activity's state has
            // been saved.
            supportFragmentManager.beginTransaction()
                    .add(dialog, "com.alvafen.app.device.details.FAIL_REMOVE")
                    .commitAllowingStateLoss()
        }
    }

    override fun getViewModelInstance(): SettingsViewModel = viewModel

    /**
     * The binding is created here because configureActivity, run later from onStart, writes into
     * it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AviOnLogger.v(TAG, "-> onCreate")
        binding = DataBindingUtil.setContentView(this, R.layout.activity_settings)
    }

    /**
     * Scene member mode gets the base menu and bypasses the superclass menu handling.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (viewModel.isSceneMemberMode) {
            menuInflater.inflate(R.menu.menu_base, menu)
            return true
        }
        menuInflater.inflate(R.menu.activity_device_details, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Shown when the view model starts unclaiming a device; the overlay is kept so dismissOverlay
     * can close it.
     */
    override fun onDeviceUnclaimProcess() {
        AviOnLogger.d(TAG, "UnClaim show AC diaglog")
        overlayDialog = OverlayDialog_.builder()
                .overlayType(OverlayDialog.OverlayType.UNCLAIM)
                .itemName(viewModel.item.name)
                .build()
                ?.also { it.show(supportFragmentManager, OverlayDialog.OverlayType.UNCLAIM.toString()) }
    }

    override fun onBatteryDeviceUnclaimProcess() {
        AviOnLogger.d(TAG, "UnClaim show battery dialog")
        overlayDialog = OverlayDialog_.builder()
                .overlayType(OverlayDialog.OverlayType.UNCLAIM_BATTERY_DEVICE)
                .itemName(viewModel.item.name)
                .build()
                ?.also { it.show(supportFragmentManager, OverlayDialog.OverlayType.UNCLAIM_BATTERY_DEVICE.toString()) }
    }

    /**
     * Confirming shows a progress dialog, starts the forced removal and closes the overlay.
     * Cancelling only closes the overlay.
     */
    override fun askForForceRemove() {
        AviOnLogger.d(TAG, "UnClaim ask force remove dialog")
        PromptDialog().apply {
            configurePositiveNegative(DialogInterface.OnClickListener { _, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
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
            supportFragmentManager.beginTransaction()
                    .add(it, "com.alvafen.app.device.details.FORCE_REMOVE")
                    .commitAllowingStateLoss()
        }
    }

    /**
     * Devices and groups navigate to the parent screen, while scenes and scene member mode just
     * finish.
     */
    override fun backToHome() {
        unpublishProgress()
        if (!viewModel.isSceneMemberMode && !viewModel.isScene()) {
            NavigationUtils.navigateParent(this)
            return
        }
        finish()
    }

    /**
     * Closes the stored unclaim overlay if there is one, otherwise any dialog the helper is
     * showing. Either way, dialogs are allowed again.
     */
    protected fun dismissOverlay() {
        if (overlayDialog != null) {
            overlayDialog!!.dismissAllowingStateLoss()
            overlayDialog = null
        } else {
            if (overlayDialogHelper.isShowingDialog) {
                overlayDialogHelper.hideDialog()
            }
        }
        canShowDialogs = true
    }

    protected fun launchOTAU() {
        OTAHelper.startOTA(viewModel.item, this)
    }

    /**
     * Order matters: resetScreen rebuilds the view models and empties the containers before
     * setupScreen fills them.
     */
    fun init() {
        resetScreen()
        setupScreen()
    }

    /**
     * Click handler for the group and scene confirmation dialog. With the mesh active, a confirmed
     * group is removed over BLE and completion arrives through the ON_GROUP_REMOVED receiver.
     * Otherwise it is removed locally and from the server under the timeout. For scenes, a saving
     * overlay stays up until the scene action calls sceneRemoved.
     */
    override fun onClick(di: DialogInterface?, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (removingGroup) {
                // Set before the removal starts, so the receivers already accept the broadcasts
                // the removal produces.
                groupRemoved = true
                publishProgress(true)
                // An active countdown on the group is cancelled before the group is removed.
                if (viewModel.item.isActiveCountdown) {
                    (viewModel as GroupSettingsViewModel).cancelActiveCountdown()
                }
                if (bleService!!.isMeshActive) {
                    bleService!!.removeGroup(viewModel.item.aviId)
                } else {
                    (viewModel as GroupSettingsViewModel).removeGroup(false)
                    removeGroupFromServer()
                }
            } else {
                overlayDialogHelper.showSavingDialog(supportFragmentManager, viewModel.item.name)
                (viewModel as SceneSettingsViewModel).removeScene()
            }
        } else {
            removingGroup = false
        }
    }

    /**
     * Scene member mode and missing edit permission both turn the tap into a no-op.
     */
    @Click(R.id.edit_name)
    override fun editName() {
        if (viewModel.isSceneMemberMode) {
            return
        }
        if (!permissionsManager.isEditingAvailable(viewModel.item)) {
            return
        }

        super.editName()
    }

    @Click(R.id.item_image)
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
     * Expands composite features into their individual sliders: RGB becomes R, G and B; RGBW adds
     * W; HSLCCT adds only the CCT slider. LUMEN adds nothing. Every other feature maps to one
     * createElement call, and null views are skipped.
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
     * Sends the phone's current time to the item over BLE, then re-reads the date whatever
     * response code comes back.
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
     * A group with devices applies the high-trim value to all its members; any other item,
     * including an empty group, applies it to its own aviId with its current dim level.
     */
    private fun updateLumenPreset(lumenPreset: Int) {
        if (viewModel.isGroup() && !(viewModel.item as Group).devices.isEmpty()) {
            trimmingViewModel.configureDimmingValuesForGroup((viewModel.item as Group).devices, TrimmingViewModel.TrimConfiguration.HIGH_TRIM, lumenPreset, false)
        } else {
            trimmingViewModel.configureDimmingValues(viewModel.item.aviId, TrimmingViewModel.TrimConfiguration.HIGH_TRIM,
                    lumenPreset, viewModel.item.dim(), false)
        }
    }

    /**
     * A sync request from the info dialog pushes the current time to the item.
     */
    fun onEvent(event: SyncInfoEvent) {
        updateDate()
    }

    /**
     * Shows a toast for the diagnose state and, for test accounts, the result once it is finished.
     */
    fun onEventMainThread(event: DiagnoseToolEvent) {
        if (DiagnoseToolEvent.DiagnoseState.FINISHED === event.diagnoseState) {
            Toast.makeText(activity, R.string.diagnose_finished, Toast.LENGTH_SHORT).show()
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

    @UiThread
    open override fun onItemNotFound() {
        AviOnLogger.d(TAG, "UnClaim item not found")
        unclaimFail()
    }

    /**
     * The send-message, force-OTA and mock-success actions check for a test account again, so a
     * visible item does nothing for other accounts. Every handled item returns true.
     */
    open override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                backToHome()
                return true
            }
            R.id.firmware_updates -> {
                if (viewModel.item is HardwareDescriptorable) {
                    FirmwareStatusDialog_.builder()
                            .itemLocator(viewModel.item.locator)
                            .build()
                            .show(supportFragmentManager, FIRMWARE_UPDATES_DIALOG_TAG)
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
                // Pings the item before showing the info dialog.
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

    /**
     * Clears dataLoaded so that the next onStart rebuilds the screen, and stops dialogs until
     * onResume. The unclaim receivers registered in onResume are released here.
     */
    open override fun onPause() {
        super.onPause()
        AviOnLogger.v(TAG, "-> onPause")
        canShowDialogs = false
        viewModel.unclaimProcess.unRegisterReceivers()
        dataLoaded = false
        KeyboardUtils.dismissKeyboard(activity, activity.currentFocus)
        infoDialog?.let {
            it.dismiss()
            infoDialog = null
        }
        if (progressDialog?.isShowing == true) {
            progressDialog?.dismiss()
            progressDialog = null
        }
    }

    /**
     * Scene member mode uses the superclass result unchanged. Otherwise each menu item's
     * visibility is set from permissions, account type and item type, and most are enabled only
     * while the mesh is active.
     */
    open override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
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
                isVisible = viewModel.isTestAccount() && viewModel.isDevice()
                isEnabled = viewModel.isMeshActive
            }

            // menu_force_ota
            findItem(R.id.menu_force_ota)?.apply {
                isVisible = viewModel.isTestAccount()
                isEnabled = viewModel.isMeshActive
            }

            // menu_otau
            findItem(R.id.menu_otau)?.apply {
                isVisible = viewModel.showOTAMenu()
                // In effect the OTA item is visible only when the item is upgradeable, needs a
                // firmware update and showOTAMenu is true. For example, an upgradeable item
                // already on current firmware hides it.
                if (viewModel.isUpgradeable) {
                    if (viewModel.isFirmwareNeedsUpdate()) {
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
                // Cloning is offered for controllers that are not battery powered and that have at
                // least one non-battery controller of the same kind in the current location.
                val isVisible = viewModel.isController() &&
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
                val isMenuDiagnoseVisible = permissionsManager.isDiagnoseAvailable && viewModel.isDevice()
                setVisible(isMenuDiagnoseVisible)
                isEnabled = isMeshActive
            }

            //schedule_repair
            findItem(R.id.menu_schedule_repair)?.apply {
                val isScheduleRepairAvailable = permissionsManager.isScheduleRepairAvailable && viewModel.isDevice() && User.getInstance().credentials.isAviOnTestAccount
                setVisible(isScheduleRepairAvailable)
                isEnabled = isMeshActive
            }

            //menu_check_device_issues
            findItem(R.id.menu_check_device_issues)?.apply {
                setVisible(viewModel.isDevice() && !viewModel.isBatteryPowered && !AviOnApplication.isHaloBranding())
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

    /**
     * Dialogs are allowed again, and the unclaim receivers released in onPause are registered
     * again.
     */
    open override fun onResume() {
        super.onResume()
        AviOnLogger.v(TAG, "-> onResume")
        canShowDialogs = true
        viewModel.unclaimProcess.registerReceivers()
    }

    /**
     * Receivers and the event bus are registered before configureActivity, so events raised while
     * the screen is being built are not lost.
     */
    override fun onStart() {
        super.onStart()
        AviOnLogger.v(TAG, "-> onStart")
        BluetoothLeServiceAction.ON_GROUP_UPDATED.register(this, groupUpdatedReceiver)
        BluetoothLeServiceAction.ON_GROUP_REMOVED.register(this, onGroupRemovedReceiver)
        LocalBroadcastManager.getInstance(this).registerReceiver(changesBroadcastReceiver, IntentFilter(ChangesExecutor.MODEL_UPDATED))
        eventManager.register(this)
        configureActivity()
    }

    /**
     * Stops the removal timeout, hides any progress dialog and posts the current item as an
     * UpdatedModelEvent before leaving the event bus.
     */
    override fun onStop() {
        super.onStop()
        AviOnLogger.v(TAG, "-> onStop")
        BluetoothLeServiceAction.ON_GROUP_UPDATED.unregister(this, groupUpdatedReceiver)
        BluetoothLeServiceAction.ON_GROUP_REMOVED.unregister(this, onGroupRemovedReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(changesBroadcastReceiver)
        // the removal's confirmation can no longer reach this screen, so neither does its timeout
        removeTimeout.cancel()
        publishProgress(false)
        eventManager.post(UpdatedModelEvent(viewModel.item));
        eventManager.unregister(this)
    }

    @UiThread
    override fun onTimeInfoLoaded(hour: String) {
        infoDialog?.updateTime(hour)
    }

    @UiThread
    open override fun onUnClaimCompleted() {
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

    @Click(R.id.offButtonGroups)
    fun powerOff() {
        // Each item type needs its own control permission. For groups the mixed-dim flag is
        // cleared before turning off.
        if ((viewModel.isDevice() && permissionsManager.isDeviceControlAvailable) ||
                (viewModel.isGroup() && permissionsManager.isGroupControlAvailable) ||
                (viewModel.isScene() && permissionsManager.isScenesControlAvailable)) {
            if (viewModel.isGroup()) {
                (viewModel.item as Group).setHasMixedDim(false)
            }
            viewModel.turnOff(true)
        }
    }

    @Click(R.id.onButtonGroups)
    fun powerOn() {
        // Only act when the user may control this kind of item
        if (!((viewModel.isDevice() && permissionsManager.isDeviceControlAvailable())
                || (viewModel.isGroup() && permissionsManager.isGroupControlAvailable())
                || (viewModel.isScene() && permissionsManager.isScenesControlAvailable()))) return

        // Clearing mixed dim makes the group report one uniform state after the explicit on.
        if (viewModel.isGroup()) {
            val group = viewModel.item as Group
            group.setHasMixedDim(false)
        }
        viewModel.turnOn(true)
    }

    @Click(R.id.onOffButton)
    fun powerOnOff() {
        if (!((viewModel.isDevice() && permissionsManager.isDeviceControlAvailable())
                || (viewModel.isGroup() && permissionsManager.isGroupControlAvailable())
                || (viewModel.isScene() && permissionsManager.isScenesControlAvailable()))) return

        // Toggles from the view model's current state and updates the button's selected state at
        // once, without waiting for a reply.
        if (viewModel.isOn) {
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
     * Uses the remove-group message as the dialog title; any exception while showing or hiding is
     * only printed.
     */
    fun publishProgress(show: Boolean) {
        try {
            publishProgress(show, resources.getString(R.string.remove_group_message))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Keeps the screen on while the removal runs. Devices start the unclaim flow directly, while
     * groups and scenes first ask for confirmation, with this activity as the dialog's click
     * listener.
     */
    override fun remove() {
        ScreenUtils.keepScreenON(TAG, window, true)
        if (viewModel.isDevice()) {
            viewModel.remove()
        } else {
            val removeDialog = ConfirmationDialog()
            if (viewModel.isGroup()) {
                removeDialog.configure(this,
                        R.string.dialog_remove_group_title,
                        R.string.dialog_remove_group_text,
                        R.string.dialog_remove_device_ok)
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

    /**
     * Hides the saving overlay through the helper's safe mode and finishes only once it reports
     * that it is done.
     */
    fun sceneRemoved() {
        AviOnLogger.d(TAG, "sceneRemoved")
        overlayDialogHelper.hideDialogSafeMode(object : OverlayDialogHelper.DialogCallback() {
            override fun onFinish() {
                finish()
            }
        })
    }

    /**
     * The new name is set on the view model first, so the changes service is notified with the
     * updated item.
     */
    override fun updateName(name: String) {
        viewModel.changeName(name)
        // Advise listeners that a change has been made
        val changesService = aviOnApplication.changesService
        changesService.itemUpdated(viewModel.item)
    }

    /**
     * Refreshes the date and time shown in the info dialog.
     */
    fun onEvent(event: RefreshInfoEvent) {
        viewModel.fetchDate(this)
    }

    override fun onEvent(event: BluetoothManagerEvent) {
        super.onEvent(event)
        // lumenPresetSectionView is only updated once it has been assigned. The group status
        // section is shown only while the RAB is reachable.
        if (::lumenPresetSectionView.isInitialized) {
            lumenPresetSectionView.setEnabled(event.isEnable)
        }
        groupStatusSectionView?.setVisibility(if (aviOnApplication.canReachRab()) View.VISIBLE else View.GONE)
    }

    /**
     * Showing is a no-op while a progress dialog is already visible. The message is passed as the
     * dialog's title, with the processing text as its body. Hiding dismisses the dialog but keeps
     * the field.
     */
    protected fun publishProgress(show: Boolean, message: String) {
        if (show) {
            if (progressDialog != null && progressDialog?.isShowing!!) return
            progressDialog = ProgressDialog.show(this, message, resources.getString(R.string.processing_message), true)
        } else {
            if (progressDialog != null)
                progressDialog?.dismiss()
        }
    }

    /**
     * Builds a single-channel preset section and hides it when it has no configured presets, which
     * configurePresetForSection checks before adding CCT. Preset menu actions are forwarded as
     * user changes.
     */
    private fun setupPresetsViewSection(features: SettingsViewModel.ScreenFeatures, currentDim: MutableLiveData<DimmingViewDataItem>): PresetSectionComponent {
        val sectionComponent = PresetSectionComponent(this)
        val presetsView = sectionComponent.build(
                viewModel.item,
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
        sectionComponent.setEnabled(permissionsManager.isControlAvailable(viewModel.item))
        return sectionComponent
    }

    /**
     * While a scene is being created, each operation change posts the modified scene as a sticky
     * event, so subscribers that register later still receive it.
     */
    fun onEvent(event: UpdatedOperationEvent) {
        if (viewModel.inSceneModeCreated) {
            val sceneToEdit = viewModel.getSceneModifiedFun()
            eventManager.postSticky(SceneEditEvent(sceneToEdit))
        }
    }

    /**
     * A connection change forces a full rebuild, because clearing dataLoaded makes
     * configureActivity run init for every item type.
     */
    fun onEventMainThread(event: ConnectionEvent) {
        AviOnLogger.v(TAG, "ConnectionEvent received, state: ${event.isConnected}")
        dataLoaded = false
        configureActivity()
    }

    /**
     * Closes both the helper's generic dialog and the unclaim overlay.
     */
    fun onEvent(event: DismissOverlayEvent) {
        overlayDialogHelper.hideGenericDialogImmediate()
        dismissOverlay()
    }

    /**
     * Re-sends the last lumen preset requested from handleLumenPresetAction.
     */
    fun onEvent(event: RetryEvent) {
        updateLumenPreset(lumenHighDimToRetry)
    }

    /**
     * Reloads the view model's LiveData from the item only when the dimming read concerns this
     * screen's item.
     */
    fun onEvent(event: ReadDimmingEvent) {
        if (event.operableItem.aviId == viewModel.item.aviId) {
            viewModel.fillLiveDataItem(viewModel.item)
        }
    }

    fun onEvent(event: ColorChangedEvent) {
        if (event.belongsTo(viewModel.item)) {
            viewModel.fillLiveDataItem(viewModel.item)
        }
    }

    /**
     * Shows the scene on/off action in the connection message when one is present.
     */
    fun onEvent(event: SceneExecutedEvent) {
        connectionMessage?.showSceneAction(event.on)
    }

    /**
     * Each button first checks the Bluetooth speaker configuration permission and otherwise shows
     * the unavailable dialog. Satellite and master modes update the component immediately, before
     * the mode message is sent.
     */
    inner class SpeakerSettingsCallback : SpeakerSettingsComponent.Callback {
        override fun onPairButtonClicked() {
            if (permissionsManager.isDeviceConfigurationBtSpeakerAvailable()) {

                // The message shown depends on the route: reaching the speaker when the mesh is
                // active, pairing through RAB when only RAB is reachable, and none otherwise. The
                // pairing message is sent in every case.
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
                speakerSettingsView.setAsSatelliteMode()
                (viewModel as OperableItemSettingsViewModel).sendSpeakerModeMessage(SpeakerModeMessageResponse.SpeakerMode.SATELLITE)
            } else {
                ActionUnavailableDialog.Companion.show(this@OperableItemSettingsActivity)
            }
        }

        override fun onMasterButtonClicked() {
            if (permissionsManager.isDeviceConfigurationBtSpeakerAvailable()) {
                speakerSettingsView.setAsMasterMode()
                (viewModel as OperableItemSettingsViewModel).sendSpeakerModeMessage(SpeakerModeMessageResponse.SpeakerMode.MASTER)
            } else {
                ActionUnavailableDialog.Companion.show(this@OperableItemSettingsActivity)
            }
        }
    }
}
