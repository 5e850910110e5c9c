/*
 * Creates the single AviOnUncaughtHandler instance on first request and injects its AppDataManager
 * and AppDataCollector from their own factories. Once it is built, the null checks in
 * uncaughtException pass as long as those factories return non-null beans.
 */
package com.alvafen.app;

import android.content.Context;

import com.alvafen.app.rating.AppDataCollector_;
import com.alvafen.app.rating.AppDataManager_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AviOnUncaughtHandler_ extends AviOnUncaughtHandler {

    private static AviOnUncaughtHandler_ instance_;
    private Context context_;
    private Object rootFragment_;

    private AviOnUncaughtHandler_(Context context) {
        context_ = context;
    }

    private AviOnUncaughtHandler_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static AviOnUncaughtHandler_ getInstance_(Context context) {
        if (instance_ == null) {
            // The active view notifier is cleared during construction and restored afterwards, so
            // building the beans cannot attach them to it.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is kept so the singleton outlives any single Activity.
            instance_ = new AviOnUncaughtHandler_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // rootFragment_ is null on this path, since getInstance_ only calls the one-argument
        // constructor.
        appDataManager = AppDataManager_.getInstance_(context_, rootFragment_);
        appDataCollector = AppDataCollector_.getInstance_(context_);
    }

}
