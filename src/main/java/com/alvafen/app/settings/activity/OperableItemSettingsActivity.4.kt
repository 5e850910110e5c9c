package com.alvafen.app.settings.activity

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.alvafen.R
import com.alvafen.app.ble.BluetoothLeServiceActionParam
import com.alvafen.app.changes.ChangesExecutor
import com.alvafen.app.common.ThrottledCommand
import com.alvafen.app.common.UnclaimInterface
import com.alvafen.app.device.details.BaseControllersDetailsActivity
import com.alvafen.app.settings.SensorStatusComponent
import com.alvafen.app.settings.common.GroupStatusSectionComponent
import com.alvafen.app.settings.common.LumenPresetSectionComponent
import com.alvafen.app.settings.common.PresetSectionComponent
import com.alvafen.app.settings.model.DimmingViewDataItem
import com.alvafen.app.settings.model.LumenPresetAction
import com.alvafen.app.settings.model.PresetAction
import com.alvafen.app.settings.model.PresetViewDataItem
import com.alvafen.app.settings.router.Router
import com.alvafen.app.settings.viewmodel.GroupSettingsViewModel
import com.alvafen.app.settings.viewmodel.OnDateTimeUpdateEvent
import com.alvafen.app.settings.viewmodel.OperableItemSettingsViewModel
import com.alvafen.app.settings.viewmodel.SceneSettingsViewModel
import com.alvafen.app.settings.viewmodel.SettingsViewModel
import com.alvafen.event.Subscriber
import com.alvafen.rest.PushChanges
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EActivity

@EActivity
open class OperableItemSettingsActivity : ItemSettingsActivity(), UnclaimInterface, DialogInterface.OnClickListener, Subscriber, OnDateTimeUpdateEvent {

    companion object

    @Bean
    lateinit var viewModel: SettingsViewModel
    @Bean
    lateinit var router: Router
    /**
     * Stays null until a sensor section is built, so observeSensor does nothing before then.
     */
    private var sensorComponent: SensorStatusComponent? = null
    private var groupStatusSectionView: GroupStatusSectionComponent? = null
    private val removeTimeout: ThrottledCommand
    /**
     * Assigned in setupLumenPresetsViewSection. Reading it before that call throws.
     */
    private lateinit var lumenPresetSectionView: LumenPresetSectionComponent

    private fun observeSensor() {
        sensorComponent?.getSensorAction()?.observe(
            this,
            Observer { controller ->
                if (controller != null) {
                    // Null controllers from the sensor action are ignored.
                    BaseControllersDetailsActivity.startControllersDetails(this@OperableItemSettingsActivity, controller)
                }
            })
    }

    private fun observeOperableItemHeader() {
        viewModel.getOperableItem()?.observe(
            this,
            Observer { itemViewData -> this.handleOperableItem(itemViewData) })
    }

    private fun observeRValue() {
        viewModel.getRValueObservableItem().observe(
            this,
            Observer { rValueViewDataItem -> this.handleRValueChange(rValueViewDataItem) })
    }

    private fun observeWValue() {
        viewModel.getWValueObservableItem().observe(
            this,
            Observer { wValueViewDataItem -> this.handleWValueChange(wValueViewDataItem) })
    }

    private fun observeHue() {
        viewModel.getHueObservable().observe(
            this,
            Observer { hueViewDataItem -> this.handleHueChange(hueViewDataItem) })
    }

    private fun observeSaturation() {
        viewModel.getSaturationObservable().observe(
            this,
            Observer { saturationViewDataItem -> this.handleSaturationChange(saturationViewDataItem) })
    }

    private fun observeTrim() {
        viewModel.getTrimObservable().observe(
            this,
            Observer { trimViewDataItem -> this.handleTrimChange(trimViewDataItem) })
    }

    private fun observeSpeaker() {
        viewModel.getSpeakerObservableItem().observe(
            this,
            Observer { speakerViewDataItem -> this.handleSpeakerChange(speakerViewDataItem) })
        // The property is a mutable lateinit var, so Kotlin cannot smart-cast it after the is
        // check. The explicit cast is needed to reach reachingSpeaker, which only the
        // OperableItemSettingsViewModel type exposes.
        if (viewModel is OperableItemSettingsViewModel) {
            val operableItemSettingsViewModel = viewModel as OperableItemSettingsViewModel
            operableItemSettingsViewModel.reachingSpeaker.observe(
                this,
                Observer<Boolean> { this.handleReachingSpeakerChange(it) })
        }
    }

    private fun observePreset() {
        viewModel.getPresetObservable().observe(
            this,
            Observer { presetViewDataItem -> this.handlePresetSelection(presetViewDataItem) })
    }

    private fun onGroupRemoved(extras: Intent) {
        // Only a DELETE action cancels the pending removal timeout. Any other action still hides
        // progress and closes the screen, but leaves the timeout posted.
        val action = extras.getSerializableExtra(ChangesExecutor.CHANGE_ACTION) as PushChanges.ChangesAction
        if (action == PushChanges.ChangesAction.DELETE) {
            removeTimeout.cancel()
        }
        publishProgress(false)
        finish()
    }

    private fun onGroupRemovedBLE(extras: Intent) {
        // A missing extra reads as 0.
        val groupId = extras.getLongExtra(BluetoothLeServiceActionParam.GROUP_ID, 0)
        // Only react to the removal of the group shown on this screen
        if (groupId != viewModel.getItem().aviId) return
        (viewModel as GroupSettingsViewModel).removeGroup(true)

    }

    /**
     * The timeout is posted after the server request is issued. onGroupRemoved cancels it when a
     * DELETE change arrives.
     */
    private fun removeGroupFromServer() {
        (viewModel as GroupSettingsViewModel).removeGroupFromServer()
        // Reports an error if the removal is not confirmed in time
        removeTimeout.post(Runnable { this.removeGroupTimeoutError() })
    }

    /**
     * Runs only if removeTimeout fires before a DELETE change cancels it. It hides progress, shows
     * a generic error and closes the screen.
     */
    private fun removeGroupTimeoutError() {
        publishProgress(false)
        Toast.makeText(this, R.string.generic_error, Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * The router picks the screen for the given feature and item.
     */
    private fun onOperableItemFunctionSelected(screenFeature: SettingsViewModel.ScreenFeatures) {
        router.startOperableItemFunctionFor(screenFeature, viewModel.getItem())
    }

    /**
     * View models are re-initialised first, so the isScene and isGroup checks below use the
     * refreshed view model.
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
        // removeObservers(this) drops every observer tied to this screen's lifecycle. Observers
        // added when the sections are rebuilt then do not stack on the old ones.
        if (viewModel.isScene()) {
            (viewModel as SceneSettingsViewModel).sceneAction.removeObservers(this)
        }
        if (viewModel.isGroup()) {
            // The group container is cleared only for groups, since other item types do not fill
            // it.
            findViewById<LinearLayout>(R.id.groupSettingsContainer).removeAllViews()
            (viewModel as GroupSettingsViewModel).groupAction.removeObservers(this)
        }
    }

    private fun setupGroupStatus(): View? {
        // Group controls in the section depend on the group-control permission read at build time.
        groupStatusSectionView = GroupStatusSectionComponent(this).build(
            viewModel.getItem(),
            permissionsManager.isGroupControlAvailable
        )
        groupStatusSectionView?.observe(viewModel.getDimmingObservable())

        return groupStatusSectionView
    }

    private fun setupLumenPresetsViewSection(): LumenPresetSectionComponent {
        lumenPresetSectionView = LumenPresetSectionComponent(this)
        lumenPresetSectionView.build(viewModel.itemForLumenPresets, viewModel.lumenPresets)
        // The !! means the menu must never emit null, because a null value throws here.
        lumenPresetSectionView
            .menuAction.observe(
            this,
            Observer<LumenPresetAction> { this.handleLumenPresetAction(it!!) })
        // Enabled only while the mesh is active. The state is read once at setup and is not
        // tracked afterwards.
        lumenPresetSectionView.setEnabled(getBLEService().isMeshActive())
        return lumenPresetSectionView
    }

    private fun setupPresetsViewSection(
        features: SettingsViewModel.ScreenFeatures,
        rValue: MutableLiveData<DimmingViewDataItem>,
        wValue: MutableLiveData<DimmingViewDataItem>,
        hue: MutableLiveData<DimmingViewDataItem>,
        saturation: MutableLiveData<DimmingViewDataItem>,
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
        // Control permission for the item is checked once when the section is built.
        presetSection.setEnabled(permissionsManager.isControlAvailable(viewModel.getItem()))
        return presetSection
    }

    /**
     * Same as setupPresetsViewSection, but builds the section with dimming controls.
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
        // The colour mode is tracked only for items that support candlelight.
        if (viewModel.supportsCandlelight()) {
            presetView.observeColorMode(viewModel.getCurrentColorModeObservable())
        }
        presetSection.menuAction.observe(
            this,
            Observer<PresetAction> { this.handlePresetAction(it!!, true) })
        presetSection.setEnabled(permissionsManager.isControlAvailable(viewModel.getItem()))
        return presetSection
    }

}
