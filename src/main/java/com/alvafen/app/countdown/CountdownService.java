/*
 * Runs one countdown timer per ItemLocator and reports each second to the UI through local
 * broadcasts that carry the remaining millis and the item identifier. startNewCountdown enters the
 * foreground with an active-countdown notification, stores the timer in timersMap and starts it.
 * When a timer ends, finishCountdown broadcasts zero, cancels the timer and queues the locator in
 * countdownsToDelete; for an authenticated user it also sends a notification, switches the item
 * and saves. checkCountdownForeground drains that queue into the items' active flags and leaves
 * the foreground once no item in the current location has an active countdown. Clients reach the
 * instance through LocalBinder or through the application, where onStartCommand registers it.
 */
package com.alvafen.app.countdown;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnNotificationsManager;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.device.DashboardActivity_;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.User;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;

@EService
public class CountdownService
    extends Service
{

    /**
     * Action for every countdown broadcast; receivers read COUNTDOWN_EXTRA_MILLIS and
     * COUNTDOWN_EXTRA_NAME, and a millis value of 0 marks the finish.
     */
    public static final String BROADCAST_ACTION_COUNTDOWN = "com.alvafen.app.countdown_br";
    public final static String COUNTDOWN_EXTRA_MILLIS = "com.alvafen.app.countdown_extra_millis";
    public final static String COUNTDOWN_EXTRA_NAME = "com.alvafen.app.countdown_extra_name";
    private static final String TAG = CountdownService.class.getSimpleName();
    /**
     * Serves as the tick interval and as the seconds-to-millis factor, e.g.
     * startNewCountdown(item, 90) times 90000 ms with a tick about every 1000 ms.
     */
    private static final int ONE_SEC_IN_MILLIS = 1000;
    @Bean
    protected AviOnSession session;
    @Bean
    protected AviOnNotificationsManager aviOnNotificationsManager;
    /**
     * Keyed by locator, so ItemLocator needs consistent equals and hashCode; finished or stopped
     * timers stay here, cancelled, until a new countdown for the same locator replaces them.
     */
    protected Map<ItemLocator, CountDownTimerImproved> timersMap;
    /**
     * Filled by finishCountdown and drained by checkCountdownsForDeletion, which clears each
     * listed item's active flag.
     */
    protected List<ItemLocator> countdownsToDelete;
    IBinder mBinder = new LocalBinder();

    /**
     * Check if other active countdowns are present, if not leave the foreground state
     */
    public void checkCountdownForeground() {
        // Does nothing while no user is authenticated; otherwise the queue is drained first so
        // finished items already read as inactive, and a missing user or location counts as no
        // active countdowns, which also leaves the foreground.
        if (User.isAuthenticated()) {
            checkCountdownsForDeletion();
            boolean activeCountdowns = false;
            User user = User.getInstance();
            if (user != null) {
                if (session.isCurrentLocationAvailable()) {
                    for (OperableItem op : session.getCurrentLocation().getOperableItems()) {

                        if (op.isActiveCountdown()) {
                            activeCountdowns = true;
                        }
                    }
                }
            }
            if (!activeCountdowns) {
                stopForeground(true);
            }
        }
    }

    private void checkCountdownsForDeletion() {
        // Each locator is looked up in the current location; the session is saved only when at
        // least one locator was processed.
        for (ItemLocator locator : countdownsToDelete) {
            OperableItem item = session.getCurrentLocation().findOperableItem(locator);
            item.setActiveCountdown(false);
        }
        if (!countdownsToDelete.isEmpty()) {
            Log.d(TAG, "clearing countdownsToDelete");
            countdownsToDelete.clear();
            session.save();
        }
    }

    /**
     * Steps run in order, and an exception at any step is logged and skips the rest, so the zero
     * broadcast may already be sent when a later step fails.
     */
    public void finishCountdown(OperableItem item) {
        try {
            // startNewCountdown puts the timer in the map before starting it, so a countdown that
            // ends at once finds its timer here too.
            CountDownTimerImproved timer = timersMap.get(item.getLocator());
            // Send intent to UI with the remaining seconds
            Intent finishIntent = new Intent(BROADCAST_ACTION_COUNTDOWN);
            // Cast to long so the finish extra has the same type as the millisUntilFinished extra
            // sent on each tick.
            finishIntent.putExtra(COUNTDOWN_EXTRA_MILLIS, (long) 0);
            finishIntent.putExtra(COUNTDOWN_EXTRA_NAME, item.getIdentifier());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(finishIntent);
            Log.i(TAG, "Timer finished");
            timer.cancel();
            countdownsToDelete.add(item.getLocator());
            if (User.isAuthenticated()) {

                Intent notificationIntent = DashboardActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_SINGLE_TOP).get();
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for the
                // dashboard and refreshes its extras; FLAG_IMMUTABLE keeps other apps from
                // changing it.
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // For FLASH the text is the item name, a space, R.string.just, a space and the
                // action's toString; any other action uses R.string.is in place of R.string.just.
                String countdownActionString = item.getCountdownAction().equals(BluetoothLeService.CountdownAction.FLASH) ? " " + getString(R.string.just) + " " + item.getCountdownAction().toString() : " " +
                    getString(R.string.is) + " " + item.getCountdownAction().toString();
                aviOnNotificationsManager.sendLocalNotification(AviOnNotificationsManager.NotificationType.COUNTDOWN_FINISHED,
                    item.getName() + countdownActionString, getString(R.string.countdown_finished));
                item.setActiveCountdown(false);
                // OFF switches the item off and ON switches it on; any other action, such as
                // FLASH, only produces the notification.
                if (BluetoothLeService.CountdownAction.OFF.equals(item.getCountdownAction())) {
                    item.off();
                } else if (BluetoothLeService.CountdownAction.ON.equals(item.getCountdownAction())) {
                    item.on();
                }
                session.save();
                // Runs after save, and also drains countdownsToDelete, which now holds this item's
                // locator.
                checkCountdownForeground();
            }
        } catch (Exception ex) {
            Log.e(TAG, "Countdown finish failed", ex);
        }
    }

    public List<ItemLocator> getCountdownsToDelete() {
        return countdownsToDelete;
    }

    /**
     * Returns -1 when no timer exists for the item, because the null timer throws and the catch
     * maps the failure.
     */
    public long getRemainingMillis(OperableItem item) {
        try {
            CountDownTimerImproved timer = timersMap.get(item.getLocator());
            return timer.getMillisLeft();
        } catch (Exception e) {
            return -1;
        }
    }

    public long getTotalMillis(OperableItem item) {
        try {
            CountDownTimerImproved timer = timersMap.get(item.getLocator());
            return timer.getTotalMillis();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * This check and isTimerPaused both return false when no timer is stored for the item.
     */
    public boolean isTimerActive(OperableItem item) {
        try {
            CountDownTimerImproved timer = timersMap.get(item.getLocator());
            return timer.isActive();
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean isTimerPaused(OperableItem item) {
        try {
            CountDownTimerImproved timer = timersMap.get(item.getLocator());
            return timer.isPaused();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Running means active and not paused; without a timer the lookup throws and the result stays
     * false.
     */
    public boolean isTimerRunning(OperableItem item) {
        boolean running = false;
        try {
            ItemLocator locator = item.getLocator();
            if (timersMap.get(locator).isActive() && !timersMap.get(locator).isPaused()) {
                running = true;
            }
        } catch (Exception ex) {
        }
        return running;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (timersMap == null) {
            timersMap = Maps.newHashMap();
        }
        if (countdownsToDelete == null) {
            countdownsToDelete = Lists.newArrayList();
        }

        Log.i(TAG, "Starting timer service...");
        // timersMap is new here and holds no timers, so every item of the current location has its
        // active flag cleared and saved, and no flag points at a countdown this instance does not
        // run.
        if (session.isAuthenticated() && session.isCurrentLocationAvailable() && User.getInstance() != null && session.getCurrentLocation().getDevices() != null) {
            for (OperableItem op : session.getCurrentLocation().getOperableItems()) {
                op.setActiveCountdown(false);
            }
            session.save();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Registered on each start command so the application can hand this instance to other
        // code.
        AviOnApplication.getInstance().setCountdownService(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
        restartServiceIntent.setPackage(getPackageName());
        super.onTaskRemoved(intent);
    }

    /**
     * pauseTimer and resumeTimer do nothing when the item has no timer.
     */
    public void pauseTimer(OperableItem item) {
        try {
            CountDownTimerImproved timer = timersMap.get(item.getLocator());
            timer.pause();
        } catch (Exception ex) {
        }
    }

    public void resumeTimer(OperableItem item) {
        try {
            CountDownTimerImproved timer = timersMap.get(item.getLocator());
            timer.resume();
        } catch (Exception ex) {
        }
    }

    /**
     * Each call enters the foreground with the COUNTDOWN_ACTIVE notification before the timer
     * starts, whatever other countdowns are running.
     */
    public void startNewCountdown(final OperableItem operableItem, long seconds) {
        final CountDownTimerImproved timer = new CountDownTimerImproved(seconds * ONE_SEC_IN_MILLIS, ONE_SEC_IN_MILLIS) {
            @Override
            public void onFinish() {
                finishCountdown(operableItem);
            }

            @Override
            public void onTick(long millisUntilFinished) {

                // Send intent to UI with the remaining seconds
                Intent tickIntent = new Intent(BROADCAST_ACTION_COUNTDOWN);
                tickIntent.putExtra(COUNTDOWN_EXTRA_MILLIS, millisUntilFinished);
                tickIntent.putExtra(COUNTDOWN_EXTRA_NAME, operableItem.getIdentifier());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(tickIntent);
                // Integer division shows whole seconds, e.g. 4500 ms logs as 4 (4500).
                Log.i(TAG, operableItem.getName() + " seconds remaining: " + millisUntilFinished / ONE_SEC_IN_MILLIS + " (" + millisUntilFinished + ")");

            }

        };
        timer.setItemLocator(operableItem.getLocator());

        // Show notification
        startForeground(
            aviOnNotificationsManager.getNotificationId(AviOnNotificationsManager.NotificationType.COUNTDOWN_ACTIVE),
            aviOnNotificationsManager.buildNotification(AviOnNotificationsManager.NotificationType.COUNTDOWN_ACTIVE, getString(R.string.countdown_active), ""));

        // Put happens before start, so a countdown of no time finishes with its timer in the map
        // and leaves the foreground. An earlier timer for the same locator is cancelled.
        CountDownTimerImproved replaced = timersMap.put(operableItem.getLocator(), timer);
        if (replaced != null) {
            replaced.cancel();
        }
        timer.start();
    }

    /**
     * Cancels every timer and leaves the foreground, but keeps the timers in the map and leaves
     * item flags and countdownsToDelete as they are.
     */
    public void stop() {
        try {
            for (CountDownTimerImproved timer : timersMap.values()) {
                timer.cancel();
            }
            stopForeground(true);
        } catch (Exception ex) {
        }
    }

    /**
     * The cancel comes before the foreground check; with no timer the call throws and the
     * foreground check is skipped.
     */
    public void stopTimer(OperableItem item) {
        try {
            CountDownTimerImproved timer = timersMap.get(item.getLocator());
            timer.cancel();
            checkCountdownForeground();
        } catch (Exception ex) {
        }
    }

    /**
     * In-process clients cast the IBinder from onBind to this class and call
     * getCountdownServiceInstance to reach the service directly.
     */
    public class LocalBinder
        extends Binder
    {

        public CountdownService getCountdownServiceInstance() {
            return CountdownService.this;
        }

    }

}
