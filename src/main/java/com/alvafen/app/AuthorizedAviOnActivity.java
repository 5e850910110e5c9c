/*
 * Base screen for signed-in users that keeps the user informed about how the app reaches the
 * lights, either over a Bluetooth mesh or over a reachable RAB. onCreate sends unauthenticated
 * users to login, checks Bluetooth LE support, builds the custom action bar and registers for bus
 * events and app status broadcasts. onStart registers connection-state and connectivity receivers,
 * binds the countdown service and may ask to enable Bluetooth; onStop undoes these. Those
 * receivers and the bus events feed checkConnection, which shows or dismisses a no-connection
 * overlay, times it with a stopwatch and reports the result. When the mesh connects,
 * checkSchedules may run a one-time schedule migration behind its own overlay. The isAvailable
 * flag is true only between the start and resume callbacks and the pause, save-state and stop
 * callbacks, and it gates which dialogs may appear.
 */
package com.alvafen.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alvafen.R;
import com.alvafen.app.ble.BluetoothLeServiceAction;
import com.alvafen.app.ble.BluetoothLeServiceActionParam;
import com.alvafen.app.ble.Bridge.BLEBridge;
import com.alvafen.app.common.ConnectionMessage;
import com.alvafen.app.common.NoConnectionOverlayDialog;
import com.alvafen.app.common.NoConnectionOverlayDialog_;
import com.alvafen.app.common.OverlayDialog;
import com.alvafen.app.common.OverlayDialog_;
import com.alvafen.app.common.PromptDialog;
import com.alvafen.app.common.UserMessage;
import com.alvafen.app.countdown.CountdownService;
import com.alvafen.app.countdown.CountdownService_;
import com.alvafen.app.device.DashboardActivity_;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper;
import com.alvafen.app.help.HelpDialog;
import com.alvafen.app.help.HelpDialog_;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.login.LoginRegisterActivity_;
import com.alvafen.app.rating.AppRatingCoordinator;
import com.alvafen.app.session.LogoutRunner;
import com.alvafen.bus.BluetoothManagerEvent;
import com.alvafen.bus.ConnectionEvent;
import com.alvafen.bus.DeviceNotInAccountFoundEvent;
import com.alvafen.bus.OTICompletedEvent;
import com.alvafen.bus.OTIInProgressEvent;
import com.alvafen.bus.RabStatusUpdatedEvent;
import com.alvafen.bus.UnableToConnectEvent;
import com.alvafen.bus.UpdateCredentialsEvent;
import com.alvafen.domain.User;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.persistence.UserManager;
import com.alvafen.radar.ConnectionRadarEvent;
import com.alvafen.radar.TrackEventExecutor;
import com.alvafen.util.DateUtils;
import com.alvafen.util.FirebaseCustomKeys;
import com.alvafen.util.MenuUtils;
import com.alvafen.util.PermissionsHelper;
import com.alvafen.util.ScreenUtils;
import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Subclasses inherit all the connection, Bluetooth and permission handling, and they override
 * canSave to show the save menu item.
 */
@EActivity
public abstract class AuthorizedAviOnActivity extends AviOnActivity
        implements Subscriber {
    public static final int MEMBERS_RESULT_CODE = 890;
    public static final int SCHEDULES_SELECTION_RESULT_CODE = 899;
    /**
     * One key serves showing the overlay, saving it in onSaveInstanceState and restoring it in
     * onRestoreInstanceState, so all three must keep using this same constant.
     */
    private static final String NO_CONNECTION_DIALOG_FRAGMENT =
            "NO_CONNECTION_DIALOG_FRAGMENT";
    private static final String TAG = AuthorizedAviOnActivity.class.getSimpleName();
    @ViewById(R.id.connectionMessage)
    protected ConnectionMessage connectionMessage;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it stays null until the
     * binding started in onStart completes.
     */
    protected CountdownService countdownService;
    /**
     * Taken from BluetoothManager in onCreate; every use checks it for null, because getAdapter
     * returns null on hardware without Bluetooth.
     */
    protected BluetoothAdapter mBluetoothAdapter;
    protected boolean mBounded;
    @ViewById
    public UserMessage userMessage;
    @Bean
    public AviOnSession session;
    @Bean
    protected PermissionsHelper permissionsHelper;
    @Bean
    protected PermissionsManager permissionsManager;
    @Bean
    protected TrackEventExecutor trackEventExecutor;
    @Bean
    protected AppRatingCoordinator appRatingCoordinator;
    @Bean
    protected ScheduleAndScenesHelper scheduleAndScenesHelper;
    protected EventManager eventManager;
    /**
     * Subclasses set this to keep the screen on; onResume ORs it with the user's dock mode
     * setting.
     */
    protected boolean keepScreenOn = false;
    private TextView actionBarTitle;
    private String actionBarTitleString;
    /**
     * Non-null while checkConnection considers its overlay shown. It blocks a second overlay, and
     * it triggers the timing and success report when the overlay is dismissed.
     */
    private NoConnectionOverlayDialog noConnectionDialog = null;
    /**
     * Starts empty and is replaced in onCreate by the menu_save string; onPrepareOptionsMenu
     * applies it to the save item.
     */
    private String menuSaveTitle = "";
    /**
     * Schedule migration overlay; the null check in checkSchedules keeps it from being stacked
     * when CONNECTED arrives again.
     */
    private OverlayDialog overlayDialog;
    /**
     * Debounce for the toolbar help button; reEnableHelpDialog clears it about one second after a
     * help dialog opens.
     */
    private boolean isShowingHelpDialog = false;
    /**
     * True from the moment the no-connection overlay appears until it is dismissed; onPause
     * reports an aborted connection while it is still true.
     */
    private boolean connecting = false;
    private PromptDialog notificationDialog;
    /**
     * Subclasses pass false through setShowOverlay to stop checkConnection from showing the
     * overlay; dismissal still works.
     */
    private boolean showOverlay = true;
    /**
     * Set in onStart, onResume and onResumeFragments and cleared in onPause, onSaveInstanceState
     * and onStop. Dialogs, Bluetooth prompts and the migration check only proceed while it is
     * true.
     */
    private boolean isAvailable = false;
    /**
     * True while the system enable-Bluetooth request is outstanding, so repeated broadcasts do not
     * stack prompts; onActivityResult clears it.
     */
    private boolean isCheckingBLE = false;
    /**
     * Guards against starting a second migration while migrateSchedules is still working in the
     * background.
     */
    private boolean isMigratingSchedules = false;
    /**
     * Created unstarted and reset and started each time the overlay appears. Its elapsed
     * milliseconds become the bridge connection time or the aborted duration.
     */
    private Stopwatch dialogStopwatch = Stopwatch.createUnstarted();

    /**
     * The checks below are independent, not exclusive. CONNECTED runs checkConnection,
     * showConnectionType and checkSchedules.
     */
    private BroadcastReceiver mConnectionStateChangedReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AviOnLogger.d(TAG, "Connection state: " +
                    intent.getExtras().get(
                            BluetoothLeServiceActionParam.INSTANCE.getCONNECTION_STATE()));
            if (BLEBridge.ConnectionState.DISCONNECTED.equals(intent.getExtras().get(
                    BluetoothLeServiceActionParam.INSTANCE.getCONNECTION_STATE()))) {
                AviOnLogger.i(TAG, "getCONNECTION_STATE DISCONNECTED");
                // A disconnect may mean Bluetooth was switched off, so the user is offered the
                // enable prompt again.
                checkForBluetooth();
            }

            if (BLEBridge.ConnectionState.CONNECTING.equals(intent.getExtras().get(
                    BluetoothLeServiceActionParam.INSTANCE.getCONNECTION_STATE())) ||
                    BLEBridge.ConnectionState.CONNECTED.equals(intent.getExtras().get(
                            BluetoothLeServiceActionParam.INSTANCE.getCONNECTION_STATE()))) {
                // Runs for CONNECTING too; checkConnection itself decides whether to show or
                // dismiss the overlay from mesh and RAB state.
                checkConnection();
            }

            if (BLEBridge.ConnectionState.CONNECTED.equals(intent.getExtras().get(
                    BluetoothLeServiceActionParam.INSTANCE.getCONNECTION_STATE()))) {
                AviOnLogger.i(TAG, "getCONNECTION_STATE CONNECTED");
                showConnectionType();
                // Migration needs an active mesh, which is only guaranteed after CONNECTED, so the
                // schedule check is tied to this state alone.
                checkSchedules();
            }
        }
    };

    private ServiceConnection mCountdownConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder iBinder) {
            // The service runs in this process, so the binder is the service's LocalBinder and
            // hands back the service instance directly.
            mBounded = true;
            countdownService = ((CountdownService.LocalBinder) iBinder).getCountdownServiceInstance();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBounded = false;
            countdownService = null;
        }
    };

    private BroadcastReceiver mOnMessageNotSent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    private BroadcastReceiver internetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Connectivity changes decide whether the RAB is reachable, and both the overlay and
            // the Bluetooth prompt depend on that.
            checkConnection();
            checkForBluetooth();
        }
    };

    private final BroadcastReceiver statusChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AviOnLifecycleHandler.AppStatus status =
                            (AviOnLifecycleHandler.AppStatus)
                            intent
                            .getSerializableExtra(AviOnLifecycleHandler.STATUS_EXTRA);
            AviOnLifecycleHandler.AppStatus previousStatus =
                            (AviOnLifecycleHandler.AppStatus)
                            intent.
                            getSerializableExtra(AviOnLifecycleHandler.PREVIOUS_STATUS_EXTRA);
            AviOnLogger.i(TAG, "statusChangedReceiver: " + status);
            // refresh the connection type when coming back from background
            if (AviOnLifecycleHandler.AppStatus.BACKGROUND.equals(previousStatus)) {
                showConnectionType();
            }
        }
    };

    {
        // Instance initializer: both objects exist before onCreate, and one PromptDialog is reused
        // for every notification this activity shows.
        notificationDialog = new PromptDialog();
        eventManager = new EventManager();
    }

    /**
     * Runs the one-time schedule migration for the current location when the mesh is active, the
     * screen is available, the session is ready and no migration is running. For example, with the
     * flag not yet set, migration permitted, 3 schedules and 2 devices, the overlay appears and
     * migrateSchedules starts; with 0 schedules or 0 devices, the location is only marked
     * migrated.
     */
    private void checkSchedules() {
        if (getBLEService() != null && getBLEService().isMeshActive() && isAvailable && session.isReady()
                && !isMigratingSchedules) {
            AviOnLogger.v(TAG, "schedulesMigration");
            if (!session.getCurrentLocation().isScheduleMigrated()
                    && permissionsManager.isScheduleMigrationAvailable()) {
                boolean hasSchedules = session.getCurrentLocation().getSchedules() != null
                        && session.getCurrentLocation().getSchedules().size() > 0;
                boolean hasDevices = session.getCurrentLocation().getDevices() != null
                        && session.getCurrentLocation().getDevices().size() > 0;
                if (hasSchedules && hasDevices) {
                    if (overlayDialog == null) {
                        overlayDialog = OverlayDialog_.builder()
                                .overlayType(OverlayDialog.OverlayType.SCHEDULE_MIGRATION).build();
                        overlayDialog.show(getSupportFragmentManager(), "OVERLAY_DIALOG_FRAGMENT_ID");
                    }
                    // Set before the call because migrateSchedules runs in the background and
                    // returns at once; a CONNECTED broadcast arriving meanwhile then skips this
                    // block.
                    isMigratingSchedules = true;
                    migrateSchedules();
                } else {
                    // Nothing to migrate, so the location is stamped as migrated immediately and
                    // this branch is not taken again.
                    schedulesMigrationCompleted();
                }
            }
        }
    }

    /**
     * Sends the user to the login screen and finishes this activity when not authenticated.
     *
     * @return true if the activity is being finished
     */
    private boolean checkUser() {
        if (!User.isAuthenticated()) {
            AviOnLogger.e(TAG, "checkUser !.isAuthenticated(): finish");
            // Started from the application context, which has no task of its own, so
            // FLAG_ACTIVITY_NEW_TASK is needed; CLEAR_TOP removes screens above an existing login
            // activity.
            LoginRegisterActivity_.intent(AviOnApplication.getInstance())
                    .flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
            finish();
            return true;
        }
        return false;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context in the Calligraphy wrapper before the framework uses it, so views
        // inflated here go through that library's font handling.
        super.attachBaseContext(new uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper(newBase));
    }

    /**
     * AndroidAnnotations runs this on the main thread even when a background receiver or bus event
     * calls it. The overlay condition holds only when the user is signed in, no OTAU, logout or
     * DFU is in progress, the mesh is not active and the RAB cannot be reached; any one of these
     * failing takes the dismiss branch.
     */
    @UiThread
    protected void checkConnection() {

        if (
                AviOnApplication.getInstance() != null
                && User.isAuthenticated()
                && !AviOnApplication.getInstance().isInOTAUMode()
                && !AviOnApplication.getInstance().isLoggingOut()
                && !this.isOnDFUMode()
                && (this.getBLEService() == null || !this.getBLEService().isMeshActive())
                && !aviOnApplication.canReachRab()
        ) {
            // At most one overlay at a time, and none while paused or when a subclass turned
            // overlays off. The stopwatch restarts here so the measured time covers only this
            // overlay.
            if (noConnectionDialog == null && this.showOverlay && isAvailable) {
                noConnectionDialog = NoConnectionOverlayDialog_.builder().build();
                noConnectionDialog.setActivity(this);
                noConnectionDialog.show(getSupportFragmentManager(), NO_CONNECTION_DIALOG_FRAGMENT);
                AviOnLogger.i(TAG, "Show no connection dialog");
                this.dialogStopwatch.reset();
                this.dialogStopwatch.start();
                this.connecting = true;
            }
            // The location check runs in both branches, because it depends on Bluetooth or RAB
            // being usable rather than on the overlay.
            checkForLocationServiceOnRab();

        } else {
            checkForLocationServiceOnRab();
            // Only an overlay that was actually up is timed and reported, so each overlay yields
            // exactly one success report.
            if (getFragmentManager() != null && noConnectionDialog != null) {
                // Dismissing can throw when the fragment already left the manager; either way the
                // reference is cleared below so a later check can show a fresh overlay.
                try {
                    noConnectionDialog.dismiss();
                } catch (IllegalStateException e) {
                    AviOnLogger.d(TAG, "Already dismissed dialog");
                } catch (NullPointerException e) {
                    AviOnLogger.e(TAG, "noConnectionDialog was already 'null', concurrency issues");
                }
                noConnectionDialog = null;
                // For example, an overlay shown and then dismissed after the mesh connects 2.5
                // seconds later stores 2500 as the last bridge connection time.
                aviOnApplication.setLastBridgeConnectionTime(dialogStopwatch.elapsed(TimeUnit.MILLISECONDS));
                AviOnLogger.i(TAG, "No connection dialog was active " + aviOnApplication
                        .getLastBridgeConnectionTime() + "(ms)");
                // Reports a successful connection stamped with the current time, where onPause
                // reports an aborted one with the elapsed time.
                trackEventExecutor.trackEventAndResetBridgeInfo(new ConnectionRadarEvent(
                        DateUtils.get().now(), 0L,
                        ConnectionRadarEvent.RESULT_SUCCESS, trackEventExecutor.getConnectionInfo()));
                this.dialogStopwatch.reset();
                this.connecting = false;
            }
        }
    }

    /**
     * Prompts only while visible and with no prompt pending. The adapter must exist and be off,
     * and either the RAB is unreachable or OTAU mode is on; OTAU needs Bluetooth even when the RAB
     * is reachable.
     */
    protected void checkForBluetooth() {
        if (!isCheckingBLE && isAvailable) {
            if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled() && (!aviOnApplication.canReachRab() || AviOnApplication.getInstance().isInOTAUMode())) {
                Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // REQUEST_ENABLE_BT is the request code onActivityResult checks for.
                startActivityForResult(enableBluetoothIntent, AviOnApplication.REQUEST_ENABLE_BT);
                // Set after starting the request so that the broadcasts arriving while the system
                // dialog is open do not start another one.
                isCheckingBLE = true;
            }
            AviOnLogger.i(TAG, "mBluetoothAdapter - init: " + (mBluetoothAdapter != null) + " enabled: " + (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()));
        }
    }

    /**
     * AndroidAnnotations runs tasks with the same serial key one at a time in call order, so
     * repeated calls from checkConnection queue instead of overlapping.
     */
    @Background(serial = "checkLocation")
    public void checkForLocationServiceOnRab() {
        AviOnLogger.i(TAG, "checkForLocationServiceOnRab()");
        // Location permission matters only when a connection path exists, meaning Bluetooth is on
        // or the RAB is reachable.
        if (aviOnApplication != null && ((this.mBluetoothAdapter != null && this.mBluetoothAdapter.isEnabled()) || aviOnApplication.canReachRab()) && User.isAuthenticated() && permissionsHelper != null) {
            permissionsHelper.checkForLocation(this);
        }
    }

    /**
     * Runs on a background thread about one second after the call; the flag is read again then
     * because a request may have happened during the delay.
     */
    @Background(delay = 1000)
    protected void checkStoragePermission() {
        AviOnLogger.i(TAG, "checkStoragePermission - GENERIC");
        if (!UserManager.wasStoragePermissionRequested()) {
            permissionsHelper.checkStoragePermission(this, false, false, true);
        }
    }

    /**
     * Removes the toolbar's content insets around the custom action bar view
     *
     * @param contentView Action bar top layout
     */
    public void fixStartPaddingIssue(View contentView) {
        // The cast relies on the appcompat action bar hosting the custom view directly inside a
        // Toolbar; any other parent throws ClassCastException.
        Toolbar parent = (Toolbar) contentView.getParent();
        parent.setContentInsetsAbsolute(0, 0);
        parent.setContentInsetsRelative(0, 0);
        parent.setContentInsetEndWithActions(0);
        parent.setContentInsetStartWithNavigation(0);
    }

    public String getMenuSaveTitle() {
        return menuSaveTitle;
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    /**
     * Returns false when there is no session or no current location, so checkConnection treats DFU
     * as off until a location is loaded.
     */
    protected boolean isOnDFUMode() {
        AviOnLogger.v(TAG, "isOnDFUMode() check");
        if (session != null && session.getCurrentLocation() != null) {
            return session.isAllBridgesOnDFU();
        } else {
            return false;
        }
    }

    public boolean isOnSafeMode() {
        return (getBLEService() != null && getBLEService().isOnSafeMode());
    }

    /**
     * With unsynced changes and no force flag, the user must confirm. Any button hides the
     * progress indicator, but only the positive one runs the logout; without pending changes, or
     * when forced, the logout runs at once.
     */
    public void logout(boolean forceSignout, LogoutRunner runner) {
        boolean hasPendingChanges = User.getInstance().getChanges().hasAnyChange();
        if (hasPendingChanges && !forceSignout) {
            PromptDialog promptDialog = new PromptDialog();
            DialogInterface.OnClickListener l = (dialog, which) -> {
                this.unpublishProgress();
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        runner.doLogout();
                        break;
                }
            };

            promptDialog
                    .configurePositiveNegative(l, R.string.logout_pending_changes_description,
                    R.string.logout_pending_changes_title, R.string.logout_anyway_text, R.string.cancel);
            promptDialog.show(getSupportFragmentManager(), TAG);
        } else {
            runner.doLogout();
        }
    }

    /**
     * The callback clears isMigratingSchedules and records completion. The overlay is dismissed
     * and cleared, also while the activity is not available; after destroy it is only cleared.
     */
    @Background
    protected void migrateSchedules() {
        // The callback ignores its result arguments, so the migration is recorded as completed
        // whatever the helper reports.
        if (User.isAuthenticated()) {
            scheduleAndScenesHelper.migrateAllSchedules((arg, code) -> {
                try {
                    this.isMigratingSchedules = false;
                    schedulesMigrationCompleted();
                    if (this.overlayDialog != null) {
                        if (!isDestroyed()) {
                            // Uses dismissAllowingStateLoss because the callback can arrive after
                            // onSaveInstanceState, when a plain dismiss would throw.
                            this.overlayDialog.dismissAllowingStateLoss();
                        }
                        this.overlayDialog = null;
                    }
                } catch (NullPointerException n){
                    AviOnLogger.e(TAG, "overlayDialog was not active");
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared for every result, not only the Bluetooth request, so a later check can prompt
        // again.
        isCheckingBLE = false;
        // The user declined to enable Bluetooth. Without a reachable RAB and outside OTAU, the
        // whole task closes; in OTAU mode the prompt returns after 4 seconds; with a reachable RAB
        // outside OTAU, the app keeps running over the RAB.
        if (requestCode == AviOnApplication.REQUEST_ENABLE_BT && resultCode == RESULT_CANCELED) {
            // BLE was not enabled
            if (!aviOnApplication.canReachRab() && !aviOnApplication.isInOTAUMode()) {
                //the user did not enable the BluetoothAdapter - there is no use in staying in this application
                AviOnLogger.e(TAG, "onActivityResult: finishAffinity");
                finishAffinity();
                return;
            } else if (aviOnApplication.isInOTAUMode()) {
                // in OTAU mode check the bluetooth adapter again after 4 seconds
                new Handler().postDelayed(() -> checkForBluetooth(), 4000);
            }
        }
        // The finishing path returns before this line, so the superclass only sees results for an
        // activity that stays open.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBLEActivated() {
        permissionsHelper.checkForLocation(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning right after super.onCreate means no receivers, bus registration or action bar
        // exist for a user who is not signed in.
        if (checkUser()) {
            return;
        }
        // Registers this screen with the application as its current activity.
        aviOnApplication.setCurrentActivity(this);
        menuSaveTitle = getString(R.string.menu_save);

        recreateActionBar();

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();

            // Test accounts may stay on devices without Bluetooth LE; every other account closes
            // the whole task.
            if (!User.getInstance().getCredentials().isTestAccount()) {
                //the device does not support ble connection - there is no use in staying in this
                // application
                AviOnLogger.e(TAG, "onCreate BLE required: finishAffinity");
                finishAffinity();
            }
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Toast.makeText(this, R.string.os_not_supported, Toast.LENGTH_SHORT).show();

            // the device does not support the needed android OS
            AviOnLogger.e(TAG, "onCreate kitkat required: finishAffinity");
            finishAffinity();
        }

        // Initializes a Bluetooth adapter through BluetoothManager.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // May be null on hardware without Bluetooth; checkForBluetooth and
        // checkForLocationServiceOnRab both test for that.
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Registering here makes the onEvent methods below receive bus events until onDestroy
        // unregisters; the status receiver follows the same create/destroy pairing.
        eventManager.register(this);
        LocalBroadcastManager
                .getInstance(this).registerReceiver(statusChangedReceiver,
                new IntentFilter(AviOnLifecycleHandler.STATUS_CHANGED));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_base, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        eventManager.unregister(this);
        LocalBroadcastManager
                .getInstance(this).unregisterReceiver(statusChangedReceiver);
        super.onDestroy();
    }

    /**
     * Enabling leads to the location permission check. Disabling refreshes the connection
     * indicator and may ask the user to turn Bluetooth back on.
     */
    public void onEvent(BluetoothManagerEvent e) {
        AviOnLogger.d(TAG, "BLE state: " + e.isEnable());
        if (e.isEnable()) {
            this.onBLEActivated();
        } else {
            showConnectionType();
            checkForBluetooth();
        }
    }

    /**
     * New credentials start a sync of changes; failures are only logged and the user sees nothing.
     */
    public void onEventMainThread(UpdateCredentialsEvent updateCredentialsEvent) {
        try {
            getChangesService().startSync();
        } catch (Exception cause) {
            AviOnLogger.e(TAG, "error while trying to fetch products and changes after updating " +
                    "credentials");
            // no need to show a message here
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_ble_rab:
                showConnectionType();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so that events arriving during the pause no longer show
        // dialogs.
        isAvailable = false;

        if (getWindow() != null) {
            ScreenUtils.keepScreenON(TAG, getWindow(), false);
        }
        super.onPause();
        // If the overlay is still up when the screen leaves, the wait is reported as aborted,
        // together with the time elapsed so far.
        if (trackEventExecutor != null && connecting) {
            trackEventExecutor.trackEventAndResetBridgeInfo(new ConnectionRadarEvent(null,
                    dialogStopwatch.elapsed(TimeUnit.MILLISECONDS), ConnectionRadarEvent.RESULT_ABORTED,
                    trackEventExecutor.getConnectionInfo()));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The icon and description are chosen in order: mesh with a NODE bridge logic gives the
        // node icon; mesh in safe mode gives the safe mode icon; other mesh gives the Bluetooth
        // icon; otherwise the RAB icon. The item is marked active when the mesh is active or the
        // session has a RAB online.
        boolean returnValue = super.onPrepareOptionsMenu(menu);
        if (session.getCurrentLocation() != null) {
            AviOnLogger.d(TAG, "onPrepareOptionsMenu()");
            boolean isMesh = (getBLEService() != null && getBLEService()
                    .isMeshActive());
            MenuItem bleModeItem = menu.findItem(R.id.menu_ble_rab);
            MenuItem save = menu.findItem(R.id.menu_save);
            if (bleModeItem != null) {
                int imageResource = isMesh ? R.drawable.ble_selector : R.drawable.rab_selector;
                int description = isMesh ? R.string.menu_ble : R.string.menu_rab;

                if (isMesh && BLEBridge.LogicType.NODE.equals(getBLEService()
                        .getCurrentBLEBridgeLogic())) {
                    imageResource = R.drawable.node_selector;
                    description = R.string.menu_node;
                } else if (isMesh && isOnSafeMode()) {
                    imageResource = R.drawable.safe_mode_selector;
                    description = R.string.menu_safe_mode;
                }

                MenuUtils
                        .updateMenuConnectionType(bleModeItem, isMesh || session
                                .hasRabOnline(), this.getResources().getDrawable(imageResource,
                                        getTheme()),
                                this.getResources().getString(description));
            }

            if (save != null) {
                save.setTitle(menuSaveTitle);
                // Visibility comes from canSave, which is false here, so the save item only
                // appears in subclasses that override it.
                save.setVisible(canSave());
            }
        }
        return returnValue;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the saved overlay reference, so the next checkConnection dismisses the overlay
        // rather than adding a second one.
        noConnectionDialog = (NoConnectionOverlayDialog) getSupportFragmentManager().getFragment(savedInstanceState, NO_CONNECTION_DIALOG_FRAGMENT);
    }

    @Override
    protected void onResume() {
        isAvailable = true;
        if (getWindow() != null) {
            // The screen stays on when a subclass asked for it or the signed-in user has dock mode
            // enabled; null credentials count as dock mode off.
            ScreenUtils.keepScreenON(TAG, getWindow(),
                    keepScreenOn || (
                            User.getInstance() != null &&
                                    User.getInstance().getCredentials() != null &&
                                    User.getInstance().getCredentials().isDockModeEnabled()
                    ));
        }
        super.onResume();
    }

    @Override
    protected void onResumeFragments() {
        // Fragments are resumed here, so dialogs can be shown. The user is checked again because a
        // logout may have happened while this screen was in the background.
        isAvailable = true;
        super.onResumeFragments();
        if (checkUser()) {
            return;
        }
        checkConnection();

        // Checked here and again inside checkStoragePermission, which runs one second later.
        if (!UserManager.wasStoragePermissionRequested()) {
            checkStoragePermission();
        }
        FirebaseCustomKeys.setupEmail();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Cleared first because showing dialog fragments after the state is saved throws
        // IllegalStateException.
        isAvailable = false;
        try {
            if (noConnectionDialog != null) {
                // putFragment throws IllegalStateException when the fragment is no longer in the
                // manager; the exception is only printed, and the save still goes on.
                getSupportFragmentManager().putFragment(savedInstanceState, NO_CONNECTION_DIALOG_FRAGMENT, noConnectionDialog);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        this.isAvailable = true;
        super.onStart();

        // Each registration here is undone in onStop, so receivers only fire while the screen is
        // started.
        BluetoothLeServiceAction.ON_MESSAGE_NOT_SENT.register(this, mOnMessageNotSent);
        BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.register(this, mConnectionStateChangedReceived);
        registerReceiver(internetReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        Intent intent = new Intent(this, CountdownService_.class);
        // mBounded becomes true only once onServiceConnected runs. onStop unbinds in every case.
        bindService(intent, mCountdownConnection, BIND_AUTO_CREATE);
        // Runs after registering so the enable prompt can appear as soon as the screen starts.
        checkForBluetooth();
    }

    @Override
    protected void onStop() {
        this.isAvailable = false;
        super.onStop();
        // The binding made in onStart is always released here; mBounded is cleared by hand because
        // onServiceDisconnected is not called on a voluntary unbind.
        unbindService(mCountdownConnection);
        mBounded = false;

        BluetoothLeServiceAction.ON_MESSAGE_NOT_SENT.unregister(this, mOnMessageNotSent);
        BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.unregister(this,
                mConnectionStateChangedReceived);
        unregisterReceiver(internetReceiver);
    }

    @Background(delay = 1000)
    protected void reEnableHelpDialog() {
        isShowingHelpDialog = false;
    }

    /**
     * Inflates a fresh toolbar view, which loses the old title text, so the title stored by
     * setActionBarTitle is reapplied. The title view is taken as the first child of the layout's
     * root RelativeLayout.
     */
    public void recreateActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setCustomView(null);
            getSupportActionBar().setDisplayOptions(22); // DISPLAY_SHOW_CUSTOM | DISPLAY_HOME_AS_UP | DISPLAY_SHOW_HOME
            View customView = getLayoutInflater().inflate(R.layout.avion_toolbar,
                    null);
            getSupportActionBar().setCustomView(customView);
            fixStartPaddingIssue(customView);

            // set text to the title textview in the imported layout
            actionBarTitle = (TextView) ((RelativeLayout) getSupportActionBar().getCustomView()).getChildAt(0);

            if (actionBarTitleString != null && !actionBarTitleString.isEmpty()) {
                actionBarTitle.setText(actionBarTitleString);
            }
        }
    }

    /**
     * The title is stored so recreateActionBar can reapply it, and it is shown at once when the
     * title view already exists.
     */
    public void setActionBarTitle(String title) {
        this.actionBarTitleString = title;
        if (actionBarTitle != null) {
            actionBarTitle.setText(title);
        }
    }

    public void setMenuSaveTitle(String menuSaveTitle) {
        this.menuSaveTitle = menuSaveTitle;
    }

    /**
     * Relies on both header views being present in the current toolbar layout; findViewById
     * returns null otherwise.
     */
    public void setNoHelp() {
        findViewById(R.id.avion_mini_header).setOnClickListener(null);
        findViewById(R.id.avion_header_icon_help).setVisibility(View.GONE);
    }

    public void setShowOverlay(boolean showOverlay) {
        this.showOverlay = showOverlay;
    }

    /**
     * Builds the toolbar from the help layout with the given title and wires its header to open
     * help of the given type.
     */
    protected void setUpHelpActionBar(String title, HelpDialog.HelpType type) {

        if (getSupportActionBar() != null) {
            getSupportActionBar().setCustomView(null);
            if (getSupportActionBar().getCustomView() != null && getSupportActionBar().getCustomView().findViewById(R.id.avion_full_header) != null) {
                getSupportActionBar().getCustomView().findViewById(R.id.avion_full_header).setVisibility(View.GONE);
            }

            getSupportActionBar().setDisplayOptions(22); // DISPLAY_SHOW_CUSTOM | DISPLAY_HOME_AS_UP | DISPLAY_SHOW_HOME
            View customView = getLayoutInflater().inflate(R.layout.avion_toolbar_help, null);
            ((TextView) customView.findViewById(R.id.avion_header_title)).setText(title);
            showHelpInToolBar(type, customView);
            getSupportActionBar().setCustomView(customView);

            fixStartPaddingIssue(customView);
        }
    }

    /**
     * With the mesh active, the indicator shows a mesh connection; with only the RAB reachable, a
     * RAB connection; with neither, the indicator is left as it was. The menu is then rebuilt so
     * onPrepareOptionsMenu picks the matching icon, and the safe mode notice follows isOnSafeMode.
     */
    public void showConnectionType() {
        if (connectionMessage != null && getBLEService() != null) {
            if (getBLEService().isMeshActive()) {
                connectionMessage.showConnectionType(true,
                        getBLEService().getCurrentBLEBridgeLogic());
            } else if (aviOnApplication.canReachRab()) {
                connectionMessage.showConnectionType(false,
                        getBLEService().getCurrentBLEBridgeLogic());
            }
            supportInvalidateOptionsMenu();
            if (userMessage != null) {
                if (isOnSafeMode()) {
                    userMessage.showSafeModeDetail();
                } else {
                    userMessage.dismiss();
                }
            }
        } else {
            Log.e(TAG, "connectionMessage is NULL");
        }
    }

    public void showHelpInToolBar(HelpDialog.HelpType helpType, View customView) {
        customView.findViewById(R.id.avion_mini_header).setOnClickListener(clickedView -> setHelpFor(helpType));
    }

    /**
     * Posts to the UI thread because bus events may arrive on other threads. When the shared
     * dialog is already showing, it is dismissed and the call repeats after 100 ms, so a second
     * message, for example an OTI completion right after OTI in progress, replaces the first; when
     * not shown and not available, the message is dropped.
     */
    protected void showNotificationDialog(int title, String message) {
        runOnUiThread(() -> {
            notificationDialog.configure(null, message, title);
            if (!notificationDialog.isAdded() && isAvailable) {
                notificationDialog.show(getSupportFragmentManager(), TAG);
            } else if (notificationDialog.isAdded()) {
                notificationDialog.dismiss();
                new Handler().postDelayed(() -> showNotificationDialog(title, message), 100);
            }
        });
    }

    /**
     * Shows an indeterminate dialog and keeps it in progressDialog, which the false branch
     * dismisses.
     */
    @UiThread
    protected void showProgressDialog(Activity activity, boolean isToShow, String title, String
            description) {
        if (isToShow) {
            progressDialog = ProgressDialog.show(activity, title, description, true);
        } else {
            progressDialog.dismiss();
        }
    }

    /**
     * Stamps the current location with the app version name as its migration marker, queues that
     * change for sync and saves the session. It runs on the UI thread from checkSchedules or on
     * the helper's callback from migrateSchedules.
     */
    private void schedulesMigrationCompleted() {
        if (User.isAuthenticated()) {
            AviOnLogger.d(TAG, "schedulesMigrationCompleted");

            session.getCurrentLocation().setScheduleMigratedOn(aviOnApplication.getVersionName());
            AviOnApplication.getInstance().getChangesService()
                    .migrateScheduleLocationUpdateChange(session.getCurrentLocation());

            session.save();
        }
    }

    private void setHelpFor(HelpDialog.HelpType helpType) {
        // Ignores taps while a help dialog opened less than a second ago, so quick repeated taps
        // open only one.
        if (!(isShowingHelpDialog)) {
            isShowingHelpDialog = true;
            HelpDialog_.builder().helpType(helpType)
                    .build()
                    .show(getFragmentManager(), "" +OverlayDialog.OverlayType.TOOLBAR_HELP);
            reEnableHelpDialog();
        }
    }

    /**
     * A null type removes the click handler and hides the help icon; any other type wires the
     * header to that help and shows the icon.
     */
    public void showHelpInToolBar(HelpDialog.HelpType helpType) {
        if (helpType != null) {
            findViewById(R.id.avion_mini_header)
                    .setOnClickListener(clickedView -> setHelpFor(helpType));
            findViewById(R.id.avion_header_icon_help).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.avion_mini_header).setOnClickListener(null);
            findViewById(R.id.avion_header_icon_help).setVisibility(View.GONE);
        }
    }

    /**
     * Hook that controls whether the save item is visible; returning false hides it.
     */
    protected boolean canSave() {
        return false;
    }

    protected AuthorizedAviOnActivity getActivity() {
        return this;
    }

    public void onEvent(OTIInProgressEvent otiInProgressEvent) {
        // Both OTI handlers put the item's name into the message and share one notification
        // dialog.
        showNotificationDialog(R.string.rab_updating_title, getString(R.string.rab_updating_message,
                otiInProgressEvent.getItem().getName()));
    }

    public void onEvent(OTICompletedEvent otiCompletedEvent) {
        showNotificationDialog(R.string.rab_updated_title, getString(R.string.rab_updated_message,
                otiCompletedEvent.getItem().getName()));
    }


    public void onEvent(RabStatusUpdatedEvent rabStatusUpdatedEvent) {
        AviOnLogger.i(TAG, "RabStatusUpdatedEvent");
        // A RAB status change can alter reachability, so the overlay, the indicator and the
        // Bluetooth prompt are all recomputed.
        this.checkConnection();
        this.showConnectionType();
        this.checkForBluetooth();
    }

    public void onEvent(UnableToConnectEvent event) {
        // Only shown while the screen is in the foreground; showNotificationDialog checks
        // availability again on the UI thread.
        if (this.isAvailable()) {
            showNotificationDialog(R.string.unable_to_connect_title,
                    getString(R.string.unable_to_connect_message));
        }
    }

    public void onEvent(ConnectionEvent e) {
        if (isAvailable() && e.isConnected()) {

            AviOnLogger.i(TAG, "ConnectionEvent received, isConnected");
            // A successful connection is when the app-rating prompt may be offered, then the
            // indicator is refreshed.
            appRatingCoordinator.checkAppRateStatus(this);
            showConnectionType();
            AviOnLogger.i(TAG, "Connection type: BLE 2");
        }
    }
    public void onEvent(DeviceNotInAccountFoundEvent event) {
        // The dialog is built on the UI thread because the event may arrive on another thread. Go
        // now opens the dashboard on its notifications, clearing screens above it; Later only
        // closes the dialog.
        if (isAvailable) {
            runOnUiThread(() ->
            {                    AlertDialog dialog = new AlertDialog.Builder(this, R.style.AvionAlertDialog)
                    .setTitle(R.string.device_found)
                    .setMessage(R.string.device_found_notification_created)
                    .setPositiveButton(R.string.go_now, (dialogInterface, i) -> {
                        DashboardActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).startOnNotifications(true).start();
                    })
                    .setNegativeButton(R.string.later, (dialogInterface, i) -> {
                        //nothing to do
                    })
                    .create();
                    // The buttons exist only once the dialog is shown, so their colors are set in
                    // the show listener.
                    dialog.setOnShowListener(dialogInterface -> {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.main));
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.grey_6));
            });
                    dialog.show();
            }

            );

        }
    }
}
