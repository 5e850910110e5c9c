/*
 * Buffers radar events in memory and uploads them to the radar REST service as one batch, keeping
 * a copy in RadarManager so that events outlive the process. trackEvent merges any saved events
 * into an empty buffer, appends the new event and writes the whole list back. uploadData posts the
 * list, applies any returned credentials to the current user, and clears both the buffer and the
 * saved copy on success. A local broadcast about app status moves the buffer into storage when the
 * app goes to the background and reloads it otherwise. All background methods share one serial
 * key, so they run one at a time in the order they were submitted.
 */
package com.alvafen.radar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alvafen.app.AviOnLifecycleHandler;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.User;
import com.alvafen.net.RemoteExecutor;
import com.alvafen.persistence.UserManager;
import com.alvafen.rest.CreateSessionResponse;
import com.alvafen.rest.CreateTrackEventResponse;
import com.alvafen.rest.RadarAPI;
import com.alvafen.util.StringUtils;
import com.google.common.collect.EvictingQueue;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;
import java.util.Queue;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.rest.spring.annotations.RestService;
import org.springframework.web.client.RestTemplate;

@EBean(scope = EBean.Scope.Singleton)
public class TrackEventExecutor extends RemoteExecutor {

    /**
     * Bound on the buffer: once 50 events are held, adding a 51st drops the oldest.
     */
    private static final Integer MAX_CAPACITY = 50;
    private static String TAG = TrackEventExecutor.class.getSimpleName();
    @Bean
    protected RadarManager radarManager;
    @RestService
    protected RadarAPI radarRestClient;
    /**
     * Exposed through getConnectionInfo; trackEventAndResetBridgeInfo resets it before it tracks
     * an event.
     */
    private ConnectionInfo connectionInfo = new ConnectionInfo();
    /**
     * Pending events in arrival order; EvictingQueue removes from the head when full, so the
     * newest 50 are kept.
     */
    private Queue<RadarData> queue = EvictingQueue.create(MAX_CAPACITY);
    /**
     * Reads the app status from the broadcast extra: BACKGROUND stores the buffer, and any other
     * value, including a missing extra (null), restores it.
     */
    private final BroadcastReceiver statusChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            AviOnLifecycleHandler.AppStatus status =
                    (AviOnLifecycleHandler.AppStatus) intent.getSerializableExtra(AviOnLifecycleHandler.STATUS_EXTRA);
            if (AviOnLifecycleHandler.AppStatus.BACKGROUND.equals(status)) {
                AviOnLogger.i(TAG, "Storing events before going to background");
                storeEvents();
            } else {
                AviOnLogger.i(TAG, "Restoring events when returning to foreground");
                restoreEvents();
            }

        }
    };

    @Override
    public void destroy() {
        // Unregisters the receiver added in registerReceiver, so the singleton stops reacting to
        // lifecycle broadcasts.
        super.destroy();
        LocalBroadcastManager.getInstance(context)
                .unregisterReceiver(statusChangedReceiver);
    }

    public ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    @Override
    protected RestTemplate getRestTemplate() {
        // Uploads go through the REST client's own RestTemplate, so whatever that client
        // configures also applies here.
        return radarRestClient.getRestTemplate();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Copies the queue into a new list in queue order, so the caller keeps its list after the
     * queue is cleared.
     */
    private List<RadarData> getEvents() {
        return Lists.newArrayList(queue.iterator());
    }

    /**
     * Runs once after injection, so the receiver listens for as long as the singleton exists;
     * destroy undoes it.
     */
    @AfterInject
    protected void registerReceiver() {
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(statusChangedReceiver, new IntentFilter(AviOnLifecycleHandler.STATUS_CHANGED));
    }

    /**
     * Saved events replace the queued events, which trackEvent has already saved.
     */
    @Background(serial = "radar-track-event-executor")
    protected void restoreEvents() {
        // The buffer is replaced only when storage holds events; an empty store leaves the current
        // buffer as it is.
        if (!radarManager.getEvents()
                .isEmpty()) {
            queue.clear();
            // If more than 50 events were saved, only the last 50 remain, because earlier ones are
            // evicted as they are added.
            queue.addAll(radarManager.getEvents()
                    .getEventsList());
            AviOnLogger.i(TAG, queue.size() + " events were restored and are now pending to upload");
        }
    }

    @Background(serial = "radar-track-event-executor")
    protected void storeEvents() {
        // Nothing is written for an empty buffer, so a previously saved list is never overwritten
        // with an empty one.
        if (!queue.isEmpty()) {
            Events events = new Events();
            events.setEventsList(getEvents());
            radarManager.saveEvents(events);
            AviOnLogger.i(TAG, queue.size() + " events saved offline");
            // After this the events exist only in storage until restoreEvents or trackEvent loads
            // them back.
            queue.clear();
        }
    }

    @Background(serial = "radar-track-event-executor")
    public void trackEvent(RadarEvent event) {
        AviOnLogger.d(TAG, "Track event " + event);

        RadarData data = new RadarData(event);
        // When the buffer is empty but storage holds events, for example after storeEvents, the
        // saved events are loaded first so that the new event is appended to them and does not
        // replace them. Example: 3 saved events and an empty queue give 3 queued events, then 4
        // after the add, and all 4 are written back.
        if (queue.isEmpty() && !radarManager.getEvents()
                .isEmpty()) {
            queue.addAll(radarManager.getEvents()
                    .getEventsList());
        }
        queue.add(data);

        // Saves the whole buffer after every event, which is why restoreEvents can simply replace
        // the queue with the stored list.
        radarManager.update(getEvents());
    }

    @Background(serial = "radar-track-event-executor")
    public void trackEventAndResetBridgeInfo(RadarEvent event) {
        connectionInfo.reset();
        // On the subclass instance this call goes to the overriding trackEvent, which queues a
        // separate task under the same serial key, so the event is tracked after this task
        // finishes.
        trackEvent(event);
    }

    @Background(serial = "radar-track-event-executor")
    public void uploadData() {
        // Returns at once while an earlier upload still holds the lock kept by RemoteExecutor.
        if (isLocked()) {
            return;
        }

        // Nothing is sent for an unauthenticated user; the events stay buffered for a later call.
        if (User.isAuthenticated()) {
            // This Gson only formats the payload for debug logs.
            Gson gson = new GsonBuilder().disableHtmlEscaping()
                    .create();
            try {
                if (!queue.isEmpty()) {
                    AviOnLogger.d(TAG, "Uploading radar data to server");
                    // The lock is taken only when there is something to send, and the finally
                    // block releases it through unlockIfNeeded on success and on failure.
                    lock();
                    String androidId = Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    AviOnLogger.d(TAG, "ANDROID ID: " + androidId);
                    CreateTrackEventResponse response =
                            radarRestClient.trackEvent(androidId, getEvents());
                    // The server may send fresh credentials with the response; they are applied to
                    // the session user, who is made current and saved.
                    if (response.getCredentials() != null) {
                        CreateSessionResponse.Credentials credentials = response.getCredentials();
                        User user = session.getUser();
                        user.updateCredentials(credentials, null);
                        User.setCurrentUser(user);
                        UserManager.saveCurrentUser();
                    }

                    if (queue.size() == 1) {
                        AviOnLogger.d(TAG,
                                "Event tracked: " + queue.peek()
                                        .getEvent() + " - "
                                        + queue.peek()
                                        .getData()
                                        .toString());
                    } else {
                        AviOnLogger.d(TAG, queue.size() + " events tracked");
                    }
                    AviOnLogger.d(TAG, gson.toJson(getEvents()));
                    // The buffer and the stored copy are cleared only after the request returns
                    // without throwing; after any exception both keep the events, so the next
                    // uploadData sends them again.
                    queue.clear();
                    radarManager.reset();
                } else {
                    AviOnLogger.d(TAG, "No need to upload radar data to server");
                }
            } catch (Exception e) {
                // The message is logged only when it is neither null nor empty.
                if (!StringUtils.isNullOrEmpty(e.getMessage())) {
                    Log.e(TAG, e.getMessage());
                }
                if (queue.size() == 1) {
                    AviOnLogger.d(TAG,
                            "Error tracking event: " + queue.peek()
                                    .getEvent() + " - "
                                    + queue.peek()
                                    .getData()
                                    .toString());
                } else {
                    AviOnLogger.d(TAG, "Error tracking " + queue.size() + " events: ");
                }
                AviOnLogger.d(TAG, gson.toJson(getEvents()));
            } finally {
                unlockIfNeeded();
            }
        }
    }
}
