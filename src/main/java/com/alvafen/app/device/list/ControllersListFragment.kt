/*
 * Lists the RABs and controllers of the current location in a RecyclerView, opens a details or
 * settings screen on tap, and starts OTA or a device scan on request. onCreate builds the
 * adapter's callback, fills the adapter from the view model and registers on the event bus.
 * onCreateView subscribes to the sensor ranges LiveData, and afterViews attaches the adapter to
 * the RecyclerView. Bus events then patch the adapter: connection and firmware events refresh
 * items with pending updates, location and credential events reload the whole list, and
 * ItemUpdatedEvent adds, removes or updates one row. While resumed, a broadcast receiver re-checks
 * pending updates on each BLE connection state change to show an OTA notice.
 */
package com.alvafen.app.device.list

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.Observer

import com.alvafen.R
import com.alvafen.app.AviOnApplication
import com.alvafen.app.ble.BluetoothLeServiceAction
import com.alvafen.app.common.UserMessage
import com.alvafen.app.device.add.AddNewDeviceActivity_
import com.alvafen.app.device.details.BaseControllersDetailsActivity
import com.alvafen.app.device.details.RabSettingsActivity_
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.app.ota.OTAHelper
import com.alvafen.app.settings.event.ItemUpdatedEvent
import com.alvafen.bus.AssociatedSensorBLEResponseEvent
import com.alvafen.bus.AvailableFirmwareEvent
import com.alvafen.bus.AviOnBleDataEvent
import com.alvafen.bus.ConnectionEvent
import com.alvafen.bus.FetchLocationEvent
import com.alvafen.bus.ToolbarLogoEvent
import com.alvafen.bus.UpdateCredentialsEvent
import com.alvafen.domain.Capability
import com.alvafen.domain.Controller
import com.alvafen.domain.Item
import com.alvafen.domain.Rab
import com.alvafen.rest.PushChanges
import com.alvafen.util.Resource

import androidx.recyclerview.widget.RecyclerView

import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.App
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.Click
import org.androidannotations.annotations.EFragment
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById

@EFragment(R.layout.list_controller)
open class ControllersListFragment : ItemListFragment() {

    @App
    lateinit var aviOnApplication: AviOnApplication

    @Bean
    lateinit var viewModel: ControllersListViewModel

    @ViewById
    lateinit var userMessage: UserMessage

    @ViewById(R.id.empty)
    lateinit var welcomeView: View

    @ViewById(R.id.action)
    lateinit var ctaAction: TextView

    /**
     * Looked up through requireView() on every access, so it can only be read while the fragment
     * has a view.
     */
    private val list_controller_view: RecyclerView
        get() = requireView().findViewById(R.id.list_controller_view)

    /**
     * Created with the fragment, not the view, so its data and callback outlive view recreation;
     * afterViews attaches it again to each new RecyclerView.
     */
    private val controllerListAdapter = ControllersListAdapter()
    /**
     * Registered in onResume and unregistered in onPause; a broadcast only re-checks pending
     * firmware updates and does not refresh any rows.
     */
    private val onConnectionStateChangedReceived = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            firmwareAvailableInfo()
        }
    }

    /**
     * Runs after onCreate has already filled the adapter, so attaching it here shows the current
     * data at once. linearLayoutManagerWithSmoothScroller is assigned, not declared here, so it
     * belongs to ItemListFragment.
     */
    @AfterViews
    protected fun afterViews() {
        list_controller_view.adapter = controllerListAdapter
        list_controller_view.setHasFixedSize(true)
        linearLayoutManagerWithSmoothScroller = LinearLayoutManagerWithSmoothScroller(activity)
        list_controller_view.layoutManager = linearLayoutManagerWithSmoothScroller
        list_controller_view.addItemDecoration(
                DividerItemDecoration(resources.getDrawable(R.drawable.divider_list)))

        eventManager.post(ToolbarLogoEvent(false))
        // updateListView always shows the list and hides the welcome view, so the empty view and
        // its click target stay hidden from here on.
        updateListView()

        firmwareAvailableInfo()
    }

    /**
     * Shows the notice only when at least one item has a pending update; with none it does nothing
     * and does not hide a notice already shown.
     */
    private fun firmwareAvailableInfo() {
        if (viewModel.getPendingUpdates().isNotEmpty()) {
            userMessage.showOTAInfoInActivity()
        }
    }

    @Click
    fun empty() {
        AddNewDeviceActivity_
                .intent(activity)
                .flags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .start()
    }

    @Click
    fun action() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/")))
    }

    /**
     * Enabling the options menu lets onOptionsItemSelected receive menu_add; the adapter is filled
     * before any view exists, and bus registration lasts until onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setHasOptionsMenu(true)
        initAdapter()
        eventManager.register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Tied to the view lifecycle, so each new view gets its own subscription and the old one
        // ends with the old view.
        observeAvidsRangesRefresh()
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    private fun initAdapter() {
        controllerListAdapter.callback = object : ControllersListAdapter.Callback {
            override fun findFirstControlledName(aviIds: List<Long>): String? = viewModel.findFirstControlledName(aviIds)
            override fun isSortByNameAvailable() = permissionsManager.isSortByNameAvailable()
            override fun showScanDevices() = permissionsManager.isSensorScanAvailable() && viewModel.hasSensorParentsInAccount()
            // A missing BLE service counts as not in safe mode.
            override fun isBLEServiceOnSafeMode() = aviOnApplication.getBLEService()?.isOnSafeMode() ?: false
            // The observer removes itself after the first value, so each tap shows one scan
            // result.
            override fun onScanDevicesClick() {
                userMessage.showScanningForControllers()
                val foundControllers = viewModel.scanDevices()
                foundControllers.observe(this@ControllersListFragment, Observer {
                    userMessage.showFoundControllers(it)
                    foundControllers.removeObservers(this@ControllersListFragment)
                })
            }

            override fun onItemClick(item: Item) {
                // Opens a screen only if the tapped item's aviId is still among the current
                // location's controllers or RABs; a row with no match does nothing on tap.
                if (item is Controller && aviOnApplication.getSession().getCurrentLocation().getControllers().any { it.getAviId() == item.getAviId() }) {
                    BaseControllersDetailsActivity.startControllersDetails(activity, item)
                } else if (item is Rab && aviOnApplication.getSession().getCurrentLocation().getRabs().any { it.getAviId() == item.getAviId() }) {
                    RabSettingsActivity_.intent(activity).locator(item.getLocator()).start()
                }
            }

            override fun onOTAUClicked(item: Item) {
                OTAHelper.startOTA(item, activity)
            }
        }
        controllerListAdapter.isControllerUpgradingAvailable = permissionsManager.isControllerUpgradingAvailable()
        // A null user or null credentials gives false.
        controllerListAdapter.isInstaller = session.getUser()?.credentials?.hasCapability(Capability.INSTALLER) == true
        controllerListAdapter.setRabsAndControllers(viewModel.getRabsAndControllers())
    }

    /**
     * Only a Success whose data is true starts a scan; any other Resource state or a false value
     * is ignored, and the found count is shown once per scan.
     */
    private fun observeAvidsRangesRefresh() {
        viewModel.avionSensorHelper.avidsRangesObtained.observe(viewLifecycleOwner, Observer {
            if (it is Resource.Success<*> && it.data as Boolean) {
                val foundControllers = viewModel.scanDevices()
                foundControllers.observe(viewLifecycleOwner, Observer { total->
                    userMessage.showFoundControllers(total)
                    foundControllers.removeObservers(viewLifecycleOwner)
                })
            }
        })
    }

    fun onEvent(event: ConnectionEvent) {
        AviOnLogger.d(TAG, "ConnectionEvent received, updating list")
        refreshItems(viewModel.getPendingUpdates())
    }

    fun onEvent(event: AvailableFirmwareEvent) {
        AviOnLogger.d(TAG, "AvailableFirmwareEvent received, updating list")
        refreshItems(viewModel.getPendingUpdates())
    }

    /**
     * Open so a subclass can override it; items go to the adapter one at a time, and an empty list
     * changes nothing.
     */
    @UiThread
    protected open fun refreshItems(items: List<Item>) {
        for (item in items) {
            controllerListAdapter.onItemUpdated(item)
        }
    }

    fun onEventMainThread(event: FetchLocationEvent) {
        AviOnLogger.d(TAG, "FetchLocationEvent received, updating list")
        controllerListAdapter.setRabsAndControllers(viewModel.getRabsAndControllers())
    }

    /**
     * Upgrade permission is recomputed because credentials drive it, but isInstaller is only set
     * in initAdapter.
     */
    fun onEventMainThread(event: UpdateCredentialsEvent) {
        AviOnLogger.d(TAG, "UpdateCredentialsEvent received, updating list")
        controllerListAdapter.isControllerUpgradingAvailable = permissionsManager.isControllerUpgradingAvailable()
        controllerListAdapter.setRabsAndControllers(viewModel.getRabsAndControllers())
    }

    fun onEventMainThread(event: AviOnBleDataEvent) {
        AviOnLogger.d(TAG, "AviOnBleDataEvent received, updating list")
        controllerListAdapter.onItemUpdatedById(event.bleTarget)
    }

    /**
     * CREATE first tries the existing row; if the adapter returns false the item is looked up and
     * added, and an id the view model does not know is dropped. UPDATE likewise ignores unknown
     * ids, while DELETE passes the id straight to the adapter.
     */
    fun onEventMainThread(event: ItemUpdatedEvent) {
        AviOnLogger.d(TAG, "ItemUpdatedEvent. Action: ${event.action.description}. AviId: ${event.deviceId}")
        when (event.action) {
            PushChanges.ChangesAction.CREATE -> {
                if (!controllerListAdapter.onItemUpdatedById(event.deviceId)) {
                    //New device detected while list is open
                    val item = viewModel.getRabsAndControllers().firstOrNull { it.aviId == event.deviceId }
                    if (item != null) {
                        controllerListAdapter.addItem(item)
                    }
                }
            }
            PushChanges.ChangesAction.DELETE -> {
                controllerListAdapter.removeItem(event.deviceId)
            }
            PushChanges.ChangesAction.UPDATE -> {
                val item = viewModel.getRabsAndControllers().firstOrNull { it.aviId == event.deviceId }
                if (item != null) {
                    controllerListAdapter.onItemUpdated(item)
                }
            }
        }
    }

    /**
     * The event is passed on unchanged; the view model decides what to do with it.
     */
    fun onEvent(event: AssociatedSensorBLEResponseEvent) {
        AviOnLogger.d(TAG, "AssociatedSensorBLEResponseEvent received, notifying viewmodel")
        viewModel.onAssociatedSensorBLEResponseEvent(event)
    }

    /**
     * menu_add opens the same add-device screen as the empty view and returns true to consume the
     * selection.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_add -> {
                AddNewDeviceActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Rebuilds the callback, flags and data, then sets the adapter again so the RecyclerView drops
     * its current row views and binds them anew.
     */
    @UiThread
    override fun refreshList() {
        AviOnLogger.d(TAG, "refreshList()")
        viewModel.checkValidPictureID()
        initAdapter()
        list_controller_view.adapter = controllerListAdapter
    }

    @UiThread
    override fun updateListView() {
        list_controller_view.visibility = View.VISIBLE
        welcomeView.visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
        // Any exception from registering is swallowed, so the fragment resumes without the
        // receiver and shows no OTA notice on connection changes.
        try {
            BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.register(activity, onConnectionStateChangedReceived)
        } catch (e: Exception) {
            // Ignored
        }
    }

    override fun onPause() {
        // Unregistered before super.onPause to match onResume; an exception, such as when
        // registering had failed, is swallowed.
        try {
            BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.unregister(activity, onConnectionStateChangedReceived)
        } catch (e: Exception) {
            // Ignored
        }

        super.onPause()
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy so no bus event reaches the fragment after it is
        // destroyed.
        eventManager.unregister(this)
        super.onDestroy()
    }

    companion object {
        private val TAG: String = ControllersListFragment::class.java.simpleName
    }
}
