package com.alvafen.app.settings.activity

import android.content.DialogInterface
import android.widget.RelativeLayout
import androidx.lifecycle.Observer
import com.alvafen.R
import com.alvafen.app.common.ActionUnavailableDialog
import com.alvafen.app.common.OverlayDialogHelper
import com.alvafen.app.common.SettingsHeader
import com.alvafen.app.common.UnclaimInterface
import com.alvafen.app.common.ViewModel
import com.alvafen.app.device.details.TrimmingActivity_
import com.alvafen.app.device.details.TrimmingViewModel
import com.alvafen.app.device.test.SendTestMessageActivity_
import com.alvafen.app.settings.common.SpeakerSettingsComponent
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
import com.alvafen.app.settings.viewmodel.OnDateTimeUpdateEvent
import com.alvafen.app.settings.viewmodel.OperableItemSettingsViewModel
import com.alvafen.app.settings.viewmodel.SettingsViewModel
import com.alvafen.databinding.ActivitySettingsBinding
import com.alvafen.domain.Device
import com.alvafen.domain.Item
import com.alvafen.domain.ItemLocator
import com.alvafen.event.Subscriber
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.Extra

@EActivity
open class OperableItemSettingsActivity : ItemSettingsActivity(),
    OnDateTimeUpdateEvent,
    UnclaimInterface,
    DialogInterface.OnClickListener,
    Subscriber {

    companion object;

    private lateinit var binding: ActivitySettingsBinding

    @Extra("com.alvafen.app.device.details.DEVICE")
    protected lateinit var locator: ItemLocator

    @Bean
    protected lateinit var overlayDialogHelper: OverlayDialogHelper

    @Bean
    lateinit var viewModel: SettingsViewModel

    @Extra
    @JvmField
    var sceneLocator: ItemLocator? = null

    @Bean
    lateinit var trimmingViewModel: TrimmingViewModel

    private var lumenHighDimToRetry = 255

    private val DIMMING_VAL_MAX = 0

    private lateinit var speakerSettingsView: SpeakerSettingsComponent

    private fun observeCandlelight() {
        // Null emissions are skipped, here and in the other observers.
        viewModel.candlelightObservable.observe(this, Observer<CandlelightViewDataItem> {
            it?.let {
                handleCandlelightChange(it)
            }
        })
    }

    private fun observeDimming() {
        // Applies any value the observable already holds right away, so the header shows the
        // current dimming before the observer first fires.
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
        viewModel.cCTObservable.observe(this, Observer<DimmingViewDataItem> {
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

    private fun handleOperableItem(viewDataItem: ItemViewData?) {
        viewDataItem?.let {
            // Emissions for any other item are ignored, so a shared observable cannot overwrite
            // this screen's header.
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

    private fun handleDimmingChange(viewDataItem: DimmingViewDataItem?) {
            viewDataItem?.let{
                // Same agreement rule as the header update, except a change made by the user
                // always applies, even when dimming and power disagree.
                if((it.dimming > 0 && it.powerOnOff) || (it.dimming == 0 && !it.powerOnOff) || it.fromUser) {
                    findViewById<SettingsHeader>(R.id.settingsHeader)?.setDimming(
                        it.dimming,
                        viewModel.item.hasMixedDim()
                    )
                    // Dimming is set on the header before the on/off state. Only then is the view
                    // model told, and the on/off button's selection follows power.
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

    private fun handleRValueChange(viewDataItem: DimmingViewDataItem?) {
        viewDataItem?.let {
            // The last argument is true only for the W channel. R, G and B all pass false.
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

    private fun handleWValueChange(viewDataItem: DimmingViewDataItem?) {
            viewDataItem?.let {
                viewModel.onAnyRGBWValuesChange(it.fromUser, true)
            }
    }

    private fun handleSpeakerChange(viewDataItem: SpeakerViewDataItem?) {
            viewDataItem?.let {
                // Operation codes 1, 2 and 3 are the only ones handled; any other value does
                // nothing.
                when (it.operation) {
                    1 -> {
                        if (it.reachable) {
                            userMessage.dismiss()
                            // This cast requires viewModel to be an OperableItemSettingsViewModel,
                            // otherwise it throws ClassCastException. With no mode, the message is
                            // dismissed but no setting is applied.
                            it.mode?.let { mode ->
                                (viewModel as OperableItemSettingsViewModel).onSpeakerSettingsChange(
                                    mode,
                                    it.validChange
                                )
                            }
                        } else {
                            // An unreachable speaker here means its status could not be read,
                            // which differs from the out-of-reach message shown by codes 2 and 3.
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
                            // A missing mode clears the selection in the speaker settings view
                            // rather than leaving the last mode selected.
                            speakerSettingsView.deselectMode()
                        }

                        // The message depends only on reachability, whether or not a mode was
                        // applied above.
                        if (!it.reachable) {
                            userMessage.showSpeakerOutOfReach()
                        } else {
                            userMessage.dismiss()
                        }
                    }
                }
            }
    }

    private fun handleReachingSpeakerChange(reachingSpeaker: Boolean) {
        // A false value does not dismiss the message. It only ends the waiting state of the
        // speaker view.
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

    private fun handleGroupAction(viewDataItem: GroupAction) {
        removeGroupFromServer()
    }

    private fun handleSceneAction(viewDataItem: SceneAction) {
        sceneRemoved()
    }

    private fun handleMenuAction(viewDataItem: MenuAction) {
        onOperableItemFunctionSelected(viewDataItem.actionType)
    }

    private fun handleLumenPresetAction(action: LumenPresetAction) {
        val bleService = getBLEService()
        if (bleService.isMeshActive()) {
            // The high dim is stored before the update is sent, and only while the mesh is active.
            // It starts at 255 until a preset is applied.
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
            // A preset picked from the list is always treated as a user change.
            viewModel.onPresetSelected(it.preset, it.mode, true)
        }
    }

    private fun handleTrimmingState(modelState: ViewModel.ModelState?) {
        // Throws if the state is null. Showing the saving dialog while one is already open reuses
        // that dialog instead of stacking a second.
        val savingDialogShown = modelState!!.isSavingDialogShown()
        if (savingDialogShown) {
            if (!overlayDialogHelper.isShowingDialog()) {
                overlayDialogHelper.showGenericSavingDialog(supportFragmentManager)
            } else {
                overlayDialogHelper.updateToGenericSavingDialog()
            }
        } else if (modelState.isErrorDialogShown()) {
            overlayDialogHelper.updateToGenericSaveErrorDialog()
        } else if (modelState.isSavedDialogShown()) {
            overlayDialogHelper.updateToGenericSavedDialog()
        }
    }

    private fun initViewModels() {
        // Replaces the injected view model with one built for this locator and sceneLocator. This
        // must run before the observers, which read viewModel.item.
        viewModel = SettingsViewModel.build(this, locator, sceneLocator)
        viewModel.initUnclaim(this)

        // The factory-made instance replaces the injected one, so the state observer below is
        // attached to this new instance.
        trimmingViewModel =
            TrimmingViewModel.TrimmingViewModelFactory().create(TrimmingViewModel::class.java)
        trimmingViewModel.getState()
            .observe(this, Observer { modelState -> handleTrimmingState(modelState) })

        // The header observer is registered only after both view models exist.
        observeOperableItemHeader()
    }

    private fun launchSendTestMessage() {
        SendTestMessageActivity_
            .intent(this)
            .deviceId(viewModel.item.aviId)
            .start()
    }

    private fun isRemoveEnabled(): Boolean {
        // Permission to remove depends on the item's kind. Anything that is neither a device nor a
        // group is checked as a scene.
        return when {
            viewModel.isDevice() -> permissionsManager.isClaimingAvailable((viewModel.item as Device))
            viewModel.isGroup() -> permissionsManager.isGroupCreateAvailable()
            else -> permissionsManager.isScenesCreateAvailable()
        }
    }

    private fun goToTrimConfig() {
        TrimmingActivity_
            .intent(this)
            .controllerLocator(viewModel.item.locator)
            .deviceId(viewModel.item.aviId)
            .lowTrimConfiguration(false)
            .start()
    }

    private fun groupMembersRemoved() {
        // Hidden immediately, without the saving and saved steps used by other dialogs.
        overlayDialogHelper.hideGenericDialogImmediate()
    }

    private fun forceOTA() {
        getBLEService().ota(viewModel.item.aviId)
    }
}
