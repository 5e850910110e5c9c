/*
 * Runs a schedule check-up for one operable item: it asks the user to confirm, restarts the
 * Bluetooth mesh, then migrates the item's schedules while an overlay dialog shows progress.
 * launchDeviceScheduleRepair drives the flow and hands its completion lambda to restartMesh, which
 * stores it in restartMeshResult. Later, either the connection-state receiver or a 30-second timer
 * on the main looper invokes it. The singleton keeps one fragment manager, handler and result
 * callback at a time, so each new launch or restart replaces the previous ones. A
 * DismissOverlayEvent, delivered through the EventManager registration made after injection, hides
 * the overlay.
 */
package com.alvafen.app.device.schedule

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
import com.alvafen.event.EventManager
import com.alvafen.event.Subscriber
import com.alvafen.util.OperableItemHelper
import org.androidannotations.annotations.AfterInject
import org.androidannotations.annotations.App
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean

/**
 * Singleton scope means every injection point shares the same pending callback, handler and
 * fragment manager fields below.
 */
@EBean(scope = EBean.Scope.Singleton)
open class ScheduleRepairLauncher : Subscriber, LifecycleObserver {
    @App
    protected lateinit var aviOnApplication: AviOnApplication
    @Bean
    protected lateinit var session: AviOnSession
    @Bean
    protected lateinit var overlayDialogHelper: OverlayDialogHelper
    @Bean
    protected lateinit var aviOnNotificationsCenter: AviOnNotificationsCenter
    @Bean
    protected lateinit var scheduleAndScenesHelper: ScheduleAndScenesHelper
    /**
     * Set on each launch and read later inside the asynchronous completion lambda, so the overlay
     * appears on the most recently supplied fragment manager.
     */
    private lateinit var currentFragmentManager: FragmentManager
    protected var eventManager: EventManager = EventManager()
    /**
     * Created per restart in GATT mode; it holds the pending timeout so the receiver can cancel
     * it.
     */
    private var handler: Handler? = null
    private lateinit var restartMeshResult: (success:Boolean) -> Unit
    /**
     * Milliseconds to wait for a CONNECTED broadcast before reporting failure.
     */
    private val restartMeshTimeout = 30000L

    companion object {
        /**
         * log tag
         */
        private val TAG = ScheduleRepairLauncher::class.java.simpleName
    }
    /**
     * called after bean injection
     */
    @AfterInject
    fun afterInject() {
        // Without this registration onEvent never receives DismissOverlayEvent.
        eventManager.register(this)
    }

    fun launchDeviceScheduleRepair(fragmentManager: FragmentManager, targetId: Long){
        AviOnLogger.i(TAG, "launchDeviceScheduleRepair")
        currentFragmentManager = fragmentManager
        // Looked up once here, so the same name appears in the prompt and in both completion
        // outcomes.
        val targetName = session.getCurrentLocation().getOperableItem(targetId).getName()

        // Only an active mesh gets the Start/Cancel prompt; otherwise the user sees the same
        // message with a single OK and nothing else runs.
        if (aviOnApplication.getBLEService()!!.isMeshActive) {
            OperableItemHelper.showAlert(fragmentManager,
                    aviOnApplication.getResources().getString(R.string.start_schedule_check_up, targetName),
                    R.string.schedule_check_up,
                    R.string.start,
                    R.string.cancel,
                    Runnable {
                        // Receives the mesh restart outcome; the item is looked up again at this
                        // point rather than reusing an object captured before the restart.
                        val onScheduleRecoveryCompleted: (Boolean) -> Unit = { isSuccessful: Boolean ->
                            if (isSuccessful) {
                                overlayDialogHelper.showScheduleRepairDialog(currentFragmentManager)
                                val operableItem = session.getCurrentLocation().getOperableItem(targetId)
                                scheduleAndScenesHelper.migrateSchedulesForOperableItem(operableItem,
                                        object: MessageResponseCallback<AcknowledgeMessageResponse> {
                                            override fun onMessageEnd(responseDetails: AcknowledgeMessageResponse, responseCode: MessageResponseCode) {
                                                AviOnLogger.i(TAG, "schedule repair finished, close overlay")
                                                // A duplicated response counts like success here: 1
                                                // is passed only for a code that is neither success
                                                // nor duplicated.
                                                overlayDialogHelper.processCompleted(if (!responseCode.isSuccess && !responseCode.isDuplicated) 1 else 0, targetName)
                                            }
                                        })
                            }else{
                                // A failed or timed-out mesh restart ends the flow without
                                // attempting migration.
                                overlayDialogHelper.processCompleted(1, targetName)
                            }
                        }
                        restartMesh(onScheduleRecoveryCompleted)
                    }, null)
        }
        else {
            OperableItemHelper.showAlert(fragmentManager,
                    aviOnApplication.getResources().getString(R.string.start_schedule_check_up, targetName),
                    R.string.schedule_check_up,
                    R.string.ok,
                    null)
        }
    }

    /**
     * Dismisses whatever overlay dialog is showing; the finish callback does nothing.
     */
    fun onEvent(event: DismissOverlayEvent){
        overlayDialogHelper.hideDialog(object: OverlayDialogHelper.DialogCallback(){
            override fun onFinish() {
                //do nothing
            }
        })
    }

    /**
     * In GATT mode the result comes later from the receiver or the timeout; otherwise it is
     * reported at once, true in node mode and false in any other mode.
     */
    fun restartMesh(success:(isSuccessful:Boolean) -> Unit) {
        AviOnLogger.i(TAG, "Restart Mesh")
        // Stored in a field because the receiver and the timeout runnable read it later; a second
        // call before the first finishes replaces it.
        restartMeshResult = success
        if (aviOnApplication.getBLEService()!!.isOnGattMode) {
            aviOnApplication.getBLEService()!!.pauseAndResume()
            // The receiver stays registered until a CONNECTED broadcast or the timeout removes it.
            BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.register(aviOnApplication, mConnectionStateChangedReceived)
            handler = Handler(Looper.getMainLooper())
            // If no CONNECTED broadcast arrives within 30000 ms, this reports failure and stops
            // listening.
            handler?.postDelayed({
                AviOnLogger.i(TAG, "Restart Mesh failed")
                restartMeshResult(false)
                unregisterConnectionObserver()
            }, restartMeshTimeout)
        }else{
            if (aviOnApplication.getBLEService()!!.isOnNodeMode)
                restartMeshResult(true)
            else
                restartMeshResult(false)
        }
    }

    /**
     * Registered only while a GATT-mode restart is pending; it logs every state but acts on
     * CONNECTED alone.
     */
    private val mConnectionStateChangedReceived = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only a CONNECTED broadcast cancels the pending timeout.
            AviOnLogger.d(TAG, "Connection state: " + intent.getExtras()!!.get(BluetoothLeServiceActionParam.CONNECTION_STATE)!!)
            if (BLEBridge.ConnectionState.CONNECTED == intent.getExtras()!!.get(BluetoothLeServiceActionParam.CONNECTION_STATE)) {
                AviOnLogger.i(TAG, "Restart Mesh completed")
                // Cancels the pending 30-second timeout before reporting success, so failure is
                // not also reported later.
                handler?.removeCallbacksAndMessages(null)
                unregisterConnectionObserver()
                restartMeshResult(true)
            }
        }
    }

    /**
     * Shared by the success and timeout paths to detach the receiver.
     */
    private fun unregisterConnectionObserver(){
        BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.unregister(aviOnApplication, mConnectionStateChangedReceived)
    }
}
