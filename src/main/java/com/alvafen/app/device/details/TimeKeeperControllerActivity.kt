/*
 * Shows and edits a time keeper controller's refresh period. init builds a code-to-label map,
 * subscribes to the view model's saving and changeTrigger LiveData, and renders the cell. Tapping
 * the cell opens a check list screen for a result, and the chosen code comes back through
 * onActivityResult into the view model. Each changeTrigger emission redraws the cell and the save
 * menu item, while the saving state drives an overlay dialog that bus events for saved locations
 * or retry reset to idle. Back presses are swallowed during an active save and need confirmation
 * when changes are unsaved.
 */
package com.alvafen.app.device.details

import android.app.Activity
import android.content.Intent
import android.view.ContextThemeWrapper
import android.view.Menu
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import com.alvafen.R
import com.alvafen.app.common.OverlayDialogHelper
import com.alvafen.app.device.list.CheckListActivity
import com.alvafen.app.device.list.CheckListActivity_
import com.alvafen.bus.LocationsSavedEvent
import com.alvafen.bus.RetryEvent
import com.alvafen.util.AssociationComponent
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById

@EActivity(R.layout.activity_time_keeper_controller_settings)
open class TimeKeeperControllerActivity : BaseControllersDetailsActivity<TimeKeeperControllerViewModel>() {

    // ********************************** FIELDS **********************************

    var refreshPeriodNamesMap: Map<Int, String>? = null
    /**
     * Read once in init from permissionsManager, and updateView enables or disables the cell with
     * it, so a later permission change shows only after init runs again.
     */
    var isControllerEditingAvailable: Boolean = false

    // ********************************** VIEWS **********************************

    @ViewById(R.id.refresh_period_cell)
    protected lateinit var refreshPeriodCell: CustomCellView

    companion object {

        // request codes
        const val REQ_CODE_REFRESH_PERIOD = 101

        // refresh period values
        const val REFRESH_PERIOD_NO_PUSH = 0
        /**
         * These are ordinal codes, not minutes; refreshPeriodNamesMap turns them into labels.
         */
        const val REFRESH_PERIOD_1_MIN = 1
        const val REFRESH_PERIOD_5_MIN = 2
        const val REFRESH_PERIOD_30_MIN = 3
        const val REFRESH_PERIOD_1_HOUR = 4
        const val REFRESH_PERIOD_4_HOUR = 5
        const val REFRESH_PERIOD_12_HOUR = 6
        const val REFRESH_PERIOD_24_HOUR = 7
    }

    // ********************************** METHODS **********************************

    private fun buildRefreshPeriodNamesMap() {
        // mapOf keeps insertion order, so the check list shows periods in ascending code order.
        // The map stays null until init runs, and lookups then fall back to the tap-to-configure
        // label.
        refreshPeriodNamesMap = mapOf(
            REFRESH_PERIOD_NO_PUSH to getString(R.string.tap_to_configure),
            REFRESH_PERIOD_1_MIN to getString(R.string.one_min),
            REFRESH_PERIOD_5_MIN to getString(R.string.five_min),
            REFRESH_PERIOD_30_MIN to getString(R.string.thirty_min),
            REFRESH_PERIOD_1_HOUR to getString(R.string.one_hour),
            REFRESH_PERIOD_4_HOUR to getString(R.string.four_hours),
            REFRESH_PERIOD_12_HOUR to getString(R.string.twelve_hours),
            REFRESH_PERIOD_24_HOUR to getString(R.string.twenty_four_hours)
        )
    }

    // saving states: 1 = in progress, 2 = finished, 3 = error
    private fun onSaving(savingState: Int) {
        // Any other value, such as SAVING_IDLE, matches no branch and leaves the dialog untouched.
        // The success and error branches update the dialog that the active branch opened.
        when (savingState) {
            TimeKeeperControllerViewModel.SAVING_ACTIVE -> overlayDialogHelper.showSavingStandaloneDialog(supportFragmentManager)
            TimeKeeperControllerViewModel.SAVING_SUCCESS -> overlayDialogHelper.updateToGenericSavedDialog(
                getString(R.string.changes_applied_title),
                getString(R.string.controller_changes_applied)
            )
            TimeKeeperControllerViewModel.SAVING_ERROR -> overlayDialogHelper.updateToGenericSaveErrorDialog(
                getString(R.string.changes_applied_error_title),
                getString(R.string.sensor_save_message_fails)
            )
        }
    }

    override fun init() {
        // configure header
        configureHeader(settingsHeader)

        // names mapping
        buildRefreshPeriodNamesMap()

        // updateView reads this flag, so it must be set before the first render below.
        isControllerEditingAvailable = permissionsManager.isControllerEditingAvailable()

        // setup live data listeners
        viewModel.saving.observe(this, Observer { onSaving(it) })
        // Both observers are bound to this activity's lifecycle and fire only while it is started.
        viewModel.changeTrigger.observe(this, Observer { updateView() })

        // Initial render, so the cell is filled before any LiveData change arrives.
        updateView()
    }

    // ********************************** LISTENERS **********************************

    @UiThread
    open fun onClickRefreshPeriodCell(view: View) {

        val checkListItems = mutableListOf<CheckListActivity.CheckListItem>()

        // The no-push code is left out, so the user can't pick it. If config.refreshPeriod is 3,
        // seven items are listed and only the key 3 item is checked.
        refreshPeriodNamesMap?.forEach { entry ->
            if (entry.key != REFRESH_PERIOD_NO_PUSH)
                checkListItems += CheckListActivity.CheckListItem(entry.value, entry.key, entry.key == viewModel.config.refreshPeriod)
        }

        // The result returns to onActivityResult under REQ_CODE_REFRESH_PERIOD.
        CheckListActivity_.intent(this@TimeKeeperControllerActivity)
            .items(CheckListActivity.CheckListItems(checkListItems))
            .screenTitle(getString(R.string.refresh_period))
            .startForResult(REQ_CODE_REFRESH_PERIOD)
    }

    // ********************************** CALLBACKS **********************************

    override fun createViewModel(): TimeKeeperControllerViewModel = TimeKeeperControllerViewModel_.getInstance_(this)

    /**
     * This screen returns no association component.
     */
    override fun getAssociationComponent(): AssociationComponent? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {

        if (requestCode == REQ_CODE_REFRESH_PERIOD) {
            // A cancelled result or a missing intent is ignored. A missing extra yields the -1
            // default, which also leaves the view model unchanged.
            if (resultCode == Activity.RESULT_OK && intent != null) {
                // handle user selection of refresh period
                val result = intent.getIntExtra("EXTRA_RESULT", -1)
                if (result != -1) viewModel.onRefreshPeriodChanged(result)
            }
        }

        // super runs for every request code, so other codes still reach the base class.
        super.onActivityResult(requestCode, resultCode, intent)
    }

    override fun onBackPressed() {

        // While a save is active, the back press does nothing at all.
        if (viewModel.saving.value != TimeKeeperControllerViewModel.SAVING_ACTIVE) {
            if (viewModel.hasUnsavedChanges()) {

                // OK calls super.onBackPressed directly, skipping this override's checks, so the
                // screen closes and unsaved changes are dropped.
                AlertDialog.Builder(ContextThemeWrapper(this, R.style.Theme_AppCompat_Light_Dialog))
                    .setTitle(R.string.exit_without_saving_title)
                    .setMessage(R.string.exit_without_saving_text)
                    .setPositiveButton(getString(R.string.ok)) { _, _ -> super.onBackPressed() }
                    .setNegativeButton(getString(R.string.cancel)) { _, _ -> }
                    .show()
            } else {
                super.onBackPressed()
            }
        }
    }

    fun onEventMainThread(event: LocationsSavedEvent) {
        // Acts only after a successful save, so this event is ignored while idle or after an
        // error. The view model is reset before it returns to idle and the dialog is hidden.
        if (viewModel.saving.value == TimeKeeperControllerViewModel.SAVING_SUCCESS) {
            viewModel.reset()
            viewModel.saving.value = TimeKeeperControllerViewModel.SAVING_IDLE
            overlayDialogHelper.hideDialog()
        }
    }

    fun onEventMainThread(event: RetryEvent) {
        // Returns to idle first, then starts the retry only once the overlay has finished hiding,
        // through the dialog callback.
        if (viewModel.saving.value == TimeKeeperControllerViewModel.SAVING_ERROR) {
            viewModel.saving.value = TimeKeeperControllerViewModel.SAVING_IDLE
            overlayDialogHelper.hideDialog(object : OverlayDialogHelper.DialogCallback() {
                override fun onFinish() {
                    viewModel.onRetrySelected()
                }
            })
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val result = super.onPrepareOptionsMenu(menu)
        // invalidateOptionsMenu in updateView reruns this, so the save item appears only while
        // unsaved changes exist.
        menu?.findItem(R.id.menu_save)?.isVisible = viewModel.hasUnsavedChanges()
        return result
    }

    override fun onSaveSelected() = viewModel.onSaveSelected()

    override fun saveChanges() {

        // With unsaved changes it confirms them and marks name and picture saved; otherwise it
        // hands off to viewModel.saveChanges.
        if (viewModel.hasUnsavedChanges()) {
            viewModel.confirmChanges()
            viewModel.nameAndPictureSaved()
        } else
            viewModel.saveChanges()
    }

    // ********************************** UTIL **********************************

    protected fun updateView() {

        // An unknown code or a null map falls back to the tap-to-configure label.
        refreshPeriodCell.setValue(refreshPeriodNamesMap?.get(viewModel.config.refreshPeriod)
            ?: getString(R.string.tap_to_configure))
        // Code 0, no push, is shown as an error until a period is chosen.
        refreshPeriodCell.setError(viewModel.config.refreshPeriod == REFRESH_PERIOD_NO_PUSH)
        refreshPeriodCell.setEnabled(isControllerEditingAvailable)

        invalidateOptionsMenu()
    }
}
