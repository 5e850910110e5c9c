/*
 * Keeps one app-wide AppDataCollector, built on the first getInstance_ call from the application
 * context and reused afterwards, and wires a data manager and an event tracker into it.
 */
package com.alvafen.app.rating;

import android.content.Context;

import com.alvafen.radar.TrackEventExecutor_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AppDataCollector_
    extends AppDataCollector
{

    private Context context_;
    private Object rootFragment_;

    private AppDataCollector_(Context context) {
        context_ = context;
    }

    private AppDataCollector_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static AppDataCollector_ getInstance_(Context context) {
        if (instance_ == null) {
            // The active view-change notifier is cleared while the instance is built and restored
            // afterwards, so init_ runs with none set.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new AppDataCollector_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static AppDataCollector_ instance_;

    private void init_() {
        // rootFragment_ is null here, since the single instance comes from the one-argument
        // constructor.
        appDataManager = AppDataManager_.getInstance_(context_, rootFragment_);
        trackEventExecutor = TrackEventExecutor_.getInstance_(context_);
    }

}
