/*
 * Shows a full-screen overlay that cannot be cancelled while the app waits for its Bluetooth mesh
 * connection, and reacts when the wait runs too long. onResume resets the flags, registers for
 * events, starts background location checks and, if location permission is granted, posts a
 * timeout on the main looper. When the timeout fires and the mesh is still inactive, the code
 * takes one of three paths: it shows an info dialog, it shows a retry view for node connections
 * from AddNewDeviceActivity, or, when the bridge is NODE or SAFE, it switches the service to safe
 * mode. onPause and onDismiss cancel the timer and close the info dialog.
 */
package com.alvafen.app.common

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.alvafen.R
import com.alvafen.app.AuthorizedAviOnActivity
import com.alvafen.app.AviOnApplication
import com.alvafen.app.AviOnSession
import com.alvafen.app.ble.Bridge.BLEBridge
import com.alvafen.app.device.add.AddNewDeviceActivity
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.app.session.LogoutRunner
import com.alvafen.bus.BLEDeviceFoundEvent
import com.alvafen.bus.LocationServicesEvent
import com.alvafen.bus.UpdateMeshInfoEvent
import com.alvafen.domain.User
import com.alvafen.event.EventManager
import com.alvafen.event.Subscriber
import com.alvafen.util.CustomDialogBuilder
import com.alvafen.util.FontUtils
import com.alvafen.util.PermissionsHelper
import com.alvafen.util.ScreenUtils
import com.alvafen.util.ViewUtils
import com.google.firebase.crashlytics.FirebaseCrashlytics

import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.App
import org.androidannotations.annotations.Background
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EFragment
import org.androidannotations.annotations.UiThread

@EFragment(R.layout.no_connection_layout)
open class NoConnectionOverlayDialog : DialogFragment(), Subscriber {

    companion object {
        internal val TAG = NoConnectionOverlayDialog::class.java.simpleName

        /**
         * Values are milliseconds; handleConnectionTimer picks 30000 when isNodeBridge is false
         * and 5000 when it is true.
         */
        private const val CSR_CONNECTION_TIMEOUT = 30000 // 30sec. limit for csr connection
        private const val NODE_CONNECTION_TIMEOUT = 5000 // 5sec. limit for connection
        private const val CHECK_LOCATION_SERVICES_DELAY_TIME = 10000 // 10sec.

    }

    /**
     * Set through setActivity; while it is null, isFromNodeConnection returns false and the
     * node-only branches are skipped.
     */
    internal var authorizedAviOnActivity: AuthorizedAviOnActivity? = null

    protected var retryButton: TextView? = null

    private var infoDialog: AlertDialog? = null
    private var customTitle: TextView? = null
    private var customMessage: TextView? = null
    /**
     * Both flags are reset to false in every onResume and set only by the onEvent handlers.
     * Together they choose the info dialog's message and whether closing it starts location
     * prompts.
     */
    private var hasFoundDevicesOnScan: Boolean = false
    private var locationServicesEnabled: Boolean = false

    private val eventManager = EventManager()

    /**
     * Computed in onCreateDialog as true for NODE or SAFE bridge logic. It selects the timeout
     * length, the timeout branch, and the "node "/"gatt " prefix in the mesh status text.
     */
    internal var isNodeBridge = false
    /**
     * The first back release arms this flag and the second exits; onResume clears it.
     */
    internal var isBackAlreadyPressed = false

    @App
    protected lateinit var aviOnApplication: AviOnApplication

    @Bean
    protected lateinit var permissionsHelper: PermissionsHelper

    @Bean
    protected lateinit var session: AviOnSession

    @Bean
    protected lateinit var logoutRunner: LogoutRunner

    /**
     * True only when the host is AddNewDeviceActivity and the user's credentials have node mode
     * enabled.
     */
    internal fun isFromNodeConnection(): Boolean {
        return ((authorizedAviOnActivity is AddNewDeviceActivity)
                && (User.getInstance().credentials.isNodeModeEnabled))
    }

    /**
     * requireView throws if the view does not exist yet, so call this only after afterViews.
     */
    internal fun setConnectingFromNode() {
        requireView().findViewById<LinearLayout>(R.id.retry_container).visibility = View.GONE
        requireView().findViewById<TextView?>(R.id.title)?.setText(R.string.node_mode_connecting_new_devices_title)
        requireView().findViewById<TextView?>(R.id.message)?.setText(R.string.node_mode_connecting_new_devices_detail)
        requireView().findViewById<TextView?>(R.id.logout)?.visibility = View.GONE
    }

    /**
     * Only swaps text and visibility; the timeout runnable attaches the retry and dismiss
     * listeners right after calling this.
     */
    internal fun setErrorConnectingFromNode() {
        requireView().findViewById<LinearLayout?>(R.id.retry_container)?.visibility = View.VISIBLE
        requireView().findViewById<TextView?>(R.id.title)?.setText(R.string.node_mode_connection_change_gatt_error_title)
        requireView().findViewById<TextView?>(R.id.message)?.setText(R.string.node_mode_connection_change_gatt_error_detail)
        requireView().findViewById<TextView?>(R.id.logout)?.visibility = View.GONE
    }

    /**
     * Runs after the annotation framework inflates no_connection_layout. In node-connection mode
     * it starts with the connecting text, wires the logout button and applies the light font to
     * the title and message.
     */
    @AfterViews
    protected open fun afterViews() {
        if (this.isFromNodeConnection()) {
            this.setConnectingFromNode()
        }

        requireView().findViewById<TextView?>(R.id.logout)?.setOnClickListener {
            // Under SAFE bridge logic the same button only closes the overlay, because the timeout
            // branch relabels it as dismiss. Otherwise it logs the user out.
            if (BLEBridge.LogicType.SAFE == session?.bluetoothLeService?.currentBLEBridgeLogic) {
                AviOnLogger.d(TAG, "dismiss on safe mode")
                dismiss()
            } else {
                AviOnLogger.d(TAG, "Logging out")
                logoutRunner?.logout()
            }
        }

        // Mock connection for Test Accounts
        if (session.isAuthenticated && User.getInstance().credentials.isTestAccount) {
            (requireView().findViewById<ImageView?>(R.id.logo))?.setOnLongClickListener {
                dismiss()
                Toast.makeText(activity, "Mock connection for test role!", Toast.LENGTH_SHORT).show()
                // Returning true consumes the long press.
                true
            }
            (requireView().findViewById<TextView?>(R.id.mesh_status))?.visibility = View.VISIBLE
        }

        FontUtils.applyFont(requireView().findViewById<TextView>(R.id.title), FontUtils.Fonts.LIGHT)
        FontUtils.applyFont(requireView().findViewById<TextView>(R.id.message), FontUtils.Fonts.LIGHT)

    }

    /**
     * Differs from checkForLocationServicesEnabled only by passing true to checkSystemLocation. It
     * is called when the info dialog closes.
     */
    @Background
    protected open fun askForLocationServicesEnabled() {
        AviOnLogger.i(TAG, "askForLocationServicesEnabled()")
        aviOnApplication.checkSystemLocation(activity, true)
    }

    @Background
    open fun checkForLocationService() {
        AviOnLogger.i(TAG, "checkForLocationService()")
        permissionsHelper.checkForLocation(authorizedAviOnActivity)
    }

    /**
     * Queued alongside askForLocationServicesEnabled from the info dialog's dismiss listener, so
     * the system location state is checked again 10 s later with false.
     */
    @Background(delay = CHECK_LOCATION_SERVICES_DELAY_TIME.toLong())
    open fun checkForLocationServiceWithDelay() {
        AviOnLogger.i(TAG, "checkForLocationServiceWithDelay()")
        aviOnApplication.checkSystemLocation(activity, false)
    }

    @Background
    protected open fun checkForLocationServicesEnabled() {
        AviOnLogger.i(TAG, "checkForLocationServicesEnabled()")
        aviOnApplication.checkSystemLocation(activity, false)
    }

    /**
     * Bound to the main looper, so the runnable runs on the UI thread and may change views.
     */
    private val mConnectionTimeoutHandler = Handler(Looper.getMainLooper())
    private val mConnectionTimeoutRunnable = Runnable {
        // If the mesh became active before the delay ran out, the runnable only logs.
        if (!session.bluetoothLeService.isMeshActive) {
            if (!isNodeBridge) {
                AviOnLogger.i(TAG, "Connection took more than 30 sec.")
                // Outside node connections the fallback is the info dialog. Inside one, the
                // overlay switches to its error view instead.
                if (!isFromNodeConnection()) {
                    showInfoDialog()
                } else {
                    setErrorConnectingFromNode()
                    // Retry restores the connecting text and posts a new timeout. These listeners
                    // are set again on each timeout and replace the earlier ones.
                    requireView().findViewById<LinearLayout?>(R.id.retry_container)?.setOnClickListener {
                        setConnectingFromNode()
                        handleConnectionTimer(true)
                    }
                    // Closes the host activity and puts the BLE service into node mode.
                    requireView().findViewById<TextView>(R.id.dismiss_failed)?.setOnClickListener {
                        authorizedAviOnActivity?.finish()
                        session?.bluetoothLeService?.useNodeMode()
                    }
                }
                // Only reports a made-up exception to Crashlytics; nothing is thrown and the
                // overlay stays open.
                FirebaseCrashlytics.getInstance().recordException(InterruptedException("Connection took more than 30 sec."))
            } else {
                AviOnLogger.i(TAG, "Connection took more than 5 sec.")
                AviOnLogger.i(TAG, "useSafeMode from NoConnectionOverlayDialog timeout")
                // The node/safe bridge gets the shorter 5 s limit. After it expires the service is
                // moved to safe mode and the logout button is relabelled as dismiss.
                session?.bluetoothLeService?.useSafeMode()

                val title = requireView().findViewById<TextView?>(R.id.title)
                title?.setText(R.string.safe_mode_connection_enabled_title)

                val message = requireView().findViewById<TextView?>(R.id.message)
                message?.setText(R.string.safe_mode_connection_enabled_detail)

                val dismiss = requireView().findViewById<TextView?>(R.id.logout)
                dismiss?.setText(R.string.dismiss_all_caps)

                FirebaseCrashlytics.getInstance().recordException(InterruptedException("Connection took more than 5 sec."))
            }
        } else {
            AviOnLogger.i(TAG, "mConnectionTimeoutRunnable but mesh is active")
        }
    }

    /**
     * With start true, the runnable is posted after 5000 ms if isNodeBridge is true, otherwise
     * after 30000 ms. With start false, every pending post of this runnable is removed. Starting
     * twice without stopping leaves two posts queued.
     */
    fun handleConnectionTimer(start: Boolean) {
        if (start) {
            mConnectionTimeoutHandler.postDelayed(
                mConnectionTimeoutRunnable,
                (if (isNodeBridge) NODE_CONNECTION_TIMEOUT else CSR_CONNECTION_TIMEOUT).toLong()
            )
        } else {
            mConnectionTimeoutHandler.removeCallbacks(mConnectionTimeoutRunnable)
        }
    }

    /**
     * Builds a full-screen dialog with no title that cannot be cancelled. With no activity, it
     * reports a NullPointerException and then throws it.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        if (activity != null) {
            val dialog = Dialog(activity!!, R.style.OverlayDialogTheme)

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setCancelable(false)
            dialog.window?.setBackgroundDrawableResource(R.color.connecting_overlay_background_90)
            dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Keeps the fragment across configuration changes; onDestroyView checks this flag
            // before clearing the dismiss message.
            retainInstance = true
            // Keeps the screen awake while the overlay is up; onDestroyView turns this off.
            ScreenUtils.keepScreenON(TAG, dialog.window, true)

            // Every key event is consumed by returning true. Only a back release counts: the first
            // shows a toast, the second closes the dialog and finishes the host.
            dialog.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    if (isBackAlreadyPressed) {
                        dialog.dismiss()
                        // if opened from node connect, finish also AddNewDeviceActivity
                        if (isFromNodeConnection()) {
                            // finishAffinity also closes the activities under AddNewDeviceActivity
                            // in its task, not just that activity.
                            authorizedAviOnActivity?.finishAffinity()
                        } else {
                            activity?.finish()
                        }
                    } else {
                        isBackAlreadyPressed = true
                        Toast.makeText(activity, R.string.press_back, Toast.LENGTH_SHORT).show()
                    }
                }
                true
            }

            // If reading the service's bridge logic throws, isNodeBridge keeps its earlier value,
            // false by default, and the 30 s timeout applies.
            try {
                isNodeBridge =
                    (BLEBridge.LogicType.NODE == session?.bluetoothLeService?.currentBLEBridgeLogic) ||
                            (BLEBridge.LogicType.SAFE == session?.bluetoothLeService?.currentBLEBridgeLogic)
            } catch (e: Exception) {
                AviOnLogger.e(TAG, "error getting session.getBluetoothLeService()");
            }

            return dialog
        }
        val s = "activity is null $TAG"
        FirebaseCrashlytics.getInstance().recordException(NullPointerException(s))
        throw NullPointerException(s)
    }

    fun setActivity(authorizedAviOnActivity: AuthorizedAviOnActivity?) {
        this.authorizedAviOnActivity = authorizedAviOnActivity
    }

    @UiThread
    protected open fun showInfoDialog() {
        Log.i(
            TAG,
            "showInfoDialog, hasFoundDevicesOnScan: " + hasFoundDevicesOnScan + " locationServicesEnabled: " + locationServicesEnabled
        )
        customTitle = TextView(activity)
        customTitle!!.setText(R.string.no_connection_title)
        customTitle!!.gravity = Gravity.CENTER
        customTitle!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        customTitle!!.typeface = Typeface.DEFAULT_BOLD
        customTitle!!.setTextColor(resources.getColor(R.color.grey_1))
        customTitle!!.setPadding(0, ViewUtils.dpToPixels(activity, 40), 0, 0)

        customMessage = TextView(activity)
        if (!hasFoundDevicesOnScan && !locationServicesEnabled) {
            customMessage!!.setText(R.string.no_connection_msg_location_services_required)
        } else {
            customMessage!!.setText(R.string.no_connection_msg)
        }
        customMessage!!.gravity = Gravity.CENTER
        customMessage!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        customMessage!!.setTextColor(resources.getColor(R.color.grey_1))
        customMessage!!.setPadding(
            ViewUtils.dpToPixels(activity, 10),
            ViewUtils.dpToPixels(activity, 20),
            ViewUtils.dpToPixels(activity, 10),
            0
        )

        infoDialog = CustomDialogBuilder(activity)
            .setCustomTitle(customTitle)
            .setView(customMessage)
            .setPositiveButton(
                getString(R.string.ok), null
            )
            .setOnDismissListener {
                if (!hasFoundDevicesOnScan && !locationServicesEnabled) {
                    askForLocationServicesEnabled()
                    checkForLocationServiceWithDelay()
                }
            }
            .create()

        // Shown before the lookup, because the dialog's child views exist only after show; a
        // NullPointerException from the lookup is ignored.
        infoDialog!!.show()
        try {
            (infoDialog?.findViewById(android.R.id.message) as TextView).gravity = Gravity.CENTER;
            (infoDialog?.findViewById(android.R.id.message) as TextView).setTextColor(resources.getColor(R.color.grey_1));
        } catch (e: NullPointerException) {
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Blocks cancellation at the fragment level, in addition to setCancelable(false) on the
        // dialog itself.
        isCancelable = false
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroyView() {
        // Only for the retained dialog: clears its dismiss message and turns keep-screen-on off
        // before the view goes away.
        if (dialog != null && retainInstance) {
            dialog?.setDismissMessage(null)
            ScreenUtils.keepScreenON(TAG, dialog?.window, false)
        }
        eventManager.unregister(this)
        super.onDestroyView()
    }

    /**
     * Closing the overlay by any path stops the pending timeout and closes any open info dialog.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        handleConnectionTimer(false);
        if (infoDialog != null) {
            if (infoDialog != null) {
                infoDialog!!.dismiss();
            }
        }
    }

    /**
     * Only the first found device is logged; later events leave the flag true.
     */
    fun onEvent(event: BLEDeviceFoundEvent?) {
        if (!hasFoundDevicesOnScan) {
            AviOnLogger.i(TAG, "BLEDeviceFoundEvent, no need to ask to enable location services")
            hasFoundDevicesOnScan = true
        }
    }

    /**
     * The latest event wins, so a later disabled event can clear an earlier enabled one.
     */
    fun onEvent(event: LocationServicesEvent) {
        locationServicesEnabled = event.isEnabled
        AviOnLogger.i(TAG, "LocationServicesEvent enabled: " + locationServicesEnabled)
    }

    /**
     * Puts a new line, "node # info" or "gatt # info", above the earlier text with every "# "
     * removed, so only the newest line keeps the marker. If the text then contains "connect", the
     * progress description switches to the claim-connection string. A NullPointerException when
     * the view is gone is ignored.
     */
    fun onEventMainThread(event: UpdateMeshInfoEvent) {
        try {
            Log.d(TAG, "onEventMainThread: " + event.meshInfo)
            R.id.mesh_status.also {
                view!!.findViewById<TextView?>(it)?.text = """
                    ${if (isNodeBridge) "node " else "gatt "}# ${event.meshInfo}
    
                    ${view!!.findViewById<TextView?>(it)?.text.toString().replace("# ".toRegex(), "")}
                """.trimIndent()
            }
            if (view!!.findViewById<TextView?>(R.id.mesh_status)?.text.toString()
                    .contains("connect")
            ) {
                context?.run {
                    view!!.findViewById<TextView?>(R.id.progress_text_description)?.text =
                        this.getString(R.string.claim_connection)
                }

            }

        } catch (e: NullPointerException) {
            // ignore
        }
    }

    /**
     * Stops the timeout so it cannot fire while paused, stops event delivery and closes the info
     * dialog.
     */
    override fun onPause() {
        super.onPause()
        handleConnectionTimer(false)
        eventManager.unregister(this)
        infoDialog?.let { infoDialog?.dismiss() }
    }

    /**
     * Starts each visible period fresh. Without location permission no timeout is posted, so
     * neither the info dialog nor safe mode can be triggered. Event registration comes before the
     * two background location checks are started.
     */
    override fun onResume() {
        super.onResume()
        isBackAlreadyPressed = false
        locationServicesEnabled = false
        hasFoundDevicesOnScan = false
        AviOnLogger.i(TAG, "check: isLocationPermissionGranted")
        if (PermissionsHelper.isLocationPermissionGranted(authorizedAviOnActivity)) {
            handleConnectionTimer(true)
        }
        eventManager.register(this)
        checkForLocationService()
        checkForLocationServicesEnabled()
    }
}
