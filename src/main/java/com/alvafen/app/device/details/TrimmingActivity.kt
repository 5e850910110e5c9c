/*
 * Lets the user edit one trim percentage, the high end or the low end depending on
 * lowTrimConfiguration, for the item deviceId in the session's current location. After injection
 * the activity connects the save/cancel helper and a TrimmingViewModel, whose status and state
 * LiveData drive edit mode and the saving, saved and error overlays. After the views are bound,
 * init loads the stored trim into the picker within a fixed range, and a picker change turns on
 * edit mode. Saving parses the picker value and hands it to the model, either for a group's
 * devices or for the single device; a RetryEvent repeats the save.
 */
package com.alvafen.app.device.details

import android.os.Bundle
import android.view.MenuItem
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.alvafen.R
import com.alvafen.app.AuthorizedAviOnActivity
import com.alvafen.app.common.OverlayDialogHelper
import com.alvafen.app.common.SaveCancelHelper
import com.alvafen.app.common.ViewModel
import com.alvafen.bus.DismissOverlayEvent
import com.alvafen.bus.RetryEvent
import com.alvafen.domain.Group
import com.alvafen.domain.Item
import com.alvafen.domain.ItemLocator
import com.alvafen.domain.OperableItem
import com.alvafen.utilities.misc.KeyboardUtils
import datewheel.PercentagePicker
import org.androidannotations.annotations.AfterInject
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.Extra
import org.androidannotations.annotations.ViewById

@EActivity(R.layout.activity_trimming)
open class TrimmingActivity : AuthorizedAviOnActivity(), SaveCancelHelper.SaveCancelInterface, LifecycleOwner {
    /**
     * Looked up with findItem(...).get() and cast to OperableItem in both init and onSaveSelected.
     */
    @Extra
    @JvmField
    protected var deviceId: Long = 0
    @Extra
    protected lateinit var controllerLocator: ItemLocator
    /**
     * False selects the high-end trim and true the low-end trim; the label, the title, the picker
     * range and the TrimConfiguration all follow this flag.
     */
    @Extra
    @JvmField
    protected var lowTrimConfiguration = false

    @Bean
    open lateinit var saveCancelHelper: SaveCancelHelper
    @Bean
    protected lateinit var overlayDialogHelper: OverlayDialogHelper

    @ViewById(R.id.percentage_picker)
    protected lateinit var percentagePicker: PercentagePicker
    @ViewById(R.id.trim_label)
    protected lateinit var trimCellView: CustomCellView

    private lateinit var model: TrimmingViewModel

    /**
     * Assigns model here, before views exist, so the observers are registered with this activity
     * as lifecycle owner before any save can run.
     */
    @AfterInject
    protected open fun afterInject() {
        saveCancelHelper.init(this, this)

        model = ViewModelProviders.of(this, TrimmingViewModel.TrimmingViewModelFactory()).get(TrimmingViewModel::class.java)
        model.status.observe(this, Observer<ViewModel.Status> { status -> handleStatus(status) })
        model.state.observe(this, Observer<ViewModel.ModelState> { state -> this.handleState(state) })

    }

    @AfterViews
    fun afterViews() {
        init()
    }

    /**
     * Save is offered only in edit mode, which the picker listener set in init turns on.
     */
    override fun canSave(): Boolean {
        return saveCancelHelper.isInEditMode
    }

    /**
     * Runs after views are bound and again on cancel, so it re-reads the stored trim and discards
     * any unsaved picker change. Example: high-end mode with a stored high trim of 80 puts 80 on a
     * picker limited to 50..100.
     */
    protected fun init() {
        trimCellView.setLabel(if (!lowTrimConfiguration) getString(R.string.high_end_trim) else getString(R.string.low_end_trim))
        val item = session.getCurrentLocation().findItem(deviceId).get() as OperableItem
        val lowTrim = item.getLowTrim()
        val highTrim = item.getHighTrimPercentage()
        if (!lowTrimConfiguration) {
            percentagePicker.setValues(highTrim, HIGH_LEVEL_MIN, HIGH_LEVEL_MAX)
        } else {
            percentagePicker.setValues(lowTrim, LOW_LEVEL_MIN, LOW_LEVEL_MAX)
        }
        percentagePicker.setListener(PercentagePicker.Listener { it -> saveCancelHelper.enableEditMode() })
    }

    /**
     * Hide keyboard and restore the stored trim value.
     */
    override fun onCancelSelected() {
        KeyboardUtils.dismissKeyboard(activity, getActivity().getCurrentFocus())
        init()
        saveCancelHelper.disableEditMode()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Uses the same flag test as the cell label in init.
        setActionBarTitle(if (!lowTrimConfiguration) getString(R.string.high_end_trim) else getString(R.string.low_end_trim))
    }

    fun onEvent(event: DismissOverlayEvent) {
        overlayDialogHelper.hideGenericDialogImmediate()
    }

    private fun backToHome() {
        finish()
    }

    /**
     * Home finishes without saving; the save item always returns true; other items go to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var result = true
        val id = item.itemId
        when (id) {
            android.R.id.home -> backToHome()
            R.id.menu_save -> {
                onSaveSelected()
                result = true
            }
            else -> result = super.onOptionsItemSelected(item)
        }
        return result
    }

    override fun onSaveSelected() {
        val item = session.currentLocation.findItem(deviceId).get() as OperableItem
        // Groups pass their devices list to the group call, while a single item also passes its
        // current dim() value.
        val isGroup = item.typeTag == Item.Tag.GROUP
        if (isGroup) {
            val group = item as Group
            val devices = group.devices
            val trimConfig = if (!lowTrimConfiguration)
                TrimmingViewModel.TrimConfiguration.HIGH_TRIM
            else
                TrimmingViewModel.TrimConfiguration.LOW_TRIM
            // The picker value carries a unit suffix; only the digits are parsed.
            val percentSplit = percentagePicker.getCurrentValue().partition({ it.isDigit() })

            // partition keeps every digit character wherever it appears, so a value such as 75%
            // gives 75; a value with no digits makes toInt throw NumberFormatException.
            model.configureDimmingValuesForGroup(devices, trimConfig, percentSplit.first.toInt(), true)
        } else {
            val trimConfig = if (!lowTrimConfiguration)
                TrimmingViewModel.TrimConfiguration.HIGH_TRIM
            else
                TrimmingViewModel.TrimConfiguration.LOW_TRIM
            val percentSplit = percentagePicker.getCurrentValue().partition({ it.isDigit() })
            model.configureDimmingValues(deviceId, trimConfig, percentSplit.first.toInt(), item.dim(), true)
        }
    }

    /**
     * Reruns the whole save, reading the picker's current value again.
     */
    fun onEvent(event: RetryEvent) {
        onSaveSelected()
    }

    /**
     * Only SUCCESS acts: leaving edit mode hides save until the picker changes again.
     */
    private fun handleStatus(status: ViewModel.Status?) {
        when (status) {
            ViewModel.Status.SUCCESS -> saveCancelHelper.disableEditMode()
            else -> {}
        }
    }

    /**
     * The flags are checked in order saving, error, saved, and the first true one wins. A saving
     * dialog is newly shown only when none is showing; otherwise the open dialog is switched to
     * it. Error and saved only update a dialog that is already open.
     */
    private fun handleState(state: ViewModel.ModelState?) {
        if (state != null && state.isSavingDialogShown) {
            if (!overlayDialogHelper.isShowingDialog) {
                overlayDialogHelper.showGenericSavingDialog(supportFragmentManager)
            } else {
                overlayDialogHelper.updateToGenericSavingDialog()
            }
        } else if (state != null && state.isErrorDialogShown) {
            overlayDialogHelper.updateToGenericSaveErrorDialog()
        } else if (state != null && state.isSavedDialogShown) {
            overlayDialogHelper.updateToGenericSavedDialog()
        }
    }

    companion object {
        private val TAG = TrimmingActivity::class.java.simpleName
        /**
         * Low trim is limited to 0..40 and high trim to 50..100; init passes these bounds to
         * setValues.
         */
        const val LOW_LEVEL_MIN = 0
        const val LOW_LEVEL_MAX = 40

        const val HIGH_LEVEL_MIN = 50
        const val HIGH_LEVEL_MAX = 100
    }
}
