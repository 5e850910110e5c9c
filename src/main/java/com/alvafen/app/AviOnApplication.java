/*
 * Holds app-wide state and wiring: the injected managers, the running background services, the
 * login and logout flags and the OTAU flag, all reachable through the static getInstance().
 * Android calls attachBaseContext first. The generated subclass then injects the beans and calls
 * afterInject. Finally onCreate runs initHelpers, which installs the crash handler, lifecycle
 * tracking and the screen receivers. The services hand themselves back through setBLEService and
 * setChangesService, and each setter starts scanning or syncing when the user is authenticated,
 * verified and in foreground. AviOnLifecycleHandler calls statusUpdated on every status change,
 * which stops the services on entering background and restarts them when the app returns from
 * background.
 */
package com.alvafen.app;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.work.Configuration;

import com.alvafen.app.LocationService.LocationService;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.BluetoothLeService_;
import com.alvafen.app.changes.ChangesService;
import com.alvafen.app.changes.ChangesService_;
import com.alvafen.app.countdown.CountdownService;
import com.alvafen.app.countdown.CountdownService_;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.login.LoginRegisterActivity_;
import com.alvafen.app.rating.AppDataCollector;
import com.alvafen.app.rating.AppDataManager;
import com.alvafen.app.rating.AppRatingCoordinator;
import com.alvafen.app.tour.TourActivity_;
import com.alvafen.app.workers.WorkerFactory;
import com.alvafen.bus.LocationServicesEvent;
import com.alvafen.domain.User;
import com.alvafen.event.EventManager;
import com.alvafen.persistence.FirmwareManager;
import com.alvafen.persistence.ProductsManager;
import com.alvafen.persistence.UserManager;
import com.alvafen.rest.RestAPI;
import com.alvafen.util.FirebaseCustomKeys;
import com.alvafen.util.FontUtils;
import com.alvafen.util.PermissionsHelper;
import com.alvafen.util.analytics.AvionEvent;
import com.calterex.csrmesh2.MeshService;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.firebase.analytics.FirebaseAnalytics;

import core.common.app.AppLibraryInitializer;

import java.io.File;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EApplication;
import org.androidannotations.rest.spring.annotations.RestService;

@EApplication
public class AviOnApplication extends Application implements Configuration.Provider {

    /**
     * Request codes for matching results in onActivityResult; REQUEST_ENABLE_LOC is the one passed
     * to startResolutionForResult in checkSystemLocation.
     */
    public static final int REQUEST_ENABLE_BT = 1000;
    public static final int REQUEST_ENABLE_LOC = 1001;
    public static final int IMAGE_ACTIVITY_CODE = 1002;

    public static final int CONNECT_TIMEOUT = 20000;
    public static final int READ_TIMEOUT = 60000;

    /**
     * Assigned in afterInject, so it is null during attachBaseContext and until the generated
     * subclass has injected its beans.
     */
    protected static AviOnApplication instance;

    public AuthorizedAviOnActivity currentActivity;

    @Bean
    protected LocationService locationService;

    @RestService
    public RestAPI myRestClient;

    @Bean
    protected AviOnSession session;

    @Bean
    protected FirmwareManager firmwareManager;

    @Bean
    protected ProductsManager productsManager;

    @Bean
    protected PermissionsHelper permissionsHelper;

    @Bean
    protected AppRatingCoordinator appRatingCoordinator;

    @Bean
    protected AppDataManager appDataManager;

    @Bean
    protected AppDataCollector appDataCollector;

    @Bean
    protected AviOnUncaughtHandler aviOnUncaughtHandler;

    private static String TAG = AviOnApplication.class.getSimpleName();

    /**
     * Each service reference stays null until that service calls its setter, so the getters and
     * isMeshActive must allow for null.
     */
    private BluetoothLeService bleService;
    private ChangesService changesService;
    private CountdownService countdownService;

    /**
     * Created in initHelpers; the background and foreground queries and the screen receivers
     * dereference it, so they must not run before onCreate.
     */
    private AviOnLifecycleHandler mLifecycleHandler = null;
    private boolean inOTAUMode = false;
    private File cacheDirectory;


    /**
     * Set from outside through the setters; forceLogout reads loggingOut, and openLogin reads
     * isOnLogin to avoid stacking login screens.
     */
    private boolean loggingIn = false;
    private boolean loggingOut = false;
    private boolean isOnLogin = false;

    private long lastBridgeConnectionTime = 0L;

    /**
     * Keeps at most one location-settings check outstanding; later calls are dropped, not queued,
     * until the callback clears it.
     */
    private boolean isShowingLocationSettingRequest = false;

    /**
     * Raised in initHelpers and consumed once in setChangesService, because the migration needs a
     * registered ChangesService.
     */
    private boolean pendingScheduleMigration = false;

    /**
     * Receives the LocationServicesEvent results posted by checkSystemLocation.
     */
    private EventManager eventManager = new EventManager();
    /**
     * Starts as BACKGROUND so that the first foreground update in statusUpdated counts as a return
     * from background and starts the services.
     */
    private AviOnLifecycleHandler.AppStatus lastAppStatus = AviOnLifecycleHandler.AppStatus.BACKGROUND;

    /**
     * Uses the external Pictures files directory when external storage is mounted, and the
     * internal files directory otherwise. If getExternalFilesDir returns null, cacheDirectory
     * stays null and getCacheDir returns null.
     */
    private void configureCacheDir() {
        if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            cacheDirectory = getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES);
        } else {
            cacheDirectory = getFilesDir();
        }

        if (cacheDirectory != null && !cacheDirectory.exists()) {
            cacheDirectory.mkdirs();
        }
    }

    public static AviOnApplication getInstance() {
        return instance;
    }

    /**
     * Starts the mesh service and then the three generated service intents. An exception stops the
     * remaining starts and is only logged, so services later in this order may be left stopped.
     */
    private void initializeServices() {
        Log.i(TAG, "initializeServices() :O");
        try {
            startService(new Intent(AviOnApplication.this, MeshService.class));
            BluetoothLeService_.intent(this).start();
            ChangesService_.intent(this).start();
            CountdownService_.intent(this).start();
        } catch (Exception e) {
            Log.e(TAG, "error on initializeServices()");
            e.printStackTrace();
        }
    }

    public static void launchTour(Activity activity) {
        // CLEAR_TOP brings an existing tour activity to the top instead of stacking a second one.
        TourActivity_.intent(activity).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
    }

    /**
     * Screen-off always forces BACKGROUND in the lifecycle handler; the receiver is registered on
     * the application context for the life of the process.
     */
    private void listenForScreenTurningOff() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mLifecycleHandler.notifyScreenOff();
            }
        };

        registerReceiver(receiver, filter);
    }

    /**
     * Screen-on only restores FOREGROUND when no activity pause has followed the last resume; the
     * lifecycle handler checks this.
     */
    private void listenForScreenTurningOn() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mLifecycleHandler.notifyScreenOn();
            }
        };

        registerReceiver(receiver, filter);
    }

    /**
     * Gets the Firebase Analytics instance on each call and sends the event's name and parameter
     * bundle.
     */
    public static void logEvent(AvionEvent event, Context context) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.logEvent(event.getName(), event.getParameters());
    }

    private void stopServices() {
        Log.i(TAG, "stopServices() :X");
        try {
            // The BLE service keeps running while it reports an extended disconnect period, and it
            // is always stopped when it was never registered.
            if (getBLEService() == null || !getBLEService().isExtendDisconnectPeriod()) {
                BluetoothLeService_.intent(this).stop();
            }

            ChangesService_.intent(this).stop();
            CountdownService_.intent(this).stop();

            stopService(new Intent(AviOnApplication.this, MeshService.class));
        } catch (Exception e) {
            Log.e(TAG, "error on stopServices()");
            e.printStackTrace();
        }
    }

    /**
     * Runs from the generated init_ after the beans are assigned and before onCreate, so
     * getInstance() is already set when initHelpers and the lifecycle handler use it.
     */
    @AfterInject
    public void afterInject() {
        Log.i(TAG, "afterInject() 2");
        // Initialise application variables here before initHelpers etc is called
        instance = this;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        Log.i(TAG, "attachBaseContext() 1");
        // Needs the base context attached first, which is why it follows super.attachBaseContext.
        MultiDex.install(this);
    }

    /**
     * Requires both local connectivity and the session's report that a RAB is online.
     */
    public boolean canReachRab() {
        return isInternetAvailable() && session.hasRabOnline();
    }

    /**
     * Asks Play services whether balanced-power location with BLE is enabled. It posts
     * LocationServicesEvent(false) when settings are unmet, and LocationServicesEvent(true) after
     * resuming the BLE service on success. Status codes outside the three handled cases post
     * nothing. With askToEnable and a non-null activity, it also shows the system dialog whose
     * answer returns with REQUEST_ENABLE_LOC.
     */
    public void checkSystemLocation(final Activity activity, final boolean askToEnable) {
        AviOnLogger.i(TAG, "checkSystemLocation, askToEnable: " + askToEnable);
        if (!isShowingLocationSettingRequest) {
            isShowingLocationSettingRequest = true;

            GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .build();
            mGoogleApiClient.connect();

            LocationRequest currentLocationRequest = LocationRequest.create();
            currentLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.setAlwaysShow(true);
            // Makes Bluetooth LE scanning part of the settings being checked, not just location.
            builder.setNeedBle(true);
            builder.addLocationRequest(currentLocationRequest);
            PendingResult<LocationSettingsResult> result =
                    LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
            result.setResultCallback(locationSettingsResult -> {

                Status status = locationSettingsResult.getStatus();
                if (status != null) {
                    AviOnLogger.i(TAG, "LocationSettingsResult, status: " + status.getStatusCode());
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // The false event is posted even when the dialog is about to show; the
                            // user's choice only comes back through the activity result.
                            eventManager.post(new LocationServicesEvent(false));
                            if (askToEnable && activity != null) {
                                try {
                                    // Show the dialog by calling startResolutionForResult(), and check the result
                                    // in onActivityResult().
                                    status.startResolutionForResult(activity, REQUEST_ENABLE_LOC);
                                } catch (IntentSender.SendIntentException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            // Location settings are not satisfied. However, we have no way to fix the
                            // settings so we won't show the dialog.
                            eventManager.post(new LocationServicesEvent(false));
                            break;
                        case LocationSettingsStatusCodes.SUCCESS:
                            // All location settings are satisfied. The client can initialize location
                            // requests here.
                            if (getBLEService() != null) {
                                getBLEService().resume();
                            }

                            eventManager.post(new LocationServicesEvent(true));
                            break;
                    }

                }
                // Cleared for every outcome, including a null status, so the next call can start a
                // new check.
                isShowingLocationSettingRequest = false;
            });
        }
    }

    public void forceCrash() {
        // Always throws; unless a caller catches it, it reaches the uncaught handler installed in
        // initHelpers.
        throw new RuntimeException("Test Crash"); // Force a crash
    }

    public void forceLogout() {
        // While a logout is already in progress nothing happens. Otherwise the session is logged
        // out before the login screen opens, and openLogin itself does nothing while isOnLogin is
        // set.
        if (!loggingOut) {
            session.forceLogout();
            openLogin();
        }
    }

    public AppDataCollector getAppDataCollector() {
        return appDataCollector;
    }

    public BluetoothLeService getBLEService() {
        return bleService;
    }

    /**
     * Overrides Context.getCacheDir, so any code that asks the application for its cache directory
     * gets the directory chosen by configureCacheDir.
     */
    @Override
    public File getCacheDir() {
        return cacheDirectory;
    }

    public ChangesService getChangesService() {
        return changesService;
    }

    public CountdownService getCountdownService() {
        return countdownService;
    }

    public AuthorizedAviOnActivity getCurrentActivity() {
        return currentActivity;
    }

    public FirmwareManager getFirmwareManager() {
        return firmwareManager;
    }

    public long getLastBridgeConnectionTime() {
        return lastBridgeConnectionTime;
    }

    public LocationService getLocationService() {
        return locationService;
    }

    public PermissionsHelper getPermissionsHelper() {
        return permissionsHelper;
    }

    public ProductsManager getProductsManager() {
        return productsManager;
    }

    public AviOnSession getSession() {
        return session;
    }

    public int getVersionCode() {
        try {
            // Falls back to 0 when the package lookup fails.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public String getVersionName() {
        try {
            // Returns a fixed string, which initHelpers logs and setChangesService stores as the
            // schedule-migration marker.
            return "1.15.3";
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        // Captures changesService at the moment WorkManager asks for its configuration, so workers
        // get null if ChangesService has not registered yet.
        return new Configuration.Builder().setMinimumLoggingLevel(android.util.Log.INFO)
                .setWorkerFactory(new WorkerFactory(myRestClient, session, permissionsHelper, changesService))
                .build();
    }

    /**
     * The order matters here. The crash handler is chained before anything else can fail, the
     * lifecycle handler exists before the screen receivers that call it, and the migration flag is
     * set before ChangesService can register.
     */
    protected void initHelpers() {
        Log.i(TAG, "initHelpers() 4");
        AppLibraryInitializer.init(this);

        FontUtils.init();

        // Hands the previous default handler to aviOnUncaughtHandler before replacing it;
        // reversing these two lines would store aviOnUncaughtHandler as its own handler.
        aviOnUncaughtHandler.setHandler(Thread.getDefaultUncaughtExceptionHandler());
        Thread.setDefaultUncaughtExceptionHandler(aviOnUncaughtHandler);

        AviOnLogger.i(TAG, "APP Version " + getVersionName() + "(" + getVersionCode() + ")");
        // The device's ANDROID_ID and the server URL are attached as Firebase custom keys.
        String androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        FirebaseCustomKeys.setAndroidID(androidID);
        FirebaseCustomKeys.setServerURL(Environment.serverURL());

        mLifecycleHandler = new AviOnLifecycleHandler();
        // Both registrations are needed: activity callbacks deliver resume and pause, and
        // component callbacks deliver onTrimMemory.
        registerActivityLifecycleCallbacks(mLifecycleHandler);
        registerComponentCallbacks(mLifecycleHandler);

        listenForScreenTurningOff();
        listenForScreenTurningOn();

        // Preparing Cache Directory
        configureCacheDir();

        // Clearing the stored emails makes this migration run only once. The current location is
        // marked with the app version name. The migration runs once ChangesService has registered
        // itself in setChangesService().
        if (session.isAuthenticated()) {
            // getUser() is only reached when the session is authenticated, so it is not called for
            // a logged-out session.
            if (UserManager.isMigratedUser(session.getUser().getEmail())) {
                pendingScheduleMigration = true;
            }
        }

        // Notification channels exist only on API 26 and above, so older versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationBuilderSelector notificationBuilderSelector = new NotificationBuilderSelector(this);
            notificationBuilderSelector.createMainNotificationChannel();
        }
        appRatingCoordinator.init();
        appDataCollector.init();
    }

    public boolean isInOTAUMode() {
        return inOTAUMode;
    }

    /**
     * Needs an active network that is already connected; with no active network
     * getActiveNetworkInfo returns null and the result is false.
     */
    public boolean isInternetAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    public boolean isLoggingIn() {
        return loggingIn;
    }

    public boolean isLoggingOut() {
        return loggingOut;
    }

    /**
     * False when the BLE service has not registered.
     */
    public boolean isMeshActive() {
        return bleService != null && bleService.isMeshActive();
    }

    public boolean isOnBackground() {
        return mLifecycleHandler.isInBackground();
    }

    public boolean isOnForeground() {
        return mLifecycleHandler.isInForeground();
    }

    public boolean isOnLogin() {
        return isOnLogin;
    }

    /**
     * Looser than isInternetAvailable: a network that is available and still connecting also
     * counts.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isAvailable() && netInfo.isConnectedOrConnecting();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate() 3");

        initHelpers();
    }

    public void openLogin() {
        if (!isOnLogin) {
            Intent i = new Intent(AviOnApplication.this, LoginRegisterActivity_.class);
            // NEW_TASK is required to start an activity from the application context, and
            // CLEAR_TASK removes the existing back stack so login is the only screen left.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }
    }

    /**
     * Scanning starts at once only for an authenticated user who needs no email verification while
     * the app is in foreground; otherwise statusUpdated starts the services later.
     */
    public void setBLEService(BluetoothLeService _bleService) {
        bleService = _bleService;

        if (session.isAuthenticated()) {
            if (!session.getUser().needEmailVerification() && !mLifecycleHandler.isInBackground()) {
                getBLEService().startScan();
            }
        }
    }

    public void setChangesService(ChangesService _changesService) {
        changesService = _changesService;

        // The migration runs once: the flag is cleared, the stored emails are removed, the current
        // location is marked with the version name, the change is queued on the service, and the
        // session is saved.
        if (pendingScheduleMigration && changesService != null) {
            pendingScheduleMigration = false;
            UserManager.clearMigratedUsersEmails();
            session.getCurrentLocation().setScheduleMigratedOn(getVersionName());
            changesService.migrateScheduleLocationUpdateChange(session.getCurrentLocation());
            session.save();
        }

        // Sync starts under the same conditions as scanning in setBLEService.
        if (session.isAuthenticated()) {
            if (!session.getUser().needEmailVerification() && !mLifecycleHandler.isInBackground()) {
                getChangesService().startSync();
            }
        }
    }

    public void setCountdownService(CountdownService _countdownService) {
        countdownService = _countdownService;
    }

    public void setCurrentActivity(AuthorizedAviOnActivity activity) {
        currentActivity = activity;
    }

    public void setInOTAUMode(boolean OTAUMode) {
        inOTAUMode = OTAUMode;
        AviOnLogger.i(TAG, "App. OTAU mode: " + inOTAUMode);
    }

    public void setLastBridgeConnectionTime(long lastBridgeConnectionTimeStamp) {
        lastBridgeConnectionTime = lastBridgeConnectionTimeStamp;
    }

    public void setLoggingIn(boolean _loggingIn) {
        loggingIn = _loggingIn;
    }

    public void setLoggingOut(boolean _loggingOut) {
        loggingOut = _loggingOut;
    }

    public void setOnLogin(boolean _isOnLogin) {
        isOnLogin = _isOnLogin;
    }

    /**
     * The generated subclass overrides this to run it on a BackgroundExecutor thread.
     */
    @Background
    public void updateProductsFromServer() {
        productsManager.updateProductsFromServer();
    }

    public static boolean isAviOnBranding() {
        return false;
    }

    public static boolean isHaloBranding() {
        return true;
    }

    public String getEnvironment() {
        try {
            return "PRD";
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * When the app is in foreground and either service is missing, it starts them all. Otherwise
     * it soft-restarts BLE and sync. If that throws, for example when the app is in background
     * with bleService still null, the exception is caught and it falls back to initializeServices.
     */
    public void startServices() {

        AviOnLogger.i(TAG, "startServices(): isOnForeground: " + isOnForeground() + " ||| getBLEService() == null: " + (getBLEService() == null) + " ||| getChangesService() == null: " + (getChangesService() == null));
        if (isOnForeground() && (getBLEService() == null || getChangesService() == null)) {
            AviOnLogger.i(TAG, "Services were null, init them on foreground");
            initializeServices();
        } else {
            try {
                AviOnLogger.i(TAG, "Services already init, soft restart");
                getBLEService().restart();
                getChangesService().startSync();
            } catch (Exception e) {
                AviOnLogger.e(TAG, "Fail startServices, services unbinded: " + e.getMessage());
                initializeServices();
            }
        }

    }

    /**
     * Does nothing unless both services are registered and User.isAuthenticated() is true. In
     * background it stops sync, location and the services. In foreground it restarts the services
     * and asks for rating info only on a BACKGROUND to FOREGROUND change, and checks countdowns on
     * every foreground update. Example: screen off, then an activity resumes; lastAppStatus is
     * BACKGROUND, so services start and rating info is fetched, and a second resume skips both.
     */
    public void statusUpdated() {
        AviOnLogger.i(TAG, "statusUpdated()");

        if (getBLEService() != null && getChangesService() != null && User.isAuthenticated()) {
            if (mLifecycleHandler.isInBackground()) {
                AviOnLogger.i(TAG, "is InBackground");
                getChangesService().stopSync();
                locationService.stop();
                stopServices();
            } else {
                AviOnLogger.i(TAG, "is foreground");
                // BACKGROUND -> FOREGROUND
                if (lastAppStatus.equals(AviOnLifecycleHandler.AppStatus.BACKGROUND)) {
                    startServices();
                }
                if (session.isAuthenticated()) {
                    if (!session.getUser().needEmailVerification()) {
                        getChangesService().startSync();
                        // BACKGROUND -> FOREGROUND
                        if (lastAppStatus.equals(AviOnLifecycleHandler.AppStatus.BACKGROUND)) {
                            appRatingCoordinator.getRatingInfo();
                        }
                    }
                }

                getCountdownService().checkCountdownForeground();
            }
        }

        // Updated on every call, even when the service check above fails, so the next call
        // compares against the handler's latest state.
        lastAppStatus = mLifecycleHandler.isInBackground() ? AviOnLifecycleHandler.AppStatus.BACKGROUND : AviOnLifecycleHandler.AppStatus.FOREGROUND;
    }
}
