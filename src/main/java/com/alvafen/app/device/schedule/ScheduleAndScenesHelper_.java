/*
 * Injects collaborators into the schedule and scenes helper and moves its three dialog methods
 * onto the main thread. init_ fetches the application, session, notifications center and sun
 * configuration helper for the stored context and also sets the base class's context field. rebind
 * repeats this for a new context. Each dialog method posts the base implementation to the UI
 * thread executor, so it can be called from the background tasks that use this helper.
 */
package com.alvafen.app.device.schedule;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnNotificationsCenter_;
import com.alvafen.app.AviOnSession_;

import org.androidannotations.api.UiThreadExecutor;

public final class ScheduleAndScenesHelper_
    extends ScheduleAndScenesHelper
{

    private Context context_;
    /**
     * Null unless the two-argument factory is used; it is passed on to the sun configuration
     * helper.
     */
    private Object rootFragment_;

    private ScheduleAndScenesHelper_(Context context) {
        context_ = context;
        init_();
    }

    public static ScheduleAndScenesHelper_ getInstance_(Context context) {
        return new ScheduleAndScenesHelper_(context);
    }

    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        aviOnNotificationsCenter = AviOnNotificationsCenter_.getInstance_(context_);
        // The sun helper gets the same context and root fragment, so both helpers refer to the
        // same screen.
        sunConfigurationHelper = SunConfigurationHelper_.getInstance_(context_, rootFragment_);
        // The base class reads this context field, so after rebind it points at the new context as
        // well.
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void showGpsOnDialog() {
        // Dialogs must be shown on the main thread; this posts the call there with zero delay and
        // returns at once, so the dialog appears later than the call.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScheduleAndScenesHelper_.super.showGpsOnDialog();
            }

        }, 0L);
    }

    @Override
    public void showLocationPermissionDialog() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScheduleAndScenesHelper_.super.showLocationPermissionDialog();
            }

        }, 0L);
    }

    @Override
    public void showSunDialog() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScheduleAndScenesHelper_.super.showSunDialog();
            }

        }, 0L);
    }

    public static ScheduleAndScenesHelper_ getInstance_(Context context, Object rootFragment) {
        return new ScheduleAndScenesHelper_(context, rootFragment);
    }

    private ScheduleAndScenesHelper_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

}
