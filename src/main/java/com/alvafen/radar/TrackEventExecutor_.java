/*
 * Singleton subclass that fills in TrackEventExecutor's dependencies and turns each background
 * method into a task under the shared "radar-track-event-executor" serial key. getInstance_ builds
 * the single instance on first call with the application context, sets session, radarManager,
 * context and radarRestClient, then registers the lifecycle receiver. Each override only queues a
 * task that later calls the superclass body, so callers return at once and the work runs in
 * submission order. An exception thrown inside a task is handed to the thread's default uncaught
 * exception handler.
 */
package com.alvafen.radar;

import android.content.Context;

import com.alvafen.app.AviOnSession_;
import com.alvafen.rest.RadarAPI_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TrackEventExecutor_ extends TrackEventExecutor {

    /**
     * Created by the first getInstance_ call and returned by every later call.
     */
    private static TrackEventExecutor_ instance_;
    private Context context_;
    private Object rootFragment_;

    private TrackEventExecutor_(Context context) {
        context_ = context;
    }

    private TrackEventExecutor_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static TrackEventExecutor_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current OnViewChangedNotifier is swapped for null while the instance is built
            // and put back afterwards, so the caller's notifier is left as it was.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is kept instead of the caller's, so the long-lived singleton
            // holds no activity or service.
            instance_ = new TrackEventExecutor_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        session = AviOnSession_.getInstance_(context_);
        radarManager = RadarManager_.getInstance_(context_, rootFragment_);
        context = context_;
        radarRestClient = new RadarAPI_(context);
        // Runs last, after every field is set, because the receiver's callbacks use radarManager.
        registerReceiver();
    }

    @Override
    protected void restoreEvents() {
        // Empty id, no delay, and the serial key shared by all five overrides, so restore, store,
        // track and upload never overlap.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "radar-track-event-executor") {
            @Override
            public void execute() {
                try {
                    TrackEventExecutor_.super.restoreEvents();
                } catch (Throwable e) {
                    // The error goes to the default handler, so a failure in background work is
                    // reported.
                    Thread.getDefaultUncaughtExceptionHandler()
                            .uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void storeEvents() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "radar-track-event-executor") {
            @Override
            public void execute() {
                try {
                    TrackEventExecutor_.super.storeEvents();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler()
                            .uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void trackEvent(final RadarEvent radarEvent) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "radar-track-event-executor") {
            @Override
            public void execute() {
                try {
                    TrackEventExecutor_.super.trackEvent(radarEvent);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler()
                            .uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void trackEventAndResetBridgeInfo(final RadarEvent radarEvent) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "radar-track-event-executor") {
            @Override
            public void execute() {
                try {
                    TrackEventExecutor_.super.trackEventAndResetBridgeInfo(radarEvent);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler()
                            .uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void uploadData() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "radar-track-event-executor") {
            @Override
            public void execute() {
                try {
                    TrackEventExecutor_.super.uploadData();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler()
                            .uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
