/*
 * Lets the user pick other controllers to receive the current controller's configuration, and runs
 * the clone through CloneConfigurationViewModel. afterInject initializes the view model and builds
 * the adapter. afterViews then attaches that adapter to the RecyclerView and starts observing
 * clone status and saving progress. Selection events switch save/cancel edit mode on or off, and
 * saving hands the adapter's selection to the view model. Status changes show, update or close the
 * overlay dialog, and a retry event restarts the clone only after an error.
 */
package com.alvafen.app.device.list

import android.view.MenuItem
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.alvafen.R
import com.alvafen.app.AuthorizedAviOnActivity
import com.alvafen.app.common.OverlayDialogHelper
import com.alvafen.app.common.SaveCancelHelper
import com.alvafen.app.device.details.MMSensorControllerViewModel
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.bus.CloneConfigurationEvent
import com.alvafen.bus.RetryEvent
import com.alvafen.domain.Controller
import com.alvafen.domain.ControllerConfiguration
import com.alvafen.domain.ItemLocator
import com.alvafen.util.AnimatedSavingProgress
import org.androidannotations.annotations.AfterInject
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.Extra
import org.androidannotations.annotations.ViewById

@EActivity(R.layout.activity_clone_configuration)
open class CloneConfigurationActivity : AuthorizedAviOnActivity(), SaveCancelHelper.SaveCancelInterface {

    private val TAG = CloneConfigurationActivity::class.java.simpleName

    @Bean
    protected lateinit var mmsensorViewModel: MMSensorControllerViewModel

    @Bean
    protected lateinit var viewModel: CloneConfigurationViewModel

    @Bean
    protected lateinit var overlayDialogHelper: OverlayDialogHelper

    @Bean
    protected lateinit var saveCancelHelper: SaveCancelHelper

    @ViewById(R.id.items_list_view)
    protected lateinit var recyclerView: RecyclerView

    private lateinit var dividerItemDecoration: DividerItemDecoration
    /**
     * Null until populateAdapter runs in afterInject.
     */
    private var configurationListAdapter: CloneConfigurationListAdapter? = null
    protected var linearLayoutManagerWithSmoothScroller: LinearLayoutManagerWithSmoothScroller? = null
    var responseSuccesCount: Int = 0

    @Extra
    protected lateinit var itemLocator: ItemLocator

    // clone status: 1 = saving started, 2 = done, 3 = failed
    private fun onCloneStatusChanged(cloneStatus: Int) {
        // Assumes the view model's item is a Controller; any other item makes this cast throw.
        val controller = viewModel.item as Controller
        val configurationType = controller.controllerConfiguration.type

        when (cloneStatus) {
            // On success the activity finishes only once the dialog has finished hiding.
            CloneConfigurationViewModel.STATUS_SUCCESS -> overlayDialogHelper.hideDialog(object : OverlayDialogHelper.DialogCallback() {
                override fun onFinish() {
                    finish()
                }
            })
            // On error the dialog turns into a generic error dialog rather than closing, which
            // leaves room for a RetryEvent.
            CloneConfigurationViewModel.STATUS_ERROR -> overlayDialogHelper.updateToGenericSaveErrorDialog(getString(R.string.changes_applied_error_title), getString(R.string.save_message_fails))
            CloneConfigurationViewModel.STATUS_CLONING -> {
                // Only the two sensor configuration types get the dialog with a progress
                // indicator, which the onSavingProgressUpdate observer feeds. Statuses not matched
                // in this when, such as idle, change nothing.
                if (configurationType == ControllerConfiguration.Type.AVI_ON_SENSOR || configurationType == ControllerConfiguration.Type.MC_WONG_SENSOR) {
                    overlayDialogHelper.showSavingWithProgressStandaloneDialog(supportFragmentManager)
                } else {
                    overlayDialogHelper.showSavingStandaloneDialog(supportFragmentManager)
                }
            }
        }
    }

    @AfterInject
    protected fun afterInject() {
        viewModel.initialize(itemLocator)
        // Must follow initialize, because populateAdapter reads the controllers and the current
        // item from the view model.
        populateAdapter()
        saveCancelHelper.init(activity as AuthorizedAviOnActivity, this)
    }

    @AfterViews
    protected fun afterViews() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setActionBarTitle(getString(R.string.title_activity_clone_settings))

        // The adapter already exists here, since afterInject built it before the views were bound.
        recyclerView.adapter = configurationListAdapter
        recyclerView.setHasFixedSize(true)
        linearLayoutManagerWithSmoothScroller = LinearLayoutManagerWithSmoothScroller(activity)
        this.dividerItemDecoration = DividerItemDecoration(resources.getDrawable(R.drawable.divider_list))
        recyclerView.layoutManager = linearLayoutManagerWithSmoothScroller
        recyclerView.addItemDecoration(dividerItemDecoration)

        // Observing with this activity as lifecycle owner ties both observers to the activity's
        // lifecycle.
        viewModel.cloneStatus.observe(this, Observer<Int> { cloneStatus -> onCloneStatusChanged(cloneStatus) })
        viewModel.onSavingProgressUpdate.observe(this, Observer<AnimatedSavingProgress> { progress -> overlayDialogHelper?.updateProgress(progress) })
    }

    override fun onCancelSelected() {
        finish()
    }

    fun onEvent(event: CloneConfigurationEvent) {
        AviOnLogger.d(TAG, "CloneConfigurationEvent received, item: ${event.controller.name} selected: ${event.isSelected}")
        configurationListAdapter?.let {
            val controllersSelection = it.controllersSelection
            // Save is possible only while at least one controller is selected; a null selection
            // leaves edit mode unchanged.
            controllersSelection?.let { controllersSelection ->
                if (controllersSelection.isEmpty()) {
                    saveCancelHelper.disableEditMode()
                } else {
                    saveCancelHelper.enableEditMode()
                }
            }
        }
    }

    fun onEvent(event: RetryEvent) {
        // retry only after a failed clone (status 3), resetting the status to 0 first
        if (viewModel.cloneStatus.value == CloneConfigurationViewModel.STATUS_ERROR) {

            // Because the status is reset at once, further RetryEvents that arrive while the
            // dialog is hiding fail the check above and cannot start a second clone.
            viewModel.cloneStatus.value = CloneConfigurationViewModel.STATUS_IDLE

            overlayDialogHelper.hideDialog(object : OverlayDialogHelper.DialogCallback() {
                override fun onFinish() {
                    // The clone is restarted only after the error dialog has fully hidden.
                    viewModel.retryClone(viewModel)
                }
            })
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.menu_save -> onSaveSelected()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun canSave(): Boolean {
        // True only while onEvent has put the helper into edit mode, meaning at least one
        // controller is selected.
        return saveCancelHelper.isInEditMode
    }

    override fun onSaveSelected() {
        configurationListAdapter?.let {
            AviOnLogger.d(TAG, "onSaveSelected cloneConfiguration")
            // Does nothing when the adapter has not been built.
            viewModel.cloneConfiguration(it.controllersSelection, viewModel)
        }
    }

    protected fun populateAdapter() {
        val controllers = viewModel.getControllers()

        val currentControllerViewModel: Controller = (viewModel.item as Controller)

        configurationListAdapter = CloneConfigurationListAdapter(controllers, currentControllerViewModel)
    }
}
