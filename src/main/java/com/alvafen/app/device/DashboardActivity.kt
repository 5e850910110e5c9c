/*
 * Hosts the main signed-in screen: a navigation drawer whose rows swap list fragments into one
 * container, and a toolbar whose title, help icon and add action follow the selected row. The
 * integer activeFragment is the shared state: initListFragment, initSchedules, initControllers,
 * initNotifications and initSettings set it, updateItems rebuilds the drawer so the matching row
 * is marked selected, and onPrepareOptionsMenu reads it to decide whether the add item shows.
 * afterViews must run first: it logs out when there is no current location, picks the starting
 * screen from the extras and the favorites count, wires the drawer and toolbar, and checks whether
 * credentials need refreshing. Connection broadcasts between onStart and onStop, bus events and
 * onResumeFragments all refresh the menu and the drawer.
 */
package com.alvafen.app.device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import com.alvafen.R
import com.alvafen.app.AuthorizedAviOnActivity
import com.alvafen.app.AviOnApplication
import com.alvafen.app.AviOnNotificationsCenter
import com.alvafen.app.ble.BluetoothLeServiceAction
import com.alvafen.app.common.PromptDialog
import com.alvafen.app.device.list.ControllersListFragment
import com.alvafen.app.device.list.ControllersListFragment_
import com.alvafen.app.device.list.OperableItemListFragment
import com.alvafen.app.device.list.OperableItemListFragment.DashboardFilter
import com.alvafen.app.device.list.OperableItemListFragment_
import com.alvafen.app.device.list.SchedulesListFragment
import com.alvafen.app.device.list.SchedulesListFragment_
import com.alvafen.app.help.HelpDialog.HelpType
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.app.ota.OTAHelper
import com.alvafen.app.session.LogoutRunner
import com.alvafen.bus.AviOnLocalNotificationsChangeEvent
import com.alvafen.bus.ConnectionEvent
import com.alvafen.bus.DeviceNotInAccountFoundEvent
import com.alvafen.bus.OTALaunchEvent
import com.alvafen.bus.ToolbarLogoEvent
import com.alvafen.bus.UpdateCredentialsEvent
import com.alvafen.domain.ActiveLocation
import com.alvafen.domain.Item
import com.alvafen.domain.User
import com.alvafen.persistence.UserManager
import com.alvafen.rest.CreateSessionResponse

import org.androidannotations.annotations.AfterInject
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Background
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.Extra
import org.androidannotations.annotations.LongClick
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById

/**
 * The annotation processor generates a subclass that injects the beans, views and extras marked
 * below and runs afterInject and afterViews; the Background and UiThread methods are open so that
 * subclass can override them to switch threads.
 */
@EActivity(R.layout.activity_dashboard)
open class DashboardActivity : AuthorizedAviOnActivity() {

    /**
     * Holds the drawer rows; updateItems clears and refills it, and the click handler in
     * afterViews compares each row's id with the drawable resources the rows are built with.
     */
    @Bean
    protected lateinit var drawerAdapter: DrawerAdapter

    @Bean
    protected lateinit var logoutRunner: LogoutRunner

    /**
     * Initialised in afterInject; updateItems and updateSideMenu ask it whether local
     * notifications are unread.
     */
    @Bean
    protected lateinit var aviOnNotificationsCenter: AviOnNotificationsCenter

    @ViewById(R.id.drawer_layout)
    protected lateinit var mDrawerLayout: DrawerLayout

    @ViewById(R.id.list_menu)
    protected lateinit var mDrawerList: ListView

    @ViewById(R.id.custom_toolbar)
    protected lateinit var mToolbar: Toolbar

    @ViewById(R.id.avion_header_icon_help)
    protected lateinit var helpImage: ImageView

    @ViewById(R.id.avion_header_title)
    protected lateinit var avionToolbarTitle: TextView

    @ViewById(R.id.avion_header_subtitle)
    protected lateinit var avionToolbarSubtitle: TextView

    @ViewById(R.id.avion_full_header)
    protected lateinit var avionFullHeader: View

    @ViewById(R.id.avion_mini_header)
    protected lateinit var avionMiniHeader: View

    @ViewById(R.id.current_user_email)
    protected lateinit var userEmail: TextView

    /**
     * Holds one of the integer constants from the companion; it starts at FAVORITES and is
     * overwritten by each init method before updateItems runs, so the drawer marks the right row.
     */
    private var activeFragment = FAVORITES

    /**
     * Intent extras that choose the first screen; afterViews checks startOnControllers before
     * startOnNotifications and resets the one it acts on to false.
     */
    @JvmField
    @Extra
    protected var startOnNotifications: Boolean = false

    @JvmField
    @Extra
    protected var startOnControllers: Boolean = false

    /**
     * When true, afterViews opens the devices list whatever the number of favorites in the current
     * location.
     */
    @JvmField
    @Extra
    protected var startOnDevices: Boolean = false

    /**
     * Schedules, controllers, notifications and settings fragments are built once and reused,
     * while the operable item list is rebuilt on every initListFragment call.
     */
    protected var operableItemListFragment: OperableItemListFragment? = null

    protected var schedulesFragment: SchedulesListFragment? = null

    protected var controllersFragment: ControllersListFragment? = null

    protected var notificationsFragment: NotificationsFragment? = null

    protected var settingsFragment: SettingsFragment? = null

    /**
     * True only when the user has credentials but no active location: credentials set and
     * activeLocation null gives true, while null credentials gives false whatever the location.
     */
    private val activeLocationMissing: Boolean
        get() = session.user.credentials != null && session.user.activeLocation == null

    @AfterInject
    protected fun afterInject() {
        // Runs after beans are injected and before views are bound, so the notifications center is
        // ready before updateItems or updateSideMenu query it.
        aviOnNotificationsCenter.init()
    }

    @AfterViews
    protected fun afterViews() {
        // The start screen logic below reads the current location, so without one the user is
        // logged out and the rest of setup is skipped.
        if (session.currentLocation == null) {
            logout()
            return
        }

        // The tour is launched once per email: the email is recorded right after launching, so
        // later visits with the same account skip it.
        if (User.isAuthenticated() && !UserManager.hasSeenTourUser(User.getInstance().email)) {
            AviOnApplication.launchTour(this)
            UserManager.addHasSeenTourUserEmail(User.getInstance().email)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android 10 and later, system gestures are excluded from a strip 300 px wide along
            // the left edge, as tall as the drawer layout's height after each layout pass.
            mDrawerLayout.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
                v.systemGestureExclusionRects = listOf(Rect(0, 0, 300, v.height))
            }
        }

        // Start screen precedence: controllers, then notifications, then devices when
        // startOnDevices is set; otherwise a ready session opens favorites only when the current
        // location has at least MIN_FAV_VALUE favorites. For example, 3 favorites opens favorites,
        // 2 opens devices, and a session that is not ready opens devices.
        if (startOnControllers) {
            initControllers()
            startOnControllers = false
        } else if (startOnNotifications) {
            initNotifications()
            startOnNotifications = false
        } else {
            if (!startOnDevices) {
                if (session.isReady) {
                    val currentLocation = session.currentLocation
                    if (currentLocation.favorites!!.size >= MIN_FAV_VALUE) {
                        initListFragment(OperableItemListFragment.DashboardFilter.FAVORITES)
                        startOnDevices = false
                    } else {
                        initListFragment(OperableItemListFragment.DashboardFilter.DEVICES)
                    }
                } else {
                    initListFragment(OperableItemListFragment.DashboardFilter.DEVICES)
                }
            } else {
                initListFragment(OperableItemListFragment.DashboardFilter.DEVICES)
            }
        }

        // In safe mode initControllers and initNotifications return without rebuilding the drawer,
        // so this call makes sure it is filled on every path.
        updateItems()
        mDrawerList.adapter = drawerAdapter
        // The listener branches on the row id, not its position, so the optional reconnect row
        // does not shift the mapping. Whenever favorites is the active screen, its sorting is
        // cleared before any row action, including choosing favorites again.
        mDrawerList.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->

            if (activeFragment == FAVORITES && operableItemListFragment != null) {
                operableItemListFragment!!.clearSorting()
            }

            when (id) {

                R.drawable.icon_favourite.toLong() -> initListFragment(OperableItemListFragment.DashboardFilter.FAVORITES)

                R.drawable.icon_dashboard.toLong() -> initListFragment(OperableItemListFragment.DashboardFilter.DEVICES)

                R.drawable.icon_group.toLong() -> initListFragment(OperableItemListFragment.DashboardFilter.GROUPS)

                R.drawable.icon_scenes.toLong() -> initListFragment(OperableItemListFragment.DashboardFilter.SCENES)

                R.drawable.icon_schedules.toLong() -> initSchedules()

                R.drawable.icon_controller.toLong() -> initControllers()

                R.drawable.icon_notifications.toLong() -> initNotifications()

                R.drawable.icon_settings.toLong() -> initSettings()

                R.drawable.icon_reconnect.toLong() -> reconnect()

                R.drawable.icon_support.toLong() -> support()

                R.drawable.icon_logout.toLong() -> logout()
            }

            // Every row closes the drawer after its action, including support, which starts
            // another activity.
            mDrawerLayout.closeDrawers()
        }

        // The toolbar's own title is blanked because titles are shown in the header views that
        // setCustomTitle manages; the navigation button opens the drawer from the start edge.
        mToolbar.title = ""
        setSupportActionBar(mToolbar)
        mToolbar.setNavigationOnClickListener { mDrawerLayout.openDrawer(Gravity.START) }

        // Sets the navigation icon with its unread badge.
        updateSideMenu()

        userEmail.text = User.getInstance().email

        checkActiveLocation()
    }

    private fun checkActiveLocation() {
        if (activeLocationMissing) {
            updateCredentials()
        }
    }

    /**
     * Long-pressing either header turns on full UI mode for test accounts and posts a connected
     * event; onPrepareOptionsMenu then shows the add item on every screen. Any exception while
     * reading the credentials is logged and swallowed.
     */
    @LongClick(R.id.avion_full_header, R.id.avion_mini_header)
    protected fun clickFullHeader() {
        try {
            if (User.getInstance().credentials.isTestAccount) {
                User.getInstance().isFullUiMode = true
                eventManager.post(ConnectionEvent.connected())
                Log.d(TAG, "test on connected event sent")
                Toast.makeText(this, "Full UI mode active!", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Log.d(TAG, "cant send test on connected event")
        }

    }

    /**
     * Runs on a background thread; failures are logged and printed but not rethrown.
     */
    @Background
    protected open fun getRemoteNotification() {
        try {
            session.getPushNotificationMessage()
        } catch (e: Exception) {
            AviOnLogger.d(TAG, "error receiving push Notification")
            e.printStackTrace()
        }
    }

    /**
     * Runs on a background thread, so the polling below blocks only that thread.
     */
    @Background
    protected open fun updateCredentials() {

        // Wait until the changes service can be locked
        while (!aviOnApplication!!.changesService.lockChanges()) {
            // Retries every CONST_UPDATE_CREDENTIALS_WAIT milliseconds (1000), with no upper bound
            // on attempts.
            Thread.sleep(CONST_UPDATE_CREDENTIALS_WAIT)
        }

        try {
            // The check is repeated after the refresh because the refreshed credentials may
            // already carry an active location; only when one is still missing is it built from
            // the current location's aviId and the credentials' capabilities.
            aviOnApplication!!.changesService.changesExecutor.updateCredentials()
            if (activeLocationMissing && session.currentLocation != null) {

                session.user.activeLocation = ActiveLocation(CreateSessionResponse().activeLocation).apply {
                    pid = session.currentLocation.aviId
                    capabilities = session.user.credentials.capabilities
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Unlocking in finally releases the changes service even when the refresh throws, so
            // later lockChanges calls can succeed.
            aviOnApplication!!.changesService.unlockChanges()
        }
    }

    /**
     * Starts from the favorites title and state, then the when overrides them for devices, groups
     * and scenes; FAVORITES falls into the empty else and keeps those defaults. The subtitle is
     * made visible here because setCustomTitle only ever hides it.
     */
    private fun initListFragment(filter: OperableItemListFragment.DashboardFilter) {
        AviOnLogger.d(TAG, "DashboardFilter: " + filter)

        activeFragment = FAVORITES
        setCustomTitle(getString(R.string.favorites), true, HelpType.FAVORITES_LIST)
        avionToolbarSubtitle.visibility = View.VISIBLE

        when (filter) {

            DashboardFilter.DEVICES -> {
                activeFragment = DEVICES
                setCustomTitle(getString(R.string.drawer_devices), true, HelpType.DEVICE_LIST)
            }

            DashboardFilter.GROUPS -> {
                activeFragment = GROUPS
                setCustomTitle(getString(R.string.drawer_groups), true, HelpType.GROUP_LIST)
            }

            DashboardFilter.SCENES -> {
                activeFragment = SCENES
                setCustomTitle(getString(R.string.drawer_scenes), true, HelpType.SCENE_LIST)
            }

            else -> {
            }
        }

        // Rebuilt after activeFragment is final, so exactly one list row is selected.
        updateItems()

        // A new fragment is built on every call, so each filter gets a list built for it.
        operableItemListFragment = OperableItemListFragment_.builder()
                .filter(filter)
                .build()

        presentFragment(operableItemListFragment)
    }

    /**
     * Runs on the UI thread through the generated subclass and rebuilds every row from scratch.
     * Selection follows activeFragment, the notifications row is flagged unread from the
     * notifications center, and the support and logout rows are never selected.
     */
    @UiThread
    protected open fun updateItems() {

        drawerAdapter.clear()

        drawerAdapter.addItem(DrawerItem.DrawerItemBuilder(getString(R.string.drawer_favorites), R.drawable.icon_favourite)
                .selected(activeFragment == FAVORITES)
                .bottomDividerEnabled(true)
                .build())

        drawerAdapter.addItem(DrawerItem.DrawerItemBuilder(getString(R.string.drawer_devices), R.drawable.icon_dashboard)
                .selected(activeFragment == DEVICES)
                .bottomDividerEnabled(true)
                .build())

        drawerAdapter.addItem(DrawerItem.DrawerItemBuilder(getString(R.string.drawer_groups), R.drawable.icon_group)
                .selected(activeFragment == GROUPS)
                .bottomDividerEnabled(true)
                .build())

        drawerAdapter.addItem(DrawerItem.DrawerItemBuilder(getString(R.string.drawer_scenes), R.drawable.icon_scenes)
                .selected(activeFragment == SCENES)
                .bottomDividerEnabled(true)
                .build())

        drawerAdapter.addItem(DrawerItem.DrawerItemBuilder(getString(R.string.drawer_schedules), R.drawable.icon_schedules)
                .selected(activeFragment == SCHEDULES)
                .bottomDividerEnabled(true)
                .build())

        drawerAdapter.addItem(DrawerItem.DrawerItemBuilder(getString(R.string.drawer_controllers), R.drawable.icon_controller)
                .selected(activeFragment == CONTROLLERS)
                .bottomDividerEnabled(true)
                .build())

        drawerAdapter.addItem(DrawerItem.DrawerItemBuilder(getString(R.string.drawer_notifications), R.drawable.icon_notifications)
                .selected(activeFragment == NOTIFICATIONS)
                .isUnread(aviOnNotificationsCenter.hasLocalNotificationsToRead())
                .bottomDividerEnabled(true)
                .build())

        drawerAdapter.addItem(DrawerItem.DrawerItemBuilder(getString(R.string.drawer_settings), R.drawable.icon_settings)
                .selected(activeFragment == SETTINGS)
                .bottomDividerEnabled(true)
                .build())

        // The reconnect row appears only when permissions allow it and is enabled only while the
        // BLE service reports an active mesh; a null bleService leaves it disabled.
        if (permissionsManager!!.isMeshReconnectAvailable) {
            drawerAdapter.addItem(DrawerItem.DrawerItemBuilder(getString(R.string.drawer_reconnect), R.drawable.icon_reconnect)
                    .selected(activeFragment == MESH_RECONNECT)
                    .itemEnabled(bleService?.isMeshActive ?: false)
                    .bottomDividerEnabled(true).build()
            )
        }

        drawerAdapter.addItem(DrawerItem.DrawerItemBuilder(getString(R.string.support), R.drawable.icon_support)
                .bottomDividerEnabled(true)
                .build())

        // The last row has no bottom divider.
        drawerAdapter.addItem(DrawerItem.DrawerItemBuilder(getString(R.string.menu_logout), R.drawable.icon_logout)
                .build())

        drawerAdapter.notifyDataSetChanged()
    }

    /**
     * Shows or hides the unread dot by setting the alpha of the layer with id unread inside the
     * side menu icon: 255 draws it fully and 0 hides it, leaving the other layers unchanged.
     */
    @UiThread
    protected open fun updateSideMenu() {
        val sideMenuIcon = resources.getDrawable(R.drawable.side_menu_icon) as LayerDrawable
        val unreadDrawable = sideMenuIcon.findDrawableByLayerId(R.id.unread)
        unreadDrawable.alpha = if (aviOnNotificationsCenter.hasLocalNotificationsToRead()) 255 else 0
        mToolbar.navigationIcon = sideMenuIcon
    }

    private fun initControllers() {
        // In safe mode only a message is shown, and activeFragment, the drawer and the current
        // fragment stay as they were; initSchedules, initNotifications and reconnect use the same
        // guard, and initSettings has none.
        if (isOnSafeMode) {
            userMessage.showSafeModeUnavailable()
        } else {

            activeFragment = CONTROLLERS
            updateItems()

            if (controllersFragment == null) {
                controllersFragment = ControllersListFragment_.builder().build()
            }

            setCustomTitle(getString(R.string.drawer_controllers),
                    true, HelpType.CONTROLLERS_LIST)

            presentFragment(controllersFragment)
        }
    }

    private fun initSchedules() {
        if (isOnSafeMode) {
            userMessage.showSafeModeUnavailable()
        } else {

            activeFragment = SCHEDULES
            updateItems()

            if (schedulesFragment == null) {
                schedulesFragment = SchedulesListFragment_.builder().build()
            }

            setCustomTitle(getString(R.string.drawer_schedules),
                    true, HelpType.SCHEDULE_LIST)

            if (schedulesFragment != null) {
                // The shared userMessage is handed to the fragment on each visit, before it is
                // shown.
                schedulesFragment!!.setUserMessage(userMessage)
            }

            presentFragment(schedulesFragment)
        }
    }

    private fun initNotifications() {
        if (isOnSafeMode) {
            userMessage.showSafeModeUnavailable()
        } else {

            activeFragment = NOTIFICATIONS
            updateItems()

            if (notificationsFragment == null) {
                notificationsFragment = NotificationsFragment_.builder().build()
            }

            if (notificationsFragment != null) {
                // Notifications and settings pass false and null, so the help icon is hidden.
                setCustomTitle(getString(R.string.drawer_notifications),
                        false, null)
                notificationsFragment!!.userMessage = userMessage
                presentFragment(notificationsFragment)
            }
        }
    }

    private fun initSettings() {
        activeFragment = SETTINGS
        updateItems()

        if (settingsFragment == null) {
            settingsFragment = SettingsFragment_.builder().build()
        }
        if (settingsFragment != null) {
            setCustomTitle(getString(R.string.drawer_settings),
                    false, null)
            settingsFragment!!.userMessage = userMessage
            presentFragment(settingsFragment)
        }
    }


    fun setCustomLogo(drawableId: Int) {}

    /**
     * A non-null title switches to the mini header and shows the text there, blanking the action
     * bar title; null restores the full header and hides the subtitle. When showHelpImage is
     * false, showHelpInToolBar gets null whatever helpType is passed.
     */
    fun setCustomTitle(customTitle: String?, showHelpImage: Boolean, helpType: HelpType?) {
        if (customTitle != null) { //custom title

            avionFullHeader.visibility = View.GONE
            avionMiniHeader.visibility = View.VISIBLE

            avionToolbarTitle.text = customTitle

            setActionBarTitle("")

        } else { //default title

            avionFullHeader.visibility = View.VISIBLE
            avionMiniHeader.visibility = View.GONE
            avionToolbarSubtitle.visibility = View.GONE

        }

        if (showHelpImage) {
            helpImage.visibility = View.VISIBLE
            showHelpInToolBar(helpType)
        } else {
            helpImage.visibility = View.GONE
            showHelpInToolBar(null)
        }
    }

    /**
     * Asks for confirmation first; only the positive button pauses and resumes the BLE service,
     * and with no service bound that button just dismisses the dialog.
     */
    private fun reconnect() {
        if (isOnSafeMode) {
            userMessage.showSafeModeUnavailable()
        } else {
            AviOnLogger.d(TAG, "Mesh reconnect")
            val prompt = PromptDialog()
            prompt.isCancelable = true
            prompt.configurePositiveNegative({ dialog, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    bleService?.pauseAndResume()
                    dialog.dismiss()
                }
            }, R.string.mesh_reconnect_text, R.string.mesh_reconnect_title,
                    R.string.mesh_reconnect_button_reconnect, R.string.cancel)
            prompt.show(supportFragmentManager, TAG)
        }
    }

    private fun tour() {
        AviOnApplication.launchTour(this)
    }

    /**
     * Opens the support page in whichever app handles ACTION_VIEW for the link.
     */
    protected fun support() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://www.support.example/")
        startActivity(intent)
    }

    /**
     * Delegates to LogoutRunner; afterViews also calls this when there is no current location.
     */
    protected fun logout() {
        AviOnLogger.d(TAG, "Logging out")
        logoutRunner.logout()
    }

    /**
     * Opens a document link with ACTION_VIEW when run.
     */
    private val upgradeRunnable = Runnable {
        val intent = Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.lighting.example/resources/premium-features.pdf"))
        startActivity(intent)
    }

    /**
     * Called from the OTALaunchEvent handler with the event's item.
     */
    private fun launchOTAU(item: Item) {
        OTAHelper.startOTA(item, this)
    }

    /**
     * Which of these items are visible is decided in onPrepareOptionsMenu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_activity_dashboard, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Invalidating the options menu re-runs onPrepareOptionsMenu, so the add item is checked again
     * against the permissions manager, and updateItems checks the reconnect row again.
     */
    fun onEvent(event: UpdateCredentialsEvent) {
        AviOnLogger.i(TAG, "UpdateCredentialsEvent received, updating menus...")
        supportInvalidateOptionsMenu()
        updateItems()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    /**
     * Sort is always hidden. The add item is shown and enabled when the active screen allows
     * creation or full UI mode is on: schedules always allow it, devices, groups, scenes and
     * controllers ask the permissions manager, and favorites, notifications and settings never do.
     * For example, on settings with full UI mode off the add item is hidden.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val result = super.onPrepareOptionsMenu(menu)

        bleService?.isMeshActive

        val isFullUiMode = User.getInstance().isFullUiMode

        menu.findItem(R.id.menu_sort).isVisible = false
        var isAddEnabled = false
        when (activeFragment) {
            DEVICES -> isAddEnabled = permissionsManager!!.isDeviceCreateAvailable
            GROUPS -> isAddEnabled = permissionsManager!!.isGroupCreateAvailable
            SCENES -> isAddEnabled = permissionsManager!!.isScenesCreateAvailable
            SCHEDULES -> isAddEnabled = true
            CONTROLLERS -> isAddEnabled = permissionsManager!!.isControllerCreateAvailable
        }

        menu.findItem(R.id.menu_add).isEnabled = isAddEnabled || isFullUiMode
        menu.findItem(R.id.menu_add).isVisible = isAddEnabled || isFullUiMode
        return result
    }


    /**
     * On each resume the menu is rebuilt and then a list is refreshed: schedules reload when they
     * are active, and on any other screen the operable item list, if one was built, repopulates
     * with 0 and false. The badge and the drawer are refreshed last.
     */
    override fun onResumeFragments() {
        super.onResumeFragments()
        activity.supportInvalidateOptionsMenu()
        if (activeFragment == SCHEDULES) {
            if (schedulesFragment != null) {
                schedulesFragment!!.refreshList()
            }
        } else {
            if (operableItemListFragment != null) {
                operableItemListFragment!!.populate(0, false)
            }
        }

        updateSideMenu()
        updateItems()
    }

    override fun onStart() {
        super.onStart()
        // Registered in onStart and removed in onStop, so connection changes refresh the menu and
        // the drawer only while the screen is visible.
        BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.register(this, mConnectionStateChangedReceived)
    }

    /**
     * Each connection state change re-runs onPrepareOptionsMenu and rebuilds the drawer, which
     * updates whether the reconnect row is enabled.
     */
    private val mConnectionStateChangedReceived = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            activity.supportInvalidateOptionsMenu()
            updateItems()
        }
    }

    override fun onStop() {
        super.onStop()
        BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.unregister(this, mConnectionStateChangedReceived)
    }

    /**
     * A null event is ignored.
     */
    fun onEvent(event: OTALaunchEvent?) {
        if (event != null) {
            launchOTAU(event.item)
        }
    }

    fun onEvent(event: ToolbarLogoEvent) {
        event.isShowLogo
    }

    /**
     * A change to local notifications updates both the toolbar badge and the drawer's unread flag.
     */
    fun onEvent(event: AviOnLocalNotificationsChangeEvent) {
        updateSideMenu()
        updateItems()
    }

    // Skips the default handling while the settings screen reports SCAN_LOCATION_SCANNING or
    // SCAN_LOCATION_RESTORING
    override fun onEvent(event: DeviceNotInAccountFoundEvent) {
        // When no settings fragment has been built yet, the default handling always runs.
        if (settingsFragment == null || settingsFragment!!.scanLocationStatus != SettingsFragment.SCAN_LOCATION_SCANNING) {
            if (settingsFragment == null || settingsFragment!!.scanLocationStatus != SettingsFragment.SCAN_LOCATION_RESTORING) {
                super.onEvent(event)
            }
        }
    }

    /**
     * Replaces whatever is in the devices_fragment container, sliding the new fragment in and
     * fading the old one out; a null fragment is ignored. commit schedules the swap on the main
     * thread, not immediately.
     */
    protected fun presentFragment(fragment: Fragment?) {
        if (fragment != null) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.setCustomAnimations(R.animator.slide_in_right,
                    R.animator.fade_out)
            transaction.replace(R.id.devices_fragment, fragment)
            transaction.commit()
        }
    }

    companion object {

        private val TAG = DashboardActivity::class.java.simpleName

        /**
         * Values for activeFragment; they are only compared for equality, so the numbers matter
         * only in being distinct.
         */
        private val FAVORITES = 0
        private val DEVICES = 1
        private val GROUPS = 2
        private val SCENES = 3
        private val SCHEDULES = 4
        private val CONTROLLERS = 5
        private val NOTIFICATIONS = 6
        private val SETTINGS = 7
        private val MESH_RECONNECT = 8

        /**
         * Milliseconds between lockChanges attempts in updateCredentials.
         */
        private val CONST_UPDATE_CREDENTIALS_WAIT: Long = 1000

        private val SCENES_TAG = "DevicesActivity.scenes"

        private val GROUPING_TAG = "DevicesActivity.grouping"

        private val FAVORITES_TAG = "DevicesActivity.favorites"

        private val ABOUT_TAG = "DevicesActivity.about"
        /**
         * Favorites needed for afterViews to open on the favorites list instead of devices.
         */
        private val MIN_FAV_VALUE = 3
    }
}
