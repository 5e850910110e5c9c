/*
 * Builds the settings screen: once views are bound, afterView shows or hides each row based on
 * PermissionsManager checks, the INSTALLER capability or a test account, and wires taps and
 * switches that write into the current User's credentials and save them through UserManager. The
 * fragment registers with its EventManager in onCreate and unregisters in onDestroy, so onEvent
 * receives every BLE ping reply and sorts it into orphans (targets not found in the current
 * location) or listReachable (targets that are found). The scan-location flow clears those
 * collections, pings, and five seconds later waitAndAddOrphans reclaims each orphan;
 * onOrphanRestored counts the replies down through orphansControl and shows one summary when the
 * last arrives. scanLocationStatus moves from idle to scanning to restoring and back, so repeated
 * taps only show a message while a scan runs. The installer avid rows are filled from
 * SettingsViewModel and refreshed by its avidsRangesObtained LiveData.
 */
package com.alvafen.app.device

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import com.alvafen.R
import com.alvafen.app.AviOnApplication
import com.alvafen.app.AviOnSession
import com.alvafen.app.Environment
import com.alvafen.app.PermissionsManager
import com.alvafen.app.ble.gateway.csr.MACAddressSanitizer
import com.alvafen.app.ble.gateway.csr.command.Noun
import com.alvafen.app.ble.gateway.csr.command.Verb
import com.alvafen.app.ble.gateway.csr.command.parser.PingResponseParser
import com.alvafen.app.ble.response.PingMessageResponse
import com.alvafen.app.changes.AvidsRangesManager
import com.alvafen.app.changes.RangeType
import com.alvafen.app.common.ActionUnavailableDialog
import com.alvafen.app.common.OverlayDialogHelper
import com.alvafen.app.common.ReclaimHelper
import com.alvafen.app.common.UserMessage
import com.alvafen.app.device.add.AddNewDeviceActivity_
import com.alvafen.app.device.details.CustomCellView
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper
import com.alvafen.app.device.test.SendTestMessageActivity_
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.app.rating.AppRatingCoordinator
import com.alvafen.bus.AviOnBleDataEvent
import com.alvafen.bus.RabStatusUpdatedEvent
import com.alvafen.domain.Capability
import com.alvafen.domain.Item
import com.alvafen.domain.Rab
import com.alvafen.domain.RemoteStatus
import com.alvafen.domain.User
import com.alvafen.event.EventManager
import com.alvafen.event.Subscriber
import com.alvafen.persistence.PersistenceUtils
import com.alvafen.persistence.ProductsManager
import com.alvafen.persistence.UserManager
import com.alvafen.util.DateUtils
import com.alvafen.util.OperableItemHelper
import com.alvafen.util.Resource
import com.alvafen.util.ScreenUtils
import com.alvafen.util.analytics.DeviceFoundEvent
import com.google.common.collect.Lists

import java.util.Calendar

import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.App
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EFragment
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById

@EFragment(R.layout.settings_fragment)
open class SettingsFragment : Fragment(), Subscriber {
    companion object {
        /**
         * States of the scan-location flow. The row's click handler reads them to decide whether
         * to start a scan or only show a progress message.
         */
        const val SCAN_LOCATION_IDLE = 0
        const val SCAN_LOCATION_SCANNING = 1
        const val SCAN_LOCATION_RESTORING = 2
        const val SCHEDULE_CHECKUP_MIN_OVERLAY_TIME = 2500
        const val AVID_DIALOG_DELAY_MS = 500L

        val TAG = SettingsFragment::class.java.simpleName
    }

    @Bean internal lateinit var overlayDialogHelper: OverlayDialogHelper
    @Bean protected lateinit var permissionsManager: PermissionsManager
    @Bean internal lateinit var appRatingCoordinator: AppRatingCoordinator
    @Bean internal lateinit var scheduleAndScenesHelper: ScheduleAndScenesHelper
    @ViewById(R.id.about_cell) protected lateinit var aboutCellView: CustomCellView
    @ViewById(R.id.tour_cell) protected lateinit var tourCellView: CustomCellView
    @ViewById(R.id.send_msg_location_cell)
    protected lateinit var sendMsgLocationCellView: CustomCellView
    @ViewById(R.id.datetime_sync_cell) protected lateinit var datetimeSyncCellView: CustomCellView
    @ViewById(R.id.ttl_value_cell) internal lateinit var ttlValueCellView: CustomCellView
    @ViewById(R.id.debugger_cell) protected lateinit var debuggerCellView: CustomCellView
    @ViewById(R.id.location_schedule_repair_cell)
    protected lateinit var scheduleCheckupCellView: CustomCellView
    @ViewById(R.id.network_status_cell)
    protected lateinit var networkStatusCellView: CustomCellView
    @ViewById(R.id.bridge_settings_cell)
    protected lateinit var bridgeSettingsCellView: CustomCellView
    @ViewById(R.id.rate_cell) protected lateinit var rateCellView: CustomCellView
    @ViewById(R.id.fake_rab_cell) protected lateinit var fakeRabCellView: CustomCellView
    @ViewById(R.id.ble_connection_power_cell) internal lateinit var blePowerCellView: CustomCellView
    @ViewById(R.id.node_mode_cell) internal lateinit var nodeModeCellView: CustomCellView
    @ViewById(R.id.safe_mode_cell) internal lateinit var safeModeCellView: CustomCellView
    @ViewById(R.id.scan_location) protected lateinit var scanLocation: CustomCellView
    @ViewById(R.id.dock_mode_cell) protected lateinit var dockModeCellView: CustomCellView
    @ViewById(R.id.orphan_cell) protected lateinit var orphanCell: CustomCellView
    @ViewById(R.id.reachable_cell) protected lateinit var reachableCell: CustomCellView
    @ViewById(R.id.mesh_mock_cell) protected lateinit var meshMock: CustomCellView
    @ViewById(R.id.avids_range_device_cell) protected lateinit var avidDeviceRangeCell: CustomCellView
    @ViewById(R.id.avids_range_group_cell) protected lateinit var avidGroupRangeCell: CustomCellView

    @App internal lateinit var aviOnApplication: AviOnApplication
    @Bean protected lateinit var avidsRangeManager: AvidsRangesManager
    @Bean internal lateinit var session: AviOnSession
    @Bean protected lateinit var productsManager: ProductsManager

    /**
     * A fresh EventManager owned by this fragment. onEvent and the fake rab post both go through
     * it, and it only delivers while registered between onCreate and onDestroy.
     */
    protected var eventManager: EventManager = EventManager()
    /**
     * Pinged avids that have no item in the current location, mapped to their parsed ping reply.
     * LinkedHashMap keeps first-reply order, which is the order the orphan dialog lists them and
     * the order reclaims start.
     */
    private val orphans = LinkedHashMap<Long, PingMessageResponse>()
    /**
     * Avids whose reclaim has not reported back yet. waitAndAddOrphans fills it with a copy of
     * orphans, each reclaim callback removes its key, and an empty map means every reclaim has
     * finished.
     */
    private var orphansControl: MutableMap<Long, PingMessageResponse> = LinkedHashMap()
    /**
     * Public and lateinit, so whoever creates the fragment must assign it before the scan,
     * orphan-restore or add-device paths run; reading it unassigned throws.
     */
    lateinit var userMessage: UserMessage
    @Bean lateinit var reclaimHelper: ReclaimHelper
    @Bean lateinit var settingsViewModel: SettingsViewModel
    /**
     * Avids of known location items that answered the last ping. Each avid is stored once, and
     * waitAndShowReachable reads the list.
     */
    private val listReachable: ArrayList<Long> = Lists.newArrayList()
    /**
     * One of the SCAN_LOCATION_ constants; it is set only on the UI thread, by scanLocation,
     * waitAndAddOrphans and onOrphanRestored.
     */
    var scanLocationStatus = SCAN_LOCATION_IDLE

    @AfterViews
    fun afterView() {
        aboutCellView.useBlackArrow()
        aboutCellView.setOnClickListener {
            var aboutMessage: String
            val version = aviOnApplication.versionName

            // Test accounts get a detailed diagnostic text, and everyone else gets email, version,
            // build and year only.
            if (User.getInstance().credentials.isTestAccount) {
                var capabilities = arrayOf("")
                // The capability text is cut by one character at each end, split on commas and
                // trimmed. For example "[B, A]" becomes ["B", "A"] and sorts to ["A", "B"]. With
                // no capabilities the array stays a single empty string.
                User.getInstance().credentials.capabilities?.let {
                    capabilities = User.getInstance().credentials.capabilities.toString()
                            .substring(1, User.getInstance().credentials.capabilities.toString().length - 1).split(",")
                            .map { capability -> capability.trim() }.toTypedArray()
                    capabilities.sort()
                }
                val current = User.getInstance().email
                val build = aviOnApplication.versionCode
                val backend = Environment.serverURL()
                val rab = if (session.hasRabOnline()) "online" else "offline"
                val dbVersion = PersistenceUtils.getDBVersion().toString()
                // The value is "-" with no last connected address and "offline" when the mesh is
                // not active. Otherwise the address has its colons removed and is passed to
                // MACAddressSanitizer.changeOriginalFormat.
                val macAddress =
                        if (aviOnApplication.bleService.lastConnectedDeviceMACAddress != null)
                            (if (aviOnApplication.bleService.isMeshActive)
                                MACAddressSanitizer.changeOriginalFormat(
                                        aviOnApplication.bleService.lastConnectedDeviceMACAddress.replace(
                                                ":",
                                                ""
                                        )
                                )
                            else
                                "offline") ?: "-"
                        else
                            "-"
                val connectionTime = aviOnApplication.lastBridgeConnectionTime
                // Each capability goes on its own line, indented by one space after the first.
                val caps = capabilities.joinToString(separator = "\n ")
                val copyrightYear = DateUtils.get().calendar()[Calendar.YEAR]
                aboutMessage =
                        getString(
                                R.string.about_message_tester,
                                current,
                                version,
                                build,
                                backend,
                                rab,
                                dbVersion,
                                macAddress,
                                connectionTime,
                                caps,
                                copyrightYear
                        )
            } else {
                aboutMessage =
                        getString(
                                R.string.about_message,
                                User.getInstance().email,
                                version,
                                aviOnApplication.versionCode.toString(),
                                DateUtils.get().calendar()[Calendar.YEAR]
                        )
            }

            // Shows the built text in an alert with an OK button and no click handler.
            OperableItemHelper.showAlert(fragmentManager, aboutMessage, R.string.about_title, R.string.ok, null)
        }

        tourCellView.useBlackArrow()
        tourCellView.setOnClickListener { AviOnApplication.launchTour(activity) }

        // The schedule repair row appears only when the permission check allows it. Taps go to
        // ScheduleRepairClickListener, which is given this fragment.
        if (permissionsManager.isScheduleRepairAvailable()) {
            scheduleCheckupCellView.visibility = View.VISIBLE
            scheduleCheckupCellView.useBlackArrow()
            scheduleCheckupCellView.setOnClickListener(ScheduleRepairClickListener(this))
        } else {
            scheduleCheckupCellView.visibility = View.GONE
        }

        if (permissionsManager.isLocationStatusAutoreadAvailable() &&
                permissionsManager.isLocationStatusReadAvailable()
        ) {
            networkStatusCellView.visibility = View.VISIBLE
            val user = User.getInstance()
            networkStatusCellView.setToggleStatus(user.isNetworkStatusAck())
            // Only a change made by the user's finger (isPressed) is stored and saved. Any other
            // change, such as one made by code, resets the switch to the stored value, so the
            // switch never drifts from User state.
            networkStatusCellView
                    .toggleSwitch
                    .setOnCheckedChangeListener { buttonView, isChecked ->
                        if (buttonView.isPressed) {
                            User.getInstance().setNetworkStatusAck(isChecked)
                            AviOnLogger.i(TAG, "Network status clicked, checked: " + isChecked)
                            UserManager.saveCurrentUser()
                        } else {
                            networkStatusCellView.setToggleStatus(User.getInstance().isNetworkStatusAck())
                        }
                    }
        } else {
            networkStatusCellView.visibility = View.GONE
        }

        // Tapping the bridge row opens a dialog only for test accounts, because bridgeSettings
        // checks that itself.
        if (permissionsManager.isBridgeSettingsAvailable()) {
            bridgeSettingsCellView.useBlackArrow()
            bridgeSettingsCellView.visibility = View.VISIBLE
            bridgeSettingsCellView.setOnClickListener { bridgeSettings() }
        } else {
            bridgeSettingsCellView.visibility = View.GONE
        }

        // The listener below is attached even when the row is hidden, and it uses the same
        // isPressed guard as the network status switch.
        datetimeSyncCellView.visibility = if (permissionsManager.isDateTimeSyncAvailable())View.VISIBLE else View.GONE
        datetimeSyncCellView.setToggleStatus(User.getInstance().credentials.isDatetimeSyncAutoUpdate)
        datetimeSyncCellView.toggleSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isPressed) {
                User.getInstance().credentials.isDatetimeSyncAutoUpdate = isChecked
                UserManager.saveCurrentUser()
            } else {
                datetimeSyncCellView.setToggleStatus(User.getInstance().credentials.isDatetimeSyncAutoUpdate)
            }
        }

        // The TTL row shows the session's current ttl as its value. AfterViewTtlClickListener
        // handles the edit.
        if (User.getInstance().credentials.hasCapability(Capability.INSTALLER)) {
            ttlValueCellView.visibility = View.VISIBLE
            ttlValueCellView.setHasArrow(true)
            ttlValueCellView.useBlackArrow()
            ttlValueCellView.setValue(session.ttl.toString())
            ttlValueCellView.setOnClickListener(AfterViewTtlClickListener(this))
        } else {
            ttlValueCellView.visibility = View.GONE
        }

        if (User.getInstance().credentials.hasCapability(Capability.INSTALLER)) {
            // Listen for changes in the obtained avids ranges
            showAvidsLeftRow(RangeType.DEVICE)
            showAvidsLeftRow(RangeType.GROUP)
            // The observer is tied to the fragment's lifecycle, so it gets updates only while the
            // fragment is started.
            settingsViewModel.avidsRangesObtained.observe(this, Observer<Resource<Boolean>> {  status ->
                // Forward the status to the overlay dialog while it is showing
                if (overlayDialogHelper.isShowingDialog()) {
                    overlayDialogHelper.updateAvidsRangeStatus(status)
                }
                // If success, we must update UI regardless of state
                if (status is Resource.Success) {
                    showAvidsLeftRow(RangeType.DEVICE)
                    showAvidsLeftRow(RangeType.GROUP)
                }
            })
        } else {
            avidDeviceRangeCell.visibility = View.GONE
            avidGroupRangeCell.visibility = View.GONE
        }

        // The test-message screen opens with device id 0L rather than a specific device.
        if (User.getInstance().credentials.hasCapability(Capability.INSTALLER)) {
            sendMsgLocationCellView.visibility = View.VISIBLE
            sendMsgLocationCellView.setHasArrow(true)
            sendMsgLocationCellView.useBlackArrow()
            sendMsgLocationCellView.setOnClickListener { SendTestMessageActivity_.intent(this).deviceId(0L).start() }
        } else {
            sendMsgLocationCellView.visibility = View.GONE
        }

        // The remote logging switch stores isLoggingActive, logs the new value and saves the user.
        if (permissionsManager.isRemoteLoggingAvailable()) {
            debuggerCellView.visibility = View.VISIBLE
            debuggerCellView.setToggleStatus(User.getInstance().credentials.isLoggingActive)
            debuggerCellView.toggleSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                if (buttonView.isPressed) {
                    User.getInstance().credentials.isLoggingActive = isChecked
                    AviOnLogger.i(
                            TAG,
                            ("Debugger clicked, logging active: " + User.getInstance().credentials.isLoggingActive)
                    )
                    UserManager.saveCurrentUser()
                } else {
                    debuggerCellView.setToggleStatus(User.getInstance().credentials.isLoggingActive)
                }
            }
        } else {
            debuggerCellView.visibility = View.GONE
        }

        // The rate row needs both a test account and the permission check.
        if (User.getInstance().credentials.isAviOnTestAccount && permissionsManager
                        .isRateAppAvailable()
        ) {
            rateCellView.visibility = View.VISIBLE
            rateCellView.hideArrow()
            rateCellView.setOnClickListener(RateStatusClickListener(this))
        } else {
            rateCellView.visibility = View.GONE
        }

        if (User.getInstance().credentials.isAviOnTestAccount) {
            fakeRabCellView.visibility = View.VISIBLE
            fakeRabCellView.setToggleStatus(User.getInstance().credentials.isFakeRabOnlineActive)
            fakeRabCellView.toggleSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                if (buttonView.isPressed) {
                    User.getInstance().credentials.isFakeRabOnlineActive = isChecked

                    AviOnLogger.i(
                            TAG,
                            ("Fake rab clicked, is active: " +
                                    User.getInstance().credentials.isFakeRabOnlineActive)
                    )
                    UserManager.saveCurrentUser()

                    // Builds a Rab with id 0 and ssid fake_network whose remote status follows the
                    // switch, then posts it so RabStatusUpdatedEvent subscribers see the online or
                    // offline change.
                    val rab = Rab(0L)
                    rab.ssid = "fake_network"
                    rab.hardwareDescriptor.remoteStatus = if (isChecked) RemoteStatus.ONLINE else RemoteStatus.OFFLINE
                    eventManager.post(RabStatusUpdatedEvent(rab))
                } else {
                    fakeRabCellView.setToggleStatus(User.getInstance().credentials.isFakeRabOnlineActive)
                }
            }
        } else {
            fakeRabCellView.visibility = View.GONE
        }

        if (User.getInstance().credentials.isAviOnTestAccount) {
            blePowerCellView.visibility = View.VISIBLE
            blePowerCellView.hideArrow()
            // The stored connection power code is shown as a name through
            // getConnectionPowerDescription.
            blePowerCellView.setValue(getConnectionPowerDescription(User.getInstance().credentials.connectionPower))
            blePowerCellView.setOnClickListener(BleScanPowerClickListener(this))
        } else {
            blePowerCellView.visibility = View.GONE
        }
        if (permissionsManager.isConnectionTypeSettings()) {
            nodeModeCellView.visibility = View.VISIBLE
            nodeModeCellView.hideArrow()
            // This row depends on a permission check, not a test account. It shows which Bluetooth
            // mode isNodeModeEnabled selects.
            nodeModeCellView.setValue(getNodeModeDescription(User.getInstance().credentials.isNodeModeEnabled))
            nodeModeCellView.setOnClickListener(ConnectionModeClickListener(this))
        } else {
            nodeModeCellView.visibility = View.GONE
        }

        if (User.getInstance().credentials.isAviOnTestAccount) {
            safeModeCellView.visibility = View.VISIBLE
            safeModeCellView.hideArrow()
            safeModeCellView.setValue(getSafeModeDescription(User.getInstance().credentials.isSafeModeEnabled))
            safeModeCellView.setOnClickListener(SafeModeClickListener(this))
        } else {
            safeModeCellView.visibility = View.GONE
        }

        if (User.getInstance().credentials.isAviOnTestAccount) {
            dockModeCellView.visibility = View.VISIBLE
            dockModeCellView.setToggleStatus(User.getInstance().credentials.isDockModeEnabled)
            dockModeCellView.toggleSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                if (buttonView.isPressed) {
                    User.getInstance().credentials.isDockModeEnabled = isChecked
                    AviOnLogger.i(
                            TAG,
                            "Dock mode clicked, is active: " + User.getInstance().credentials.isDockModeEnabled
                    )
                    UserManager.saveCurrentUser()

                    // activity can be null once detached; the safe call then hands null to
                    // keepScreenON.
                    ScreenUtils.keepScreenON(TAG, activity?.window, isChecked)

                } else {
                    dockModeCellView.setToggleStatus(User.getInstance().credentials.isDockModeEnabled)
                }
            }
        } else {
            dockModeCellView.visibility = View.GONE
        }

        if (User.getInstance().credentials.isAviOnTestAccount) {
            orphanCell.visibility = View.VISIBLE
            orphanCell.setOnClickListener {
                if (aviOnApplication.bleService.isMeshActive) {
                    // The toast's five seconds match the 5000 ms delay on waitAndShowOrphans. Both
                    // maps are cleared first so the dialog lists only replies to this ping, which
                    // onEvent collects.
                    Toast.makeText(context, "Please wait 5 seconds, finding orphans...", Toast.LENGTH_LONG).show()
                    orphans.clear()
                    orphansControl.clear()
                    aviOnApplication.bleService.ping(0, OrphanPingCallback)
                    waitAndShowOrphans()
                } else {
                    Toast.makeText(context, "Need BLE mesh", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            orphanCell.visibility = View.GONE
        }

        if (User.getInstance().credentials.isAviOnTestAccount) {
            reachableCell.visibility = View.VISIBLE
            reachableCell.setOnClickListener {
                if (aviOnApplication.bleService.isMeshActive) {
                    Toast.makeText(context, "Please wait 10 seconds, finding reachable devices...", Toast.LENGTH_LONG)
                        .show()
                    // Only listReachable is reset here. The ten-second wait matches the delay on
                    // waitAndShowReachable.
                    listReachable.clear()
                    aviOnApplication.bleService.ping(0, ReachablePingCallback)
                    waitAndShowReachable()
                } else {
                    Toast.makeText(context, "Need BLE mesh", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            reachableCell.visibility = View.GONE
        }

        // Hidden under Halo branding. The click handler is attached either way.
        scanLocation.visibility = if (AviOnApplication.isHaloBranding()) View.GONE else View.VISIBLE
        scanLocation.useBlackArrow()
        scanLocation.setOnClickListener {
            // Only the idle state starts a scan. During a scan or restore a tap just repeats the
            // progress message.
            when (scanLocationStatus) {
                SCAN_LOCATION_IDLE -> scanLocation()
                SCAN_LOCATION_SCANNING -> userMessage.showScanningForMissingDevices()
                SCAN_LOCATION_RESTORING -> userMessage.showRestoringPleaseWait()
            }
        }

        // region Mesh Mock Handling
        if (User.getInstance().credentials.isAviOnTestAccount) {
            meshMock.visibility = View.VISIBLE
            // The switch starts from the service's current mock state. Its listener has no
            // isPressed guard, so any checked change, including one made by code, reaches
            // setMockGateway.
            meshMock.toggleSwitch.isChecked = session.bluetoothLeService.isGatewayMocked
            meshMock.toggleSwitch.setOnCheckedChangeListener { _, isChecked ->
                session.bluetoothLeService.setMockGateway(isChecked)
            }
        } else {
            meshMock.visibility = View.GONE
        }
        // endregion
    }


    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Needed so onPrepareOptionsMenu is called for this fragment.
        setHasOptionsMenu(true)

        // Registering here lets onEvent receive BLE data for the fragment's whole life. The
        // matching unregister is in onDestroy.
        eventManager.register(this)
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onDestroy() {
        eventManager.unregister(this)
        super.onDestroy()
    }

    fun onEvent(event: AviOnBleDataEvent) {
        // Only non-empty payloads whose first byte decodes to Verb.PING are handled. A reply feeds
        // both collections below, whichever tool sent the ping.
        if (event.bleData.isNotEmpty() && Verb.fromCode(event.bleData[0].toInt()) == Verb.PING) {
            AviOnLogger.v(TAG, "ping from avid: ${event.bleTarget}")
            val item = session.currentLocation.findItem(event.bleTarget)

            // The first reply from an unknown avid is parsed and kept, and later replies from it
            // are ignored. So DeviceFoundEvent is logged once per orphan per scan.
            if (!item.isPresent && !orphans.containsKey(event.bleTarget)) {
                val pingMessageResponse =
                    PingResponseParser(event.bleTarget, Verb.PING, Noun.NONE, event.bleData)
                        .pingResponse
                orphans[event.bleTarget] = pingMessageResponse

                AviOnApplication.logEvent(DeviceFoundEvent(DeviceFoundEvent.Trigger.MANUAL), activity)
            }

            // Known items that answer are recorded once each. The contains check stops duplicates
            // when a device answers more than once.
            val devices = session.currentLocation.findItem(event.bleTarget)
            if (devices.isPresent && !listReachable.contains(event.bleTarget)) {
                listReachable.add(event.bleTarget)
            }
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Both menu items must exist in the inflated menu; findItem returns null otherwise.
        val menuItemSort = menu.findItem(R.id.menu_sort)
        menuItemSort.isVisible = false

        val menuItemAdd = menu.findItem(R.id.menu_add)
        menuItemAdd.isVisible = false
    }

    // region Bridge Settings Dialog Handling
    private fun bridgeSettings() {
        // Non-test accounts get no dialog at all.
        if (User.getInstance().credentials.isTestAccount) {
            val inflater = LayoutInflater.from(activity)
            val view = inflater.inflate(R.layout.bridge_settings_dialog, null)

            val builder = AlertDialog.Builder(activity)
            builder.setView(view)

            val bridgeConnectionTimeoutEditText = view.findViewById<EditText>(R.id.connection_timeout)
            bridgeConnectionTimeoutEditText.setText(
                    User.getInstance().credentials.connectionTimeout.toString()
            )

            val bridgeSettingPicker = view.findViewById<NumberPicker>(R.id.bridge_logic_picker)

            // The picker offers two choices, 0 and 1, with the two labels below. The stored
            // bridgeLogic is shown as the starting choice.
            bridgeSettingPicker.minValue = 0
            bridgeSettingPicker.maxValue = 1
            bridgeSettingPicker.displayedValues =
                    arrayOf("SBridge", "Original Bridge")

            bridgeSettingPicker.value = User.getInstance().credentials.bridgeLogic

            // The dialog cannot be dismissed by tapping outside. OK hands the timeout field and
            // picker to BridgeSettingsClickListener, and Cancel closes without reading them.
            builder
                    .setCancelable(false)
                    .setPositiveButton(
                            "OK",
                            BridgeSettingsClickListener(
                                    bridgeConnectionTimeoutEditText,
                                    bridgeSettingPicker
                            )
                    )
                    .setNegativeButton("Cancel", null)
            val alertDialog = builder.create()
            alertDialog.show()
        }
    }
    // endregion

    // region Add New Devices Button Handling
    private fun canAddAutomatically(pingMessageResponse: PingMessageResponse): Boolean {
        return pingMessageResponse.productId != 0 && pingMessageResponse.vendorId != 0
    }
    // endregion

    // region Node Mode Dialog Handling
    internal fun getNodeModeDescription(nodeMode: Boolean): String {
        // false gives "Local Bluetooth" and true gives "Alternative Bluetooth".
        return if (!nodeMode) "Local Bluetooth" else "Alternative Bluetooth"
    }
    // endregion

    // region Safe Mode Dialog Handling
    internal fun getSafeModeDescription(safeMode: Boolean): String {
        return if (!safeMode) "No safe mode is forced" else "Safe mode forced"
    }
    // endregion

    // region Connection Power Dialog Handling
    internal fun getConnectionPowerDescription(power: Int): String {
        // Maps the stored power code to a label. For example 1 gives "BALANCED", and any value
        // outside 0..2, such as 3, gives "-".
        return when (power) {
            0 -> ("LOW_POWER")
            1 -> ("BALANCED")
            2 -> ("HIGH_POWER")
            else -> ("-")
        }
    }
    // endregion

    private fun goToAddNewDevice() {
        // When the BLE service is in safe mode, adding a device is refused with a message.
        // Otherwise the current message is dismissed and the add flow opens.
        if (session.bluetoothLeService != null && session.bluetoothLeService.isOnSafeMode) {
            userMessage.showSafeModeUnavailable()
        } else {
            userMessage.dismiss()
            AddNewDeviceActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start()
        }
    }

    /**
     * Called once per finished reclaim. It removes that orphan's id and acts only when it was the
     * last one, so the user sees a single summary.
     */
    private fun onOrphanRestored(names: String, anyUnclaimed: Boolean, orphanId: Long) {
        orphansControl.remove(orphanId)

        if (orphansControl.isEmpty()) {
            var namesAux = names
            // names is built as ", A, B", so the leading separator is dropped. For example ",
            // Lamp, Fan" becomes "Lamp, Fan".
            namesAux = namesAux.removePrefix(", ")

            AviOnLogger.v(TAG, "Showing corresponding alert")
            // Any unclaimed plus restored names shows restored-and-reset with an add-device
            // action. Names alone shows restored, and no names shows reset with the add-device
            // action.
            if (anyUnclaimed && namesAux.isNotEmpty()) {
                userMessage
                    .showDevicesResetAndRestored(namesAux, View.OnClickListener { goToAddNewDevice() })
            } else if (namesAux.isNotEmpty()) {
                userMessage.showDeviceRestored(namesAux)
            } else {
                userMessage.showDeviceReset(View.OnClickListener { goToAddNewDevice() })
            }

            // The scan is idle again only after the last callback. If a callback never comes, taps
            // keep showing the restoring message.
            scanLocationStatus = SCAN_LOCATION_IDLE
        }
    }

    /**
     * Needs an active mesh. It moves to the scanning state, clears the previous results, and
     * waitAndAddOrphans takes over after the delay.
     */
    private fun scanLocation() {
        if (aviOnApplication.isMeshActive) {
            scanLocationStatus = SCAN_LOCATION_SCANNING
            orphans.clear()
            orphansControl.clear()
            userMessage.showScanningForMissingDevices()
            aviOnApplication.bleService.ping(0, ScanLocationCallback)
            waitAndAddOrphans()
        } else {
            activity?.let { ActionUnavailableDialog.show(it) }
        }
    }

    /**
     * Runs on the UI thread 5000 ms after being called. It is open so the annotation-generated
     * subclass can override it to post that delayed call.
     */
    @UiThread(delay = 5000)
    open fun waitAndAddOrphans() {
        scanLocationStatus = SCAN_LOCATION_RESTORING
        var devices = ""
        var anyUnclaimed = false

        if (orphans.isNotEmpty()) {
            // A copy, so removing finished ids from orphansControl leaves orphans intact during
            // the loop.
            orphansControl = orphans.toMutableMap()

            userMessage.showRestoringPleaseWait()

            for ((key, value) in orphans.entries) {
                // Each orphan takes a new id from the device range. Three orphans, for example,
                // use three ids. devices and anyUnclaimed are shared by every callback, so each
                // summary call sees all names and flags gathered so far.
                reclaimHelper.reclaim(
                    avidsRangeManager.getNextID(RangeType.DEVICE),
                    value.vendorId,
                    value.productId,
                    object : ReclaimHelper.Callback {
                        override fun onReclaimed(item: Item) {
                            AviOnLogger.v(TAG, "Device reclaimed. Name: " + item.name)
                            devices += ", " + item.name
                            onOrphanRestored(devices, anyUnclaimed, key)
                        }

                        override fun onNotFound() {
                            onOrphanRestored(devices, anyUnclaimed, key)
                        }
                        override fun onUnclaimed() {
                            AviOnLogger.v(TAG, "Device unclaimed")
                            anyUnclaimed = true
                            // Passes true directly, so this orphan counts as unclaimed even though
                            // the shared flag is read by other callbacks.
                            onOrphanRestored(devices, true, key)
                        }
                    }
                )
            }
        } else {
            // With no orphan replies the scan ends at once, and the dialog's action dismisses it
            // and scans again.
            scanLocationStatus = SCAN_LOCATION_IDLE
            userMessage.showNoDevicesFound(View.OnClickListener {
                userMessage.dismiss()
                scanLocation()
            })
        }
    }

    @UiThread(delay = 5000)
    open fun waitAndShowOrphans() {
        // Runs 5000 ms after the orphan ping and lists whatever onEvent stored by then. An empty
        // map gives a dialog with only the title.
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Choose an item to unclaim it (orphan it's a claimed item that is not on your account anymore)")

        val listItems = orphans.map { entry -> entry.key.toString() }.toTypedArray()

        builder.setItems(listItems) { dialog, which ->
            // The 'which' argument contains the index position
            // of the selected item
            Toast.makeText(context, "Selected avid: ${listItems[which]}", Toast.LENGTH_LONG).show()
            dialog.dismiss()
            // The tapped label is matched back to its avid by string comparison, and that avid is
            // unclaimed over BLE.
            orphans.keys.firstOrNull { it.toString() == listItems[which] }?.let {
                aviOnApplication.bleService.unclaim(it)
            }
        }
        builder.create().show()
    }

    @UiThread(delay = 10000)
    open fun waitAndShowReachable() {
        // The title names the last connected address and the device name the session gives for it.
        val builder = AlertDialog.Builder(context)
        builder.setTitle(
            "Reachable devices via: " + aviOnApplication.bleService.lastConnectedDeviceMACAddress + " " +
                    session.getConnectedDeviceName(aviOnApplication.bleService.lastConnectedDeviceMACAddress)
        )

        val sortedDevicesList: ArrayList<String> = Lists.newArrayList()

        // Every location device is listed. Those in listReachable are inserted at the front with
        // one prefix, so they appear in reverse order, and the rest are appended with another
        // prefix.
        session.currentLocation.devices.forEach {
            if (listReachable.contains(it.aviId)) {
                sortedDevicesList.add(0, "\uD83D\uDCAA" + it.name)
            } else {
                sortedDevicesList.add("\u274C" + it.name)
            }
        }
        builder.setItems(sortedDevicesList.map { it }.toTypedArray(), WaitAndShowReachableDismissListener)
        builder.create().show()
    }

    /**
     * This method will show dialogs to display the Avids Range.
     * @param minRange Min Range value for the dialog
     * @param maxRange Max Range value for the dialog
     * @param type The type of the Avid Range: Device or Group
     */
    private fun showAvidRangeDialog(minRange: Int, maxRange: Int, type: RangeType) {
        // Cancelable. Confirming passes the fragment and the range type to
        // AvidRangeDialogClickListener, and cancel goes to AvidRangeDismissClickListener.
        val builder = AlertDialog.Builder(activity)
        val title = getString(R.string.avids_dialog_title)
        val descriptionText = getString(R.string.avids_dialog_descriptionText, minRange, maxRange)
        val confirmText = getString(R.string.get_new_avids_confirm_button)
        val cancelText = getString(R.string.cancel)
        builder
                .setCancelable(true)
                .setTitle(title)
                .setMessage(descriptionText)
                .setPositiveButton(confirmText, AvidRangeDialogClickListener(this, type))
                .setNegativeButton(cancelText, AvidRangeDismissClickListener)
        val alertDialog =
                builder.create()
        alertDialog.show()
    }

    /**
     * This method is used to update the views related to Avids Range: it shows the row, sets the
     * avids left and opens the range dialog on click.
     * @param type The type of the Avid Range: Device or Group.
     */
    private fun showAvidsLeftRow(type: RangeType) {
        // The min and max are read once here and captured by the click listener. The row must be
        // refreshed, as the observer does on success, for the dialog to show new bounds. Any type
        // other than DEVICE updates the group row.
        when (type) {
            RangeType.DEVICE -> {
                avidDeviceRangeCell.setHasArrow(true)
                val minRange = settingsViewModel.getMinRange(type, User.getInstance())
                val maxRange = settingsViewModel.getMaxRange(type, User.getInstance())
                avidDeviceRangeCell.visibility = View.VISIBLE
                avidDeviceRangeCell.setValue(settingsViewModel.getAvidsLeft(type).toString())
                avidDeviceRangeCell.setOnClickListener {
                    showAvidRangeDialog(minRange, maxRange, RangeType.DEVICE)
                }
            }
            else -> {
                avidGroupRangeCell.setHasArrow(true)
                val minRange = settingsViewModel.getMinRange(type, User.getInstance())
                val maxRange = settingsViewModel.getMaxRange(type, User.getInstance())
                avidGroupRangeCell.visibility = View.VISIBLE
                avidGroupRangeCell.setValue(settingsViewModel.getAvidsLeft(type).toString())
                avidGroupRangeCell.setOnClickListener {
                    showAvidRangeDialog(minRange, maxRange, RangeType.GROUP)
                }
            }
        }
    }
}
