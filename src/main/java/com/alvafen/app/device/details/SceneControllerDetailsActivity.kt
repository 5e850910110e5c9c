/*
 * Edits and saves the settings of a scene controller that has four association slots, in either
 * preset mode or single-slot mode. In preset mode every slot holds a dim percentage and one shared
 * item is associated; in single-slot mode each slot targets its own item with its own dim level.
 * Edits are written into viewModel.currentStatus, and setData then redraws the cells and refreshes
 * the menu. Saving runs as numbered steps reported through stepCompletedEvent and stepErrorEvent.
 * For a battery-powered controller, each later step waits behind an overlay until a wake-up push
 * from the device arrives; otherwise it runs at once.
 */
package com.alvafen.app.device.details

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.ContextThemeWrapper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import com.alvafen.R
import com.alvafen.app.ble.response.event.WakeUpPushEvent
import com.alvafen.app.common.OverlayDialog
import com.alvafen.app.common.OverlayDialog_
import com.alvafen.bus.ConnectionEvent
import com.alvafen.bus.DismissOverlayEvent
import com.alvafen.bus.LocationsSavedEvent
import com.alvafen.domain.ItemLocator
import com.alvafen.domain.OperableItem
import com.alvafen.util.AssociationComponent
import com.alvafen.util.MinMaxNumberTextChangedListener
import com.alvafen.utilities.ConversionUtils
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById
import org.androidannotations.annotations.ViewsById

@EActivity(R.layout.activity_scene_controller_settings)
open class SceneControllerDetailsActivity : BaseControllersDetailsActivity<SceneControllerDetailsViewModel>() {

    /**
     * PERCENTAGE_MIN and PERCENTAGE_MAX bound the dim typed in the preset dialog, and
     * PERCENTAGE_MAX is also the default dim offered for a single slot.
     */
    companion object {
        private val TAG = SceneControllerDetailsActivity::class.java.simpleName
        const val PERCENTAGE_MIN = 0
        const val PERCENTAGE_MAX = 100
    }

    @ViewById(R.id.associated_item_cell)
    protected lateinit var associatedItemCell: CustomCellView

    @ViewById(R.id.mode_cell)
    protected lateinit var modeCell: CustomCellView

    @ViewById(R.id.invalid_state_warning)
    protected lateinit var invalidStateWarning: TextView

    /**
     * Each cell carries its own slot number, which is the key used for every currentStatus lookup
     * below.
     */
    @ViewsById(R.id.association_cell_1, R.id.association_cell_2, R.id.association_cell_3, R.id.association_cell_4)
    protected lateinit var associationCells: List<SceneControllerAssociationCellView>

    override fun getAssociationComponent(): AssociationComponent? = null

    override fun createViewModel(): SceneControllerDetailsViewModel
            = SceneControllerDetailsViewModel_.getInstance_(this)

    /**
     * saveRequiresWakeUp is set here, and the step observers registered in initView read it each
     * time a step completes or fails.
     */
    override fun init() {
        configureHeader(settingsHeader)
        saveRequiresWakeUp = viewModel.isBatteryPowered
        initView()
    }

    private fun checkInvalidStateWarning() {
        invalidStateWarning.visibility = if (viewModel.isInvalidState()) View.VISIBLE else View.GONE
    }

    /**
     * The toggle's initial state is applied before setListeners runs, so the mode listener is not
     * yet attached when it is set.
     */
    private fun initView() {
        modeCell.visibility = if (permissionsManager.isPresetModeAvailable) View.VISIBLE else View.GONE
        modeCell.setToggleStatus(viewModel.currentStatus.preset)
        associatedItemCell.visibility = if (permissionsManager.isPresetModeAvailable) View.VISIBLE else View.GONE
        checkInvalidStateWarning()
        setListeners()
        setData()
        setControllerEditing()
    }

    private fun onPresetRowClicked(slot: Int) {
        // The view is inflated without a parent because the dialog supplies its own container.
        @SuppressLint("InflateParams") val view = layoutInflater.inflate(R.layout.alert_dim_selection, null)
        val dimField: EditText? = view.findViewById(R.id.dim_field)
        dimField?.setText(viewModel.currentStatus.getPresetDim(slot).toString())
        // The listener keeps typed values within 0 to 100.
        dimField?.addTextChangedListener(MinMaxNumberTextChangedListener(PERCENTAGE_MIN, PERCENTAGE_MAX))
        // Only a parseable integer is applied; if the field is left empty, OK changes nothing. For
        // example, "75" calls onPresetDimSelected(slot, 75) and redraws.
        AlertDialog.Builder(ContextThemeWrapper(this, R.style.Theme_AppCompat_Light_Dialog))
                .setTitle(getString(R.string.edit_dim_level)).setView(view)
                .setPositiveButton(R.string.ok, DialogInterface.OnClickListener { _, _ ->
                    if (dimField?.text?.toString()?.toIntOrNull() != null) {
                        // Because the check above has already parsed the text, toInt and the !!
                        // that follows do not fail here.
                        val dim = dimField.text?.toString()?.toInt()
                        viewModel.onPresetDimSelected(slot, dim!!)
                        setData()
                    }
                }).setNegativeButton(R.string.cancel, DialogInterface.OnClickListener { _, _ -> }).setOnDismissListener(DialogInterface.OnDismissListener {
                    // Hide the soft keyboard shortly after the dim dialog closes
                    modeCell.postDelayed({
                        (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(modeCell.windowToken, 0)
                    }, 50)
                }).create().show()
    }

    /**
     * selectedSlot tells onActivityResult which slot the picked item belongs to. The offered dim
     * is 100 when initWith255 is set or the slot is empty; otherwise it is the stored 0–255 value
     * converted to a percentage.
     */
    private fun onSingleSlotRowClicked(slot: Int, initWith255: Boolean) {
        viewModel.selectedSlot = slot
        val dim = if (initWith255) PERCENTAGE_MAX
        else viewModel.currentStatus.getAssociation(slot)?.let { ConversionUtils.convertValueFrom0to255toPercentage(it.primaryActionValue) } ?: PERCENTAGE_MAX

        BaseAssociationActivity_
                .intent(this)
                .controllerLocator(viewModel.locator)
                .preselectedAviId(viewModel.currentStatus.getAssociation(slot)?.target ?: 0L)
                .selectableDim(dim)
                .startForResult(BaseControllersDetailsActivity.ASSOCIATED_DEVICE_CODE)
    }

    /**
     * Called again on each ConnectionEvent. The associated item cell needs both the editing
     * permission and preset mode to be enabled.
     */
    private fun setControllerEditing() {
        val available = permissionsManager.isControllerEditingAvailable
        modeCell.isEnabled = available
        associatedItemCell.isEnabled = available && viewModel.currentStatus.preset
        associationCells.forEach { it.isEnabled = available }
    }

    /**
     * invalidateOptionsMenu re-runs onPrepareOptionsMenu, so the save item follows each edit made
     * through this method.
     */
    private fun setData() {
        val presetAssociation = viewModel.currentStatus.presetAssociation
        // Falls back to a prompt when no preset association exists.
        val name = presetAssociation?.name ?: getString(R.string.tap_to_associate_sensor)
        associatedItemCell.setValue(name)

        if (viewModel.currentStatus.preset) {
            setPresetMode()
        } else {
            setSingleSlotMode()
        }
        invalidateOptionsMenu()
    }

    private fun setListeners() {
        associationCells.forEach {
            it.onSingleSlotClickListener = { slot, initWith255 -> onSingleSlotRowClicked(slot, initWith255) }
            it.onPresetClickListener = { slot -> onPresetRowClicked(slot) }
        }

        // Switching modes writes preset straight into currentStatus. setData then sets the
        // associated item cell's enabled state again through setPresetMode or setSingleSlotMode.
        modeCell.toggleSwitch.setOnCheckedChangeListener { _, active ->
            viewModel.currentStatus.preset = active
            associatedItemCell.isEnabled = active
            setData()
        }

        associatedItemCell.setOnClickListener {
            // Picks made from the header cell are recorded under slot 0.
            viewModel.selectedSlot = 0
            BaseAssociationActivity_
                    .intent(this)
                    .controllerLocator(viewModel.locator)
                    .preselectedAviId(viewModel.currentStatus.presetAssociation?.aviId ?: 0L)
                    .startForResult(BaseControllersDetailsActivity.ASSOCIATED_DEVICE_CODE)
        }

        // Completing step 1 triggers updateItemAndSave. If more steps remain, a battery device
        // shows the next step number, for example step 1 of 3 shows "2/3", and waits for
        // onEvent(WakeUpPushEvent); other devices run the next step at once. After the last step,
        // the warning, the menu and the overlay are refreshed.
        viewModel
                .stepCompletedEvent
                .observe(this, Observer<Int> { currentStep ->
                    if (currentStep != null && currentStep == 1) {
                        viewModel.updateItemAndSave()
                    }
                    if (viewModel.isFurtherStepNecessary()) {
                        if (saveRequiresWakeUp) {
                            showWakeUpOverlay(currentStep!! + 1, viewModel.totalSteps)
                        } else {
                            viewModel.executeStep()
                        }
                    } else {
                        viewModel.stepsFinished()
                        checkInvalidStateWarning()
                        invalidateOptionsMenu()
                        dismissOverlay()
                    }
                })

        // A failed step either shows the retry overlay, when wake-up is needed, or is run again
        // immediately.
        viewModel
                .stepErrorEvent
                .observe(this, Observer<Void> {
                    if (saveRequiresWakeUp) {
                        showRetryOverlay()
                    } else {
                        viewModel.executeStep()
                    }
                })
    }

    private fun setPresetMode() {
        associatedItemCell.isEnabled = true
        associationCells.forEach { it.setPreset(viewModel.currentStatus.getPresetDim(it.slot)) }
    }

    /**
     * A slot shows an item only if its association's target is found in the current location and
     * is an OperableItem. A missing association, a missing target or a non-operable target all
     * leave the cell empty.
     */
    private fun setSingleSlotMode() {
        associatedItemCell.isEnabled = false
        associationCells.forEach {
            val association = viewModel.currentStatus.getAssociation(it.slot)
            if (association != null) {
                val item = session.currentLocation.findItem(association.target).orNull() as? OperableItem
                if (item != null) {
                    it.setSingleSlot(item, ConversionUtils.convertValueFrom0to255toPercentage(association.primaryActionValue))
                } else {
                    it.setSingleSlot()
                }
            } else {
                it.setSingleSlot()
            }
        }
    }

    /**
     * A cancelled pick is ignored. An ItemLocatorWithDim comes from a slot pick that includes a
     * dim; a plain ItemLocator is passed on as-is, and any other extra becomes null.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == BaseControllersDetailsActivity.ASSOCIATED_DEVICE_CODE && resultCode == Activity.RESULT_OK) {
            val itemAndDim = data?.getSerializableExtra("itemLocator")
            if (itemAndDim is BaseAssociationActivity.ItemLocatorWithDim) {
                viewModel.onItemSelected(itemAndDim.itemLocator, itemAndDim.dim)
                setData()
            } else {
                viewModel.onItemSelected(itemAndDim as? ItemLocator)
                setData()
            }
        }
    }

    /**
     * With unsaved changes, OK calls the superclass directly so this check is not repeated.
     */
    override fun onBackPressed() {
        if (viewModel.hasChanges()) {
            AlertDialog.Builder(ContextThemeWrapper(this, R.style.Theme_AppCompat_Light_Dialog))
                    .setTitle(R.string.exit_without_saving_title)
                    .setMessage(R.string.exit_without_saving_text)
                    .setPositiveButton(getString(R.string.ok), DialogInterface.OnClickListener { _, _ -> super@SceneControllerDetailsActivity.onBackPressed() })
                    .setNegativeButton(getString(R.string.cancel), DialogInterface.OnClickListener { _, _ -> })
                    .show()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Advances the save only if the push comes from this item while an overlay is showing, which
     * is when a step is waiting for the device to wake.
     */
    @UiThread
    override fun onEvent(event: WakeUpPushEvent) {
        super.onEvent(event)
        val item = viewModel.item
        if (event.belongsTo(item) && overlayDialog != null && overlayDialog?.isVisible == true) {
            viewModel.executeStep()
        }
    }

    fun onEventMainThread(@Suppress("UNUSED_PARAMETER") event: ConnectionEvent) {
        setControllerEditing()
    }

    override fun onImageActive() {
        viewModel.confirmChanges()
    }

    /**
     * The toolbar home arrow goes through onBackPressed, so the unsaved-changes prompt applies to
     * it as well.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val prepareOptionsMenu = super.onPrepareOptionsMenu(menu)
        // The save item is also shown for an invalid stored state, so it can be saved again
        // without any edit.
        menu?.findItem(R.id.menu_save)?.isVisible = viewModel.hasChanges() || viewModel.isInvalidState()
        return prepareOptionsMenu
    }

    /**
     * A pending new name is confirmed first. Otherwise, saving starts only while the mesh is
     * active; if it is not, nothing happens.
     */
    override fun saveChanges() {
        if (viewModel.newName.isNotEmpty()) {
            viewModel.confirmChanges()
        } else {
            if (getBLEService().isMeshActive()) {
                viewModel.onSaveConfirmed(viewModel.isInvalidState())
            }
        }
    }

    /**
     * Acts only when viewModel.saving is set, then clears the flag and redraws from the reset
     * statuses.
     */
    fun onEventMainThread(@Suppress("UNUSED_PARAMETER") event: LocationsSavedEvent) {
        if (viewModel.saving) {
            viewModel.saving = false
            viewModel.resetStatuses()
            setData()
        }
    }

    fun onEventMainThread(@Suppress("UNUSED_PARAMETER") event: DismissOverlayEvent) {
        checkInvalidStateWarning()
    }

    /**
     * Any existing overlay is replaced. It is dismissed only when isAvailable, but its reference
     * is always cleared before the new one is built.
     */
    @UiThread
    protected open fun showRetryOverlay() {
        if (overlayDialog != null) {
            if (isAvailable) {
                overlayDialog?.dismiss()
            }
            overlayDialog = null
        }
        overlayDialog = OverlayDialog_
                .builder()
                .overlayType(OverlayDialog.OverlayType.RETRY_ASSOCIATION_SCENE_CONTROLLER)
                .itemName(viewModel.name)
                .build()

        overlayDialog?.show(supportFragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID")
    }

    /**
     * Same replacement logic as showRetryOverlay. The message argument shows progress as
     * "step/totalSteps".
     */
    private fun showWakeUpOverlay(step: Int, totalSteps: Int) {
        if (overlayDialog != null) {
            if (isAvailable) {
                overlayDialog?.dismiss()
            }
            overlayDialog = null
        }

        overlayDialog = OverlayDialog_
                .builder()
                .overlayType(OverlayDialog.OverlayType.ALMOST_DONE_SCENE_CONTROLLER)
                .itemName(viewModel.name)
                .messageArg(step.toString() + "/" + totalSteps)
                .build()

        overlayDialog?.show(this.supportFragmentManager, "OVERLAY_DIALOG_FRAGMENT_ID")
    }
}
