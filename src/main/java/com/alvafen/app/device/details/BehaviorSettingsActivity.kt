/*
 * Shows one behavior of a controller (its name, active switch, start and end times, and start and
 * end modes) and lets the user toggle, edit or delete it. The view model is initialized after
 * views are bound. Its live data feeds BehaviorObserver, which fills the cells, and every resume
 * asks it to refresh. The time and mode cells open separate screens and are enabled only when
 * controller editing is permitted. That permission is rechecked on each connection event. Deleting
 * goes through a confirm dialog, and the screen closes once the view model's delete result emits.
 */
package com.alvafen.app.device.details

import android.content.DialogInterface
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.lifecycle.Observer

import com.alvafen.R
import com.alvafen.app.AuthorizedAviOnActivity
import com.alvafen.app.common.OverlayDialogHelper
import com.alvafen.app.common.PromptDialog
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.bus.ConnectionEvent
import com.alvafen.domain.Behavior
import com.alvafen.domain.IdLocator
import com.alvafen.domain.ItemLocator

import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.Extra
import org.androidannotations.annotations.ViewById

@EActivity(R.layout.activity_behavior_settings)
open class BehaviorSettingsActivity : AuthorizedAviOnActivity() {

    @Bean lateinit var viewModel: BehaviorViewModel
    @Bean lateinit var overlayDialogHelper: OverlayDialogHelper
    /**
     * Reading this while it is unset throws UninitializedPropertyAccessException, so check
     * isInitialized first, as afterViews does.
     */
    @Extra lateinit var behaviorId: IdLocator
    @ViewById(R.id.behavior_cell_name) protected lateinit var behaviorName: CustomCellView
    @ViewById(R.id.behavior_cell_active) protected lateinit var behaviorActive: CustomCellView
    @ViewById(R.id.behavior_cell_from) protected lateinit var behaviorDateFrom: CustomCellView
    @ViewById(R.id.behavior_cell_to) protected lateinit var behaviorDateTo: CustomCellView
    @ViewById(R.id.behavior_cell_modes_from) protected lateinit var behaviorModesFrom: CustomCellView
    @ViewById(R.id.behavior_cell_modes_to) protected lateinit var behaviorModesTo: CustomCellView
    @Extra lateinit var controllerLocator: ItemLocator

    companion object {
        private val TAG = BehaviorSettingsActivity::class.java.simpleName
    }

    /**
     * Only the four time and mode cells follow the permission. The name cell and the active switch
     * stay as they are.
     */
    private fun checkPermissions() {
        val controllerEditingAvailable = permissionsManager.isControllerEditingAvailable()

        behaviorDateFrom.isEnabled = controllerEditingAvailable
        behaviorDateTo.isEnabled = controllerEditingAvailable
        behaviorModesFrom.isEnabled = controllerEditingAvailable
        behaviorModesTo.isEnabled = controllerEditingAvailable
    }

    @AfterViews fun afterViews() {
        // Every change of the switch goes straight to the view model. There is no save step.
        behaviorActive.toggleSwitch.setOnCheckedChangeListener { _, isChecked ->

            viewModel.toggleActive(isChecked)
        }
        viewModel.behaviorLiveData.observe(this, BehaviorObserver())
        // the behaviorId extra is optional; pass null when it was not given
        viewModel.initialize(controllerLocator, if (::behaviorId.isInitialized) behaviorId else null)
        // This runs here because the cells are only bound once views are injected.
        checkPermissions()
    }

    /**
     * Both mode cells open the same screen, with isStartMode true for the start cell and false for
     * the end cell. They pass the view model's behaviorId rather than the extra, because the extra
     * may never have been set.
     */
    fun onClickBehaviorModesFromCell(view: View) {
        BehaviorModesActivity_
                .intent(this)
                .controllerLocator(controllerLocator)
                .behaviorId(viewModel.behaviorId)
                .isStartMode(true)
                .start()
    }

    fun onClickBehaviorModesToCell(view: View) {
        BehaviorModesActivity_
                .intent(this)
                .controllerLocator(controllerLocator)
                .behaviorId(viewModel.behaviorId)
                .isStartMode(false)
                .start()
    }

    /**
     * Both time cells share one screen, with isFromTime true for the start cell and false for the
     * end cell. Like the mode cells, they take the id from the view model.
     */
    fun onClickBehaviorTimeFromCell(view: View) {
        BehaviorTimeActivity_
                .intent(this)
                .controllerLocator(controllerLocator)
                .behaviorId(viewModel.behaviorId)
                .isFromTime(true)
                .start()
    }

    fun onClickBehaviorTimeToCell(view: View) {
        BehaviorTimeActivity_
                .intent(this)
                .controllerLocator(controllerLocator)
                .behaviorId(viewModel.behaviorId)
                .isFromTime(false)
                .start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActionBarTitle(getString(R.string.title_behaviors_settings))
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_activity_behaviors_settings, menu)

        return true
    }

    inner class BehaviorObserver: Observer<Behavior?> {
        override fun onChanged(behavior: Behavior?) {
            // A null behavior leaves every cell showing its previous values.
            behavior?.let {

                behaviorName.setLabel(it.getNaming())
                behaviorActive.setToggleStatus(it.active)
                // Each date cell fills one format string with the week's description and the
                // hour-minute value. Each modes cell fills another with the MS and ALS mode
                // values.
                behaviorDateFrom.setValue(getString(R.string.behavior_complete_date, behavior.startWeek.description, behavior.startHourMinute))

                behaviorModesFrom.setValue(getString(R.string.behavior_ms_als, behavior.startMSMode.mode, behavior.startALSMode.mode))
                behaviorDateTo.setValue(getString(R.string.behavior_complete_date, behavior.endWeek.description, behavior.endHourMinute))
                behaviorModesTo.setValue(getString(R.string.behavior_ms_als, behavior.endMSMode.mode, behavior.endALSMode.mode))
            }
        }

    }

    override fun onEvent(event: ConnectionEvent) {
        AviOnLogger.i(TAG, "ConnectionEvent received, state: ${event.isConnected()}")
        // A change in connection can change what editing is permitted, so the cell states are
        // recomputed.
        checkPermissions()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_remove -> {
                val dialog = PromptDialog()
                dialog.configurePositiveCancel(
                        R.string.delete_behavior_title,
                        R.string.delete_behavior_message,
                        R.string.delete,
                        DialogInterface.OnClickListener { _, which ->
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // Any emission from the delete result closes the screen, because
                                // its value is ignored. The observer is bound to this activity's
                                // lifecycle.
                                viewModel.deleteBehavior().observe(this, Observer {
                                    finish()
                                })
                            }
                        }
                )
                dialog.show(activity.supportFragmentManager, TAG)
                true
            }
            // The toolbar's up arrow acts the same as the back button.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // This also runs on the first resume, right after afterViews has initialized the view
        // model, so data is requested again every time the screen returns to the front.
        viewModel.refreshData()
    }
}
