/*
 * Keeps the local lighting model and the server in sync, and is reached by the rest of the app
 * through the application object or a local binder. After startSync, a Timer tick every 15 s pulls
 * or pushes changes through updateChanges, then uploads radar and log data; an AtomicBoolean lets
 * only one updateChanges pass work at a time. The login path, getProductsAndChangesFromServer,
 * first stops the timer and cancels every task tagged CANCELABLE, then fetches products and then
 * all changes, each with up to three attempts. Most other methods run on a background thread: they
 * build a PushChanges, push it through changesExecutor, apply the response to the model and notify
 * listeners, and send any exception to restExceptionHandler.
 */
package com.alvafen.app.changes;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.response.dimming.RemoteResponseListener;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.logger.FileLoggerExecutor_;
import com.alvafen.app.login.ServerIssues;
import com.alvafen.app.rating.AppRatingCoordinator;
import com.alvafen.app.workers.FirmwareWorker;
import com.alvafen.bus.UpdatedModelEvent;
import com.alvafen.domain.AviOnLocalNotification;
import com.alvafen.domain.Controller;
import com.alvafen.domain.ControllerConfiguration;
import com.alvafen.domain.Device;
import com.alvafen.domain.Entity;
import com.alvafen.domain.Group;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;
import com.alvafen.domain.Location;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Rab;
import com.alvafen.domain.User;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.event.EventManager;
import com.alvafen.persistence.LocationsManager;
import com.alvafen.persistence.PersistenceUtils;
import com.alvafen.persistence.ProductsManager;
import com.alvafen.persistence.UserManager;
import com.alvafen.radar.TrackEventExecutor_;
import com.alvafen.rest.CreateSessionResponse;
import com.alvafen.rest.CreateUserResponse;
import com.alvafen.rest.PushChanges;
import com.alvafen.rest.PushChangesResponse;
import com.alvafen.utilities.misc.ThreadUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;
import org.androidannotations.api.BackgroundExecutor;

@EService
public class ChangesService extends Service {
    /**
     * Returned from every onBind; its LocalBinder gives bound callers a direct reference to this
     * running instance.
     */
    private final IBinder mBinder = new LocalBinder();
    private static final String TAG = ChangesService.class.getSimpleName();

    @Bean
    public ChangesExecutor changesExecutor;

    @Bean
    protected RemoteResponseListener listener;

    @Bean
    protected AviOnSession session;

    @Bean
    protected PermissionsManager permissionsManager;

    private EventManager eventManager = new EventManager();

    @Bean
    protected ProductsManager productsManager;

    @Bean
    protected AvidsRangesManager avidsRangesManager;

    @Bean
    protected LocationsManager locationsManager;
    @Bean
    protected AppRatingCoordinator appRatingCoordinator;

    /**
     * Stays null until onStartCommand, forceStart or forceStop sets it, and startSync unboxes it,
     * so one of those must run before startSync; false keeps startSync from scheduling anything.
     */
    private Boolean available;
    /**
     * Non-null exactly while periodic sync is scheduled; startSync creates it only when it is
     * null, and stopSync nulls it so a later startSync can schedule again.
     */
    private Timer changesTimer;
    private static final int CHANGES_INIT_TIME = 0;
    /**
     * Period between timer ticks, and also the first delay when sync does not start immediately
     * (15 * 1000 = 15000 ms).
     */
    public static final int CHANGES_REFRESH_TIME = 15 * 1000;

    /**
     * Attempt counters for the two login fetches; getProductsAndChangesFromServer zeroes both so
     * each login gets a full set of attempts.
     */
    public int getProductsRetryCount = 0;
    public int getAllChangesRetryCount = 0;

    /**
     * Caps the total number of calls per fetch, first call included: with 3, a failing fetch is
     * tried three times with two 500 ms waits between them.
     */
    private static final int MAX_API_CALL_RETRIES = 3;

    /**
     * Lock flag for updateChanges: true while a pass runs, so a timer tick that overlaps a slow
     * pass is skipped instead of running alongside it.
     */
    private AtomicBoolean updatingChanges = new AtomicBoolean();

    public static final String CANCELABLE = "CANCELABLE";
    /**
     * Local-broadcast actions prefixed with the simple class name, so USER_UPDATED is
     * "ChangesServiceUSER_UPDATED".
     */
    public static final String USER_UPDATED = TAG + "USER_UPDATED";
    public static final String SESSION_UPDATED = TAG + "SESSION_UPDATED";


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Marks the service available and registers this instance with the application, so code
        // without a binding can reach it; returns the base Service start mode.
        available = true;
        AviOnLogger.i(TAG, "onStartCommand: set ChangesService on app.");
        AviOnApplication.getInstance().setChangesService(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class LocalBinder extends Binder {
        public ChangesService getService() {
            return ChangesService.this;
        }
    }

    /**
     * getAndSet returns the previous value, so only the caller that flips the flag from false to
     * true gets true; every other caller sees false until unlockChanges runs.
     */
    public boolean lockChanges() {
        return !updatingChanges.getAndSet(true);
    }

    public void unlockChanges() {
        updatingChanges.set(false);
    }

    /**
     * Does nothing when sync is not scheduled. Timer.cancel stops future ticks but does not
     * interrupt a tick that is already running; the remote listener is stopped together with the
     * timer.
     */
    public void stopSync() {
        if (changesTimer != null) {
            AviOnLogger.i(TAG, "stopSync");
            listener.stop();
            changesTimer.cancel();
            changesTimer.purge();
            changesTimer = null;
        }
    }

    /**
     * Also cancels every queued or running CANCELABLE background task, with interruption, so no
     * earlier push or pull can act after this point.
     */
    public void stopSyncAndAbort() {
        stopSync();
        BackgroundExecutor.cancelAll(CANCELABLE, true);
    }

    /**
     * Releases whatever lock changesExecutor may still hold after sync is stopped.
     */
    public void stopSyncAndUnlock() {
        stopSync();
        changesExecutor.unlockIfNeeded();
    }

    /**
     * Clearing available makes every later startSync a no-op until forceStart sets it again.
     */
    public void forceStop() {
        available = false;
        stopSync();
    }

    public void forceStart() {
        available = true;
        startSync();
    }

    /**
     * Runs on a background thread and always asks for an immediate start.
     */
    @Background
    public void startSync() {
        startSync(true);
    }

    /**
     * synchronized, so two concurrent callers cannot both see a null timer and each create one.
     * The guard means a call made while sync is already scheduled changes nothing, even when now
     * is true.
     */
    public synchronized void startSync(boolean now) {
        int delayMillis;
        AviOnLogger.i(TAG,"immediately: " + now);
        if (available && changesTimer == null){
            Log.d(TAG, "available true & changesmyRestClientTimer null");
            stopSync();

            // With now set and the database already current, products are refreshed on this thread
            // and the first tick fires at once (0 ms). Otherwise the first tick waits one period
            // (15000 ms).
            if (now && getCurrentUser().hasDBUpdated()) {
                productsManager.updateProductsFromServer();
                delayMillis = 0;
            } else {
                delayMillis = CHANGES_REFRESH_TIME;
            }

            ChangesTimerTask myTask = new ChangesTimerTask();
            changesTimer = new Timer();
            // Timer.schedule with a period repeats with fixed delay on the Timer's own thread:
            // first tick after delayMillis, then every 15000 ms until stopSync cancels it.
            changesTimer.schedule(myTask, delayMillis, CHANGES_REFRESH_TIME);

            // Started here and stopped in stopSync, so the remote response listener runs only
            // while the timer does.
            listener.start();
            AviOnLogger.i(TAG, "Scheduled for start in " + delayMillis + "ms every " + CHANGES_REFRESH_TIME + "ms");
        }
    }

    @Background(id = CANCELABLE)
    public void getChanges() {
        // Device images are sent whenever the session is authenticated; the full pull also needs
        // an authenticated User and a current location.
        if (session.isAuthenticated()) {
            changesExecutor.sendDevicesImages();

            try {
                if (User.isAuthenticated() && locationsManager.getCurrentLocation() != null) {
                    // The pending changes request is cleared before each pull; false goes to
                    // getAllChanges as resetRate.
                    changesExecutor.cleanChangesRequest();
                    changesExecutor.getAllChanges(false);
                }
            } catch (Exception e) {
                Log.d(TAG, "getChanges ::: restExceptionHandler: " + e.toString());
                // A failed pull is reported as an UPDATE with no entity and no change set.
                changesExecutor.restExceptionHandler(e, PushChanges.ChangesAction.UPDATE, null, null);
            }
        }
    }

    @Background(id = CANCELABLE)
    public void updateChanges() {
        // If another pass holds the lock, this call returns at once and the tick does no work.
        if (lockChanges()) {
            if (session.isAuthenticated()) {
                // Exactly one step per pass, in priority order: migrate an outdated database,
                // otherwise push pending local changes, otherwise pull server changes. A migration
                // tick therefore pushes nothing, and a tick with pending changes pulls nothing.
                if (!getCurrentUser().hasDBUpdated()) {
                    updateDBVersion();
                } else if (getCurrentUser().getChanges().hasPendingChanges()) {
                    Log.d(TAG, "updateChanges(): send pending changes");
                    changesExecutor.sendPendingChanges();
                } else {
                    Log.d(TAG, "updateChanges(): get changes");
                    getChanges();
                }
            }
            // Runs only for the caller that took the lock in lockChanges, so a caller that was
            // refused never clears another pass's lock.
            unlockChanges();
        }
    }

    public void notifyUserUpdated() {
        Intent intent = new Intent(USER_UPDATED);
        // Local broadcast, delivered only to receivers inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sessionUpdated() {
        Intent intent = new Intent(SESSION_UPDATED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private User getCurrentUser() {
        return User.getInstance();
    }

    /* Updating of the model in case of there are some of changes from the new version of the app */
    private void updateDBVersion() {
        final String TAG = ChangesService.TAG;
        Log.d(TAG, "Model needs update!");
        try {
            // needUpdate is read before the credentials refresh; its result decides later whether
            // the user's changes are moved to the current location.
            boolean wasMigrated = getCurrentUser().needUpdate();
            changesExecutor.updateCredentials();

            // The database version is stamped only after a full pull succeeds, so the next tick
            // leaves the migration branch; any other issue clears the current user.
            if (getAllChanges(true) == ServerIssues.NONE) {
                Log.d(TAG, "AllChanges obtained");
                getCurrentUser().setDatabaseVersion(PersistenceUtils.getDBVersion());
                if (wasMigrated) {
                    // Runs only when needUpdate reported a migration, and uses the current
                    // location read after the pull.
                    getCurrentUser().getChanges().moveToLocation(locationsManager.getCurrentLocation());
                }
                eventManager.post(new UpdatedModelEvent());
            } else {
                Log.d(TAG, "AllChanges failed");
                User.setCurrentUser(null);
            }
        } catch (Exception e) {
            Log.d(TAG, "AllChanges failed");
            e.printStackTrace();
            // Any exception is reported as a failed UPDATE, and the current user is dropped as in
            // the failure branch above.
            changesExecutor.restExceptionHandler(e, PushChanges.ChangesAction.UPDATE,
                    null, null);
            User.setCurrentUser(null);
        }
    }

    public ServerIssues getProductsAndChangesFromServer(User user, boolean firstLogin) {
        // Stops the timer and cancels CANCELABLE tasks before fetching, so a periodic pull cannot
        // run against the model while it is being replaced.
        stopSyncAndAbort();
        getProductsRetryCount = 0;
        getAllChangesRetryCount = 0;
        appRatingCoordinator.getAndUploadRatingInfo();

        // Products must succeed before changes are requested; the first issue that is not NONE is
        // returned unchanged, and the user is not stored.
        ServerIssues productsFromCloud = getProductsFromCloud();
        if (productsFromCloud == ServerIssues.NONE) {
            ServerIssues allChangesFromCloud = getAllChangesFromCloud();
            if (allChangesFromCloud == ServerIssues.NONE){
                // Only after both fetches succeed is the user stamped with the current database
                // version, made current and saved.
                user.setDatabaseVersion(PersistenceUtils.getDBVersion());
                User.setCurrentUser(user);
                UserManager.saveCurrentUser();
                if (firstLogin) {
                    // First login only: a one-shot receiver waits for USER_SAVED and then
                    // broadcasts SESSION_UPDATED, a FirmwareWorker is enqueued once through
                    // WorkManager, and thumbnails download in the background.
                    LocalBroadcastManager.getInstance(this).registerReceiver(userSavedReceiver, new IntentFilter(UserManager.USER_SAVED));
                    WorkManager.getInstance(getApplicationContext())
                            .enqueue(new OneTimeWorkRequest.Builder(FirmwareWorker.class).build());
                    downloadPictures();
                }
                return ServerIssues.NONE;
            }
            return allChangesFromCloud;
        }
        return productsFromCloud;
    }

    private ServerIssues getProductsFromCloud() {
        // Waits 500 ms before each call except the first. Trace with three failures: count 0
        // calls; error, count 1, recurse, wait and call; error, count 2, recurse, wait and call;
        // error, count 3, and that issue is returned.
        if (getProductsRetryCount < MAX_API_CALL_RETRIES) {
            if (getProductsRetryCount > 0) {
                ThreadUtils.sleepInMillis(500);
                AviOnLogger.d(TAG, "getProductsFromCloud retry: " + getProductsRetryCount);
            } else {
                AviOnLogger.d(TAG, "getProductsFromCloud first call");
            }
        }
        ServerIssues productsServerIssues = productsManager.updateProductsFromServer();
        // Only these four issues trigger a retry; NONE and any other value are returned after one
        // call.
        if (productsServerIssues == ServerIssues.UNAUTHORIZED
                || productsServerIssues == ServerIssues.GENERIC_ERROR
                || productsServerIssues == ServerIssues.PRODUCTS_ERROR
                || productsServerIssues == ServerIssues.NO_RESPONDING) {
            getProductsRetryCount += 1;
            if (getProductsRetryCount < MAX_API_CALL_RETRIES) {
                return getProductsFromCloud();
            } else {
                return productsServerIssues;
            }
        }
        return productsServerIssues;
    }

    /**
     * MAKE AN API CALL WITH RETRY ONLY ON ERROR BRANCHES
      */
    private ServerIssues getAllChangesFromCloud() {
        // The changes request is cleared on every attempt, so a retry does not resend state left
        // by the failed call.
        changesExecutor.cleanChangesRequest();
        if (getAllChangesRetryCount > 0) {
            ThreadUtils.sleepInMillis(500);
            AviOnLogger.d(TAG, "getAllChangesFromCloud retry: " + getAllChangesRetryCount);
        } else {
            AviOnLogger.d(TAG, "getAllChangesFromCloud first call");
        }
        ServerIssues serverIssues = changesExecutor.getAllChanges(true);
        // The retry set differs from the products fetch: TOO_MANY_REQUEST and CHANGES_ERROR are
        // retried here, UNAUTHORIZED is not.
        if (serverIssues == ServerIssues.TOO_MANY_REQUEST
                || serverIssues == ServerIssues.GENERIC_ERROR
                || serverIssues == ServerIssues.CHANGES_ERROR
                || serverIssues == ServerIssues.NO_RESPONDING) {
            getAllChangesRetryCount += 1;
            if (getAllChangesRetryCount < MAX_API_CALL_RETRIES) {
                // Changes are regenerated before a retry only after CHANGES_ERROR or
                // GENERIC_ERROR; a retry after TOO_MANY_REQUEST or NO_RESPONDING resends without
                // regenerating.
                if (serverIssues == ServerIssues.CHANGES_ERROR ||
                        serverIssues == ServerIssues.GENERIC_ERROR) {
                    changesExecutor.regenerateChanges();
                }
                return getAllChangesFromCloud();
            } else {
                return serverIssues;
            }
        }
        return serverIssues;
    }

    public ServerIssues getAllChanges(boolean resetRate) {
        return changesExecutor.getAllChanges(resetRate);
    }

    @Background
    protected void downloadPictures(){
        // Only items whose picture is not yet marked downloaded get a thumbnail saved, so repeated
        // calls skip items already fetched.
        for (OperableItem operableItem : session.getOperableItems()) {
            if (!operableItem.isPictureDownloaded()) {
                changesExecutor.saveThumbnail(operableItem.getPictureURL());
            }
        }
    }

    public User updateModel(CreateSessionResponse createSessionResponse, String email) {
        // Reuses the session's user instead of creating one, and records the server's last-update
        // value on it before credentials are applied.
        User user = session.getUser();
        user.setEmail(email);

        AviOnLogger.i(TAG, "CreateSessionResponse updated_at: " + createSessionResponse.getLastUpdate());
        user.setLastUpdate(createSessionResponse.getLastUpdate());

        CreateSessionResponse.Credentials credentials = createSessionResponse.getCredentials();

        CreateSessionResponse.ActiveLocation activeLocation = createSessionResponse.getActiveLocation();
        // Copies the active location's capabilities into the credentials before updateCredentials
        // reads them; the response must carry an active location.
        credentials.setCapabilities(createSessionResponse.getActiveLocation().getCapabilities());
        changesExecutor.updateCredentials(credentials, user, activeLocation);
        user.setDatabaseVersion(PersistenceUtils.getDBVersion());
        User.setCurrentUser(user);
        UserManager.saveCurrentUser();
        return user;
    }

    /**
     * Builds a new user from the create-user response, stamps the database version and makes it
     * current; this overload does not call UserManager.saveCurrentUser.
     */
    public User updateModel(CreateUserResponse createSessionResponse, String email) {
        /* Creates the user */
        if (createSessionResponse.getUser() != null) {
            AviOnLogger.i(TAG, "NEW USER CREATED ID: " + createSessionResponse.getUser().getId());
        }

        User user = User.getNewUser();
        user.setEmail(email);
        changesExecutor.updateCredentials(createSessionResponse.getCredentials(), user, createSessionResponse.getActiveLocation());
        user.setDatabaseVersion(PersistenceUtils.getDBVersion());
        User.setCurrentUser(user);
        return user;
    }

    @Background(id = CANCELABLE)
    public void purgeLocation(Location location){
        PushChanges.ChangesAction actionType = PushChanges.ChangesAction.DELETE;
        // All item deletions are merged into one DELETE push: the first non-null change set
        // becomes the base and later ones are added through updateChanges.
        boolean isMeshActive = session.getBluetoothLeService().isMeshActive();
        PushChanges totalChanges = null;
        PushChanges currentChanges = null;
        for (Item item : location.getItems()) {
            switch (item.getTypeTag()) {
                case DEVICE:
                    currentChanges = PushChanges.createPushChanges(actionType, (Device) item, isMeshActive);
                    break;
                case GROUP:
                    currentChanges = PushChanges.createPushChanges(actionType, (Group) item, isMeshActive);
                    break;
                case CONTROLLER:
                    currentChanges = PushChanges.createPushChanges(actionType, (Controller) item, isMeshActive);
                    break;
                case RAB:
                    currentChanges = PushChanges.createPushChanges(actionType, (Rab) item, isMeshActive);
                    break;
            }
            // With no items, totalChanges stays null and is passed as is to pushChanges and to the
            // handler.
            if (currentChanges != null) {
                if (totalChanges == null) {
                    totalChanges = currentChanges;
                } else {
                    totalChanges.updateChanges(currentChanges);
                }
            }
        }
        try {
            PushChangesResponse pushChangesResponse;
            pushChangesResponse = changesExecutor.pushChanges(totalChanges);
            // Apply the server response to the local model, then notify listeners with the
            // location as the changed entity.
            changesExecutor.updateModel(pushChangesResponse);
            changesExecutor.notifyModelUpdated(actionType, location);
        } catch (Exception e) {
            changesExecutor.restExceptionHandler(e, actionType, location, totalChanges);
        }
        AviOnLogger.i(TAG, "changes " + totalChanges);
    }

    @Background
    public void migrateScheduleLocationUpdateChange(Location location) {
        PushChanges pushChanges = null;
        try {
            boolean isMeshActive = session.getBluetoothLeService().isMeshActive();
            pushChanges = PushChanges.migrateScheduleLocationUpdateChange(location, isMeshActive);

            PushChangesResponse pushChangesResponse = changesExecutor.pushChanges(pushChanges);
            changesExecutor.updateModel(pushChangesResponse);
            changesExecutor.notifyModelUpdated(PushChanges.ChangesAction.UPDATE, location);
        } catch (Exception e) {
            changesExecutor.restExceptionHandler(e, PushChanges.ChangesAction.UPDATE, location, pushChanges);
        }
    }

    @Background(id = CANCELABLE)
    public void scheduleCreate(Schedule schedule){
        // Starts as null so that, if building the change set throws, the handler receives null
        // rather than a partial value.
        PushChanges pushChanges = null;
        try {
            boolean isMeshActive = session.getBluetoothLeService().isMeshActive();
            pushChanges = PushChanges.createScheduleChanges(schedule, isMeshActive);
            PushChangesResponse pushChangesResponse = changesExecutor.pushChanges(pushChanges);
            changesExecutor.updateModel(pushChangesResponse);
            // The notification names the schedule itself, with the CREATE action that was pushed.
            changesExecutor.notifyModelUpdated(PushChanges.ChangesAction.CREATE, schedule);
        } catch (Exception e) {
            changesExecutor.restExceptionHandler(e, PushChanges.ChangesAction.CREATE, schedule, pushChanges);
        }
    }

    @Background(id = CANCELABLE)
    public void scheduleUpdate(Schedule schedule) {
        PushChanges pushChanges = null;
        try {
            boolean isMeshActive = session.getBluetoothLeService().isMeshActive();
            pushChanges = PushChanges.updateScheduleChanges(schedule, isMeshActive);
            PushChangesResponse pushChangesResponse = changesExecutor.pushChanges(pushChanges);
            changesExecutor.updateModel(pushChangesResponse);
            changesExecutor.notifyModelUpdated(PushChanges.ChangesAction.UPDATE, schedule);
        } catch (Exception e) {
            changesExecutor.restExceptionHandler(e, PushChanges.ChangesAction.UPDATE, schedule, pushChanges);
        }
    }

    @Background(id = CANCELABLE)
    public void scheduleDelete(Schedule schedule, Location location) {
        PushChanges pushChanges = null;
        try {
            boolean isMeshActive = session.getBluetoothLeService().isMeshActive();
            // Unlike create and update, the delete push is also built from the location passed in.
            pushChanges = PushChanges.deleteScheduleChanges(schedule, location, isMeshActive);

            PushChangesResponse pushChangesResponse = changesExecutor.pushChanges(pushChanges);

            changesExecutor.updateModel(pushChangesResponse);

            changesExecutor.notifyModelUpdated(PushChanges.ChangesAction.DELETE, schedule);
        } catch (Exception e) {
            changesExecutor.restExceptionHandler(e, PushChanges.ChangesAction.DELETE, schedule, pushChanges);
        }
    }

    @Background(id = CANCELABLE)
    public void associateScheduleToItems(Schedule schedule, Set<OperableItem> selectedOperableItems, Set<OperableItem> unselectedOperableItems) {
        // Starts as an empty PushChanges, so an exception while collecting changes still hands the
        // handler a non-null object without the collected list.
        PushChanges pushChanges = new PushChanges();
        final List<PushChanges.Change> changeset = Lists.newArrayList();
        PushChangesResponse pushChangesResponse;
        try {
            final boolean isMeshActive = session.getBluetoothLeService().isMeshActive();
            final Set<OperableItem> emptySet = Sets.newHashSet();

            // Both selected and unselected items are resent so their schedule associations get refreshed
            for (OperableItem selectedItem : selectedOperableItems) {
                // Each item goes in with empty added and removed sets and paired false, so its
                // current schedule associations are resent as they stand; all changes are joined
                // into a single push.
                changeset.addAll(PushChanges.associateSchedules(selectedItem, isMeshActive, emptySet, emptySet, false, session.getCurrentLocation()).getChanges());
            }
            for (OperableItem unseletedItem : unselectedOperableItems) {
                changeset.addAll(PushChanges.associateSchedules(unseletedItem, isMeshActive, emptySet, emptySet, false, session.getCurrentLocation()).getChanges());
            }
            pushChanges.setChanges(changeset);
            pushChangesResponse = changesExecutor.pushChanges(pushChanges);

            changesExecutor.updateModel(pushChangesResponse);
            changesExecutor.notifyModelUpdated(PushChanges.ChangesAction.UPDATE, schedule);
        } catch (Exception e) {
            changesExecutor.restExceptionHandler(e, PushChanges.ChangesAction.UPDATE, schedule, pushChanges);
        }
    }

    @Background(id = CANCELABLE)
    public void associateSchedules(OperableItem operableItem, Set<OperableItem> added, Set<OperableItem> removed, boolean paired) {
        PushChanges pushChanges = null;
        try {
            boolean isMeshActive = session.getBluetoothLeService().isMeshActive();
            // The added and removed sets and the paired flag come from the caller, and the current
            // session location is passed with them.
            pushChanges = PushChanges.associateSchedules(operableItem, isMeshActive, added, removed, paired, session.getCurrentLocation());

            PushChangesResponse pushChangesResponse = changesExecutor.pushChanges(pushChanges);

            changesExecutor.updateModel(pushChangesResponse);

            changesExecutor.notifyModelUpdated(PushChanges.ChangesAction.UPDATE, operableItem);
        } catch (Exception e) {
            changesExecutor.restExceptionHandler(e, PushChanges.ChangesAction.UPDATE, operableItem, pushChanges);
        }
    }

    @Background(id = CANCELABLE)
    public void updateTTL(int newTTL) {
        PushChanges pushChanges = null;
        try {
            boolean isMeshActive = session.getBluetoothLeService().isMeshActive();
            // The TTL change is built for the current location's id, so a current location is
            // needed here.
            pushChanges = PushChanges.updateTTLChanges(newTTL, session.getCurrentLocation().getAviId(), isMeshActive);
            PushChangesResponse pushChangesResponse = changesExecutor.pushChanges(pushChanges);
            // The response is applied only when the built push has a change list; the notification
            // carries no entity.
            if (pushChanges.getChanges() != null) {
                changesExecutor.updateModel(pushChangesResponse);
                changesExecutor.notifyModelUpdated(PushChanges.ChangesAction.UPDATE, null);
            }
        } catch (Exception e) {
            changesExecutor.restExceptionHandler(e, PushChanges.ChangesAction.UPDATE, null, pushChanges);
        }
    }

    // One after another: a save's second push (a scene controller's stepsFinished) could take the push lock
    // first and queue the first one, whose slots then reached the server after a later save's clear.
    @Background(serial = "itemUpdated")
    public void itemUpdated(Item item) {
        // Items no longer in the current location are dropped with an error log instead of being
        // pushed.
        if (session.getCurrentLocation().findItem(item.getAviId()).isPresent()) {
            changesExecutor.pushItemChange(item, PushChanges.ChangesAction.UPDATE);
        } else {
            AviOnLogger.e(TAG, "itemUpdated: item was not present anymore");
        }
    }

    @Background
    public void locationUpdated(Location location) {
        // Not in the itemUpdated serial queue, so these delegates have no ordering with item
        // updates or with each other.
        changesExecutor.pushLocationChange(location, PushChanges.ChangesAction.UPDATE);
    }

    @Background
    public void itemDeleted(Item item) {
        changesExecutor.pushItemChange(item, PushChanges.ChangesAction.DELETE);
    }

    @Background
    public void itemCreated(Item item) {
        changesExecutor.pushItemChange(item, PushChanges.ChangesAction.CREATE);
    }

    @Background
    public void itemVersionUpdated(HardwareDescriptorable hardwareDescriptorable) {
        changesExecutor.pushItemVersionChange(hardwareDescriptorable);
    }

    /* Device Remote Actions */
    @Background
    public void powerOperableItem(OperableItem operableItem, boolean powerOn) {
        // Power, candlelight, dim and color are passed straight through; only sceneChangeAction
        // reads the mesh state here first.
        changesExecutor.powerOperableItem(operableItem, powerOn);
    }

    @Background
    public void candlelight(OperableItem operableItem, List<Integer> hslValues) {
        changesExecutor.candlelight(operableItem, hslValues);
    }

    @Background
    public void sceneChangeAction(OperableItem operableItem, BluetoothLeService.SceneAction sceneAction) {
        boolean isMeshActive = session.getBluetoothLeService().isMeshActive();
        changesExecutor.sceneChangeAction(operableItem, sceneAction, isMeshActive);
    }

    @Background
    public void updateFavorites(List<OperableItem> favorites) {
        PushChanges pushChanges = null;
        try {
            boolean isMeshActive = session.getBluetoothLeService().isMeshActive();
            pushChanges = PushChanges.updateFavorites(favorites, isMeshActive);
            // The push response is neither applied to the model nor followed by a notification.
            changesExecutor.pushChanges(pushChanges);
        } catch (Exception e) {
            changesExecutor.restExceptionHandler(e, PushChanges.ChangesAction.UPDATE, null, pushChanges);
        }
    }

    @Background
    public void dimOperableItem(OperableItem operableItem, int intensity) {
        changesExecutor.dimOperableItem(operableItem, intensity);
    }

    @Background
    public void colorOperableItem(OperableItem operableItem, String action, List<Integer> hslColor) {
        changesExecutor.colorOperableItem(operableItem, action, hslColor);
    }

    @Background(id = CANCELABLE)
    public void countdownCreate(OperableItem operableItem) {
        PushChanges pushChanges = null;
        try {
            boolean isMeshActive = session.getBluetoothLeService().isMeshActive();
            pushChanges = PushChanges.createCountdownChanges(operableItem, isMeshActive);

            PushChangesResponse pushChangesResponse = changesExecutor.pushChanges(pushChanges);

            // Logs the item's countdown values after the push but before updateModel applies the
            // response.
            AviOnLogger.d(TAG, "updateCountdown countdownCreate -> stimer: " + operableItem.getCountdown().getStimer() +
                    " | remaining: " + operableItem.getCountdown().getRemaining());

            changesExecutor.updateModel(pushChangesResponse);

            changesExecutor.notifyModelUpdated(PushChanges.ChangesAction.UPDATE, operableItem);
        } catch (Exception e) {
            changesExecutor.restExceptionHandler(e, PushChanges.ChangesAction.UPDATE, operableItem, pushChanges);
        }
    }

    @Background(id = CANCELABLE)
    public void countdownDelete(OperableItem operableItem) {
        PushChanges pushChanges = null;
        try {
            boolean isMeshActive = session.getBluetoothLeService().isMeshActive();
            pushChanges = PushChanges.deleteCountdownChanges(operableItem, isMeshActive);

            PushChangesResponse pushChangesResponse = changesExecutor.pushChanges(pushChanges);

            changesExecutor.updateModel(pushChangesResponse);

            changesExecutor.notifyModelUpdated(PushChanges.ChangesAction.UPDATE, operableItem);
        } catch (Exception e) {
            changesExecutor.restExceptionHandler(e, PushChanges.ChangesAction.UPDATE, operableItem, pushChanges);
        }
    }

    @Background(id = CANCELABLE)
    public void notificationCreate(AviOnLocalNotification notification){
        PushChanges pushChanges = null;
        try {
            boolean isMeshActive = session.getBluetoothLeService().isMeshActive();
            pushChanges = PushChanges.createLocalNotificationChanges(notification, isMeshActive);
            PushChangesResponse pushChangesResponse = changesExecutor.pushChanges(pushChanges);

            changesExecutor.updateModel(pushChangesResponse);
            // Listeners get the notification's id rather than the notification; for errors an
            // anonymous Entity wraps that id, because the handler takes an Entity.
            changesExecutor.notifyModelUpdated(PushChanges.ChangesAction.CREATE, notification.getAviId());
        } catch (Exception e) {
            changesExecutor.restExceptionHandler(e, PushChanges.ChangesAction.CREATE, new Entity(notification.getAviId()) {
            }, pushChanges);
        }
    }

    @Background(id = CANCELABLE)
    public void notificationUpdate(AviOnLocalNotification notification) {
        PushChanges pushChanges = null;
        try {
            boolean isMeshActive = session.getBluetoothLeService().isMeshActive();
            pushChanges = PushChanges.updateLocalNotificationChanges(notification, isMeshActive);
            PushChangesResponse pushChangesResponse = changesExecutor.pushChanges(pushChanges);

            changesExecutor.updateModel(pushChangesResponse);
            changesExecutor.notifyModelUpdated(PushChanges.ChangesAction.UPDATE, notification.getAviId());
        } catch (Exception e) {
            changesExecutor.restExceptionHandler(e, PushChanges.ChangesAction.UPDATE, new Entity(notification.getAviId()) {
            }, pushChanges);
        }
    }

    @Background(id = CANCELABLE)
    public void notificationDelete(AviOnLocalNotification notification) {
        PushChanges pushChanges = null;
        try {
            boolean isMeshActive = session.getBluetoothLeService().isMeshActive();
            pushChanges = PushChanges.deleteLocalNotificationChanges(notification, isMeshActive);
            PushChangesResponse pushChangesResponse = changesExecutor.pushChanges(pushChanges);

            changesExecutor.updateModel(pushChangesResponse);
            changesExecutor.notifyModelUpdated(PushChanges.ChangesAction.DELETE, notification.getAviId());
        } catch (Exception e) {
            changesExecutor.restExceptionHandler(e, PushChanges.ChangesAction.DELETE, new Entity(notification.getAviId()) {
            }, pushChanges);
        }
    }

    @Background(id = CANCELABLE)
    public void sendLogData() {
        // Log upload needs an authenticated session, logging enabled in the user's credentials and
        // permission for remote logging.
        if (session.isAuthenticated() && getCurrentUser().getCredentials().isLoggingActive() &&
                permissionsManager.isRemoteLoggingAvailable()) {
            FileLoggerExecutor_.getInstance_(this).uploadData();
        }
    }

    @Background(id = CANCELABLE)
    public void sendRadarData() {
        if (session.isAuthenticated()) {
            // Radar data needs only an authenticated session.
            TrackEventExecutor_.getInstance_(this).uploadData();
        }
    }

    public ControllerConfiguration.Type getControllerConfigurationType(int code, int subtype) {
        return changesExecutor.getControllerConfigurationType(code, subtype);
    }

    private class ChangesTimerTask extends TimerTask {
        public void run() {
            updateChanges();
            sendRadarData();
            sendLogData();
        }
    }

    private BroadcastReceiver userSavedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregisters itself on the first broadcast, so each registration in
            // getProductsAndChangesFromServer leads to exactly one SESSION_UPDATED.
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(userSavedReceiver);
            sessionUpdated();
        }
    };

}
