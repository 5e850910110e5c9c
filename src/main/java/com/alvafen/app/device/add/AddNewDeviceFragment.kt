/*
 * Lists hardware found by a Bluetooth scan, lets the user select entries and drives claiming them
 * through AddNewDeviceFragmentViewModel, which reports back through the
 * AddNewDeviceFragmentViewModelContext callbacks (onClaimStart, onClaimUpdate, onClaimFinish,
 * refresh, onScanFinishWithoutItems). Broadcast receivers, registered in onResume and unregistered
 * in onPause, pass discovery, model-update, claim and timeout broadcasts to the view model, while
 * the onEvent overloads handle selection, cancel, overlay and connection events from the
 * EventManager. Scan results and selection live in the view model; the fragment keeps only UI
 * flags for the power filter, sort order and whether anything was found. AndroidAnnotations runs
 * initAuth after injection and before afterViews, so the adapter already holds the view model's
 * list when the views are wired.
 */
package com.alvafen.app.device.add

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.ListFragment
import androidx.lifecycle.Observer

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.alvafen.R
import com.alvafen.app.AuthorizedAviOnActivity
import com.alvafen.app.AviOnApplication
import com.alvafen.app.AviOnNotificationsCenter
import com.alvafen.app.PermissionsManager
import com.alvafen.app.ble.BluetoothLeService
import com.alvafen.app.ble.BluetoothLeServiceAction
import com.alvafen.app.changes.ChangesExecutor
import com.alvafen.app.changes.RangeType
import com.alvafen.app.common.OverlayDialogHelper
import com.alvafen.app.common.PromptDialog
import com.alvafen.app.device.details.BaseControllersDetailsActivity
import com.alvafen.app.device.details.RabSettingsActivity_
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.app.rating.AppDataCollector
import com.alvafen.app.rating.AppDataManager
import com.alvafen.app.settings.activity.OperableItemSettingsActivity_
import com.alvafen.bus.AddNewItemEvent
import com.alvafen.bus.CancelClaimEvent
import com.alvafen.bus.ConnectionEvent
import com.alvafen.bus.DismissOverlayEvent
import com.alvafen.bus.NewRabFirmwareVersionEvent
import com.alvafen.bus.ShowOverlayEvent
import com.alvafen.domain.Controller
import com.alvafen.domain.Device
import com.alvafen.domain.HardwareDescriptorable
import com.alvafen.domain.Item
import com.alvafen.domain.Rab
import com.alvafen.domain.User
import com.alvafen.event.EventManager
import com.alvafen.event.Subscriber
import com.alvafen.util.AviOnEditText
import com.alvafen.util.FontUtils
import com.alvafen.util.Resource
import com.alvafen.util.analytics.AvionEventStatus
import com.alvafen.util.analytics.ClaimingEvent
import com.alvafen.utilities.misc.KeyboardUtils
import com.savvyapps.togglebuttonlayout.ToggleButtonLayout

import org.androidannotations.annotations.AfterInject
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Background
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EFragment
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById

/**
 * Implements Subscriber so the EventManager registered in onActivityCreated can deliver the
 * onEvent overloads, and the view-model context interface so the view model can call back into it.
 */
@EFragment
open class AddNewDeviceFragment : ListFragment(), AddNewDeviceFragmentViewModelContext, Subscriber {

    companion object {
        private val TAG = AddNewDeviceFragment::class.java.simpleName
    }

    /**
     * Backs the ListView; refresh hands it the view model's descriptorables and selected set each
     * time.
     */
    @Bean
    lateinit var addNewDeviceAdapter: AddNewDeviceAdapter

    /**
     * Decides whether the options menu is inflated and whether more than one item may be selected
     * at once.
     */
    @Bean
    lateinit var permissionsManager: PermissionsManager

    /**
     * Holds the claim error counters that incrementErrorCount bumps before appDataManager persists
     * them.
     */
    @Bean
    lateinit var appDataCollector: AppDataCollector

    @Bean
    lateinit var appDataManager: AppDataManager

    /**
     * Shows the claiming progress overlay and switches it to success, partial success or failure.
     */
    @Bean
    lateinit var overlayDialogHelper: OverlayDialogHelper

    /**
     * Used only in launchItemScreen, to raise a notification for a newly claimed Rab.
     */
    @Bean
    lateinit var aviOnNotificationsCenter: AviOnNotificationsCenter

    @ViewById
    lateinit var addButton: TextView

    /**
     * Empty view of the list; tapping it restarts the scan.
     */
    @ViewById
    lateinit var empty: View

    /**
     * Status text that showAcOrBatteryInfo switches between the scanning and wake messages.
     */
    @ViewById
    lateinit var findingWake: TextView

    @ViewById
    lateinit var helpAc: TextView

    @ViewById
    lateinit var helpBattery: TextView

    /**
     * infoAc and infoBattery are shown one at a time, and only while the view model has found
     * nothing.
     */
    @ViewById
    lateinit var infoAc: View

    @ViewById
    lateinit var infoBattery: View

    @ViewById(android.R.id.list)
    lateinit var list: ListView

    /**
     * Shows the current sort; tapping it opens the sort chooser.
     */
    @ViewById
    lateinit var textSort: TextView

    /**
     * Left toggle is the AC filter and is selected at start; right toggle is the battery filter.
     */
    @ViewById
    lateinit var toggleButtonLayout: ToggleButtonLayout

    @Bean
    lateinit var viewModel: AddNewDeviceFragmentViewModel

    /**
     * Set in refresh from viewModel.founds; onPrepareOptionsMenu uses it to show or hide
     * select-all.
     */
    private var isAnyItem = false
    /**
     * Set when a scan ends with no items and cleared by refresh once any item is found;
     * showAcOrBatteryInfo logs it.
     */
    private var scanFinishedEmpty = false
    /**
     * True while the right toggle is selected; it also limits selection to one item in the
     * AddNewItemEvent handler.
     */
    private var isBatteryFilterSelected = false
    /**
     * Drives the sort label in configureSort and the view model's sortOption.
     */
    var isProximitySortSelected = false

    /**
     * Registered in onActivityCreated and unregistered in onDetach; launchItemScreen also posts
     * through it.
     */
    private val eventManager = EventManager()

    /**
     * Reads the service from the application singleton on each call instead of caching it.
     */
    protected fun getBleService(): BluetoothLeService {
        return AviOnApplication.getInstance().bleService
    }

    /**
     * Registered through BluetoothLeServiceAction.ON_DEVICE_DISCOVERED in onResume; hands the
     * broadcast extras to the view model.
     */
    private val discoverReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            viewModel.onDiscover(intent.extras)
        }
    }

    /**
     * Registered with LocalBroadcastManager for ChangesExecutor.MODEL_UPDATED.
     */
    private val createDeviceReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            AviOnLogger.d(TAG, "createDeviceReceiver")
            viewModel.onCreate(intent.extras)
        }
    }

    /**
     * Registered with LocalBroadcastManager for ChangesExecutor.NO_CHANGES_APPLIED.
     */
    private val createDeviceErrorReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            AviOnLogger.d(TAG, "createDeviceErrorReceiver")
            viewModel.onCreateError(intent.extras)
        }
    }

    /**
     * Registered through BluetoothLeServiceAction.ON_CLAIMED.
     */
    private val claimReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            AviOnLogger.d(TAG, "claimReceiver")
            viewModel.onClaim(intent.extras)
        }
    }

    /**
     * Registered through BluetoothLeServiceAction.ON_TIMEOUT; the extras are not passed on.
     */
    private val claimTimeOutReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            AviOnLogger.d(TAG, "csr claimTimeOutReceiver")
            viewModel.onClaimTimeout()
        }
    }

    /**
     * Builds the label from one format string with the chosen sort name inserted; afterViews calls
     * it at setup and again after each pick in the chooser.
     */
    fun configureSort() {
        if (isProximitySortSelected) {
            textSort.text = resources.getString(R.string.sort_by_text, resources.getString(R.string.sort_proximity_caps))
        } else {
            textSort.text = resources.getString(R.string.sort_by_text, resources.getString(R.string.sort_name_caps))
        }
    }

    /**
     * Chooses the screen by type tag: controllers open controller details, and Rab items first get
     * a notification and a NewRabFirmwareVersionEvent before their settings open. Any other tag is
     * cast to Device and opens its settings by locator.
     */
    private fun launchItemScreen(item: Item) {
        if (Item.Tag.CONTROLLER == item.typeTag) {
            BaseControllersDetailsActivity.startControllersDetails(activity, item as Controller)
        } else if (Item.Tag.RAB == item.typeTag) {
            aviOnNotificationsCenter.createWifiNotConfiguredLocalNotification(item.aviId)
            eventManager.post(NewRabFirmwareVersionEvent(item.aviId))
            RabSettingsActivity_.intent(activity).locator(item.locator).start()
        } else {
            val device = item as Device
            OperableItemSettingsActivity_.intent(activity).locator(device.locator).start()
        }

        // Runs after every branch, so the view model restarts whichever screen was opened.
        viewModel.restart()
    }

    /**
     * Changes nothing while the view model holds any found item, so the panels keep their last
     * state once results arrive.
     */
    private fun showAcOrBatteryInfo() {
        AviOnLogger.d(TAG, "showAcOrBatteryInfo, empty scan: " + scanFinishedEmpty)
        if (viewModel.getItemsFoundsSize() == 0) {
            if (isBatteryFilterSelected) {
                findingWake.text = resources.getString(R.string.claim_wake)
                infoAc.visibility = View.GONE
                infoBattery.visibility = View.VISIBLE
            } else {
                findingWake.text = resources.getString(R.string.claim_scanning)
                infoAc.visibility = View.VISIBLE
                infoBattery.visibility = View.GONE
            }
        }
    }

    /**
     * Claims only when the view model reports it is ready, stopping the scan first; otherwise a
     * toast says nothing is selected.
     */
    private fun startClaiming() {
        if (viewModel.isReadyForClaiming()) {
            viewModel.cancelScan()
            viewModel.claim()
        } else {
            Toast.makeText(activity, R.string.claim_no_item_selected, Toast.LENGTH_SHORT).show()
        }
    }

    @AfterViews
    fun afterViews() {
        // Multiple choice lets several rows be checked; non-focusable children keep row taps going
        // to the list itself.
        list.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        list.setItemsCanFocus(false)

        // The help strings contain markup, so they are rendered through Html.fromHtml rather than
        // set as plain text.
        helpAc.text = Html.fromHtml(getString(R.string.claim_no_item_help_ac))
        helpBattery.text = Html.fromHtml(getString(R.string.claim_no_item_help_battery))

        // The fragment's list view and the list field refer to the same android.R.id.list view.
        listView.emptyView = empty
        listView.emptyView.setOnClickListener { viewModel.restartScan() }

        // Preselects the left (AC) toggle to match isBatteryFilterSelected starting false.
        toggleButtonLayout.setToggled(R.id.toggle_left, true)
        toggleButtonLayout.setOnToggledListener { _, toggle, _ ->
            isBatteryFilterSelected = (toggle.id == R.id.toggle_right)
            // Maps the toggle to the power filter and also passes the battery flag; any toggle
            // other than the right one counts as AC.
            viewModel.setSelectedFilter(if (!isBatteryFilterSelected) AddNewDeviceFragmentViewModel.PowerFilter.AC else AddNewDeviceFragmentViewModel.PowerFilter.BATTERY, isBatteryFilterSelected)
        }

        addButton.setOnClickListener { startClaiming() }

        configureSort()

        textSort.setOnClickListener {
            // Index 0 is name and index 1 is proximity; the chooser opens with the current sort
            // checked.
            val sorts = arrayOf(resources.getString(R.string.sort_name), resources.getString(R.string.sort_proximity))
            //mark the current option
            var option = 0
            if (isProximitySortSelected) {
                option = 1
            }

            //pick the option
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(resources.getString(R.string.sort_title))
            // Picking index 1, for example, sets proximity, rewrites the label, sets sortOption to
            // PROXIMITY, refreshes the list and closes the dialog.
            builder.setSingleChoiceItems(sorts, option) { dialog, which ->
                //change current option
                when (which) {
                    0 -> isProximitySortSelected = false
                    1 -> isProximitySortSelected = true
                }
                configureSort()
                viewModel.sortOption = if (isProximitySortSelected) AddNewDeviceFragmentViewModel.SortOptions.PROXIMITY else AddNewDeviceFragmentViewModel.SortOptions.NAME
                refresh()
                dialog.dismiss()
            }

            val alert = builder.create()

            alert.show()
        }

        // Sets the info panel for the starting filter before any scan result arrives.
        showAcOrBatteryInfo()

        FontUtils.applyFont(findingWake, FontUtils.Fonts.LIGHT)

        // Tied to the view lifecycle; onClaimFinish posts the claimed item here for test accounts.
        viewModel.showRenameDialog.observe(viewLifecycleOwner, Observer<Item> { item -> showRenameForTesters(item) })
    }

    /**
     * Runs on a background thread: adds one claiming error, resets the connection count and date,
     * then saves the collected data.
     */
    @Background
    protected open fun incrementErrorCount() {
        appDataCollector.increaseClaimingErrors()
        appDataCollector.resetConnectionsAndDate()
        appDataManager.save(appDataCollector.appData)
    }

    /**
     * Runs after injection and before the views exist: hands this fragment to the view model as
     * its context and gives the adapter the list with no selection.
     */
    @AfterInject
    fun initAuth() {
        viewModel.initialize(this)
        addNewDeviceAdapter.setItems(viewModel.descriptorables, null)
        listAdapter = addNewDeviceAdapter
    }

    /**
     * Shows an OK/cancel prompt whose button listener dismisses it and finishes the host activity.
     */
    open fun noMoreAvidsAvailable() {
        val noAvidDialog = PromptDialog()
        noAvidDialog.configureOkCancel(R.string.no_avids_available_title, R.string.no_avids_available_description, DialogInterface.OnClickListener { _, _ ->
            noAvidDialog.dismiss()
            activity!!.finish()
        })
        noAvidDialog.show(activity!!.supportFragmentManager, TAG)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Enables the options menu and registers with the event manager; onDetach undoes the
        // registration.
        setHasOptionsMenu(true)

        eventManager.register(this)
    }

    /**
     * One claimed item opens its screen on success; several items are counted and the overlay
     * shows the overall result.
     */
    override fun onClaimFinish(itemsToClaim: Set<ItemToClaim<*>>) {
        AviOnLogger.d(TAG, "onClaimFinish, itemsToClaim size: " + itemsToClaim.size)

        // Only this single-item branch clears viewModel.claiming within this method.
        if (itemsToClaim.size == 1) {
            viewModel.claiming = false
            val claim = itemsToClaim.iterator().next()

            if (ClaimStatus.CLAIM_OK == claim.claimStatus) {
                AviOnApplication.logEvent(ClaimingEvent(AvionEventStatus.OK, itemsToClaim.size), activity)

                val newItem = claim.item
                // publishProgress(false, ...) hides the overlay when one item is selected; once it
                // finishes, test accounts get the rename prompt and others go to the item screen.
                publishProgress(false, object : OverlayDialogHelper.DialogCallback() {
                    override fun onFinish() {
                        if (User.getInstance().credentials.isAviOnTestAccount) {
                            viewModel.showRenameDialog.postValue(newItem)
                        } else {
                            launchItemScreen(newItem)
                        }
                    }
                })
            } else {
                AviOnApplication.logEvent(ClaimingEvent(AvionEventStatus.ERROR, items_not_claimed = itemsToClaim.size), activity)
                // A single failure shows the fail overlay with a count of one, records the error
                // and restarts the view model.
                overlayDialogHelper.updateClaimingDialogToFail(1)
                AviOnLogger.d(TAG, "onClaimFinish, Claim error for: " + claim.item.name + " - cause: " + claim.claimStatus.toString())
                incrementErrorCount()
                viewModel.restart()
            }
        } else {

            //1-  count ok and errors. Remove ok from the selected
            var totalOk = 0
            var totalError = 0
            var partialSuccess = false
            for (item in itemsToClaim) {
                if (ClaimStatus.CLAIM_OK == item.claimStatus) {
                    viewModel.itemsForClaiming.remove((item.item as HardwareDescriptorable).uuid)
                    totalOk++
                } else {
                    totalError++
                    partialSuccess = true
                }
            }

            AviOnLogger.d(TAG, "onClaimFinish, totalOk: " + totalOk + " - totalError: " + totalError)

            //2-update dialog
            if (!partialSuccess) {
                AviOnApplication.logEvent(ClaimingEvent(AvionEventStatus.OK, totalOk, totalError), activity)
                overlayDialogHelper.updateMultipleClaimingDialogToSuccess()
            } else {

                AviOnApplication.logEvent(ClaimingEvent(AvionEventStatus.ERROR, totalOk, totalError), activity)
                incrementErrorCount()
                // With 2 ok and 1 failed the partial overlay shows 2 and 1; with 0 ok and 3 failed
                // the fail overlay shows 3.
                if (totalOk > 0) {
                    overlayDialogHelper.updateMultipleClaimingDialogToPartialSuccess(totalOk, totalError)
                } else {
                    overlayDialogHelper.updateClaimingDialogToFail(totalError)
                }
                viewModel.restart()
            }

            //update the selected items
            viewModel.clearSelectedItems()
            viewModel.updateSelectedItems(itemsToClaim.toList(), false)
        }
    }

    override fun onClaimStart(itemsToClaim: Set<ItemToClaim<*>>) {
        // Shows the progress overlay only when none is already showing.
        if (!overlayDialogHelper.isShowingDialog) {
            publishProgress(true, null)
        }
    }

    override fun onClaimUpdate(currentItem: Int) {
        AviOnLogger.d(TAG, "onClaimUpdate current item: $currentItem")
        // The per-item progress text is updated only when more than one item is selected.
        if (viewModel.selectedItems.size > 1) {
            overlayDialogHelper.updateProgressText(currentItem)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Null when nothing is pending, so the permission check runs without an item.
        val item = if (viewModel.itemToClaim == null) null else viewModel.itemToClaim?.item
        // The menu, and with it select-all, exists only when claiming is allowed.
        if (permissionsManager.isClaimingAvailable(item)) {
            inflater.inflate(R.menu.activity_new_device_list, menu)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A true Success starts claiming unless one is already running. A false Success hides the
        // overlay and shows the no-IDs prompt when the device range is used up, and otherwise
        // shows a failure for one item.
        viewModel.avidsRangesObtained.observe(viewLifecycleOwner, Observer<Resource<Boolean>> { resource ->
            when (resource) {
                is Resource.Success<*> -> if (resource.data as Boolean) {
                    if (!viewModel.claiming) {
                        startClaiming()
                    }
                } else {
                    if (!viewModel.avidsRangesManager.hasMoreAvids(RangeType.DEVICE)) {
                        overlayDialogHelper.hideDialog()
                        noMoreAvidsAvailable()
                    } else {
                        overlayDialogHelper.updateClaimingDialogToFail(1)
                    }
                }
                is Resource.Failure -> if (!viewModel.claiming) {
                    val newID = viewModel.avidsRangesManager.getNextID(RangeType.DEVICE)

                    if (viewModel.avidsRangesManager.areDefaultRanges(RangeType.DEVICE) || viewModel.isAvidInRange(newID)) {
                        viewModel.claimAvailableAvid(newID)
                    } else {
                        if (!viewModel.avidsRangesManager.hasMoreAvids(RangeType.DEVICE)) {
                            noMoreAvidsAvailable()
                        } else {
                            overlayDialogHelper.updateClaimingDialogToFail(1)
                        }
                    }
                }
                else -> {}
            }
        }
        )
        return inflater.inflate(R.layout.list_add_new_device, container, false)
    }

    override fun onDetach() {
        super.onDetach()
        // Stops scanning and unregisters from the event manager when the fragment leaves its
        // activity.
        viewModel.cancelScan()

        eventManager.unregister(this)
    }

    @Suppress("UNUSED_PARAMETER")
    fun onEvent(event: ShowOverlayEvent) {
        // Stops any running scan and starts a new one with true.
        viewModel.cancelScan()
        viewModel.scan(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Selects every item in the view model and refreshes so the list and the add-button
            // count match.
            R.id.menu_select_all -> {
                viewModel.selectAllItems()
                refresh()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        // Stops scanning, then unregisters all five receivers from LocalBroadcastManager.
        viewModel.scan(false)
        AviOnLogger.d(TAG, "onPause claiming: " + viewModel.claiming)

        context?.let {
            AviOnLogger.d(TAG, "LocalBroadcastManager & BluetoothLeServiceAction unregister onPause")
            LocalBroadcastManager.getInstance(it).unregisterReceiver(createDeviceReceiver)
            LocalBroadcastManager.getInstance(it).unregisterReceiver(createDeviceErrorReceiver)
            LocalBroadcastManager.getInstance(it).unregisterReceiver(discoverReceiver)
            LocalBroadcastManager.getInstance(it).unregisterReceiver(claimReceiver)
            LocalBroadcastManager.getInstance(it).unregisterReceiver(claimTimeOutReceiver)
        }

        // A claim still running when the fragment pauses is aborted and cancelled.
        if (viewModel.claiming) {
            viewModel.abortCurrentItemAndCancel()
        }

        super.onPause()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Safe call because the menu has no select-all item when onCreateOptionsMenu skipped
        // inflating it.
        menu.findItem(R.id.menu_select_all)?.isVisible = isAnyItem
    }

    override fun onResume() {
        super.onResume()
        AviOnLogger.d(TAG, "onResume claiming: " + viewModel.claiming)
        // Restarts the view model only when no claim is running.
        if (!viewModel.claiming) {
            viewModel.restart()
        }

        context?.let {
            AviOnLogger.d(TAG, "LocalBroadcastManager register on context onResume")
            // The model-update receivers go through LocalBroadcastManager on the context; the
            // three Bluetooth receivers go through BluetoothLeServiceAction on the activity.
            LocalBroadcastManager.getInstance(it).registerReceiver(createDeviceReceiver, IntentFilter(ChangesExecutor.MODEL_UPDATED))
            LocalBroadcastManager.getInstance(it).registerReceiver(createDeviceErrorReceiver, IntentFilter(ChangesExecutor.NO_CHANGES_APPLIED))
        }

        activity?.let {
            AviOnLogger.d(TAG, "BluetoothLeServiceAction register on activity onResume")
            BluetoothLeServiceAction.ON_DEVICE_DISCOVERED.register(it, discoverReceiver)
            BluetoothLeServiceAction.ON_CLAIMED.register(it, claimReceiver)
            BluetoothLeServiceAction.ON_TIMEOUT.register(it, claimTimeOutReceiver)
        }
    }

    @UiThread
    override fun onScanFinishWithoutItems() {
        AviOnLogger.d(TAG, "onScanFinishWithoutItems")
        scanFinishedEmpty = true
        refresh()
    }

    @UiThread
    open fun publishProgress(show: Boolean, callback: OverlayDialogHelper.DialogCallback?) {
        if (activity is AuthorizedAviOnActivity) {
            val currentActivity = activity as AuthorizedAviOnActivity?
            if (currentActivity!!.isAvailable) {
                if (show) {
                    overlayDialogHelper.showMultipleClaimingDialog(fragmentManager, viewModel.selectedItems.size)
                } else {
                    if (viewModel.selectedItems.size == 1) {
                        overlayDialogHelper.hideDialog(callback)
                    }
                }
            }
        }
    }

    @UiThread
    override fun refresh() {
        if (!isDetached) {
            val baseText = resources.getText(R.string.claim_add_caps) as String
            val text = "$baseText (${viewModel.selectedDescriptorables.size})"
            if (viewModel.selectedDescriptorables.isEmpty())
                addButton.text = baseText
            else
                addButton.text = text

            addNewDeviceAdapter.setItems(viewModel.descriptorables, viewModel.selectedDescriptorables)
            addNewDeviceAdapter.notifyDataSetChanged()

            isAnyItem = !viewModel.founds.isEmpty()
            if (isAnyItem) {
                scanFinishedEmpty = false
            }

            // Invalidating the menu makes onPrepareOptionsMenu read the new isAnyItem.
            activity?.invalidateOptionsMenu()
            showAcOrBatteryInfo()
        }
    }

    @UiThread
    open fun showMessage(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * The input is prefilled and hinted with the current name, and the dialog cannot be cancelled.
     * OK with empty text or any other button leaves the hint's name; after that the keyboard
     * closes and the item screen opens.
     */
    fun showRenameForTesters(newItem: Item) {
        val input = context?.let { AviOnEditText(it) }
        input?.setHint(newItem.name)
        input?.setText(newItem.name, TextView.BufferType.EDITABLE)
        val promptDialog = PromptDialog()
        promptDialog.setCancelable(false)
        promptDialog.configureOkCustomView("Set name for your device (test role only! \uD83D\uDC7B)", input, DialogInterface.OnClickListener { _, which ->
            if (DialogInterface.BUTTON_POSITIVE == which) {
                // The comparison is with the text converted to a string, so an empty field falls
                // back to the hint.
                newItem.name = if ("" == input?.text.toString()) input?.hint.toString() else input?.text.toString()
            } else {
                newItem.name = input?.hint.toString()
            }

            KeyboardUtils.dismissKeyboard(context, input)
            launchItemScreen(newItem)
        })
        promptDialog.show(fragmentManager!!, TAG)
        KeyboardUtils.showKeyboard(context, input)
    }

    @UiThread(delay = 5000L)
    open fun showdialogok() {
        overlayDialogHelper.updateMultipleClaimingDialogToSuccess()
    }

    @UiThread(delay = 10000L)
    open fun showdialogpartialok() {
        overlayDialogHelper.updateMultipleClaimingDialogToPartialSuccess(3, 1)
    }

    /**
     * Turns a selection change into one ItemToClaim marked DISCOVERED and carrying the item's MAC
     * address.
     */
    fun onEvent(event: AddNewItemEvent) {
        AviOnLogger.d(TAG, "AddNewItemEvent received, HardwareDescriptorable: " + event.hardwareDescriptorable.name + " selected: " + event.isSelected)

        val hardwareDescriptorable = event.hardwareDescriptorable
        // Without multiple claiming, or under the battery filter, the selection is cleared first:
        // selecting A then B leaves only B, and even a deselect clears everything.
        if (!permissionsManager.isMultipleClaimingAvailable() || isBatteryFilterSelected) {
            viewModel.clearSelectedItems()
        }

        val status = ClaimStatus.DISCOVERED
        // Only Device, Controller and Rab are wrapped; other types leave the selection unchanged,
        // but refresh still runs.
        val item = when (hardwareDescriptorable) {
            is Device -> ItemToClaim(hardwareDescriptorable, status, hardwareDescriptorable.getHardwareDescriptor().macAddress)
            is Controller -> ItemToClaim(hardwareDescriptorable, status, hardwareDescriptorable.getHardwareDescriptor().macAddress)
            is Rab -> ItemToClaim(hardwareDescriptorable, status, hardwareDescriptorable.getHardwareDescriptor().macAddress)
            else -> null
        }

        item?.let {
            val listItems = mutableListOf<ItemToClaim<*>>()
            listItems.add(it)
            viewModel.updateSelectedItems(listItems, event.isSelected)
        }
        refresh()
    }

    fun onEvent(event: DismissOverlayEvent) {
        AviOnLogger.d(TAG, "DismissOverlayEvent received")
        if (overlayDialogHelper != null) {
            // Hides the overlay without a callback.
            overlayDialogHelper.hideDialog(null)
        }
    }

    fun onEvent(event: CancelClaimEvent) {
        AviOnLogger.d(TAG, "CancelClaimEvent received")
        // Only sets the view model's cancel flag; nothing else is stopped here.
        viewModel.cancelRequested = true
    }

    fun onEvent(event: ConnectionEvent) {
        AviOnLogger.d(TAG, "ConnectionEvent received connected: " + event.isConnected + ", claming: " + viewModel.claiming)

        // Reconnecting restarts the view model unless a claim is running; losing the connection
        // aborts a running claim, and otherwise nothing happens.
        if (event.isConnected) {
            if (!viewModel.claiming)
                viewModel.restart()
        } else {
            if (viewModel.claiming) {
                viewModel.abortCurrentItemAndCancel()
            }
        }
    }
}
