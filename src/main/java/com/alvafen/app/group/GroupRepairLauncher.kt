/*
 * Repairs a group's memberships on mesh devices over Bluetooth LE and also offers a helper that
 * restarts the mesh. launchGroupRepair stores the fragment manager, group id and device ids, then
 * shows an alert; confirming it runs startGroupRepair. startGroupRepair shows a saving dialog,
 * clears and re-adds groups device by device on the IO scope, then updates the dialog and
 * notifications on the main scope. A RetryEvent reruns startGroupRepair with the stored fields, so
 * those fields are the state shared between launch and retry. restartMesh reports its outcome
 * through a callback, either when a CONNECTED broadcast arrives or when a 30-second timeout
 * expires.
 */
package com.alvafen.app.group

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleObserver
import com.alvafen.R
import com.alvafen.app.AviOnApplication
import com.alvafen.app.AviOnNotificationsCenter
import com.alvafen.app.AviOnSession
import com.alvafen.app.ble.BluetoothLeServiceAction
import com.alvafen.app.ble.BluetoothLeServiceActionParam
import com.alvafen.app.ble.Bridge.BLEBridge
import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.common.OverlayDialogHelper
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.bus.DismissOverlayEvent
import com.alvafen.bus.RetryEvent
import com.alvafen.domain.AviOnLocalNotificationActionType
import com.alvafen.domain.AviOnLocalNotificationCode
import com.alvafen.domain.AviOnLocalNotificationTargetItemType
import com.alvafen.domain.Device
import com.alvafen.domain.Group
import com.alvafen.domain.TargetItem
import com.alvafen.event.EventManager
import com.alvafen.event.Subscriber
import com.alvafen.util.OperableItemHelper
import com.google.common.collect.Lists
import com.google.common.collect.Sets
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.androidannotations.annotations.AfterInject
import org.androidannotations.annotations.App
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean
import org.androidannotations.annotations.res.StringRes

/**
 * One shared instance serves every caller, so each launchGroupRepair call overwrites the fragment
 * manager and ids used by a later retry.
 */
@EBean(scope = EBean.Scope.Singleton)
open class GroupRepairLauncher : Subscriber, LifecycleObserver {

    @Bean
    protected lateinit var aviOnNotificationsCenter: AviOnNotificationsCenter

    @App
    protected lateinit var aviOnApplication: AviOnApplication

    @Bean
    protected lateinit var session: AviOnSession

    @Bean
    protected lateinit var overlayDialogHelper: OverlayDialogHelper

    @StringRes(R.string.saving_message)
    protected lateinit var groupRepairDetail: String

    @StringRes(R.string.group_repair)
    protected lateinit var groupRepair: String

    @StringRes(R.string.group_repair_success)
    protected lateinit var groupRepairSuccess: String

    @StringRes(R.string.group_repair_repairing)
    protected lateinit var groupRepairProgress: String

    @StringRes(R.string.group_repair_error)
    protected lateinit var groupRepairFailTitle: String

    @StringRes(R.string.save_message_fails)
    protected lateinit var groupRepairFailMessage: String

    /**
     * Set only by launchGroupRepair; RetryEvent reruns the repair only while this is non-null.
     */
    private var currentFragmentManager: FragmentManager? = null

    /**
     * afterInject registers this instance here, which is how the two onEvent overloads receive
     * dismiss and retry events.
     */
    protected var eventManager: EventManager = EventManager()

    /**
     * Created anew in each GATT-mode restartMesh call to hold the timeout; the connection receiver
     * clears its callbacks on CONNECTED.
     */
    private var handler: Handler? = null

    private var groupId: Long = 0

    /**
     * An empty set means no explicit devices, and the repair then falls back to every device of
     * the group.
     */
    private var devicesId: Set<Long> = Sets.newHashSet()

    /**
     * Assigned at the start of restartMesh, before the receiver is registered or the timeout is
     * posted, so both paths that invoke it find it initialised.
     */
    private lateinit var restartMeshResult: (Boolean) -> Unit

    /**
     * 30 * 1000 = 30000 ms.
     */
    private val restartMeshTimeout: Long = 30 * 1000

    /**
     * Both scopes share this job, so cancelling it would cancel IO and UI work together.
     */
    private val viewModelJob = Job()

    private val ioScope = CoroutineScope(Dispatchers.IO + viewModelJob)
    internal val uiScope = CoroutineScope(Dispatchers.Main + viewModelJob)

    @AfterInject
    fun afterInject() {
        eventManager.register(this)
    }

    private fun startGroupRepair(groupId: Long, devicesId: Set<Long>) {

        // The item is unwrapped with get() and cast to Group without a presence check. Because of
        // the short-circuit, a non-empty devicesId skips that cast. Example: no ids and a group
        // with 0 devices gives shouldRepair false, so no Bluetooth traffic happens.
        val operableItem = session.currentLocation.findAllOperableItem(groupId)
        // Without explicit devices, repair only if the group itself has devices
        val shouldRepair = devicesId.isNotEmpty() || (operableItem.get() as Group).devices.size > 0
        if (shouldRepair) {

            overlayDialogHelper.showGenericSavingDialog(
                currentFragmentManager,
                groupRepair,
                groupRepairDetail,
                groupRepairProgress,
                false
            )

            ioScope.launch {
                // The group is looked up again inside the coroutine; if it is absent, the dialog
                // is hidden on the main scope and nothing else runs.
                val group = session.currentLocation.findAllOperableItem(groupId)
                if (group.isPresent == false) {
                    uiScope.launch { overlayDialogHelper.hideGenericDialogImmediate() }
                    return@launch
                }

                // Ids with no matching location device are dropped. Example: ids {5, 9} with only
                // 5 known repairs just device 5. If no id matches, the empty list makes
                // repairGroupIntoDevice repair every device of the group.
                val devices = session.currentLocation.devices.filter { devicesId.contains(it.aviId) }
                val failedDevicesIds = repairGroupIntoDevice(
                    group.get() as Group,
                    devices
                )

                AviOnLogger.i(TAG, "repairGroupIntoDevice completed, failedDevicesIds size: ${failedDevicesIds.size}")
                // Dialog and notification updates are posted to the main scope after the IO work
                // finishes.
                uiScope.launch {
                    if (failedDevicesIds.isNotEmpty())
                    {
                        AviOnLogger.i(TAG, "startGroupRepair updateToGenericSaveErrorDialog")
                        overlayDialogHelper.updateToGenericSaveErrorDialog(
                            groupRepairFailTitle,
                            groupRepairFailMessage)

                        // Any existing GROUP_ERROR notification for this group is deleted both
                        // locally and on the server before a new one is created with the failed
                        // ids, so it is replaced rather than added alongside.
                        val serverNotification = aviOnNotificationsCenter.getLocalNotificationByCodeAndTarget(
                        AviOnLocalNotificationCode.GROUP_ERROR.codeValue,
                        TargetItem(groupId, AviOnLocalNotificationTargetItemType.GROUP)
                        )

                        if (serverNotification != null)
                        {
                            aviOnNotificationsCenter.deleteLocalNotification(serverNotification)
                            aviOnNotificationsCenter.deleteServerNotification(serverNotification)
                        }

                        aviOnNotificationsCenter.createGroupRepairLocalNotification(groupId, failedDevicesIds)
                    }
                    else
                    {
                        // With no failures, the GROUP_ERROR notification is marked resolved with
                        // the GROUP_REPAIR action and the dialog turns into a delayed success
                        // message.
                        aviOnNotificationsCenter.updateLocalNotificationToResolved(
                            AviOnLocalNotificationCode.GROUP_ERROR,
                            groupId,
                            AviOnLocalNotificationTargetItemType.GROUP,
                            AviOnLocalNotificationActionType.GROUP_REPAIR)

                        overlayDialogHelper.updateToGenericSavedDialogWithDelay(groupRepairSuccess)
                    }
                }
            }
        } else {
            // Nothing needed repair, so the notification is resolved at once. The success dialog
            // is shown rather than updated because no saving dialog was opened on this path.
            aviOnNotificationsCenter.updateLocalNotificationToResolved(
                AviOnLocalNotificationCode.GROUP_ERROR,
                groupId,
                AviOnLocalNotificationTargetItemType.GROUP,
                AviOnLocalNotificationActionType.GROUP_REPAIR)

            overlayDialogHelper.showGenericSavedDialog(currentFragmentManager, groupRepairSuccess)
        }
    }

    fun onEvent(event: DismissOverlayEvent) {
        AviOnLogger.i(TAG, "DismissOverlayEvent launchGroupRepair")
        overlayDialogHelper.hideGenericDialogImmediate()
    }

    /**
     * Hides the current dialog and reruns the repair with the stored ids, skipping both the
     * confirmation alert and the mesh-state check.
     */
    fun onEvent(event: RetryEvent) {
        AviOnLogger.i(TAG, "retry launchGroupRepair")
        overlayDialogHelper.hideGenericDialogImmediate()
        if (currentFragmentManager != null)
            startGroupRepair(groupId, devicesId)
    }

    /**
     * Bridges the callback API into a suspend call: the coroutine stays suspended until
     * onMessageEnd, then resumes with code.isSuccess. A null code throws through the !!.
     * repairGroupIntoDevice passes a device aviId as this argument.
     */
    internal suspend fun convertTruncateGroupToSuspend(groupId: Long): Boolean = suspendCoroutine { cont ->
        session.bluetoothLeService.deleteAllGroupsOnDevice(
            groupId,
            object : MessageResponseCallback<AcknowledgeMessageResponse> {
                override fun onMessageEnd(message: AcknowledgeMessageResponse?, code: MessageResponseCode?) {
                    cont.resume(code!!.isSuccess)
                }
            })
    }

    /**
     * Same bridging for adding devices to a group; the result is code.isSuccess, and a null code
     * throws.
     */
    internal suspend fun convertAddToGroupToSuspend(groupId: Long, devices: List<Device>): Boolean = suspendCoroutine { cont ->
        session.bluetoothLeService.addDevicesToGroup(
            groupId,
            devices,
            object : MessageResponseCallback<AcknowledgeMessageResponse> {
                override fun onMessageEnd(message: AcknowledgeMessageResponse?, code: MessageResponseCode?) {
                    cont.resume(code!!.isSuccess)
                }
            })
    }

    // Returns the ids of the devices whose groups could not be restored
    internal suspend fun repairGroupIntoDevice(
        group: Group,
        devices: List<Device>
    ): Set<Long> {

        // A set, so a device that fails several group adds is reported once.
        val failedDevicesIds: MutableSet<Long> = Sets.newHashSet()
        AviOnLogger.v(TAG, "repairGroupIntoDevice for group ${group.name}")
        val currentDevices = if (devices.isNotEmpty()) devices else group.devices

        currentDevices.forEach { currentDevice ->

            AviOnLogger.v(TAG, "truncating groups for device ${currentDevice.aviId}")
            // Each call suspends until its callback fires, so devices are processed one at a time,
            // in list order.
            val success = convertTruncateGroupToSuspend(currentDevice.aviId)

            // Example: device 7 belongs to groups 1, 2 and 3, and truncation succeeds. If the add
            // to 2 fails, adds 1 and 3 are still attempted and 7 appears once in the result. If
            // truncation fails, no adds are tried and 7 is recorded.
            if (success) {
                val groups = currentDevice.groups
                groups.forEach {
                    AviOnLogger.v(TAG, "add group ${it.aviId} for device ${currentDevice.aviId}")
                    val success = convertAddToGroupToSuspend(it.aviId, Lists.newArrayList(currentDevice))
                    if (!success) {
                        failedDevicesIds.add(currentDevice.aviId)
                    }
                }
            } else {
                failedDevicesIds.add(currentDevice.aviId)
            }
        }
        AviOnLogger.v(TAG, "repairGroupIntoDevice finished")

        return failedDevicesIds
    }

    /**
     * The fields are stored before any alert is shown, so a later RetryEvent can rerun with them.
     * The default empty set means all of the group's devices.
     */
    fun launchGroupRepair(
        fragmentManager: FragmentManager,
        groupId: Long,
        devicesId: Set<Long> = Sets.newHashSet()
    ) {

        AviOnLogger.i(TAG, "launchGroupRepair")
        currentFragmentManager = fragmentManager
        this.groupId = groupId
        this.devicesId = devicesId

        // The repair is offered only while the mesh is active and not in safe mode; otherwise a
        // waiting-for-mesh alert is shown and no repair starts, though the stored fields remain
        // for a retry.
        if (aviOnApplication.bleService.isMeshActive && !aviOnApplication.bleService.isOnSafeMode) {

            OperableItemHelper.showAlert(
                fragmentManager,
                aviOnApplication.resources.getString(R.string.group_repair_message),
                R.string.group_repair,
                R.string.group_repair_action,
                R.string.cancel,
                Runnable { startGroupRepair(groupId, devicesId) },
                null
            )
        } else {
            OperableItemHelper.showAlert(
                fragmentManager,
                aviOnApplication.resources.getString(R.string.waiting_for_mesh),
                R.string.group_repair,
                R.string.ok,
                null
            )
        }
    }

    /**
     * Registered only during a GATT-mode restartMesh.
     */
    private val mConnectionStateChangedReceived = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only a CONNECTED broadcast cancels the pending timeout.
            val connectionState = intent.extras!!.get(BluetoothLeServiceActionParam.CONNECTION_STATE)!!
            AviOnLogger.d(TAG, "Connection state: $connectionState")
            if (BLEBridge.ConnectionState.CONNECTED == intent.extras!!.get(BluetoothLeServiceActionParam.CONNECTION_STATE)) {
                AviOnLogger.i(TAG, "Restart Mesh completed")
                // Cancelling the pending timeout first keeps it from later reporting false, and
                // unregistering stops further broadcasts from reporting true again.
                handler?.removeCallbacksAndMessages(null)
                unregisterConnectionObserver()
                restartMeshResult(true)
            }
        }
    }

    /**
     * GATT mode pauses and resumes the service and then waits for CONNECTED or the timeout. Node
     * mode reports true immediately, and any other mode reports false.
     */
    fun restartMesh(success: (Boolean) -> Unit) {
        AviOnLogger.i(TAG, "Restart Mesh")
        this.restartMeshResult = success
        if (aviOnApplication.bleService.isOnGattMode) {
            aviOnApplication.bleService.pauseAndResume()
            BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.register(aviOnApplication, mConnectionStateChangedReceived)
            handler = Handler(Looper.getMainLooper())
            // If no CONNECTED broadcast arrives within restartMeshTimeout, this reports false and
            // stops listening.
            handler?.postDelayed(
                {
                    AviOnLogger.i(TAG, "Restart Mesh failed")
                    restartMeshResult(false)
                    unregisterConnectionObserver()
                },
                restartMeshTimeout
            )
        } else if (aviOnApplication.bleService.isOnNodeMode) {
            restartMeshResult(true)
        } else {
            restartMeshResult(false)
        }
    }

    /**
     * Shared by the success path and the timeout path so that the receiver is removed after either
     * outcome.
     */
    private fun unregisterConnectionObserver() {
        BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.unregister(aviOnApplication, mConnectionStateChangedReceived)
    }

    companion object {
        /**
         * Simple class name used as the log tag for every AviOnLogger call here.
         */
        internal val TAG = GroupRepairLauncher::class.java.simpleName
    }
}
