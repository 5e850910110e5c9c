package com.alvafen.app.settings.activity

import android.content.DialogInterface
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.t
import com.alvafen.R
import com.alvafen.app.common.CurrentSettingsComponent
import com.alvafen.app.common.InfoDialog
import com.alvafen.app.common.InfoDialog_
import com.alvafen.app.common.PromptDialog
import com.alvafen.app.common.UnclaimInterface
import com.alvafen.app.help.HelpDialog
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.app.settings.SensorStatusComponent
import com.alvafen.app.settings.model.GroupAction
import com.alvafen.app.settings.model.SceneAction
import com.alvafen.app.settings.viewmodel.GroupSettingsViewModel
import com.alvafen.app.settings.viewmodel.OnDateTimeUpdateEvent
import com.alvafen.app.settings.viewmodel.OperableItemSettingsViewModel
import com.alvafen.app.settings.viewmodel.SceneSettingsViewModel
import com.alvafen.app.settings.viewmodel.SettingsViewModel
import com.alvafen.app.settings.viewmodel.SettingsViewModel.ScreenFeatures
import com.alvafen.domain.Device
import com.alvafen.domain.Item
import com.alvafen.event.Subscriber
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EActivity

@EActivity
open class OperableItemSettingsActivity : ItemSettingsActivity(), UnclaimInterface, DialogInterface.OnClickListener, Subscriber, OnDateTimeUpdateEvent {

    companion object {
        private val TAG = OperableItemSettingsActivity::class.java.simpleName
    }

    @Bean
    lateinit var viewModel: SettingsViewModel

    internal var sensorComponent: SensorStatusComponent? = null

    private var infoDialog: InfoDialog? = null

    private var unclaimFailDialog: PromptDialog? = null

    private var canShowDialogs = false
    private var showingInfoView: Boolean = false

    private fun setupScreen() {
        if (viewModel.isDevice) {
            setActionBarTitle(getString(R.string.title_edit_device))
        } else if (viewModel.isGroup) {
            setUpHelpActionBar(getString(R.string.title_edit_group), HelpDialog.HelpType.GROUP_SETTINGS)
            supportActionBar!!.u(true)
        } else {
            setActionBarTitle(getString(R.string.title_edit_scene))
        }
        // Scenes fill the other-settings container through configureSectionForFeatures. Devices
        // and groups build those rows with createElement, skipping features it returns null for.
        if (viewModel.isScene) {
            (viewModel as SceneSettingsViewModel).sceneAction.observe(this, t<SceneAction> {
                handleSceneAction(it!!)
            })
            for (features in viewModel.otherSettings) {
                configureSectionForFeatures(features, findViewById(R.id.otherSettingsContainer))
            }
            findViewById<LinearLayout>(R.id.otherSettingsContainerTitle).setVisibility(if (viewModel.otherSettings.isEmpty()) View.GONE else View.VISIBLE)
        } else {
            if (viewModel.isGroup) {
                (viewModel as GroupSettingsViewModel).groupAction.observe(this, t<GroupAction> { handleGroupAction(it!!) })
            }
            // The speaker section is offered only for a device, and never in scene member mode.
            if (viewModel.item.typeTag == Item.Tag.DEVICE &&
                    (viewModel as OperableItemSettingsViewModel).supportsSpeaker() && !(viewModel as OperableItemSettingsViewModel).isSceneMemberMode) {
                configureSectionForFeatures(ScreenFeatures.SPEAKER, findViewById(R.id.mainSettingContainer))
                findViewById<LinearLayout>(R.id.mainSettingContainer).setVisibility(View.VISIBLE)
            }
            if (viewModel.item.typeTag == Item.Tag.DEVICE && (viewModel as OperableItemSettingsViewModel).supportSensorConfiguration()
                    && !(viewModel as OperableItemSettingsViewModel).isSceneMemberMode) {
                // The first pass builds the connected-hardware section. Once sensorComponent
                // exists, it is bound to the view model's status item instead. The sensor status
                // is requested either way.
                if (sensorComponent == null) {
                    configureSectionForFeatures(ScreenFeatures.CONNECTED_HARDWARE, findViewById(R.id.connectedSensorContainer))
                    findViewById<LinearLayout>(R.id.ConnectedSensorContainerTitle).setVisibility(View.VISIBLE)
                } else if (sensorComponent != null) {
                    sensorComponent!!.observe((viewModel as OperableItemSettingsViewModel).sensorStatusDataItem)
                }
                (viewModel as OperableItemSettingsViewModel).getMMSensorStatus()
            }
            // The current-settings summary is added for any colour-capable device, but for a group
            // only when the main section has more than two features; a group with three features
            // shows it, one with two does not.
            if (!viewModel.supportedFeaturesForMainSection.isEmpty() && viewModel.item.supportColor() && (viewModel.isDevice || viewModel.isGroup && viewModel.supportedFeaturesForMainSection.size > 2)) {
                findViewById<LinearLayout>(R.id.generalSettingsContainer).addView(CurrentSettingsComponent(this@OperableItemSettingsActivity))
            }
            // A device with both HUE and CCT gets a help action bar that replaces the plain title
            // set above. Groups keep the group help set earlier.
            if (viewModel.supportedFeaturesForMainSection.contains(ScreenFeatures.HUE) && viewModel.supportedFeaturesForMainSection.contains(ScreenFeatures.CCT) && !viewModel.isGroup) {
                setUpHelpActionBar(getString(R.string.title_edit_device), HelpDialog.HelpType.DEVICE_SETTINGS_HUECCT)
                supportActionBar!!.u(true)
            }
            findViewById<TextView>(R.id.operableItemTitle).text = if (viewModel.isDevice) getString(R.string.device_settings) else getString(R.string.group_settings)
            if (viewModel.isGroup) {
                findViewById<LinearLayout>(R.id.groupSettingsContainer).addView(setupGroupStatus())
                // Group status is only visible while aviOnApplication.canReachRab() holds at setup
                // time; it is not rechecked here.
                findViewById<LinearLayout>(R.id.groupSettingsContainer).setVisibility(if (aviOnApplication.canReachRab()) View.VISIBLE else View.GONE)
            }
            for (features in viewModel.supportedFeaturesForMainSection) {
                configureSectionForFeatures(features, findViewById(R.id.generalSettingsContainer))
                findViewById<LinearLayout>(R.id.generalSettingsContainerTitle).setVisibility(View.VISIBLE)
            }
            // The title is made visible inside the loop, so it needs this explicit hide when the
            // list is empty.
            if (viewModel.supportedFeaturesForMainSection.isEmpty()) {
                findViewById<LinearLayout>(R.id.generalSettingsContainerTitle).setVisibility(View.GONE)
            }
            configurePresetForSection(viewModel.supportedFeaturesForMainSection, findViewById(R.id.normalPresetViewContainer), findViewById(R.id.normalPresetContainer))

            if (!viewModel.isGroup) {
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
        // In scene member mode the advanced section is neither filled nor has its title visibility
        // changed.
        if (!viewModel.isSceneMemberMode) {
            for (features in viewModel.supportedFeaturesForAdvancedSection) {
                configureSectionForFeatures(features, findViewById(R.id.advancedSettingsContainer))
                findViewById<LinearLayout>(R.id.advancedSettingsContainerTitle).setVisibility(View.VISIBLE)
            }
            if (viewModel.supportedFeaturesForAdvancedSection.isEmpty()) {
                findViewById<LinearLayout>(R.id.advancedSettingsContainerTitle).setVisibility(View.GONE)
            }
        }
        // These three views end up hidden whatever the branches above set, so uncommon features
        // are configured but never shown on this screen.
        findViewById<LinearLayout>(R.id.uncommonSettingsContainerTitle).setVisibility(View.GONE)
        findViewById<LinearLayout>(R.id.uncommonSettingsContainer).setVisibility(View.GONE)
        findViewById<LinearLayout>(R.id.uncommonPresetContainer).setVisibility(View.GONE)
        observePreset()

    }

    private fun showCompleteInfo() {
        if (viewModel.item is Device) {
            // Battery-powered devices get a dismiss-only dialog. Other devices get refresh and
            // sync.
            infoDialog = InfoDialog_.builder()
                    .infoType(if (viewModel.isBatteryPowered()) InfoDialog.InfoType.DISMISS else InfoDialog.InfoType.REFRESH_AND_SYNC)
                    .title(viewModel.item.name)
                    .hardwareDescriptor((viewModel.item as Device).hardwareDescriptor)
                    .shouldDisplayCheckUp(false)
                    .build()
            infoDialog?.show(supportFragmentManager, "INFO_DIALOG_FRAGMENT_ID")
            // The flag is set before fetchDate, with this activity passed as the date/time update
            // target.
            showingInfoView = true
            viewModel.fetchDate(this)
        }
    }

    private fun unclaimFail() {
        AviOnLogger.d(TAG, "UnClaim fail, dismiss any overlay and show error dialog")
        dismissOverlay()
        // Returns only when the dialog exists and is not visible. A null unclaimFailDialog falls
        // through.
        if (unclaimFailDialog?.isVisible == false)
            return
        // Positive retries the removal, neutral moves to forced removal, and any other button does
        // nothing.
        val promptDialogListener = DialogInterface.OnClickListener { _, i ->
            if (i == DialogInterface.BUTTON_POSITIVE) {
                viewModel.remove()
            } else if (i == DialogInterface.BUTTON_NEUTRAL) {
                askForForceRemove()
            }
        }
        // When dialogs cannot be shown, a failed unclaim only dismisses the overlay and logs.
        if (canShowDialogs) {
            val dialog = PromptDialog()
            dialog.configure(promptDialogListener, R.string.device_not_in_range, R.string.remove_failed,
                    R.string.try_again, R.string.broken_device, R.string.cancel)
            supportFragmentManager.i()
                    .e(dialog, "com.alvafen.app.device.details.FAIL_REMOVE")
                    .i()
        }
    }

}
