/*
 * Singleton session state for the signed-in user: it caches the current location, hands out mesh
 * sequence numbers and the TTL, and reacts to bus events once afterInject has registered it with
 * its EventManager. The current location is loaded lazily from LocationsManager and kept until a
 * FetchLocationEvent, resetLocations or setLocation replaces it. Logout runs logout, then
 * performLogout, then logoutLocal: a 30 s timer is armed, the server session is deleted, services
 * stop, local data is purged, and the listener hears success or failure. BLE data events set a
 * flag that updateCoordinate needs before it stores a new coordinate. Firmware push events flow
 * through updateVersion, which saves and enqueues a FirmwareWorker.
 */
package com.alvafen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.alvafen.app.LocationService.LocationService;
import com.alvafen.app.LocationService.SunConfiguration;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.BluetoothLeServiceAction;
import com.alvafen.app.ble.BluetoothLeServiceActionParam;
import com.alvafen.app.ble.Bridge.BLEBridge;
import com.alvafen.app.ble.gateway.csr.InvalidMACAddressException;
import com.alvafen.app.ble.gateway.csr.MACAddressSanitizer;
import com.alvafen.app.ble.response.FirmwareVersionMessageResponse;
import com.alvafen.app.ble.response.WakeUpMessageResponse;
import com.alvafen.app.ble.response.event.FirmwareVersionPushEvent;
import com.alvafen.app.ble.response.event.OperationUpdatedEvent;
import com.alvafen.app.ble.response.event.WakeUpPushEvent;
import com.alvafen.app.changes.ChangesListener;
import com.alvafen.app.common.HardwareDescriptorUtils;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.app.common.ThrottledCommand;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.rating.AppDataCollector;
import com.alvafen.app.workers.FirmwareWorker;
import com.alvafen.bus.AviOnBleDataEvent;
import com.alvafen.bus.FetchLocationEvent;
import com.alvafen.bus.NewRabFirmwareVersionEvent;
import com.alvafen.domain.Device;
import com.alvafen.domain.Firmware;
import com.alvafen.domain.GeoCoordinate;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;
import com.alvafen.domain.Location;
import com.alvafen.domain.MeshStatus;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Rab;
import com.alvafen.domain.User;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.persistence.FirmwareManager;
import com.alvafen.persistence.LocationsManager;
import com.alvafen.persistence.ProductsManager;
import com.alvafen.persistence.UserManager;
import com.alvafen.radar.RadarManager;
import com.alvafen.rest.RestAPI;
import com.alvafen.util.DateUtils;
import com.alvafen.util.analytics.DeviceFoundEvent;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.rest.spring.annotations.RestService;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Singleton scope means every injecting class shares one instance, so the cached location, the
 * sequence counter and the mesh flag are common to all callers.
 */
@EBean(scope = EBean.Scope.Singleton)
public class AviOnSession implements Subscriber {

    /**
     * Scheduled by handleLogoutTimer(true) and cancelled by handleLogoutTimer(false); if it is not
     * cancelled within LOGOUT_TIMEOUT it runs on the Timer's own thread and reports failure to the
     * listener stored by logout().
     */
    class LogoutTimerTask extends TimerTask {

        @Override
        public void run() {
            AviOnLogger.i(TAG, "Logout failed by timeout from " + getUser().getEmail());
            logoutListener.onLogoutFailed();
        }

    }

    /**
     * logout() rejects a null listener; onLogoutSucceed comes from logoutCompleted, and
     * onLogoutFailed comes from the timeout task or from performLogout's error paths.
     */
    public interface LogoutListener {

        void onLogoutSucceed();

        void onLogoutFailed();

    }

    /**
     * updateCoordinate stores a new position only when it lies more than this many meters from the
     * stored one.
     */
    private static final int MIN_GEOLOCATION_CHANGE_IN_METERS = 400;

    /**
     * Lower bound for the random starting sequence in the sequence field.
     */
    private static final int SEQUENCE_FIRST_BYTE = 0xff;

    private static final int SEQUENCE_SECOND_BYTE = 0xff00;

    private static final int MAX_SEQUENCE = 0x1000000;

    /**
     * isSmallNetwork counts a location with up to this many items, inclusive, as small.
     */
    private static final int SMALL_NETWORK_MAX = 200;

    /**
     * getMaxGroups returns this for any device that does not use groups V2, whatever the
     * permissions.
     */
    private static final int MAX_GROUPS_LEGACY = 4;

    private static final int MAX_GROUPS_V2 = 10;

    /**
     * Milliseconds passed to Timer.schedule, so a logout still pending after 30 s is reported as
     * failed.
     */
    private static int LOGOUT_TIMEOUT = 30000;

    private static String TAG = AviOnSession.class.getSimpleName();

    @Bean
    protected AppDataCollector appDataCollector;

    @App
    protected AviOnApplication application;

    @RestService
    protected RestAPI myRestClient;

    @Bean
    protected LocationService locationService;

    @Bean
    protected AviOnNotificationsCenter aviOnNotificationsCenter;

    @Bean
    protected ProductsManager productsManager;

    @Bean
    protected LocationsManager locationsManager;

    @Bean
    protected PermissionsManager permissionsManager;

    @Bean
    protected RadarManager radarManager;

    @Bean
    protected FirmwareManager firmwareManager;

    private Location currentLocation;

    private LogoutListener logoutListener;

    private LogoutTimerTask logoutTimerTask;

    private Timer logoutTimer;

    /**
     * OperationUpdatedEvent saves are posted through this command instead of calling save()
     * directly, so how often they run is governed by ThrottledCommand with the 300L argument.
     */
    private ThrottledCommand saveOperationCommand = ThrottledCommand.create(300L);


    /**
     * nextInt(65025) yields 0 to 65024, so the counter starts between 255 and 65279 inclusive;
     * getSequence then returns it and increments.
     */
    private int sequence = new Random().nextInt(65025) + SEQUENCE_FIRST_BYTE;

    /**
     * afterInject registers this session here so that the onEvent and onEventBackgroundThread
     * methods receive bus events.
     */
    private EventManager eventManager = new EventManager();

    /**
     * Set by every getLocationsCopy call, possibly to null, and handed out by
     * getDirtyLocationsCopy until cleanDirtyLocationsCopy clears it.
     */
    private Location dirtyCopyLocation = null;

    /**
     * Set by the first non-empty BLE data event and cleared on disconnect; updateCoordinate stores
     * no coordinate while it is false.
     */
    private boolean hasGetAnyMeshMessage = false;

    /**
     * Last position passed to updateCoordinate, kept even when it was not stored, so that sunrise
     * and sunset can be computed from it once mesh data first arrives.
     */
    private GeoCoordinate lastGeoCoordinate = null;

    /**
     * Both states are read from the same extra; on DISCONNECTED the mesh flag is reset, so the
     * next BLE data event again triggers the sunrise calculation from lastGeoCoordinate.
     */
    private BroadcastReceiver mConnectionStateChangedReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                if (BLEBridge.ConnectionState.CONNECTED.equals(intent.getExtras().get(BluetoothLeServiceActionParam.INSTANCE.getCONNECTION_STATE()))) {
                    AviOnLogger.d(TAG, "Connected: start location service");
                    application.getLocationService().start();
                } else if (BLEBridge.ConnectionState.DISCONNECTED.equals(intent.getExtras().get(BluetoothLeServiceActionParam.INSTANCE.getCONNECTION_STATE()))) {
                    hasGetAnyMeshMessage = false;
                }
            }
        }
    };

    @AfterInject
    void afterInject() {
        // The receiver is registered only when the application has been injected; the event-bus
        // registration below happens either way.
        if (application != null) {
            BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.register(application, mConnectionStateChangedReceived);
        }
        eventManager.register(this);
    }

    /**
     * The listener is null when logoutLocal runs through forceLogout without a prior logout call,
     * and then nothing is notified.
     */
    private void logoutCompleted() {
        if (logoutListener != null) {
            logoutListener.onLogoutSucceed();
        }
    }

    /**
     * Writes the version for controller mcuType into the item's hardware descriptor, may clear its
     * DFU status, persists the location, notifies change observers and enqueues a FirmwareWorker.
     * The caller must pass an item that implements HardwareDescriptorable, or the cast fails.
     */
    private void updateVersion(String version, Item item, int mcuType) {

        AviOnLogger.i(TAG, "update controller " + mcuType + " firm to version "
                + version + " for item " + item.getAviId());


        HardwareDescriptorable descriptorable = (HardwareDescriptorable) item;
        // The helper is initialised with this item's descriptorable before updateFirmware is
        // called with mcuType and version.
        HardwareDescriptorUtils hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(application);
        hardwareDescriptorUtils.init(descriptorable);
        hardwareDescriptorUtils.updateFirmware(mcuType, version);

        MeshStatus meshStatus = descriptorable.getHardwareDescriptor().getMeshStatus();
        // Controller 0 counts as the Rab controller; any other mcuType counts as the second
        // controller.
        Boolean isRab = mcuType == 0;

        // Mark available unless still in DFU for a controller other than the updated one
        if (!descriptorable.getHardwareDescriptor().isOnDFUStatus()
                || (MeshStatus.DFU.equals(meshStatus) && isRab)
                || (MeshStatus.SMC_DFU.equals(meshStatus) && !isRab)) {
            // Example: an item in DFU whose status is SMC_DFU, updated with mcuType 0, keeps its
            // DFU status, because the other controller is still updating; with mcuType 1 it
            // becomes AVAILABLE.
            descriptorable.getHardwareDescriptor().setMeshStatus(MeshStatus.AVAILABLE);
        }

        // Persisting comes before the change notifications, so observers that react to the change
        // see the saved location.
        save();
        ChangesListener.getInstance().notifyChanges(item);
        application.getChangesService().itemUpdated(item);

        WorkManager.getInstance(application).enqueue(new OneTimeWorkRequest.Builder(FirmwareWorker.class).build());
    }

    /**
     * Does nothing when no current location can be loaded; otherwise LocationService computes the
     * table from the stored coordinate.
     */
    public void calculateSunriseAndSunset() {

        Log.d(TAG, "calculateSunriseAndSunset()");
        if (getCurrentLocation() != null) {

            Log.d(TAG, "calculateSunriseAndSunset() : call locationService");
            locationService.calculateSunriseSunset(this.getCurrentLocation().getCoordinate());
        }
    }

    public synchronized boolean isAuthenticated() {
        return User.isAuthenticated();
    }

    public BluetoothLeService getBluetoothLeService() {
        return application.getBLEService();
    }

    /**
     * Needs a loaded location with a non-empty passphrase; isSmallNetwork and refreshItemProducts
     * depend on this check.
     */
    public boolean isReady() {
        return getCurrentLocation() != null && !Strings.isNullOrEmpty(getCurrentLocation().getPassphrase());
    }

    /**
     * Reads the field without the lazy load in getCurrentLocation, so it is false until something
     * has loaded the location; hasRabOnline relies on it.
     */
    public boolean isCurrentLocationAvailable() {
        return currentLocation != null;
    }

    public void cleanDirtyLocationsCopy() {
        dirtyCopyLocation = null;
    }

    /**
     * Pending changes are discarded only for an authenticated user, and no server call is made;
     * logoutLocal runs in both cases.
     */
    public void forceLogout() {
        AviOnLogger.i(TAG, "Forcing logging out from " + getUser().getEmail());
        if (User.isAuthenticated()) {
            getUser().getChanges().cleanPendingChanges();
        }
        logoutLocal(true);
    }

    public void forceUpdateToFirmware(Item item, Firmware firmware) {
        updateVersion(firmware.getVersion(), item, firmware.getMicrocontrollerId());
    }

    /**
     * The address is sanitized again inside the loop for every device; an invalid address throws
     * each time and is ignored, so the result is "" when the address is invalid, no location is
     * loaded or no device matches.
     */
    public String getConnectedDeviceName(String lastConnectedMacAddress) {
        if (getCurrentLocation() != null) {
            for (Device device : getCurrentLocation().getDevices()) {
                try {
                    String strippedMacAddress = MACAddressSanitizer.sanitizeAddressFromAnotherAddress(lastConnectedMacAddress);
                    if (device.getHardwareDescriptor().compareMacAddress(strippedMacAddress)) {
                        return device.getName();
                    }
                } catch (InvalidMACAddressException e) {
                }
            }
        }

        return "";
    }

    /**
     * Loads the location on first use and caches it; synchronized so concurrent first calls do not
     * both load it.
     */
    public synchronized Location getCurrentLocation() {
        if (currentLocation == null) {
            currentLocation = locationsManager.getCurrentLocation();
        }
        return currentLocation;
    }

    /**
     * Get the dirty copy of the location, or a fresh copy of the current location when there is none.
     */
    public Location getDirtyLocationsCopy() {
        return dirtyCopyLocation == null ? getLocationsCopy() : dirtyCopyLocation;
    }

    /**
     * Takes a fresh copy from LocationsManager, gives it the sunrise and sunset table of the
     * cached current location, and records it as the dirty copy, replacing any earlier one.
     */
    public Location getLocationsCopy() {
        Location result = locationsManager.getCurrentLocationCopy();
        if (result != null && getCurrentLocation() != null) {
            result.setSunriseSunset(getCurrentLocation().getSunriseSunset());
        }
        dirtyCopyLocation = result;
        return result;
    }

    /**
     * Example: with the 20-group permission a groups V2 device gets 20 and a legacy device gets 4;
     * with neither limit permission a V2 device gets 10.
     */
    public int getMaxGroups(Device device) {
        int maxGroups = MAX_GROUPS_V2;
        if (permissionsManager.isGroupLimit20()) {
            maxGroups = 20;
        } else if (permissionsManager.isGroupLimit10()) {
            maxGroups = MAX_GROUPS_V2;
        }
        return (device.usesGroupsV2() ? maxGroups : MAX_GROUPS_LEGACY);
    }

    /**
     * Returns a new empty list when no location can be loaded, so callers can iterate without a
     * null check.
     */
    public List<OperableItem> getOperableItems() {
        return getCurrentLocation() != null ? getCurrentLocation().getOperableItems() : Lists.newArrayList();
    }

    /**
     * AndroidAnnotations runs this on a background thread after 2000 ms; any exception from the
     * token lookup or the REST call is logged and swallowed.
     */
    @Background(delay = 2000)
    public void getPushNotificationMessage() {
        try {
            AviOnLogger.i(TAG, "getPushNotificationMessage()");
            AviOnLogger.i(TAG, "token: " + FirebaseMessaging.getInstance().getToken());
            myRestClient.firePushNotificationTest();
        } catch (Exception ex) {
            AviOnLogger.i(TAG, "error on getPushNotificationMessage(): " + ex.toString());
        }
    }

    /**
     * Post-increment: the caller gets the current value and the next caller gets one more.
     */
    public long getSequence() {
        return sequence++;
    }

    /**
     * Reads the field directly, so 55 is returned when the location has not been loaded yet or its
     * TTL is zero or negative.
     */
    public int getTtl() {
        if ((currentLocation == null) || (currentLocation.getTtlValue() <= 0)) {
            return 55;
        } else {
            return currentLocation.getTtlValue();
        }
    }

    public User getUser() {
        return User.getInstance();
    }

    /**
     * true creates a new Timer and task on every call; false cancels and purges only when a timer
     * exists, so stopping twice is harmless.
     */
    public void handleLogoutTimer(boolean start) {
        if (start) {
            logoutTimer = new Timer();
            logoutTimerTask = new LogoutTimerTask();
            logoutTimer.schedule(logoutTimerTask, LOGOUT_TIMEOUT);
        } else {
            if (logoutTimer != null) {
                logoutTimerTask.cancel();
                logoutTimer.cancel();
                logoutTimer.purge();
                logoutTimer = null;
            }
        }
    }

    public boolean hasRabOnline() {
        return isCurrentLocationAvailable() && getCurrentLocation().hasRabOnline();
    }


    /**
     * Only an authenticated user gets locations loaded and services started; with the
     * remote-logging permission a test account has logging switched on, and any failure there is
     * only logged.
     */
    public synchronized void initialize() {
        Log.d(TAG, "Initializing session");
        getUser();
        if (User.isAuthenticated()) {
            Log.d(TAG, "Initialize session");
            locationsManager.load();
            initializeServices();

            try {
                if (permissionsManager.isRemoteLoggingAvailable()) {
                    if (getUser().getCredentials().isTestAccount()) {
                        getUser().getCredentials().setLoggingActive(true);
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "Error setting remove logging");
            }
        }
        Log.d(TAG, "Initialize session");

    }

    /**
     * startServices runs before the sunrise calculation, and both are skipped for an
     * unauthenticated user.
     */
    public void initializeServices() {
        Log.d(TAG, "Initialize services, auth: " + isAuthenticated() + " - email verification: " + getUser().needEmailVerification());

        if (isAuthenticated()) {
            Log.d(TAG, "Initialize services: startServices and calculateSunriseAndSunset");
            application.startServices();
            calculateSunriseAndSunset();

        }
    }

    /**
     * Returns false at the first bridge-capable item that is not in DFU, and true only when at
     * least one such item exists and all of them are in DFU. Example: two bridges both in DFU give
     * true; no bridge at all gives false.
     */
    public boolean isAllBridgesOnDFU() {
        int dfuBridges = 0;

        if (getCurrentLocation() != null) {
            for (HardwareDescriptorable descriptorable : getCurrentLocation().getAllHardwareDescriptorables()) {
                if (descriptorable.getHardwareDescriptor().statusOnDFU() && descriptorable.canUseAsBridge()) {
                    dfuBridges++;
                } else if (descriptorable.canUseAsBridge()) {
                    return false;
                }
            }
        }

        AviOnLogger.v(TAG, "dfuBridges: " + dfuBridges);

        return dfuBridges > 0;
    }

    public boolean isBLEServiceAvailable() {
        return getBluetoothLeService() != null;
    }

    /**
     * An invalid last-connected address is printed and leaves the Optional absent, so the result
     * is false, as it is when no location is loaded.
     */
    public boolean isBridgeInCurrentLocation() {

        String lastConnectedDeviceMACAddress = application.getBLEService().getLastConnectedDeviceMACAddress();

        com.google.common.base.Optional<HardwareDescriptorable> descriptorableOptional = com.google.common.base.Optional.absent();

        try {
            if(getCurrentLocation()!=null){
                descriptorableOptional = getCurrentLocation().getHardwareDescriptorable(MACAddressSanitizer.sanitizeAddressFromAnotherAddress(lastConnectedDeviceMACAddress));

            }
        } catch (InvalidMACAddressException e) {
            e.printStackTrace();
        }
        return descriptorableOptional.isPresent();
    }

    public boolean isSmallNetwork() {
        return isReady() && getCurrentLocation().getItems().size() <= SMALL_NETWORK_MAX;
    }

    /**
     * The listener is stored before performLogout, because the timeout task and the failure paths
     * read it from the field.
     */
    public void logout(LogoutListener listener) {
        logoutListener = listener;
        if (logoutListener == null) {
            throw new RuntimeException("You must implement LogoutListener interface");
        }

        AviOnLogger.i(TAG, "Logging out from " + User.getInstance().getEmail());
        performLogout();
    }

    /**
     * Services stop before the user and location data are cleared. An exception skips the
     * remaining clearing steps, yet the timer is still cancelled and logoutCompleted still reports
     * success.
     */
    public void logoutLocal(boolean appExit) {

        try {
            stopServices();
            UserManager.forgetCurrentUser();
            User.setCurrentUser(null);
            ProductsManager.reset();
            locationsManager.purge();
            radarManager.reset();
            appDataCollector.clearData(appExit);
            aviOnNotificationsCenter.deleteAllLocalNotificationsLocally();
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
            AviOnLogger.i(TAG, "Local problem logging out from " + getUser().getEmail());
        }
        handleLogoutTimer(false);
        logoutCompleted();
    }

    /**
     * Dropping the cache makes the next getCurrentLocation call reload the location from
     * LocationsManager.
     */
    public void onEvent(FetchLocationEvent event) {
        AviOnLogger.i(TAG, "FetchLocationEvent received");
        currentLocation = null;
    }

    /**
     * Runs on a background thread; when the Rab exists in the current location its environment is
     * resent, and the reply is ignored.
     */
    public void onEventBackgroundThread(NewRabFirmwareVersionEvent event) {
        Location location = getCurrentLocation();
        if (location == null) {
            return;
        }
        com.google.common.base.Optional rabOpt = location.findRab(event.getRabId());

        if (rabOpt.isPresent()) {
            AviOnLogger.i(TAG, "Update RAB environment for id: " + event.getRabId());
            application.getBLEService().sendEnvironment((Rab) rabOpt.get(), (response, responseCode) -> {
            });
        }
    }

    /**
     * Success and 401 both end in logoutLocal, which cancels the timer and reports success; other
     * HTTP client errors are rethrown, any other exception reports failure and restarts services,
     * and an unauthenticated user gets failure at once.
     */
    protected void performLogout() {
        if (User.isAuthenticated()) {

            try {
                application.setLoggingOut(true);
                // The timer is armed before the network call, so a deleteSession that hangs is
                // reported as failed after LOGOUT_TIMEOUT.
                handleLogoutTimer(true);
                myRestClient.deleteSession();
                logoutLocal(true);
                application.setLoggingOut(false);

                return;
            } catch (HttpClientErrorException ex) {
                // A 401 means the server no longer accepts the session, so the local logout still
                // runs.
                if (HttpStatus.UNAUTHORIZED.equals(ex.getStatusCode())) {
                    Log.e(TAG, "Server UNAUTHORIZED");
                    logoutLocal(true);
                    application.setLoggingOut(false);
                } else {
                    Log.e(TAG, ex.toString());
                    // Other HTTP client errors propagate to the caller, which reports the failure;
                    // the flag and the timer armed above are undone first.
                    handleLogoutTimer(false);
                    application.setLoggingOut(false);
                    throw ex;
                }
            } catch (Exception ex) {
                handleLogoutTimer(false);
                application.setLoggingOut(false);
                logoutListener.onLogoutFailed();
                AviOnLogger.i(TAG, "Error logging out from " + getUser().getEmail());
                Log.e(TAG, ex.toString());
                // The user is still signed in after this failure, so services are started again
                // through initializeServices.
                startServices();
            } finally {
                application.getChangesService().changesExecutor.isLocked();
            }

            return;
        }

        // Without an authenticated user there is nothing to log out, so the flag is reset and
        // failure is reported.
        handleLogoutTimer(false);
        application.setLoggingOut(false);
        logoutListener.onLogoutFailed();
        return;
    }

    /**
     * Marks the product data of every hardware item as outdated; nothing happens unless isReady is
     * true.
     */
    public void refreshItemProducts() {

        AviOnLogger.i(TAG, "refreshItemProducts ");
        if (this.isReady()) {
            for (Item item : getCurrentLocation().getItems()) {
                if (item instanceof HardwareDescriptorable) {
                    ((HardwareDescriptorable) item).getHardwareDescriptor().productOutdated();
                }
            }
        }
    }

    /**
     * Clears both the stored locations and the cache, so getCurrentLocation will ask
     * LocationsManager again.
     */
    public void resetLocations() {
        locationsManager.purge();
        currentLocation = null;
    }

    public void save() {
        Log.d(TAG, "saving session...");
        locationsManager.save();
    }

    /**
     * Updates the cache and the manager's stored location together so that both keep the same
     * object.
     */
    public void setLocation(Location newLocation) {
        currentLocation = newLocation;
        locationsManager.overrideLocation(newLocation);
    }

    /**
     * Writes to the cached field directly, so a location must already be loaded.
     */
    public void setTtl(int ttl) {
        currentLocation.setTtlValue(ttl);
    }

    protected void startServices() {
        initializeServices();
    }

    /**
     * The steps share one try, so the first failure skips the services after it and is only
     * logged.
     */
    protected void stopServices() {
        try {
            application.getBLEService().close();
            application.getLocationService().stop();
            application.getChangesService().stopSyncAndUnlock();
            application.getCountdownService().stop();
        } catch (Exception ex) {
            AviOnLogger.e(TAG, ex.toString());
        }
    }

    /**
     * The sunrise and sunset table is always applied to a loaded location, but the coordinate and
     * offsets are stored only after mesh data was seen and when there was no stored coordinate or
     * the new one is over 400 m away. Example: a move of 350 m changes nothing, while 450 m stores
     * the coordinate, saves and tells the changes service.
     */
    public synchronized void updateCoordinate(double latitude, double longitude, List<SunConfiguration> configurations) {
        if(!isAuthenticated()){
            return;
        }
        AviOnLogger.d(TAG, "Updating sunset/sunrise table: " + configurations);
        Location location = getCurrentLocation();
        if (location != null) {
            location.setSunriseSunset(configurations);

            GeoCoordinate oldCoordinate = location.getCoordinate();
            AviOnLogger.i(TAG, "Updating current geo coordinate: " + oldCoordinate + " to latitude: " + latitude + " longitude: " + longitude);
            GeoCoordinate coordinate = GeoCoordinate.create(latitude, longitude);
            lastGeoCoordinate = coordinate;
            // -1 marks that there is no old coordinate; that case goes through the oldCoordinate
            // == null check instead.
            double newCoordDistance = -1.0;
            if (oldCoordinate != null) {
                newCoordDistance = coordinate.distanceFromInMeters(oldCoordinate);
            }
            AviOnLogger.d(TAG, "Updating check geo coordinate hasGetAnyMeshMessage: " + hasGetAnyMeshMessage + " distanceInMetersBetweenCoordinates: " + newCoordDistance);
            if (this.hasGetAnyMeshMessage && (oldCoordinate == null || newCoordDistance > MIN_GEOLOCATION_CHANGE_IN_METERS)) {
                AviOnLogger.i(TAG, "Updating current location geo coordinate: " + coordinate);
                Calendar calendar = DateUtils.get().calendarNow();
                TimeZone tz = calendar.getTimeZone();
                // Both offsets are in seconds: a zone with one hour of DST stores 3600, and
                // getOffset includes DST at the current instant, so UTC+1 in summer gives 7200.
                int dstOffset = tz.getDSTSavings() / 1000;
                int totalOffset = tz.getOffset(calendar.getTimeInMillis()) / 1000;
                location.setDstOffset(dstOffset);
                location.setTimeZoneOffset(totalOffset);
                location.setSunriseSunset(configurations);
                location.updateCoordinate(latitude, longitude);
                save();
                if (application.getChangesService() != null) {
                    application.getChangesService().locationUpdated(location);
                }
            }
        }
    }

    /**
     * Empty payloads are ignored. The first non-empty one sets the mesh flag and, when a
     * coordinate is known, recomputes sunrise and sunset from it. Targets from 0x8080 to 0xff7f
     * inclusive are looked up: a known item gets its last-seen time set, and an unknown one logs a
     * DeviceFoundEvent.
     */
    public void onEvent(AviOnBleDataEvent event) {
        if (event.getBleData().length > 0) {
            if (!this.hasGetAnyMeshMessage) {
                AviOnLogger.d(TAG, "AviOnBleDataEvent for hasGetAnyMeshMessage");
                this.hasGetAnyMeshMessage = true;
                if(lastGeoCoordinate != null) {
                    AviOnLogger.d(TAG, "AviOnBleDataEvent using lastGeoCoordinate");
                    locationService.calculateSunriseSunset(lastGeoCoordinate);
                }
            }
            if (event.getBleTarget() >= 0x8080 && event.getBleTarget() <= 0xff7f) {
                Location location = getCurrentLocation();
                if (location == null) {
                    return;
                }

                if(location.findItem(event.getBleTarget()).isPresent()) {
                    AviOnLogger.v(TAG, "AviOnBleDataEvent on " + location.findItem(event.getBleTarget()).get().getName() + " with data: " + Arrays.toString(event.getBleData()));
                    location.findItem(event.getBleTarget()).get().setLastSeen();
                }
                else {
                    AviOnLogger.i(TAG, "AviOnBleDataEvent on not present item avid: " + event.getBleTarget());
                    AviOnApplication.logEvent(new DeviceFoundEvent(DeviceFoundEvent.Trigger.AUTOMATIC), application);

                }
            }
        }
    }

    /**
     * Runs on a background thread and checks only controller 0. Example: major 2, minor 1, patch 5
     * gives candidate "2.1.5", compared with the stored firmwares[0]; the stored version comes
     * from the response's toString.
     */
    public void onEventBackgroundThread(WakeUpPushEvent event)  {
        AviOnLogger.i(TAG, "wakeup update firm for " + event.getAviId());
        Location location = getCurrentLocation();
        if (location == null) {
            return;
        }
        com.google.common.base.Optional item = location.findItem(event.getAviId());
        if (item.isPresent()) {
            WakeUpMessageResponse response = event.getResponse();
            String candidateVersion = String.format("%d.%d.%d", response.getMajor(), response.getMinor(), response.getPatch());
            if (Firmware.isCandidateVersionNewer(candidateVersion, ((HardwareDescriptorable) item.get()).getHardwareDescriptor().getFirmwares()[0])) {
                updateVersion(event.getResponse().toString(), (Item) item.get(), 0);
            }
        }
    }

    /**
     * The microcontroller id from the response both indexes the descriptor's firmware array and
     * chooses the controller that updateVersion updates.
     */
    public void onEventBackgroundThread(FirmwareVersionPushEvent event) {
        AviOnLogger.i(TAG, "FirmwareVersionPushEvent for " + event.getAviId());
        Location location = getCurrentLocation();
        if (location == null) {
            return;
        }
        com.google.common.base.Optional item = location.findItem(event.getAviId());
        if (item.isPresent()) {
            FirmwareVersionMessageResponse response = event.getResponse();
            int mcuType = event.getResponse().getMicrocontrollerId();
            String candidateVersion = String.format("%d.%d.%d", response.getMajor(), response.getMinor(), response.getPatch());
            if (Firmware.isCandidateVersionNewer(candidateVersion, ((HardwareDescriptorable) item.get()).getHardwareDescriptor().getFirmwares()[mcuType])) {
                updateVersion(event.getResponse().versionToString(), (Item) item.get(), mcuType);
            }
        }
    }

    /**
     * Every OperationUpdatedEvent posts a save through saveOperationCommand rather than saving at
     * once.
     */
    public void onEventBackgroundThread(OperationUpdatedEvent event) {
        saveOperationCommand.post(() -> {
            AviOnLogger.i(TAG, "OperationUpdated saving command...");
            save();
        });
    }

    @Override
    public long getSource() {
        return 32768L;
    }

}
