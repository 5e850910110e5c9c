/*
 * Subclass of LocationsManager that supplies one process-wide instance bound to the application
 * context. It also moves the no-argument save() onto AndroidAnnotations' BackgroundExecutor.
 * Callers get the object through getInstance_, and each save() returns at once while the parent's
 * save runs later on an executor thread.
 */
package com.alvafen.persistence;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LocationsManager_
    extends LocationsManager
{

    private Context context_;
    private Object rootFragment_;
    private static LocationsManager_ instance_;

    private LocationsManager_(Context context) {
        context_ = context;
    }

    private LocationsManager_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static LocationsManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is cleared while the instance is built and put back
            // afterwards, so building this bean does not register with whatever notifier the
            // caller had active.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is stored so the long-lived singleton does not hold on to an
            // Activity.
            instance_ = new LocationsManager_(context.getApplicationContext());
            instance_ .init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {

    }

    public void save() {
        // A delay of 0L queues the parent save to run as soon as an executor thread is free.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    LocationsManager_.super.save();
                } catch (Throwable e) {
                    // A failure in the parent save goes to the default uncaught-exception handler
                    // instead of being lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }


        });
    }

}
