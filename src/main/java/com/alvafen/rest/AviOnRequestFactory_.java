/*
 * Singleton holder for AviOnRequestFactory. getInstance_ builds the only instance on first call
 * with the application context, copies that context into the inherited context field and returns
 * the same instance afterwards. The context must be set before prepareConnection runs, because
 * prepareConnection reads ANDROID_ID through it.
 */
package com.alvafen.rest;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AviOnRequestFactory_ extends AviOnRequestFactory {

    private static AviOnRequestFactory_ instance_;
    private Context context_;
    private Object rootFragment_;

    private AviOnRequestFactory_(Context context) {
        context_ = context;
    }

    private AviOnRequestFactory_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static AviOnRequestFactory_ getInstance_(Context context) {
        if (instance_ == null) {
            // The notifier is swapped for null while the instance is built and restored
            // afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new AviOnRequestFactory_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        context = context_;
    }
}
