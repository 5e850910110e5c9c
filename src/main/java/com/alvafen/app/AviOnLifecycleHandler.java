/*
 * Tracks foreground and background from activity resume and pause, screen on and off broadcasts,
 * and the UI-hidden trim-memory signal. Each change records the previous and current status, calls
 * AviOnApplication.statusUpdated synchronously, and then sends a local STATUS_CHANGED broadcast
 * with both statuses as extras. Status is pushed even when it does not change, for example on
 * every activity resume.
 */
package com.alvafen.app;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alvafen.app.logger.AviOnLogger;

public class AviOnLifecycleHandler implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2
{

    public enum AppStatus {
        FOREGROUND,
        BACKGROUND
    }


    private static final String TAG = AviOnLifecycleHandler.class.getSimpleName();

    /**
     * Action and extra keys for the local broadcast; the extras carry AppStatus values.
     */
    public static String STATUS_CHANGED = TAG + "STATUS_CHANGED";
    public static String STATUS_EXTRA = TAG + "STATUS_EXTRA";
    public static String PREVIOUS_STATUS_EXTRA = TAG + "PREVIOUS_STATUS_EXTRA";

    /**
     * Starts true so that a screen-on before any activity has resumed does not mark the app as
     * foreground.
     */
    private boolean paused = true; // Just for initial state

    private AppStatus previousStatus = AppStatus.FOREGROUND;
    private AppStatus currentStatus = AppStatus.BACKGROUND;

    private void notifyChangeStatus() {
        Intent intent = new Intent(STATUS_CHANGED);
        intent.putExtra(STATUS_EXTRA, currentStatus);
        intent.putExtra(PREVIOUS_STATUS_EXTRA, previousStatus);

        // Local broadcasts stay inside this process.
        LocalBroadcastManager.getInstance(AviOnApplication.getInstance()).sendBroadcast(intent);
    }

    /**
     * statusUpdated runs before the broadcast and reads isInBackground from this handler, so both
     * fields must be updated first.
     */
    private void updateStatus(AppStatus newStatus) {
        previousStatus = currentStatus;
        currentStatus = newStatus;

        AviOnApplication.getInstance().statusUpdated();

        notifyChangeStatus();
    }

    public boolean isInBackground() {
        return AppStatus.BACKGROUND.equals(currentStatus);
    }

    public boolean isInForeground() {
        return AppStatus.FOREGROUND.equals(currentStatus);
    }

    public void notifyScreenOff() {
        updateStatus(AppStatus.BACKGROUND);
        AviOnLogger.i(TAG, "BACKGROUND from notifyScreenOff");
    }

    public void notifyScreenOn() {
        // paused is false only when a resume was the last activity event, so screen-on restores
        // FOREGROUND only if an activity stayed resumed through screen-off.
        if (!paused) {
            updateStatus(AppStatus.FOREGROUND);
            AviOnLogger.i(TAG, "FOREGROUND from notifyScreenOn");
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        AviOnLogger.d(TAG, "onActivityPaused");
        paused = true;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Each resume triggers a full status update, even when the app is already in foreground.
        updateStatus(AppStatus.FOREGROUND);
        AviOnLogger.i(TAG, "FOREGROUND from onActivityResumed");
        paused = false;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        AviOnLogger.d(TAG, "onActivityStarted");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        AviOnLogger.d(TAG, "onActivityStopped");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onTrimMemory(int level) {
        // TRIM_MEMORY_UI_HIDDEN arrives once all of the app's UI is hidden; other trim levels do
        // not change the status.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            // We are in the background
            updateStatus(AppStatus.BACKGROUND);
            AviOnLogger.i(TAG, "BACKGROUND from onTrimMemory");
        }
    }


}
