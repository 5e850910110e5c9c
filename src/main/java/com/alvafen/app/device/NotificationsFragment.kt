/*
 * Lists the current location's local notifications and turns a tapped notification action into a
 * repair flow: schedule or group repair, Wi-Fi settings, firmware update, reclaiming an item, or
 * resending a sensor's full configuration. Notifications arrive as LiveData, and each emission
 * rebuilds the adapter. Action taps, BLE data and retries arrive as bus events handled by the
 * onEvent overloads. The reclaiming flag and sensorConfigure act as shared guards, so the action
 * handlers don't start a reclaim or configuration send while one is under way. During a send,
 * onMesssageResponse counts successes, and the view model turns them into progress that the
 * overlay dialog shows.
 */
package com.alvafen.app.device

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.lifecycle.Observer

import com.alvafen.R
import com.alvafen.app.AviOnApplication
import com.alvafen.app.AviOnNotificationsCenter
import com.alvafen.app.common.ActionUnavailableDialog
import com.alvafen.app.common.MMSensorMessagingHelper
import com.alvafen.app.common.MMSensorProgressListener
import com.alvafen.app.common.OverlayDialog
import com.alvafen.app.common.OverlayDialogHelper
import com.alvafen.app.common.ReclaimHelper
import com.alvafen.app.common.UserMessage
import com.alvafen.app.device.details.MMSensorControllerViewModel
import com.alvafen.app.device.details.RabSettingsActivity_
import com.alvafen.app.device.list.DividerItemDecoration
import com.alvafen.app.device.list.ItemListFragment
import com.alvafen.app.device.list.LinearLayoutManagerWithSmoothScroller
import com.alvafen.app.device.list.NotificationListAdapter
import com.alvafen.app.device.schedule.ScheduleRepairLauncher
import com.alvafen.app.device.add.AddNewDeviceActivity_
import com.alvafen.app.group.GroupRepairLauncher
import com.alvafen.app.ota.OTAHelper
import com.alvafen.bus.AviOnBleDataEvent
import com.alvafen.bus.AviOnLocalNotificationActionEvent
import com.alvafen.bus.RetryEvent
import com.alvafen.domain.AviOnLocalNotification
import com.alvafen.domain.AviOnLocalNotificationActionType
import com.alvafen.domain.AviOnLocalNotificationCode
import com.alvafen.domain.AviOnLocalNotificationTargetItemType
import com.alvafen.domain.Controller
import com.alvafen.domain.Item
import com.alvafen.domain.ItemLocator
import com.alvafen.util.AnimatedSavingProgress

import org.androidannotations.annotations.AfterInject
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.App
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EFragment
import org.androidannotations.annotations.ViewById

@EFragment(R.layout.notifications_fragment)
open class NotificationsFragment : ItemListFragment(), MMSensorProgressListener {

    @ViewById(R.id.empty)
    protected lateinit var emptyText: TextView

    private lateinit var notificationListAdapter: NotificationListAdapter

    @ViewById(R.id.list)
    protected lateinit var recyclerView: RecyclerView

    private lateinit var dividerItemDecoration: DividerItemDecoration

    /**
     * True from the moment a reclaim starts until any ReclaimHelper callback fires. While it is
     * set, BLE data is forwarded to reclaimHelper, and reclaim and sensor-configure actions are
     * ignored.
     */
    var reclaiming = false

    @App
    protected lateinit var aviOnApplication: AviOnApplication

    @Bean
    protected lateinit var aviOnNotificationsCenter: AviOnNotificationsCenter

    @Bean
    lateinit var reclaimHelper: ReclaimHelper

    @Bean
    protected lateinit var scheduleRepairLauncher: ScheduleRepairLauncher

    @Bean
    lateinit var groupRepairLauncher: GroupRepairLauncher

    @Bean
    lateinit var mmsensorViewModel: MMSensorControllerViewModel

    @Bean
    lateinit var mmSensorMessagingHelper: MMSensorMessagingHelper

    /**
     * Successful responses in the current configuration send. configureSensor resets it to 0 and
     * onMesssageResponse increments it. It is passed as the progress step.
     */
    var responseSuccesCount: Int = 0

    /**
     * Left empty because the list is rebuilt by the LiveData observer in populateAdapter.
     */
    override fun updateListView() {}

    override fun refreshList() {}

    // Sensor whose configuration is being (re)sent and whether a send is in progress
    private val sensorConfigure = object {
        var active = false
        // 0 means no pending target. RetryEvent only resends when this is non-zero.
        var targetAviId: Long = 0
    }

    lateinit var userMessage: UserMessage

    @AfterInject
    protected fun afterInject() {
        // Runs after injection but before views exist, so afterView can attach these objects to
        // the RecyclerView.
        linearLayoutManagerWithSmoothScroller = LinearLayoutManagerWithSmoothScroller(activity)
        dividerItemDecoration = DividerItemDecoration(resources.getDrawable(R.drawable.divider_list))

    }

    @AfterViews
    fun afterView() {
        populateAdapter()
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = linearLayoutManagerWithSmoothScroller
        recyclerView.addItemDecoration(dividerItemDecoration)
    }

    private fun checkEmptyList() {
        // For example, with 0 notifications the empty text is shown; with 3 it is hidden.
        emptyText.visibility = if (notificationListAdapter.itemCount > 0) View.GONE else View.VISIBLE
    }

    /**
     * Callers set sensorConfigure.active before calling. It is cleared when the send completes, or
     * straight away if the item is missing. On failure targetAviId is kept, so a RetryEvent can
     * resend to the same sensor. On success the notification is marked resolved and the target is
     * cleared.
     */
    fun configureSensor(aviId: Long) {
        sensorConfigure.targetAviId = aviId
        val session = aviOnApplication.session
        val sensorOptional = session.currentLocation.findItem(aviId)
        if (sensorOptional.isPresent()) {
            mmsensorViewModel.initialize(sensorOptional.get().locator)
            overlayDialogHelper.showSavingWithProgressStandaloneDialog(childFragmentManager)
            responseSuccesCount = 0
            mmsensorViewModel.sendAllConfig = true
            // Handler() binds to the calling thread's Looper, so this must run on a Looper thread;
            // the retry path uses runOnUiThread. The initial active state at step 0 is posted 500
            // ms after the dialog is shown.
            Handler().postDelayed({ mmsensorViewModel.updateProgress(MMSensorControllerViewModel.SAVING_ACTIVE, 0) }, 500)
            // The found item must be a Controller, or this cast throws.
            mmSensorMessagingHelper.sendAllConfig(sensorOptional.get() as Controller, { success ->
                sensorConfigure.active = false
                if (success) {
                    aviOnNotificationsCenter.updateLocalNotificationToResolved(AviOnLocalNotificationCode.SENSOR_CONFIG_ERROR, aviId, AviOnLocalNotificationTargetItemType.CONTROLLER, AviOnLocalNotificationActionType.CONFIGURE_SENSOR)
                    // Clearing the target makes later RetryEvents fail their non-zero check.
                    sensorConfigure.targetAviId = 0L
                    mmsensorViewModel.updateProgress(MMSensorControllerViewModel.SAVING_SUCCESS, responseSuccesCount)
                    overlayDialogHelper.updateToGenericSavedDialog(getString(R.string.changes_applied_title), getString(R.string.controller_changes_applied))
                } else {
                    mmsensorViewModel.updateProgress(MMSensorControllerViewModel.SAVING_ERROR, 0)
                    overlayDialogHelper.updateToGenericSaveErrorDialog(getString(R.string.changes_applied_error_title), getString(R.string.save_message_fails))
                }
            }, this)

        } else {
            // Unknown id: drop the target and release the guard, so a new action can start.
            sensorConfigure.targetAviId = 0
            sensorConfigure.active = false
        }
    }

    private fun populateAdapter() {
        val session = session
        val notifications = aviOnNotificationsCenter.getNotifications(session.currentLocation.aviId)
        // A null list leaves the previous adapter in place. If getNotifications returns null,
        // nothing is observed and the adapter is never created.
        notifications?.observe(this, Observer<List<AviOnLocalNotification>> { aviOnLocalNotifications ->

            if (aviOnLocalNotifications != null) {
                notificationListAdapter = NotificationListAdapter(aviOnLocalNotifications)
                recyclerView.adapter = notificationListAdapter
                notificationListAdapter.notifyDataSetChanged()
                checkEmptyList()
            }
        })

    }

    /**
     * Precondition: targetAviId must name an item in the current location, because Optional.get()
     * throws otherwise. The item must also be a Controller. The result is the maximum message
     * count, taken from the configuration and the number of behaviors.
     */
    override fun getAllConfigurationLenght(): Int {
        val session = aviOnApplication.session
        val controller = session.currentLocation.findItem(sensorConfigure.targetAviId).get() as Controller
        return AnimatedSavingProgress.getAllConfigurationMaxMessages(controller.controllerConfiguration, controller.behaviors.size)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Forwards each progress value from the view model to the overlay dialog, so counts from
        // onMesssageResponse show up as progress.
        mmsensorViewModel.onSavingProgressUpdate.observe(this, Observer<AnimatedSavingProgress> { progress ->
            overlayDialogHelper?.updateProgress(progress)
        })
        setHasOptionsMenu(true)
        // Registration lets the event manager deliver the onEvent overloads below.
        eventManager.register(this)

    }

    fun onEvent(event: AviOnLocalNotificationActionEvent) {
        val aviOnLocalNotification = event.aviOnLocalNotification
        val code = aviOnLocalNotification.code
        when (code) {
            AviOnLocalNotificationCode.SCHEDULE_ERROR -> {
                val fragmentManager = fragmentManager
                if (fragmentManager != null)
                    // Scheduling repair runs only while the fragment is attached to a
                    // FragmentManager.
                    scheduleRepairLauncher.launchDeviceScheduleRepair(fragmentManager, aviOnLocalNotification.target.targetId)
            }
            AviOnLocalNotificationCode.WIFI_UNCONFIGURED -> RabSettingsActivity_.intent(activity).locator(ItemLocator(Item.Tag.RAB, aviOnLocalNotification.target.targetId)).start()
            AviOnLocalNotificationCode.FIRMWARE_UPDATE -> {
                val session = session
                // Assumes the target is still in the current location; get() throws if it is not.
                val item = session.currentLocation.findItem(aviOnLocalNotification.target.targetId).get()
                OTAHelper.startOTA(item, activity)
            }
            AviOnLocalNotificationCode.GROUP_ERROR -> {
                val fragmentManager = fragmentManager
                if (fragmentManager != null) {
                    // Group repair needs both the main target and the id list of all targets;
                    // without ids the tap does nothing.
                    val ids = aviOnLocalNotification.targetsToIds()
                    if (ids != null) {
                        groupRepairLauncher.launchGroupRepair(fragmentManager, aviOnLocalNotification.target.targetId, ids)
                    }
                }
            }
            // Setting reclaiming before the call makes repeated taps do nothing until a callback
            // clears it.
            AviOnLocalNotificationCode.ITEM_NOT_IN_ACCOUNT -> if (!reclaiming && !sensorConfigure.active) {
                reclaiming = true
                reclaimItem(aviOnLocalNotification.target.targetId)
            }
            AviOnLocalNotificationCode.SENSOR_CONFIG_ERROR -> if (!reclaiming && !sensorConfigure.active) {
                // Resending configuration needs an active mesh; otherwise the user gets the
                // unavailable dialog and the guard stays clear.
                if (aviOnApplication.isMeshActive) {
                    sensorConfigure.active = true
                    configureSensor(aviOnLocalNotification.target.targetId)
                } else {
                    activity?.let { ActionUnavailableDialog.show(it) }
                }
            }
            else -> {}
        }
    }

    /**
     * Each of the three callbacks shows its own message and clears reclaiming. The not-found
     * message offers a retry that calls this method again with the same id.
     */
    fun reclaimItem(aviId: Long) {
        userMessage.showRestoringPleaseWait()
        reclaimHelper.reclaim(aviId, object : ReclaimHelper.Callback {
            override fun onReclaimed(item: Item) {
                val name = item.name
                userMessage.showDeviceRestored(name)
                reclaiming = false
            }

            override fun onNotFound() {
                userMessage.showCouldNotConnectToDevice(View.OnClickListener { reclaimItem(aviId) })
                reclaiming = false
            }

            override fun onUnclaimed() {
                userMessage.showDeviceReset(View.OnClickListener {
                    val session = session
                    // In safe mode the add-device flow is refused and the message stays open.
                    if (session.bluetoothLeService != null && session.bluetoothLeService!!.isOnSafeMode) {
                        userMessage.showSafeModeUnavailable()
                        return@OnClickListener
                    }
                    userMessage.dismiss()
                    // CLEAR_TOP brings an existing add-device activity to the front and removes
                    // the activities above it from the back stack.
                    AddNewDeviceActivity_.intent(activity).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start()
                })
                reclaiming = false
            }
        })
    }

    /**
     * Only successes move progress forward. For example, the third success sends SAVING_ACTIVE
     * with step 3, and failed responses leave the count unchanged.
     */
    override fun onMesssageResponse(success: Boolean) {
        if (success) {
            responseSuccesCount++
            mmsensorViewModel.updateProgress(MMSensorControllerViewModel.SAVING_ACTIVE, responseSuccesCount)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Hides sort and add for this screen; either item may be absent from the menu.
        val menuItem = menu.findItem(R.id.menu_sort)

        if (menuItem != null) {
            menuItem.isVisible = false
        }

        val menuAdd = menu.findItem(R.id.menu_add)

        if (menuAdd != null) {
            menuAdd.isVisible = false
        }
    }

    fun onEvent(event: AviOnBleDataEvent) {
        // BLE data matters only to an ongoing reclaim, so it is dropped otherwise.
        if (reclaiming) reclaimHelper.onAviOnBleDataEvent(event)
    }

    fun onEvent(event: RetryEvent) {
        // A resend needs three things: the retry came from the configuration-progress overlay, a
        // target is still pending after a failure, and no send is running. Setting active before
        // hiding the dialog makes a second retry do nothing. configureSensor runs on the UI thread
        // once the dialog has finished closing.
        if (event.overlayType === OverlayDialog.OverlayType.STANDALONE_CONFIG_SAVING_WITH_PROGRES && sensorConfigure.targetAviId != 0L && !sensorConfigure.active) {
            sensorConfigure.active = true
            overlayDialogHelper?.hideDialog(object : OverlayDialogHelper.DialogCallback() {
                override fun onFinish() {
                    val activity = activity
                    activity?.runOnUiThread(Runnable { configureSensor(sensorConfigure.targetAviId) })
                }
            })
        }
    }

    companion object {

        private val TAG = NotificationsFragment::class.java.simpleName
    }
}
