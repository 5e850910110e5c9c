/*
 * Keeps one app-wide AppDataSerializer, built lazily from the application context on the first
 * getInstance_ call and returned unchanged on later calls.
 */
package com.alvafen.app.rating;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AppDataSerializer_
    extends AppDataSerializer
{

    private Context context_;
    private Object rootFragment_;

    private AppDataSerializer_(Context context) {
        context_ = context;
    }

    private AppDataSerializer_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static AppDataSerializer_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view-change notifier is set aside during construction and restored
            // afterwards, so init_ runs with none.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new AppDataSerializer_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static AppDataSerializer_ instance_;

    private void init_() {
    }

}
