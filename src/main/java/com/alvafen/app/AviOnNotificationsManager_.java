/*
 * Generated singleton subclass that wires the manager's dependencies and moves two of its methods
 * onto a background executor. getInstance_ creates the one instance lazily from the application
 * context, runs init_ to inject the context and REST client, and returns that instance on later
 * calls. The overridden methods queue a task that calls the superclass version and pass any
 * throwable to the process's default handler.
 */
package com.alvafen.app;

import android.content.Context;

import com.alvafen.rest.RestAPI_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AviOnNotificationsManager_
    extends AviOnNotificationsManager {


    private Context context_;

    private Object rootFragment_;

    private static AviOnNotificationsManager_ instance_;

    private AviOnNotificationsManager_(Context context) {
        context_ = context;
    }

    private AviOnNotificationsManager_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static AviOnNotificationsManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view notifier is cleared while the bean is built and restored
            // afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is used so the shared instance does not keep an Activity
            // alive.
            instance_ = new AviOnNotificationsManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // Must run before any method is used, since the superclass reads these fields.
        context = context_;
        myRestClient = new RestAPI_(context);
    }

    @Override
    public void registerPushNotificationsToken() {
        // The caller returns at once; the real registration runs later on an executor thread with
        // no delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    AviOnNotificationsManager_.super.registerPushNotificationsToken();
                } catch (Throwable e) {
                    // Forwarding to the default handler surfaces errors from the pool thread,
                    // which by default ends the process.
                    Thread.UncaughtExceptionHandler _processExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
                    _processExceptionHandler.uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void sendPushNotificationToken(final FCMToken fcmToken) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    AviOnNotificationsManager_.super.sendPushNotificationToken(fcmToken);
                } catch (Throwable e) {
                    Thread.UncaughtExceptionHandler _processExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
                    _processExceptionHandler.uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
